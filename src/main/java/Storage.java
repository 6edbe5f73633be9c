import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * The resource store: JAR resources by logical name, and the text they hold. Text is UTF-8, one
 * row per line (LF; CR is ignored), with TAB-separated columns.
 */
class Storage {
    static Storage instance = new Storage();

    static void dispose() {
        // Texts are read on demand, so nothing is cached.
    }

    // The file's bytes, or null when it is missing.
    byte[] loadBytes(String name) {
        InputStream in = getClass().getResourceAsStream(ResourceLoader.fileName(name));
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    byte[] readBytes(String name) {
        return loadBytes(name);
    }

    byte[] read(String name) {
        return loadBytes(name);
    }

    boolean exists(String name) {
        return loadBytes(name) != null;
    }

    // The size in bytes, or -1 when the file is missing.
    int sizeOf(String path) {
        byte[] data = loadBytes(path);
        if (data == null) {
            return -1;
        }
        return data.length;
    }

    // The text resource named key, or null when it is missing.
    String getString(String key) {
        byte[] data = loadBytes(key);
        if (data == null) {
            return null;
        }
        return decode(data);
    }

    private static String decode(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    String[] parseStrings(byte[] data, TextFont font, int width, boolean trim) {
        return wrapText(decode(data), font, width, trim);
    }

    // Every line is a row, except a final empty one.
    String[][] readStrings(String name) {
        String text = getString(name);
        if (text == null) {
            return null;
        }
        Vector rows = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            rows.addElement(splitColumns(text.substring(start, end)));
            start = end + 1;
        }
        String[][] table = new String[rows.size()][];
        rows.copyInto(table);
        return table;
    }

    private static String[] splitColumns(String line) {
        Vector cols = new Vector();
        StringBuffer col = new StringBuffer();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\t') {
                cols.addElement(col.toString());
                col.setLength(0);
            } else if (c != '\r') {
                col.append(c);
            }
        }
        cols.addElement(col.toString());
        String[] row = new String[cols.size()];
        cols.copyInto(row);
        return row;
    }

    /**
     * Splits at line breaks ("\n", with any "\r" dropped, so "\n\r" is one break) and wraps lines
     * wider than width pixels after their last space, or before the first character that does not
     * fit when there is no space. With trim, spaces around each line are removed.
     */
    String[] wrapText(String text, TextFont font, int width, boolean trim) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        int lastSpace = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\r') {
                continue;
            }
            if (c == '\n') {
                addLine(lines, line.toString(), trim);
                line.setLength(0);
                lineWidth = 0;
                lastSpace = -1;
                continue;
            }
            int charWidth = font.charWidth(c);
            // A space never starts a new line: it stays at the end of the line it breaks.
            if (lineWidth + charWidth > width && line.length() > 0 && c != ' ') {
                int cut = lastSpace >= 0 ? lastSpace + 1 : line.length();
                String rest = line.toString().substring(cut);
                addLine(lines, line.toString().substring(0, cut), trim);
                line.setLength(0);
                line.append(rest);
                lineWidth = font.stringWidth(rest);
                lastSpace = -1;
            }
            if (c == ' ') {
                lastSpace = line.length();
            }
            line.append(c);
            lineWidth += charWidth;
        }
        if (line.length() > 0) {
            addLine(lines, line.toString(), trim);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static void addLine(Vector lines, String line, boolean trim) {
        if (trim) {
            line = line.trim();
        }
        lines.addElement(line);
    }
}
