import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit in the main menu ends the MIDlet: onHide stops the loop, whose teardown calls NET_Lizard.quit. */
public class ExitTest {
    @Test
    public void exitInTheMainMenuEndsTheMidlet() throws Exception {
        GameCanvas c = MenuTest.mainMenu();
        MenuTest.cursorTo(c, 209);
        StartTest.press(c, '5');
        for (int i = 0; i < 40 && !c.destroyed; i++) {
            Thread.sleep(50);
        }
        assertFalse(c.running);
        assertTrue("NET_Lizard.quit ran", c.destroyed);
    }
}
