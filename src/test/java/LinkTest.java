import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The two-player jobs, with two copies of the game in two processes as the README starts them:
 * each takes -Dbluecove.stack=emulator and the registry port, and this JVM runs BlueCove's emulator
 * registry (EmuServer) for them. The copies are driven through LinkPeer on their stdin; each test
 * starts and ends with both in the main menu.
 */
public class LinkTest {
    static int port;
    static Copy host;
    static Copy joiner;

    @BeforeClass
    public static void startCopies() throws Exception {
        ServerSocket s = new ServerSocket(0);
        port = s.getLocalPort();
        s.close();
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        com.intel.bluetooth.emu.EmuServer.main(new String[] {"--port", "" + port});
        host = new Copy("host");
        joiner = new Copy("joiner");
        host.ask("");
        joiner.ask("");
        host.toMainMenu();
        joiner.toMainMenu();
    }

    @AfterClass
    public static void endCopies() {
        host.process.destroy();
        joiner.process.destroy();
    }

    @After
    public void leave() throws Exception {
        host.toMainMenu();
        joiner.toMainMenu();
    }

    // the host hosts, the joiner joins, a new game or the saved one
    static void link(boolean saved) throws Exception {
        host.toTwoPlayers(saved);
        joiner.toTwoPlayers(saved);
        host.select(501);
        joiner.select(502);
    }

    static void playLevel() throws Exception {
        link(false);
        host.waitFor("assets.screenId", "450");
        joiner.waitFor("assets.screenId", "450");
        host.press('5');
        playing();
    }

    // both copies run the level: started, and each sees the other running it
    static void playing() throws Exception {
        host.waitFor("gameStarted", "true");
        joiner.waitFor("gameStarted", "true");
        host.waitFor("canUseKeys", "true");
        joiner.waitFor("canUseKeys", "true");
    }

    @Test
    public void hostAndJoinMeetInTheLobby() throws Exception {
        link(false);
        host.waitFor("assets.screenId", "450");
        joiner.waitFor("assets.screenId", "450");
        assertEquals("1", host.get("inputOrder"));
        assertEquals("0", joiner.get("inputOrder"));
        // the host's choice shows on the joiner's list; the host's start takes both to it
        host.press('8');
        joiner.waitFor("assets.cursor", "1");
        host.press('5');
        joiner.waitFor("levelIndex", "1");
        assertEquals("1", host.get("levelIndex"));
    }

    @Test
    public void bothPlayTheLevelInLockStep() throws Exception {
        playLevel();
        // each copy moves its own player a cell down (256); the other copy moves the same one as
        // its opponent
        host.press('8');
        joiner.waitFor("opponent.posY", "512");
        joiner.press('8');
        host.waitFor("opponent.posY", "512");
        host.press('8');
        joiner.press('8');
        // both picked up a stone: the shared count is the same on both sides
        host.waitFor("currentCount", "1");
        host.waitFor("enemyHp", "1");
        joiner.waitFor("currentCount", "1");
        joiner.waitFor("enemyHp", "1");
    }

    @Test
    public void restartAndQuitReachThePartner() throws Exception {
        playLevel();
        host.press('8');
        joiner.waitFor("opponent.posY", "512");
        // the joiner restarts from its pause menu: both copies start the level over
        joiner.press('#');
        joiner.waitFor("assets.screenId", "700");
        joiner.select(702);
        host.waitFor("player.posY", "256");
        joiner.waitFor("opponent.posY", "256");
        playing();
        // the host quits: both copies are back in the main menu
        host.press('#');
        host.waitFor("assets.screenId", "700");
        host.select(704);
        host.waitFor("assets.screenId", "200");
        joiner.waitFor("assets.screenId", "200");
        assertEquals("false", joiner.get("connection.connected"));
    }

    @Test
    public void continuingSendsTheSavedGameToTheJoiner() throws Exception {
        playLevel();
        // the host steps down to (1, 2), the joiner right to (3, 1); 256 a cell
        host.press('8');
        joiner.press('6');
        joiner.waitFor("opponent.posY", "512");
        host.waitFor("opponent.posX", "768");
        // leaving from the pause menu saves the host's game
        host.toMainMenu();
        joiner.waitFor("assets.screenId", "200");
        link(true);
        // the joiner goes on from the host's saved game, each player where it was left
        playing();
        assertEquals("256 512", joiner.get("opponent.posX") + " " + joiner.get("opponent.posY"));
        assertEquals("768 256", joiner.get("player.posX") + " " + joiner.get("player.posY"));
        assertEquals("768 256", host.get("opponent.posX") + " " + host.get("opponent.posY"));
    }

    @Test
    public void aJoinWithNoHostEndsInNotFound() throws Exception {
        joiner.toTwoPlayers(false);
        // '#' cancels a search: its result is dropped
        joiner.select(502);
        joiner.press('#');
        assertEquals("0", joiner.get("cooldown"));
        Thread.sleep(2000);
        assertEquals("-1", joiner.get("selectedButton"));
        joiner.select(502);
        joiner.waitFor("selectedButton", "4");
        assertEquals(joiner.get("assets.menuStrings.17.4"), joiner.get("errorLines.0"));
    }

    /** One copy of the game in its own process, run by LinkPeer. */
    static class Copy {
        final Process process;
        final BufferedReader out;
        final PrintStream in;

        Copy(String name) throws Exception {
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
            ProcessBuilder b = new ProcessBuilder(java, "-Djava.awt.headless=true", "-Dbluecove.stack=emulator",
                    "-Dbluecove.emu.rmiRegistryHost=127.0.0.1", "-Dbluecove.emu.rmiRegistryPort=" + port,
                    "-cp", cp, "LinkPeer");
            b.redirectError(new File("target", "link-" + name + ".err"));
            process = b.start();
            out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            in = new PrintStream(process.getOutputStream(), true);
        }

        // the answer to a command (none: the copy is up): the next line starting with '=', "ok" or
        // "ready" ('!' fails)
        String ask(String command) throws Exception {
            if (command.length() > 0) {
                in.println(command);
            }
            String line;
            while ((line = out.readLine()) != null) {
                if (line.startsWith("=") || line.startsWith("ok") || line.startsWith("ready")) {
                    return line;
                }
                if (line.startsWith("!")) {
                    throw new AssertionError(line);
                }
            }
            throw new AssertionError("the copy ended");
        }

        String get(String path) throws Exception {
            return ask("g " + path).substring(1);
        }

        void press(int key) throws Exception {
            ask("k " + key);
        }

        void select(int item) throws Exception {
            ask("s " + item);
        }

        void waitFor(String path, String value) throws Exception {
            String now = null;
            for (int i = 0; i < 150; i++) {
                if (value.equals(now = get(path))) {
                    return;
                }
                Thread.sleep(100);
            }
            assertEquals(path, value, now);
        }

        // from the splash, a menu, the lobby or a level (through its pause menu) to the main
        // menu, with no link
        void toMainMenu() throws Exception {
            String screen;
            for (int i = 0; i < 60 && !("200".equals(screen = get("assets.screenId")) && "false".equals(get("firstFrame"))); i++) {
                if (screen.equals("700")) {
                    select(704);
                } else {
                    press("true".equals(get("firstFrame")) || screen.equals("100") ? '5' : '#');
                }
            }
            waitFor("connection.connected", "false");
        }

        // to the two-player menu, with the game (503) new ('4') or saved ('6')
        void toTwoPlayers(boolean saved) throws Exception {
            select(204);
            assertEquals("500", get("assets.screenId"));
            press(saved ? '6' : '4');
        }
    }
}
