import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.L2CAPConnection;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The packet rules of the link, with the game as host and a stand-in partner on the other end of
 * its L2CAP channel that records each packet and answers as a joiner does. The level test leaves
 * the host's saved game that the transfer test sends.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LinkRulesTest {
    static GameCanvas canvas;
    static Partner partner = new Partner();

    // a joiner: ready in the lobby, answers the start (100) in the same exchange, plays on
    static class Partner implements L2CAPConnection {
        final Vector sent = new Vector();
        volatile byte code;
        volatile byte move;

        public synchronized void send(byte[] data) {
            sent.addElement(data.clone());
        }

        public synchronized int receive(byte[] buffer) throws IOException {
            byte[] last = sent.isEmpty() ? new byte[16] : (byte[]) sent.lastElement();
            buffer[0] = last[0] == 100 ? 100 : code != 0 ? code : 1;
            buffer[1] = 1;
            buffer[2] = move;
            buffer[11] = 1;
            code = move = 0;
            return 16;
        }

        synchronized byte[] packet(int i) {
            return (byte[]) sent.elementAt(i);
        }

        public boolean ready() {
            return true;
        }

        public int getReceiveMTU() {
            return 672;
        }

        public int getTransmitMTU() {
            return 672;
        }

        public void close() {
        }
    }

    // a state the game reaches within 15 s
    abstract static class Until {
        abstract boolean done();

        void check(String what) throws InterruptedException {
            for (int i = 0; i < 150 && !done(); i++) {
                Thread.sleep(100);
            }
            assertTrue(what, done());
        }
    }

    // the host's side of a link whose partner just joined, as updateStage takes it
    static void partnerJoins(boolean saved) {
        canvas.connection.channel = canvas.connection.link = partner;
        canvas.connection.connected = true;
        GameCanvas.sendSavedGame = (byte) (saved ? 1 : 0);
        canvas.cooldown = 2;
    }

    @Test
    public void levelPacketsStartTogetherAndCarryMovesAndRestarts() throws Exception {
        canvas = StartTest.startGame();
        StartTest.pressUntilScreen(canvas, '5', 200);
        partnerJoins(false);
        new Until() {
            boolean done() {
                return canvas.assets.screenId == 450;
            }
        }.check("the lobby");
        StartTest.press(canvas, '5');
        new Until() {
            boolean done() {
                return canvas.gameStarted && canvas.canUseKeys && canvas.canUseTouch;
            }
        }.check("both play");
        // the host's start (100) goes out once: the answer in the same exchange starts both
        int starts = 0;
        for (int i = 0; i < partner.sent.size(); i++) {
            starts += partner.packet(i)[0] == 100 ? 1 : 0;
        }
        assertEquals(1, starts);
        // a step goes out as its direction (4 down) while the level runs (byte 11)
        final int from = partner.sent.size();
        StartTest.press(canvas, '8');
        new Until() {
            boolean done() {
                for (int i = from; i < partner.sent.size(); i++) {
                    if (partner.packet(i)[2] == 4 && partner.packet(i)[11] == 1) {
                        return true;
                    }
                }
                return false;
            }
        }.check("the step sent");
        // the partner's step moves the opponent from (2, 1) a cell (256) down
        partner.move = 4;
        new Until() {
            boolean done() {
                return canvas.opponent.posY == 512;
            }
        }.check("the opponent's step");
        // the partner's restart (20) starts the level over here: both back in row 1
        partner.code = 20;
        new Until() {
            boolean done() {
                return canvas.player.posY == 256 && canvas.opponent.posY == 256 && canvas.gameStarted;
            }
        }.check("the restart");
        // leaving from the pause menu saves the host's game
        StartTest.press(canvas, '#');
        LinkPeer.select(canvas, 704);
        new Until() {
            boolean done() {
                return canvas.assets.screenId == 200;
            }
        }.check("the main menu");
    }

    @Test
    public void savedGamePacketsHoldTheSizeAnd32Bytes() throws Exception {
        final byte[] saved = ResourceLoader.load(GameCanvas.storePrefix + "_mp");
        partner.sent.removeAllElements();
        partnerJoins(true);
        new Until() {
            boolean done() {
                return canvas.gameStarted && canvas.canUseKeys;
            }
        }.check("the saved game played");
        // 34-byte packets: the size (low byte first), then the next 32 bytes of the game
        int packets = (saved.length + 31) / 32;
        byte[] got = new byte[saved.length];
        for (int i = 0; i < packets; i++) {
            byte[] p = partner.packet(i);
            assertEquals(34, p.length);
            assertEquals(saved.length, p[0] & 0xff | (p[1] & 0xff) << 8);
            System.arraycopy(p, 2, got, i * 32, Math.min(32, saved.length - i * 32));
        }
        assertEquals(new String(saved, "ISO-8859-1"), new String(got, "ISO-8859-1"));
        // then the exchange of the level goes on in 16-byte packets
        assertEquals(16, partner.packet(packets).length);
    }
}
