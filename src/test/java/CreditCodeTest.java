import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The key codes of the About screen 1200, also tapped on its keypad grid: #2225 turns the cheat
 * keys on and off, #7775 the frame-time strip; with the cheat keys on, '7' in a level wins it at
 * once.
 */
public class CreditCodeTest {
    static void enter(GameCanvas c, String keys) throws InterruptedException {
        for (int i = 0; i < keys.length(); i++) {
            StartTest.press(c, keys.charAt(i));
        }
    }

    // opens 1200 from the main menu and types the code there
    static void code(GameCanvas c, String keys) throws InterruptedException {
        MenuTest.cursorTo(c, 208);
        StartTest.press(c, '5');
        assertEquals(1200, c.assets.screenId);
        enter(c, keys);
        // the closing '5' leaves the screen as it does without a code
        StartTest.pressUntilScreen(c, '#', 200);
    }

    @Test
    public void codesOnTheCreditsToggleCheatKeysAndTheFrameTimeStrip() throws Exception {
        final GameCanvas c = LevelTest.menuWithoutTexts();
        code(c, "#2225");
        assertTrue(GameCanvas.gameActive);
        code(c, "#7775");
        assertTrue(GameCanvas.showFrameTime);
        code(c, "#7775");
        assertFalse(GameCanvas.showFrameTime);
        MenuTest.cursorTo(c, 202);
        StartTest.press(c, '5');
        assertTrue(LevelTest.playingWithin(c, 10000));
        StartTest.press(c, '7');
        assertTrue("won at once", LevelTest.onScreen(c, 810, 3000));
        assertEquals(0, c.currentCount);
        StartTest.pressUntilScreen(c, '#', 200);
        code(c, "#2225");
        assertFalse(GameCanvas.gameActive);
    }

    // taps the centres of the About screen's 3x4 keypad grid cells with TouchTest's tap
    static void tap(GameCanvas c, String keys) throws InterruptedException {
        int w = GameCanvas.screenWidth / 3, h = GameCanvas.screenHeight / 4;
        TouchTest.c = c;
        for (int i = 0; i < keys.length(); i++) {
            int cell = "123456789*0#".indexOf(keys.charAt(i));
            TouchTest.tap(cell % 3 * w + w / 2, cell / 3 * h + h / 2);
        }
    }

    @Test
    public void tapsOnTheAboutGridToggleTheCheatKeysWithoutLeaving() throws Exception {
        GameCanvas c = MenuTest.mainMenu();
        MenuTest.cursorTo(c, 208);
        StartTest.press(c, '5');
        boolean before = GameCanvas.gameActive;
        tap(c, "#222");
        assertEquals(!before, GameCanvas.gameActive);
        // any other cell clears the count, so the code can be tapped again
        tap(c, "5#222");
        assertEquals(before, GameCanvas.gameActive);
        assertEquals(1200, c.assets.screenId);
    }
}
