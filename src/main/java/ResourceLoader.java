import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * Data files and saves. Data files are read-only JAR resources at the resource root under their
 * bare logical names ("gfx_e_c" is "/gfx_e_c"), read through the store instance. Saves are RMS
 * records: one record store per name, holding one record.
 */
class ResourceLoader {
    static Storage loader = Storage.instance;
    static Storage factory = Storage.instance;
    static Storage store = Storage.instance;
    static Random random = new Random();

    static void init() {
        // The store reads plain JAR files, so there is no index to open.
    }

    static void shutdown() {
        // Record stores are closed after each access, so nothing stays open.
    }

    // "l01" and "/l01" both give "/l01"
    static String fileName(String name) {
        if (name.startsWith("/")) {
            return name;
        }
        return "/" + name;
    }

    // Returns the record, or null when there is none.
    static byte[] load(String name) {
        byte[] data = null;
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            if (rs.getNumRecords() > 0) {
                data = rs.getRecord(1);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        return data;
    }

    static byte[] loadRecord(String name) {
        return load(name);
    }

    static byte[] loadBytes(String name) {
        return load(name);
    }

    static void save(String name, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    static void saveRecord(String name, byte[] data) {
        save(name, data);
    }

    // A missing store is ignored, so clearing several records never stops part-way.
    static void delete(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    // Big-endian, 4 bytes at off; the caller advances off itself.
    static void writeInt(int value, byte[] buf, int off) {
        buf[off] = (byte) (value >> 24);
        buf[off + 1] = (byte) (value >> 16);
        buf[off + 2] = (byte) (value >> 8);
        buf[off + 3] = (byte) value;
    }

    static int readInt(byte[] buf, int off) {
        return (buf[off] << 24) | ((buf[off + 1] & 0xff) << 16) | ((buf[off + 2] & 0xff) << 8) | (buf[off + 3] & 0xff);
    }

    // String tables: null when the file is missing.
    static String[][] loadStrings(String name) {
        return store.readStrings(name);
    }

    static String[][] loadStringTable(String name) {
        return store.readStrings(name);
    }

    static String[][] loadTable(String name) {
        return store.readStrings(name);
    }

    // The whole file as one string, or null when it is missing.
    static String getText(String name) {
        return store.getString(name);
    }

    static String[] wrapText(String text, TextFont font, int width, boolean trim) {
        return store.wrapText(text, font, width, trim);
    }

    // 0..n-1, and 0 when n <= 0
    static int nextInt(int n) {
        if (n <= 0) {
            return 0;
        }
        return random.nextInt(n);
    }
}
