import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

/**
 * Saved game, level choice, statistics and reset, through the game's own code and MicroEmulator's
 * (in-memory) record store.
 */
public class SaveTest {
    // the main menu; a test that ended in a level leaves it first
    static GameCanvas menu() throws Exception {
        GameCanvas c = StartTest.startGame();
        if (c.assets != null && !c.firstFrame && !(c.cursorActive && c.assets.screenId == 200)) {
            c.changeLevel(200, true);
        }
        return MenuTest.mainMenu();
    }

    static Object call(GameCanvas c, String name, Class[] types, Object[] args) throws Exception {
        LevelRulesTest.c = c;
        return LevelRulesTest.call(name, types, args);
    }

    // what a player sees of a level: map, rocks and monsters, counts, lives and time
    static String state(GameCanvas c, boolean withTime) {
        StringBuffer b = new StringBuffer();
        b.append("level ").append(GameCanvas.levelIndex).append(" player ").append(c.player.posX >> 8).append(',')
                .append(c.player.posY >> 8).append(" items ").append(c.currentCount).append('/').append(c.maxHp)
                .append(" lives ").append(c.lives).append(" score ").append(c.score);
        if (withTime) {
            b.append(" time ").append(c.elapsedTicks);
        }
        for (int y = 0; y < c.cellGrid.length - 1; y++) {
            b.append('\n');
            for (int x = 0; x < c.cellGrid[y].length - 1; x++) {
                int t = c.cellGrid[y][x] & 0xff;
                Actor a = t > 10 && t < 90 ? c.actors[c.cellGrid[y][x] >> 8] : null;
                boolean origin = a != null && a.posX >> 8 == x && a.posY >> 8 == y;
                // a monster or rock mid-step comes back at the cell it is in
                b.append(c.mapTiles[y][x]).append('/').append(c.overlayTiles[y][x]).append(':')
                        .append(!origin ? (a != null ? 0 : t) + "" : t + "f" + a.flags + (t == 15 ? "" : "a" + a.frame)).append(' ');
            }
        }
        return b.toString();
    }


    static boolean offers(GameCanvas c, int item) {
        for (int i = 0; i < c.assets.itemCount; i++) {
            if (c.assets.items[i] >= 0 && c.assets.menu[c.assets.items[i]][1].equals("" + item)) {
                return true;
            }
        }
        return false;
    }

    // Leaving a level for the main menu saves it; Continue brings it back as it was.
    @Test
    public void continueRestoresTheLevelLeftForTheMainMenu() throws Exception {
        menu();
        final GameCanvas c = LevelTest.newGame();
        // along level 1's top row to its first item
        c.keyPressed('6');
        LevelTest.waitFor(new LevelTest.Check() {
            public boolean holds() {
                return c.currentCount == 1;
            }
        }, 5000);
        c.keyReleased('6');
        Thread.sleep(1000);
        MenuTest.holdHash(c);
        assertTrue(LevelTest.onScreen(c, 700, 2000));
        String left = state(c, false);
        int time = c.elapsedTicks;
        assertEquals(1, c.currentCount);
        TextTest.choose(c, 704);
        assertTrue(LevelTest.onScreen(c, 200, 2000));
        assertTrue("Continue is offered", offers(c, 201));
        // as after a restart, nothing of the level is left in memory
        c.cellGrid = c.collisionGrid = null;
        c.currentCount = c.kills = c.playerTotal = c.lives = c.playerLives = c.elapsedTicks = 0;
        TextTest.choose(c, 201);
        assertTrue("the level runs again", LevelTest.playingWithin(c, 10000));
        MenuTest.holdHash(c);
        assertEquals(left.substring(0, left.indexOf('\n')), state(c, false).substring(0, left.indexOf('\n')));
        // the map row by row; the monster of level 1's fifth row may have walked on meanwhile
        String[] was = left.split("\n"), now = state(c, false).split("\n");
        for (int y = 1; y < was.length; y++) {
            if (y != 6) {
                assertEquals("row " + (y - 1), was[y], now[y]);
            }
        }
        assertTrue("the time goes on from where it was", c.elapsedTicks >= time && c.elapsedTicks < time + 10000);
        assertFalse(c.practiceMode);
    }

