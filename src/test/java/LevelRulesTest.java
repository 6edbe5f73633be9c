/*
 * Builds small maps by hand, loads them into one shared GameCanvas through its private methods,
 * and checks the level rules on them. load encodes a picture of text rows into the tile and thing
 * bytes that loadMap reads, and resets the counters that a test changes. ticks then steps the
 * world one updateGame call at a time, while key presses and direct field changes stand in for the
 * player. at and find look actors up by cell or by type so a test can follow one actor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules a level rests on, on small maps built here and read by loadMap: falling and pushed
 * rocks, wandering monsters, the item count that opens the exit, and the path search. The world
 * is stepped here one game tick at a time (updateGame) while the loop only paints.
 */
public class LevelRulesTest {
    static GameCanvas c;

    /**
     * Reflection with setAccessible reaches the private methods on the shared canvas c; an
     * exception thrown inside arrives wrapped in InvocationTargetException.
     */
    static Object call(String name, Class[] types, Object[] args) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(c, args);
    }

    @BeforeClass
    public static void inALevel() throws Exception {
        c = LevelTest.newGame();
        // the loop stops stepping the level; the tests step it
        c.controlsEnabled = false;
        Thread.sleep(300);
    }

    // '#' wall, '.' earth, ' ' empty, R rock, D item, X exit, P player, a monster (type 50)
    static void load(String[] rows) throws Exception {
        // Layout: width, height and a zero byte, then an x, y and tile byte for each cell, then
        // every thing triple after all the cells; write keeps only the low 8 bits, so maps stay
        // under 256 cells a side.
        ByteArrayOutputStream tiles = new ByteArrayOutputStream(), things = new ByteArrayOutputStream();
        tiles.write(rows[0].length());
        tiles.write(rows.length);
        tiles.write(0);
        for (int y = 0; y < rows.length; y++) {
            for (int x = 0; x < rows[y].length(); x++) {
                char ch = rows[y].charAt(x);
                // For example 'D' is at index 1 and gets 100; '#', '.' and ' ' are not in the
                // string and get 0, so they add no thing.
                int code = "RDXPa".indexOf(ch) < 0 ? 0 : new int[] {1, 100, 76, 150, 153}["RDXPa".indexOf(ch)];
                tiles.write(x);
                tiles.write(y);
                // A cell holding a thing gets the same tile byte as ' '.
                tiles.write(ch == '#' ? 7 : ch == '.' ? 23 : 69);
                if (code != 0) {
                    things.write(x);
                    things.write(y);
                    things.write(code);
                }
            }
        }
        tiles.write(things.toByteArray());
        // The actor table is rebuilt before the player and opponent units are taken from it, so
        // every load starts without the last map's actors.
        call("createActors", new Class[] {int.class}, new Object[] {new Integer(128)});
        c.player = (Actor) call("allocUnit", new Class[0], new Object[0]);
        c.opponent = (Actor) call("allocUnit", new Class[0], new Object[0]);
        // Positions are in 1/256 of a cell, so 256,256 is cell (1,1); the tests read posX >> 8 as
        // the cell.
        c.player.place(256, 256, 91, 0);
        // With flag 8 set, find passes over the opponent.
        c.opponent.flags = 8;
        // Zeroed before loadMap, which counts the map's items:
        // theExitOpensOnlyWhenEveryItemIsTaken reads 2 in maxHp after two 'D's.
        c.maxHp = c.playerTotal = 0;
        call("loadMap", new Class[] {String.class, int.class, byte[].class}, new Object[] {null, new Integer(0), tiles.toByteArray()});
        c.lives = c.playerLives = 3;
        call("initLevelState", new Class[0], new Object[0]);
        // A fade or cooldown left over from an earlier load or test on the shared canvas would
        // otherwise carry into this map.
        c.fadeState = c.fadeTimer = 0;
        c.finishing = c.flagX = false;
        c.cooldown2 = c.playerHitCooldown = -1;
        // no walk to a touched tile left from before
        c.targetTileX = c.player.posX >> 8;
        c.targetTileY = c.player.posY >> 8;
    }

    static void ticks(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            call("updateGame", new Class[0], new Object[0]);
        }
    }

    /**
     * The low byte of a grid cell above 10 marks an actor, and the bits above it give its index:
     * 0x0312 has low byte 0x12 = 18 and gives actors[3].
     */
    static Actor at(int x, int y) {
        int cell = c.cellGrid[y][x];
        return (cell & 0xff) > 10 ? c.actors[cell >> 8] : null;
    }

    /**
     * Returns the first live actor of the type, or null once it is killed.
     */
    static Actor find(int type) {
        for (int i = 0; i < c.actors.length; i++) {
            if (c.actors[i] != null && c.actors[i].type == type && (c.actors[i].flags & 8) == 0) {
                return c.actors[i];
            }
        }
        return null;
    }

    @Test
    public void aRockFallsUntilItRestsAndLandsOnAMonster() throws Exception {
        load(new String[] {
            "#######",
            "#PR R #",
            "#. # .#",
            "#. #a.#",
            "#######"});
        Actor rock = at(2, 1);
        ticks(20);
        // The rock drops through the empty cells of rows 2 and 3 and rests on the wall row.
        assertEquals("fell two cells", 3 << 8, rock.posY);
        assertEquals(2 << 8, rock.posX);
        // the other rock rests on the monster's cell once it has come under it, and kills it
        ticks(40);
        assertTrue("the monster is gone", find(50) == null);
        // the same after an item is taken first: the monster then lies past the count of actors
        load(new String[] {
            "#######",
            "#PD R #",
            "#.## .#",
            "#.##a.#",
            "#######"});
        // Walks right onto the 'D', which takes the map's only item before the rock has dropped.
        c.keyPressed('6');
        ticks(8);
        c.keyReleased('6');
        assertEquals(1, c.currentCount);
        ticks(40);
        assertTrue("the monster under the rock is gone", find(50) == null);
    }

    @Test
    public void aMonsterThatReachesBothPlayersAtOnceTakesOneLife() throws Exception {
        load(new String[] {
            "######",
            "#P a #",
            "######"});
        Actor monster = find(50);
        monster.timer = -1;
        // two players, each half a cell from the monster in mid-step
        c.playMode = 1;
        // The monster stands at cell 3, which is 768; the opponent at 896 and the player at 640
        // are each 128 away, half a cell.
        c.opponent.place((3 << 8) + 128, 256, 92, 0);
        c.player.posX = (3 << 8) - 128;
        c.opponentHitCooldown = -1;
        // stage holds the partner's lives here, which the assertion below reads.
        GameCanvas.stage = 3;
        // The finally block puts the shared canvas back in single-player mode even if steerActor
        // throws.
        try {
            call("steerActor", new Class[] {Actor.class}, new Object[] {monster});
        } finally {
            c.playMode = 0;
        }
        assertEquals(2, c.playerLives);
        assertEquals("the partner keeps its lives", 3, GameCanvas.stage);
        assertTrue("the monster is gone", find(50) == null);
    }

    @Test
    public void aFallingRockCostsALifeButOneRestingOnThePlayerDoesNot() throws Exception {
        load(new String[] {
            "#####",
            "#.R.#",
            "#.P.#",
            "#####"});
        // The rock starts right above the player, so it rests on it and no life is lost; in the
        // next map a gap lets it fall.
        ticks(20);
        assertEquals(3, c.playerLives);
        load(new String[] {
            "#####",
            "#.R.#",
            "#. .#",
            "#.P.#",
            "#####"});
        ticks(20);
        assertEquals(2, c.playerLives);
        assertEquals(2, c.lives);
    }

    @Test
    public void aRockIsPushedAfterTheWaitIntoAFreeCell() throws Exception {
        load(new String[] {
            "######",
            "#PR  #",
            "######"});
        Actor rock = at(2, 1);
        c.keyPressed('6');
        int waited = 0;
        // Counts the ticks until the rock leaves cell 2, with a cap of 15 so a rock that never
        // moves still ends the loop.
        for (; waited < 15 && rock.posX == 2 << 8; waited++) {
            ticks(1);
        }
        c.keyReleased('6');
        ticks(8);
        assertTrue("a push waits 500 ms first", waited >= 6);
        assertEquals(3 << 8, rock.posX);
        // The player steps into the cell the rock left.
        assertEquals(2 << 8, c.player.posX);
        load(new String[] {
            "######",
            "#PRR #",
            "######"});
        c.keyPressed('6');
        ticks(15);
        c.keyReleased('6');
        // The first rock keeps cell 2 because the cell behind it is taken by the second rock.
        assertEquals("two rocks do not move", 2 << 8, at(2, 1).posX);
    }

    @Test
    public void aMonsterWandersLeftThenAlongTheWalls() throws Exception {
        // substring trims the row to 8 characters, because the width in the header comes from
        // rows[0] alone.
        load(new String[] {
            "########",
            "#P.....#",
            "#.#####.#".substring(0, 8),
            "#.    a#",
            "#......#",
            "########"});
        Actor monster = find(50);
        ticks(6);
        assertTrue("it went left", monster.posX < 6 << 8);
        assertEquals(3 << 8, monster.posY);
        int cells = 0, lastX = -1, lastY = -1;
        // A new cell counts once when posX or posY changes cell, so four counted cells mean it
        // kept moving.
        for (int i = 0; i < 60; i++) {
            ticks(1);
            if (monster.posX >> 8 != lastX || monster.posY >> 8 != lastY) {
                lastX = monster.posX >> 8;
                lastY = monster.posY >> 8;
                cells++;
            }
            // only empty cells: the earth around the tunnel stops it
            assertEquals(3, monster.posY >> 8);
        }
        assertTrue("it keeps moving along the tunnel", cells >= 4);
    }

    @Test
    public void theExitOpensOnlyWhenEveryItemIsTaken() throws Exception {
        load(new String[] {
            "#######",
            "#PDXD #",
            "#######"});
        assertEquals(2, c.maxHp);
        c.keyPressed('6');
        // The player takes the first 'D' and then stands on 'X' with one item still left.
        ticks(10);
        assertEquals(1, c.currentCount);
        assertEquals("the exit with an item left", 0, c.fadeState);
        ticks(8);
        c.keyReleased('6');
        ticks(6);
        assertEquals(2, c.currentCount);
        assertEquals(2, c.collected);
        // Walking back left from the second 'D' brings the player onto the exit with both items
        // taken.
        c.keyPressed('4');
        ticks(6);
        c.keyReleased('4');
        assertEquals("won", 2, c.fadeState);
    }

    @Test
    public void aTargetIsReachedAroundAWallBySearchedPath() throws Exception {
        load(new String[] {
            "#######",
            "#P # .#",
            "#  #  #",
            "#     #",
            "#######"});
        // Setting the target tile directly as a touch would; the wall in column 3 forces a path
        // down to row 3 and back up to the earth at (5,1).
        c.targetTileX = 5;
        c.targetTileY = 1;
        ticks(50);
        assertEquals(5 << 8, c.player.posX);
        assertEquals(1 << 8, c.player.posY);
        assertFalse(c.player.isMoving());
    }
}
