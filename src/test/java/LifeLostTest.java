import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The monster of level 1 costs a life when it reaches the player; with no life left the loss fade
 * ends on the result screen of a lost level, whose "Try again" starts the level afresh.
 */
public class LifeLostTest {
    @Test
    public void aMonsterCostsALifeAndTheLastOneEndsTheLevel() throws Exception {
        final GameCanvas c = LevelTest.newGame();
        assertEquals(3, c.lives);
        // down the left column into the monster's tunnel
        c.keyPressed('8');
        boolean hit = LevelTest.waitFor(new LevelTest.Check() {
            public boolean holds() {
                return c.lives < 3;
            }
        }, 15000);
        c.keyReleased('8');
        assertTrue("the monster took a life", hit);
        assertEquals(2, c.lives);
        Thread.sleep(500);
        assertTrue("the level goes on", LevelTest.playing(c) && c.fadeState == 0);
        // '#' opens the pause menu, whose second item restarts the level
        StartTest.press(c, '#');
        assertTrue(LevelTest.onScreen(c, 700, 3000));
        MenuTest.cursorTo(c, 702);
        StartTest.press(c, '5');
        assertTrue(LevelTest.playingWithin(c, 10000));
        assertEquals(3, c.lives);
        // the same hit on the last life
        c.lives = c.playerLives = 1;
        c.keyPressed('8');
        boolean lost = LevelTest.onScreen(c, 820, 20000);
        c.keyReleased('8');
        assertTrue("the result screen of a lost level", lost);
        assertEquals(0, c.lives);
        assertEquals(1, c.fadeState);
        StartTest.press(c, '5');
        assertTrue("try again", LevelTest.waitFor(new LevelTest.Check() {
            public boolean holds() {
                return LevelTest.playing(c) && c.lives == 3;
            }
        }, 10000));
        assertEquals(0, GameCanvas.levelIndex);
    }
}