    // A won level opens the next in the level choice, which plays the chosen level as practice.
    @Test
    public void aWonLevelOpensTheNextInTheLevelChoice() throws Exception {
        menu();
        final GameCanvas c = LevelTest.newGame();
        c.keyPressed('6');
        boolean won = LevelTest.onScreen(c, 810, 15000);
        c.keyReleased('6');
        assertTrue(won);
        TextTest.choose(c, 813);
        assertTrue(LevelTest.onScreen(c, 200, 2000));
        TextTest.choose(c, 203);
        assertEquals(600, c.assets.screenId);
        assertEquals("levels 1 and 2", 2, c.assets.itemCount);
        StartTest.press(c, '8');
        StartTest.press(c, '5');
        // through the level's prologue
        for (int i = 0; i < 40 && !(LevelTest.playing(c) && GameCanvas.levelIndex == 1); i++) {
            if (c.cursorActive && c.assets.screenId == 1800) {
                StartTest.press(c, '5');
            }
            Thread.sleep(250);
        }
        assertTrue("level 2 runs", LevelTest.playing(c) && GameCanvas.levelIndex == 1);
        assertTrue(c.practiceMode);
        // and the levels reached are part of the statistics kept across a restart
        c.changeLevel(200, true);
        c.unlockedLevel = c.maxLevel = 0;
        c.loadStats();
        assertEquals(1, c.unlockedLevel);
    }

    // The statistics are written on leaving a level, read back at start-up, and shown as records.
    @Test
    public void statisticsAreKeptAndShownOnTheRecordsScreen() throws Exception {
        menu();
        final GameCanvas c = LevelTest.newGame();
        int steps = c.stepCount;
        c.keyPressed('6');
        Thread.sleep(1000);
        c.keyReleased('6');
        Thread.sleep(500);
        MenuTest.holdHash(c);
        TextTest.choose(c, 704);
        assertTrue(LevelTest.onScreen(c, 200, 2000));
        steps = c.stepCount - steps;
        assertTrue("steps were counted", steps > 0);
        int total = c.stepCount, time = c.elapsedMs;
        assertTrue("play time was counted", time > 1000);
        // a restart: the start-up path reads the record back
        c.stepCount = c.elapsedMs = 0;
        c.loadStats();
        TextTest.choose(c, 206);
        assertEquals(870, c.assets.screenId);
        String shown = "";
        for (int i = 0; i < c.assets.lines.length; i++) {
            shown += c.assets.lines[i] + "\n";
        }
        assertTrue(shown, shown.indexOf("Steps: " + total + "\n") >= 0);
        assertTrue(shown, shown.indexOf("Play time: " + c.formatDuration(time, false) + "\n") >= 0);
        assertTrue(shown, shown.indexOf("Playing since: " + c.formatRecordDate()) >= 0);
        assertTrue(shown, shown.indexOf("Level 1: ") >= 0);
        StartTest.press(c, '#');
    }

    // The level snapshot: what saveProgress writes, loadLevel reads back, a monster mid-step included.
    @Test
    public void levelSnapshotRoundTrip() throws Exception {
        menu();
        GameCanvas c = LevelTest.newGame();
        c.controlsEnabled = false;
        Thread.sleep(300);
        LevelRulesTest.c = c;
        LevelRulesTest.load(new String[] {
            "#########",
            "#P.D.R..#",
            "#.......#",
            "#   a  X#",
            "#########"});
        c.keyPressed('6');
        LevelRulesTest.ticks(12);
        c.keyReleased('6');
        for (int i = 0; i < 10 && c.player.isMoving(); i++) {
            LevelRulesTest.ticks(1);
        }
        c.score = -7;
        c.elapsedTicks = 123456;
        c.lives = c.livesLeft = c.displayScore = c.playerLives = 2;
        assertEquals(1, c.currentCount);
        call(c, "saveProgress", new Class[0], new Object[0]);
        byte[] saved = ResourceLoader.load("buratino_sp");
        String was = state(c, true);
        LevelRulesTest.load(new String[] {"###", "#P#", "###"});
        c.score = c.elapsedTicks = 0;
        // as startLevel restores it
        call(c, "createActors", new Class[] {int.class}, new Object[] {new Integer(128)});
        c.player = (Actor) call(c, "allocUnit", new Class[0], new Object[0]);
        c.opponent = (Actor) call(c, "allocUnit", new Class[0], new Object[0]);
        c.player.place(768, 1280, 91, 0);
        c.opponent.flags = 8;
        call(c, "loadLevel", new Class[] {byte[].class}, new Object[] {saved});
        call(c, "initLevelState", new Class[0], new Object[0]);
        assertEquals(was, state(c, true));
        c.controlsEnabled = true;
    }

