/*
 * Drives the online score table through the running game and checks both what the game sends and
 * what it shows. Every test starts or reuses one shared game and calls pointAt to aim the game's
 * address at a local port. The table tests run a ScoreServer and reach the list through openTable,
 * which waits in waitList until a fresh reply is on screen. The rule tests run a plain HttpServer
 * instead; its static reply and query fields let fetch call loadContent directly and inspect both
 * ends of the exchange. Because the game is shared, the table tests close the list with '#' at
 * their end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

/**
 * The online score table as the player reaches it: '5' on the records screen fetches the table
 * from the stand-in server and shows it as ListScreen's list, the name grid sends a name with the
 * total score, and with no server the list shows the error with code -1. Then the coding rules,
 * against a server that answers what the test sets. The game's address setting (rcd line 0) is
 * pointed at the test's port.
 */
public class OnlineTableTest {
    /**
     * Filled from the game on the first pointAt call, so every later call rewrites the port in
     * this first string rather than in one already changed.
     */
    static String address;
    // the raw reply the rule server sends and the query it last got
    static byte[] reply;
    static String query;

    /**
     * Replaces the first ':digits/' in the address with the new port, e.g. "a:8080/b" with port
     * 5123 becomes "a:5123/b"; an address without a port followed by '/' is left as it is.
     */
    static void pointAt(int port) {
        if (address == null) {
            address = ListScreen.strings[0];
        }
        ListScreen.strings[0] = address.replaceFirst(":[0-9]+/", ":" + port + "/");
    }

    /**
     * Pressing '5' up to the main menu (screen 200) happens only while no ListScreen exists, since
     * that is where the game makes it; the assert fails the test if it never appears.
     */
    static void startGame() throws Exception {
        GameCanvas canvas = StartTest.startGame();
        if (ListScreen.instance == null) {
            StartTest.pressUntilScreen(canvas, '5', 200);
        }
        assertNotNull("the game made its ListScreen", ListScreen.instance);
    }

    static ScoreServer serve() throws Exception {
        startGame();
        ScoreServer server = new ScoreServer(ListScreen.strings, ListScreen.tables);
        // Port 0 lets the system pick a free port, read back later through port().
        server.start(0);
        return server;
    }

    // waits until the list shows a reply other than old
    static void waitList(String[] old) throws InterruptedException {
        ListScreen list = ListScreen.instance;
        // Polls every 50 ms, at most 100 times (about 5 s), until lines is a new array, an overlay
        // is up and loading has ended; comparing by reference lets a reply equal in content to old
        // still count as new.
        for (int i = 0; i < 100 && (list.lines == old || !list.hasOverlay || list.loading); i++) {
            Thread.sleep(50);
        }
        assertTrue("a reply is shown", list.lines != old && list.hasOverlay);
    }

    // from wherever the game is, to the records screen, then '5' there
    static GameCanvas openTable(int port) throws Exception {
        GameCanvas canvas = NET_Lizard.canvas;
        // A fetch left running by an earlier test is closed with '#' before the screen check
        // below.
        if (ListScreen.fetching) {
            press(canvas, "#");
        }
        // Unless the records screen (870) is already showing, goes to the main menu, moves down
        // with '8' until the item under the cursor has id "206", and opens it with '5'.
        if (canvas.firstFrame || canvas.assets.screenId != 870) {
            StartTest.pressUntilScreen(canvas, '5', 200);
            ScreenController menu = canvas.assets;
            // menu[items[cursor]][1] is the id, as a string, of the item under the cursor.
            while (!menu.menu[menu.items[menu.cursor]][1].equals("206")) {
                StartTest.press(canvas, '8');
            }
            StartTest.press(canvas, '5');
        }
        assertEquals(870, canvas.assets.screenId);
        pointAt(port);
        // The lines shown before the fetch let waitList tell the new reply apart from them.
        String[] old = ListScreen.instance.lines;
        StartTest.press(canvas, '5');
        waitList(old);
        return canvas;
    }

