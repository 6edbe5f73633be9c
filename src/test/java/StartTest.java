import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * Starts the MIDlet in MicroEmulator's headless host, as the README's headless command does, and
 * presses '5' through the canvas's own key path until the main menu shows.
 */
public class StartTest {
    static GameCanvas startGame() throws Exception {
        if (NET_Lizard.canvas == null) {
            Thread host = new Thread(new Runnable() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                            "--resizableDevice", "240", "320", "NET_Lizard"});
                }
            });
            host.setDaemon(true);
            host.start();
        }
        for (int i = 0; i < 200 && NET_Lizard.canvas == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull("the MIDlet made its canvas", NET_Lizard.canvas);
        return NET_Lizard.canvas;
    }

    // presses and releases a key as the device does, waiting between the two for the game loop
    static void press(GameCanvas canvas, int key) throws InterruptedException {
        canvas.keyPressed(key);
        Thread.sleep(150);
        canvas.keyReleased(key);
        Thread.sleep(150);
    }

    static void pressUntilScreen(GameCanvas canvas, int key, int screenId) throws InterruptedException {
        for (int i = 0; i < 100 && !(canvas.assets != null && canvas.assets.screenId == screenId && !canvas.firstFrame); i++) {
            press(canvas, key);
        }
    }

    @Test
    public void fiveOnTheSplashLeadsToTheMainMenu() throws Exception {
        GameCanvas canvas = startGame();
        pressUntilScreen(canvas, '5', 200);
        assertEquals(200, canvas.assets.screenId);
    }
}