    // Reset in the settings, confirmed, empties progress, statistics and the saved game.
    @Test
    public void resetClearsProgressStatisticsAndSave() throws Exception {
        GameCanvas c = menu();
        c.unlockedLevel = 2;
        c.stepCount = 40;
        GameCanvas.levelScores[0] = 500;
        c.saveGame();
        ResourceLoader.save("buratino_sp", new byte[] {0, 1, 2});
        c.assets.gotoScreen(200);
        assertTrue("Continue is offered with a save", offers(c, 201));
        TextTest.choose(c, 205);
        TextTest.choose(c, 301);
        TextTest.choose(c, 311);
        assertEquals(200, c.assets.screenId);
        assertFalse("no Continue after reset", offers(c, 201));
        assertNull(ResourceLoader.load("buratino_sp"));
        c.loadStats();
        assertEquals(0, c.unlockedLevel);
        assertEquals(0, c.stepCount);
        assertEquals(0, GameCanvas.totalScore());
    }

    // The statistics record: what saveGame writes, loadStats reads back.
    @Test
    public void statisticsRecordRoundTrip() throws Exception {
        GameCanvas c = menu();
        c.nameLength = 3;
        GameCanvas.nameChars[0] = 'A';
        GameCanvas.nameChars[1] = '\u0416';
        GameCanvas.nameChars[2] = 'z';
        c.unlockedLevel = 2;
        GameCanvas.currentLevel = 1;
        c.saveDay = 31;
        c.saveMonth = 11;
        c.saveYear = 2031;
        c.saveHour = 23;
        c.saveMinute = 59;
        c.stepCount = 123456;
        c.pushCount = 7;
        c.elapsedMs = 3725000;
        GameCanvas.levelScores[1] = 987;
        GameCanvas.levelScores[29] = -5;
        c.saveGame();
        c.nameLength = 0;
        GameCanvas.nameChars[1] = 0;
        c.unlockedLevel = c.maxLevel = c.stepCount = c.pushCount = c.elapsedMs = c.saveYear = 0;
        GameCanvas.levelScores[1] = GameCanvas.levelScores[29] = 0;
        c.loadStats();
        assertEquals("A\u0416z", new String(GameCanvas.nameChars, 0, c.nameLength));
        assertEquals(2, c.unlockedLevel);
        assertEquals(2, c.maxLevel);
        assertEquals(1, GameCanvas.currentLevel);
        assertEquals(123456, c.stepCount);
        assertEquals(7, c.pushCount);
        assertEquals(3725000, c.elapsedMs);
        assertEquals(987, GameCanvas.levelScores[1]);
        assertEquals(-5, GameCanvas.levelScores[29]);
        assertEquals("31.12.2031 23:59", c.formatRecordDate());
        assertEquals("01:02:05", c.formatDuration(c.elapsedMs, false));
    }

    // A missing or cut-off statistics record starts the statistics afresh, dated now.
    @Test
    public void missingOrDamagedStatisticsStartAfresh() throws Exception {
        GameCanvas c = menu();
        c.stepCount = 99;
        c.unlockedLevel = 2;
        c.saveGame();
        byte[] cut = new byte[40];
        System.arraycopy(ResourceLoader.load(GameCanvas.saveKey), 0, cut, 0, cut.length);
        ResourceLoader.save(GameCanvas.saveKey, cut);
        c.loadStats();
        assertEquals(0, c.stepCount);
        assertEquals(0, c.unlockedLevel);
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), c.saveYear);
        c.stepCount = 99;
        ResourceLoader.delete(GameCanvas.saveKey);
        c.loadStats();
        assertEquals(0, c.stepCount);
        assertNotNull(c.formatRecordDate());
    }
}