    static void press(GameCanvas canvas, String keys) throws InterruptedException {
        for (int i = 0; i < keys.length(); i++) {
            StartTest.press(canvas, keys.charAt(i));
        }
    }

    @Test
    public void theRecordsScreenOpensTheTableWhichScrollsPagesAndCloses() throws Exception {
        ScoreServer server = serve();
        // Twelve entries scoring 100 to 1200 fill a first page of ten, P12*1200 down to P3*300,
        // after the line at index 0, which gives 11 lines; the second page holds only P2 and P1,
        // which gives 3.
        for (int i = 1; i <= 12; i++) {
            server.add("P" + i, i * 100);
        }
        GameCanvas canvas = openTable(server.port());
        ListScreen list = ListScreen.instance;
        assertEquals(8, list.mode);
        assertEquals(11, list.lines.length);
        assertEquals("1. P12*1200", list.lines[1]);
        assertEquals("10. P3*300", list.lines[10]);
        int top = list.scrollOffset;
        // '8' only scrolls the page already shown, while '6' fetches the next page and replaces
        // lines.
        press(canvas, "8");
        assertTrue(list.scrollOffset > top);
        String[] first = list.lines;
        press(canvas, "6");
        waitList(first);
        assertEquals("11. P2*200", list.lines[1]);
        assertEquals(3, list.lines.length);
        press(canvas, "#");
        assertFalse(ListScreen.fetching);
        server.stop();
    }

    @Test
    public void aNameTypedOnTheGridIsSentWithTheTotalScore() throws Exception {
        ScoreServer server = serve();
        server.add("ZED", 1);
        // The expected line below uses totalScore(), so scores left in other levels by earlier
        // tests do not matter.
        GameCanvas.levelScores[0] = 700;
        GameCanvas canvas = openTable(server.port());
        ListScreen list = ListScreen.instance;
        // An empty name and the cursor at row 0, column 0 give the key sequence below a known
        // starting point.
        ListScreen.playerName = "";
        list.selectedRow = list.selectedCol = 0;
        press(canvas, "5");
        assertTrue(list.panelVisible);
        // A, B, two left to the delete cell, delete, three right to C
        press(canvas, "565445" + "6665");
        assertEquals("AC", ListScreen.playerName);
        String[] shown = list.lines;
        // '*' sends the typed name with the total, and the reply is shown as a new list.
        press(canvas, "*");
        waitList(shown);
        assertEquals("1. AC*" + GameCanvas.totalScore(), list.lines[1]);
        assertEquals("2. ZED*1", list.lines[2]);
        press(canvas, "#");
        server.stop();
    }

    @Test
    public void withTheServerDownTheListShowsTheErrorCodeMinusOne() throws Exception {
        ScoreServer server = serve();
        // Stopping the server before the fetch leaves nothing listening on its port, so the
        // connection itself fails.
        server.stop();
        GameCanvas canvas = openTable(server.port());
        assertEquals(-1, ListScreen.errorCode);
        assertEquals("|" + ListScreen.errorText(), ListScreen.instance.lines[1]);
        assertTrue(ListScreen.instance.lines[1].endsWith("(-1)"));
        press(canvas, "#");
    }

