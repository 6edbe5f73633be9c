import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Winning the last level ends the game on the credits screen 1200. The levels are won with the
 * cheat key '9', turned on by the credits code.
 */
public class GameEndTest {
    @Test
    public void theLastLevelWonLeadsToTheCredits() throws Exception {
        final GameCanvas c = LevelTest.menuWithoutTexts();
        CreditCodeTest.code(c, "#2225");
        MenuTest.cursorTo(c, 202);
        StartTest.press(c, '5');
        for (int level = 0; level < 3; level++) {
            final int n = level;
            assertTrue("level " + (n + 1), LevelTest.waitFor(new LevelTest.Check() {
                public boolean holds() {
                    return LevelTest.playing(c) && GameCanvas.levelIndex == n;
                }
            }, 10000));
            StartTest.press(c, '9');
            assertTrue(LevelTest.onScreen(c, 810, 3000));
            // "Next level"
            StartTest.press(c, '5');
        }
        assertTrue("the credits", LevelTest.onScreen(c, 1200, 3000));
        assertTrue(c.assets.finished);
        assertEquals(3, c.singleLevelCount);
    }
}
