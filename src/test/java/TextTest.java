import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Story texts: the prologue, the level's briefing and dialogue, the win text, and the setting that
 * turns them off, through the game's own key path from the main menu.
 */
public class TextTest {
    // moves the cursor to the item with this id and presses '5'
    static void choose(GameCanvas c, int item) throws InterruptedException {
        MenuTest.cursorTo(c, item);
        StartTest.press(c, '5');
    }

    // story texts (item 304) on or off in the settings, then back to the main menu
    static void storyTexts(GameCanvas c, boolean on) throws InterruptedException {
        choose(c, 205);
        choose(c, 304);
        StartTest.press(c, on ? '6' : '4');
        StartTest.press(c, '#');
        assertEquals(200, c.assets.screenId);
    }

    static String text(GameCanvas c) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; c.assets.lines != null && i < c.assets.lines.length; i++) {
            s.append(c.assets.lines[i]).append(' ');
        }
        return s.toString();
    }

    // '5' until the text shown starts so; a page may take more than one press
    static void readTo(GameCanvas c, String start) throws InterruptedException {
        for (int i = 0; i < 5 && !text(c).startsWith(start); i++) {
            StartTest.press(c, '5');
        }
        assertTrue(text(c), text(c).startsWith(start));
    }

    // '5' while a menu screen (the prologue) is up, then the level's loading
    static void leaveMenu(GameCanvas c) throws InterruptedException {
        for (int i = 0; i < 10 && c.cursorActive; i++) {
            StartTest.press(c, '5');
        }
        assertFalse(c.cursorActive);
        loaded(c);
    }

    static void loaded(GameCanvas c) throws InterruptedException {
        for (int i = 0; i < 100 && !c.levelStarted; i++) {
            Thread.sleep(100);
        }
        assertTrue("the level is loaded", c.levelStarted);
        Thread.sleep(300);
    }

    // A new game shows the prologue on 1800, then level 1's briefing, then its dialogue with the
    // speakers' portraits page by page, and the level runs once all is read.
    @Test
    public void newGameShowsPrologueBriefingAndDialogue() throws Exception {
        GameCanvas c = MenuTest.mainMenu();
        storyTexts(c, true);
        choose(c, 202);
        assertEquals(1800, c.assets.screenId);
        assertTrue(text(c), text(c).startsWith("Long ago the mountain villages"));
        leaveMenu(c);
        assertTrue("the briefing", c.attractMode && c.paused);
        assertTrue(text(c), text(c).startsWith("Collect every crystal"));
        StartTest.press(c, '5');
        Thread.sleep(600);
        assertFalse("the briefing is turned over", c.attractMode);
        assertTrue(text(c), text(c).startsWith("So you are the one"));
        assertEquals("the elder speaks", 1, c.hintIndex);
        assertEquals("the elder's portrait", 1, c.hintIndex2);
        readTo(c, "I will bring every crystal back");
        assertEquals("the digger speaks", 0, c.hintIndex);
        StartTest.press(c, '5');
        assertFalse("the level runs", c.paused);
        StartTest.press(c, '#');
        choose(c, 704);
    }

    // A won level shows one of its win texts, then the level's closing lines, then the result.
    @Test
    public void wonLevelShowsItsWinText() throws Exception {
        GameCanvas c = MenuTest.mainMenu();
        storyTexts(c, true);
        choose(c, 202);
        leaveMenu(c);
        for (int i = 0; i < 10 && c.paused; i++) {
            StartTest.press(c, '5');
        }
        GameCanvas.gameActive = true;
        StartTest.press(c, '7');
        Thread.sleep(600);
        assertTrue("the win text", c.paused);
        String win = text(c);
        assertTrue(win, win.startsWith("Every crystal is yours!") || win.startsWith("The old mine is clear."));
        readTo(c, "That was every crystal here.");
        StartTest.pressUntilScreen(c, '5', 810);
        assertEquals(810, c.assets.screenId);
        GameCanvas.gameActive = false;
        choose(c, 813);
    }

    // With story texts off a new game starts level 1 at once, and a won level goes straight to
    // its result.
    @Test
    public void storyTextsOffShowNone() throws Exception {
        GameCanvas c = MenuTest.mainMenu();
        storyTexts(c, false);
        choose(c, 202);
        loaded(c);
        assertFalse("no prologue", c.cursorActive);
        assertFalse("no briefing or dialogue", c.paused || c.attractMode);
        GameCanvas.gameActive = true;
        StartTest.press(c, '7');
        Thread.sleep(600);
        assertEquals("no win text", 810, c.assets.screenId);
        GameCanvas.gameActive = false;
        choose(c, 813);
        storyTexts(c, true);
    }
}