    @Test
    public void aServerErrorClosesTheConnection() throws Exception {
        startGame();
        // A raw socket on loopback with a backlog of 1 lets the test see whether the game closes
        // its end after a 500 reply, which HttpServer would not show.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        pointAt(server.getLocalPort());
        // After the peer finishes: -1 means the game closed the connection, -2 means the peer
        // thread failed, e.g. on the 3 s timeout.
        final int[] read = {0};
        // answers 500 with a body that runs until the socket closes, then waits for the game to close it
        Thread peer = new Thread() {
            public void run() {
                try {
                    Socket socket = server.accept();
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Reads header lines up to the blank line that ends the request; readLine
                    // gives null at end of stream, and that throws, which leads to -2.
                    while (request.readLine().length() > 0) {
                    }
                    socket.getOutputStream().write("HTTP/1.1 500 Busy\r\n\r\nbusy".getBytes("ISO-8859-1"));
                    // Waits at most 3 s for the game to close; read returns -1 on end of stream.
                    socket.setSoTimeout(3000);
                    read[0] = socket.getInputStream().read();
                    socket.close();
                } catch (Exception e) {
                    read[0] = -2;
                }
            }
        };
        peer.start();
        // The call runs on the test thread while the peer answers; a 500 reply must give null.
        assertNull(ListScreen.loadContent("", null, 0, false));
        // Joining first makes read[0] final before it is checked.
        peer.join();
        server.close();
        assertEquals("the game closed its end", -1, read[0]);
    }

    // a server that records the query and answers reply
    static int ruleServer() throws Exception {
        startGame();
        // A backlog of 0 asks for the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) {
                try {
                    query = exchange.getRequestURI().getRawQuery();
                    // A length of -1 tells HttpServer that no body follows, which is used for an
                    // empty reply; any other reply is sent with its exact length.
                    exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(reply);
                    out.close();
                } catch (Exception e) {
                }
            }
        });
        server.start();
        pointAt(server.getAddress().getPort());
        return server.getAddress().getPort();
    }

    static String fetch(String param, String body) throws Exception {
        reply = body.getBytes("ISO-8859-1");
        // Calls the game's fetch directly, without going through the list screen; it returns the
        // decoded reply, or null when an error code is set.
        return ListScreen.loadContent(param, null, 0, false);
    }

    @Test
    public void requestAndReplyKeysStartAtTheirDigitAndStep() throws Exception {
        ruleServer();
        try {
            // request key 3 step 2, reply key 5 step 1
            ListScreen.strings[8] = "3251";
            // 'g' ^ 3, 'e' ^ 5, 't' ^ 7; 'O' ^ 5, 'K' ^ 6
            assertEquals("OK", fetch("", "4A4D"));
            assertTrue(query, query.startsWith("q=646073"));
        } finally {
            // Restored even when the assertions fail, because strings is shared with every later
            // test.
            ListScreen.strings[8] = "0000";
        }
    }

    @Test
    public void cyrillicMovesBy848OnTheWire() throws Exception {
        ruleServer();
        ListScreen.strings[8] = "0000";
        // 'Щ' (1065) goes out as byte D9 and comes back from it
        assertEquals("OK \u0429", fetch("\u0429", "OK \u00D9"));
        // The query is the assert message, so a failure shows what was actually sent.
        assertTrue(query, query.indexOf("6E3DD9") > 0);
    }

    @Test
    public void aReplyIsHexUnlessItHasASpaceOrALetterPastF() throws Exception {
        ruleServer();
        ListScreen.strings[8] = "0000";
        assertEquals("OK", fetch("", "4f4b"));
        assertEquals("ok go", fetch("", "ok go"));
        // 0A becomes a newline, so one hex reply can carry several lines.
        assertEquals("OK\n1. A*5", fetch("", "4F4B0A312E20412A35"));
    }

    @Test
    public void errorPrefixesAndSuffixesGiveTheCode() throws Exception {
        ruleServer();
        ListScreen.strings[8] = "0000";
        assertNull(fetch("", "ERR NAME"));
        assertEquals(1, ListScreen.errorCode);
        assertNull(fetch("", "err: busy"));
        assertEquals(2, ListScreen.errorCode);
        assertNull(fetch("", "ERR what"));
        assertEquals(10, ListScreen.errorCode);
        // An empty reply counts as a failure and gets -1, the same code as an unreachable server;
        // text without an error marker comes back unchanged.
        assertNull(fetch("", ""));
        assertEquals(-1, ListScreen.errorCode);
        assertEquals("Hello", fetch("", "Hello"));
    }
}
