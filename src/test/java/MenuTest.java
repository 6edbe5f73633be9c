import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The menus through the canvas's own key and pointer path: moving, changing, choosing and going
 * back, and the settings of screen 300 kept across a restart.
 */
public class MenuTest {
    static GameCanvas mainMenu() throws Exception {
        GameCanvas c = StartTest.startGame();
        StartTest.pressUntilScreen(c, '5', 200);
        assertEquals(200, c.assets.screenId);
        return c;
    }

    // moves the cursor with '8' to the item with this id
    static void cursorTo(GameCanvas c, int item) throws InterruptedException {
        ScreenController a = c.assets;
        for (int i = 0; i < a.itemCount && !(a.items[a.cursor] >= 0 && a.menu[a.items[a.cursor]][1].equals("" + item)); i++) {
            StartTest.press(c, '8');
        }
        assertEquals("" + item, a.menu[a.items[a.cursor]][1]);
    }

    @Test
    public void keysAndTapsMoveChangeChooseAndGoBack() throws Exception {
        GameCanvas c = mainMenu();
        ScreenController a = c.assets;
        StartTest.press(c, '8');
        assertEquals(1, a.cursor);
        StartTest.press(c, '2');
        assertEquals(0, a.cursor);
        cursorTo(c, 205);
        StartTest.press(c, '5');
        assertEquals(300, a.screenId);
        cursorTo(c, 306);
        int volume = a.getValue(300, 306);
        StartTest.press(c, '4');
        assertEquals(volume - 1, a.getValue(300, 306));
        assertEquals("the volume reaches applySettings", (volume - 1) * 10, SoundManager.volume);
        StartTest.press(c, '6');
        assertEquals(volume, a.getValue(300, 306));
        StartTest.press(c, '#');
        assertEquals(200, a.screenId);
        // a tap on the fourth row opens what it names
        String target = a.menu[a.items[3]][3];
        int rh = ScreenController.font.getHeight() + 4, y = rh + 8 + 3 * rh + rh / 2;
        c.pointerPressed(120, y);
        Thread.sleep(100);
        c.pointerReleased(120, y);
        Thread.sleep(300);
        assertEquals(target, "" + a.screenId);
        // the Back label in the bottom right corner is '#'
        c.pointerPressed(230, GameCanvas.screenHeight - 3);
        Thread.sleep(100);
        c.pointerReleased(230, GameCanvas.screenHeight - 3);
        Thread.sleep(300);
        assertEquals(200, a.screenId);
    }

    // '#' is also the right soft key, which the key router hands on while it is held
    static void holdHash(GameCanvas c) throws InterruptedException {
        c.keyPressed('#');
        Thread.sleep(500);
        c.keyReleased('#');
        Thread.sleep(150);
    }

    @Test
    public void hashHeldPausesTheLevelAndResumesItOnce() throws Exception {
        GameCanvas c = mainMenu();
        ScreenController a = c.assets;
        cursorTo(c, 203);
        // level 1, through its prologue and loading, until it has run for a while
        for (int i = 0, runs = 0; i < 60 && runs < 3; i++) {
            runs = c.controlsEnabled && !c.cursorActive && !c.paused && !GameCanvas.autoPlay ? runs + 1 : 0;
            if (c.cursorActive || c.paused) {
                StartTest.press(c, '5');
            } else {
                Thread.sleep(100);
            }
        }
        assertTrue("level 1 runs", c.controlsEnabled && !c.cursorActive);
        holdHash(c);
        assertEquals(700, a.screenId);
        assertTrue(c.cursorActive && !c.controlsEnabled);
        cursorTo(c, 703);
        StartTest.press(c, '5');
        assertEquals(300, a.screenId);
        holdHash(c);
        assertEquals(700, a.screenId);
        holdHash(c);
        assertTrue("resumed", c.controlsEnabled && !c.cursorActive);
        holdHash(c);
        cursorTo(c, 704);
        StartTest.press(c, '5');
        assertEquals(200, a.screenId);
        assertTrue(c.cursorActive && !c.controlsEnabled);
    }

    @Test
    public void settingsChangedOnScreen300SurviveARestart() throws Exception {
        GameCanvas c = mainMenu();
        ScreenController a = c.assets;
        cursorTo(c, 205);
        StartTest.press(c, '5');
        cursorTo(c, 305);
        int sound = 1 - a.getValue(300, 305);
        StartTest.press(c, '5');
        cursorTo(c, 306);
        int volume = a.getValue(300, 306) > 5 ? 2 : 9;
        while (a.getValue(300, 306) != volume) {
            StartTest.press(c, volume == 2 ? '4' : '6');
        }
        cursorTo(c, 304);
        int texts = 1 - a.getValue(300, 304);
        StartTest.press(c, '5');
        StartTest.press(c, '#');
        assertEquals(200, a.screenId);
        // closed: what the program holds in memory is gone, the record store stays
        a.values.clear();
        c.iconSoundId = c.brightness = c.iconMenuId = c.difficulty2 = 0;
        GameCanvas.musicSetting = GameCanvas.volumeSetting = 0;
        SoundManager.volume = 0;
        // started anew: the splash's restart runs initGame, which loads the settings
        c.introPhase = 666;
        c.firstFrame = true;
        for (int i = 0; i < 100 && c.firstFrame; i++) {
            Thread.sleep(50);
        }
        assertEquals(100, a.screenId);
        assertEquals(sound, a.getValue(300, 305));
        assertEquals(volume, a.getValue(300, 306));
        assertEquals(texts, a.getValue(300, 304));
        assertEquals("sound reaches applySettings", sound, GameCanvas.musicSetting);
        assertEquals("volume reaches applySettings", volume * 10, SoundManager.volume);
    }
}
