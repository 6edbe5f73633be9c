import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A level played by keys from "New game": collecting every item of level 1 and reaching the exit
 * wins it, and the result screen's first item starts level 2.
 */
public class LevelTest {
    // waits up to ms for the condition the caller polls; false when it never held
    interface Check {
        boolean holds();
    }

    static boolean waitFor(Check c, int ms) throws InterruptedException {
        for (int t = 0; t < ms && !c.holds(); t += 50) {
            Thread.sleep(50);
        }
        return c.holds();
    }

    // level play runs: loaded, no menu, no loading screen, no text panel
    static boolean playing(GameCanvas c) {
        return c.gameStarted && c.controlsEnabled && !c.cursorActive && !GameCanvas.autoPlay && !c.paused;
    }

    // the main menu, with story texts turned off on screen 300 so the level itself is what shows
    static GameCanvas menuWithoutTexts() throws Exception {
        GameCanvas c = MenuTest.mainMenu();
        MenuTest.cursorTo(c, 205);
        StartTest.press(c, '5');
        MenuTest.cursorTo(c, 304);
        StartTest.press(c, '4');
        StartTest.press(c, '#');
        assertEquals(0, c.assets.getValue(300, 304));
        assertEquals(200, c.assets.screenId);
        return c;
    }

    static GameCanvas newGame() throws Exception {
        final GameCanvas c = menuWithoutTexts();
        MenuTest.cursorTo(c, 202);
        StartTest.press(c, '5');
        assertTrue("level 1 starts", playingWithin(c, 10000));
        assertEquals(0, GameCanvas.levelIndex);
        return c;
    }

    static boolean playingWithin(final GameCanvas c, int ms) throws InterruptedException {
        return waitFor(new Check() {
            public boolean holds() {
                return playing(c);
            }
        }, ms);
    }

    static boolean onScreen(final GameCanvas c, final int id, int ms) throws InterruptedException {
        return waitFor(new Check() {
            public boolean holds() {
                return c.cursorActive && c.assets.screenId == id;
            }
        }, ms);
    }

    @Test
    public void collectingEverythingAndReachingTheExitWinsTheLevel() throws Exception {
        final GameCanvas c = newGame();
        assertEquals(3, c.maxHp);
        // level 1's items lie along the top row, which ends at the exit
        c.keyPressed('6');
        boolean won = onScreen(c, 810, 15000);
        c.keyReleased('6');
        assertTrue("the result screen of a won level", won);
        assertEquals(3, c.currentCount);
        assertEquals(3, c.lives);
        StartTest.press(c, '5');
        assertTrue("level 2 starts", waitFor(new Check() {
            public boolean holds() {
                return playing(c) && GameCanvas.levelIndex == 1;
            }
        }, 10000));
        assertEquals(0, c.currentCount);
        assertEquals(6, c.maxHp);
        assertEquals(0, c.fadeState);
    }
}
