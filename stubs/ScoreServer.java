// Stand-in for the online score table server (see the comment on the class below).
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the online score table server that ListScreen asks for pages of the table and
 * sends names and scores to; the real server cannot be had. It speaks the protocol as the game's
 * settings describe it (rcd: paths, parameter names, separator, the key digits; rcd1: reply
 * prefixes and error suffixes):
 * - the request is the query value after "q=": hex pairs, each byte XORed with a key that starts
 *   at rcd line 8 digit 0 and steps by digit 1; bytes 192 and above are Cyrillic (char + 848);
 * - the text is path "10", then name, offset (page), size and table parameters joined by the
 *   separator; the send path (rcd line 2) also carries the score parameter (rcd line 7);
 * - the reply is the success prefix and one row "N. name*score" per line, best first, ten rows a
 *   page (or the size asked for), or the error prefix with a suffix for the reason: a send with no
 *   name gets the first suffix, a request it cannot read gets the bare error prefix. It is coded
 *   like the request with the key digits 2 and 3.
 * Names and scores are kept in memory while it runs; a name sent again keeps its best score.
 *
 * Start: java -cp target/classes ScoreServer 8080
 */
class ScoreServer implements HttpHandler {
    String[] strings;
    String[][] tables;
    Vector names = new Vector();
    Vector scores = new Vector();
    HttpServer server;

    // strings and tables as ListScreen holds them: the lines of rcd and the rows of rcd1
    ScoreServer(String[] strings, String[][] tables) {
        this.strings = strings;
        this.tables = tables;
    }

    public static void main(String[] args) throws Exception {
        String[][] rcd = read("/rcd");
        String[] strings = new String[rcd.length];
        for (int i = 0; i < rcd.length; i++) {
            strings[i] = rcd[i][0];
        }
        new ScoreServer(strings, read("/rcd1")).start(Integer.parseInt(args[0]));
        System.out.println("score table on 127.0.0.1:" + args[0]);
    }

    // listens on the loopback address; port 0 takes a free port (see port())
    void start(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this);
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }

    // a name keeps its best score; the table stays sorted, best first
    synchronized void add(String name, int score) {
        int i = names.indexOf(name);
        if (i >= 0) {
            if (((Integer) scores.elementAt(i)).intValue() >= score) {
                return;
            }
            names.removeElementAt(i);
            scores.removeElementAt(i);
        }
        i = 0;
        while (i < scores.size() && ((Integer) scores.elementAt(i)).intValue() >= score) {
            i++;
        }
        names.insertElementAt(name, i);
        scores.insertElementAt(new Integer(score), i);
    }

    public void handle(HttpExchange exchange) {
        try {
            String query = exchange.getRequestURI().getRawQuery();
            String reply = answer(query == null ? null : decode(query.substring(query.indexOf("q=") + 2)));
            byte[] body = encode(reply).getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        } catch (Exception e) {
            exchange.close();
        }
    }

    // the reply text for a decoded request; null is a request that could not be read
    synchronized String answer(String request) {
        if (request == null) {
            return tables[1][1];
        }
        String sep = strings[6];
        String name = null;
        int score = 0;
        int page = 0;
        int size = 0;
        Vector parts = new Vector();
        int start = 0;
        while (start <= request.length()) {
            int end = request.indexOf(sep, start);
            if (end < 0) {
                end = request.length();
            }
            parts.addElement(request.substring(start, end));
            start = end + sep.length();
        }
        String path = (String) parts.elementAt(0);
        boolean send = path.equals(strings[2] + "10");
        if (!send && !path.equals(strings[1] + "10")) {
            return tables[1][1];
        }
        try {
            for (int i = 1; i < parts.size(); i++) {
                String p = (String) parts.elementAt(i);
                if (p.startsWith(strings[3])) {
                    name = p.substring(strings[3].length());
                } else if (p.startsWith(strings[7])) {
                    score = Integer.parseInt(p.substring(strings[7].length()));
                } else if (p.startsWith(strings[4])) {
                    page = Integer.parseInt(p.substring(strings[4].length()));
                } else if (p.startsWith(strings[10])) {
                    size = Integer.parseInt(p.substring(strings[10].length()));
                }
            }
        } catch (Exception e) {
            return tables[1][1];
        }
        if (send) {
            if (name == null || name.trim().length() == 0) {
                return tables[1][1] + " " + tables[2][0];
            }
            add(name.trim(), score);
        }
        if (size <= 0) {
            size = 10;
        }
        StringBuffer text = new StringBuffer(tables[1][0]);
        for (int i = page * size; i >= 0 && i < names.size() && i < (page + 1) * size; i++) {
            text.append('\n').append(i + 1).append(". ").append(names.elementAt(i)).append('*').append(scores.elementAt(i));
        }
        return text.toString();
    }

    // hex pairs XORed with the request key; null for a value that is not hex
    String decode(String hex) {
        int key = digit(0, 0);
        int step = digit(1, 1);
        if (hex.length() % 2 != 0) {
            return null;
        }
        char[] chars = new char[hex.length() / 2];
        for (int i = 0; i < chars.length; i++) {
            int b = Character.digit(hex.charAt(2 * i), 16) << 4 | Character.digit(hex.charAt(2 * i + 1), 16);
            if (b < 0) {
                return null;
            }
            b = (b ^ key) & 255;
            key = (byte) (key + step);
            chars[i] = (char) (b >= 192 ? b + 848 : b);
        }
        return new String(chars);
    }

    // the reply as uppercase hex pairs XORed with the reply key
    String encode(String text) {
        int key = digit(2, 0);
        int step = digit(3, 1);
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            int c = text.charAt(i);
            if (c >= 848) {
                c -= 848;
            }
            if (c > 255) {
                c = 255;
            }
            int b = (c ^ key) & 255;
            key = (byte) (key + step);
            hex.append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
        }
        return hex.toString();
    }

    // digit i of rcd line 8, as ListScreen reads it, or the default when it is missing
    private int digit(int i, int missing) {
        try {
            return (byte) (strings[8].charAt(i) - 48);
        } catch (Exception e) {
            return missing;
        }
    }

    // a UTF-8 resource as rows of TAB-separated columns
    static String[][] read(String name) throws Exception {
        InputStream in = ScoreServer.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            out.write(b);
        }
        in.close();
        String text = new String(out.toByteArray(), "UTF-8");
        Vector rows = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            Vector cols = new Vector();
            String line = text.substring(start, end);
            int c = 0;
            while (true) {
                int tab = line.indexOf('\t', c);
                cols.addElement(line.substring(c, tab < 0 ? line.length() : tab));
                if (tab < 0) {
                    break;
                }
                c = tab + 1;
            }
            String[] row = new String[cols.size()];
            cols.copyInto(row);
            rows.addElement(row);
            start = end + 1;
        }
        String[][] table = new String[rows.size()][];
        rows.copyInto(table);
        return table;
    }
}
