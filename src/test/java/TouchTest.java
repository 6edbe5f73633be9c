import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Level 1 played through the canvas's pointer methods: a tap walks to a cell along a searched
 * path, a drag from the player draws a route he then walks, in scheme 2 a held screen edge steps
 * him, and the corner buttons and the player himself open the look-around map and the pause menu.
 * The player only moves right along the top row, where the items lie and nothing falls.
 */
public class TouchTest {
    static GameCanvas c;

    @BeforeClass
    public static void inLevelOne() throws Exception {
        c = LevelTest.newGame();
    }

    // the screen point of a cell's centre, as drawUnit places it
    static int sx(int cell) {
        return (-(c.cameraX * (c.tileWidth << 8)) >> 16) + c.baseX + c.offsetX + (((cell << 8) + 128) * (c.tileWidth << 8) >> 16);
    }

    static int sy(int cell) {
        return (-(c.cameraY * (c.tileHeight << 8)) >> 16) + c.baseY + c.offsetY + (((cell << 8) + 128) * (c.tileHeight << 8) >> 16);
    }

    static void tap(int x, int y) throws InterruptedException {
        c.pointerPressed(x, y);
        Thread.sleep(120);
        c.pointerReleased(x, y);
        Thread.sleep(300);
    }

    // two taps with their releases less than 500 ms apart
    static void doubleTap(int x, int y) throws InterruptedException {
        c.pointerPressed(x, y);
        Thread.sleep(120);
        c.pointerReleased(x, y);
        Thread.sleep(100);
        tap(x, y);
    }

    // press at the first point, move through the others in small steps, release at the last
    static void drag(int[] points) throws InterruptedException {
        int x = points[0], y = points[1];
        c.pointerPressed(x, y);
        Thread.sleep(120);
        for (int i = 2; i < points.length; i += 2) {
            while (x != points[i] || y != points[i + 1]) {
                x += Math.max(-4, Math.min(4, points[i] - x));
                y += Math.max(-4, Math.min(4, points[i + 1] - y));
                c.pointerDragged(x, y);
                Thread.sleep(20);
            }
        }
        Thread.sleep(120);
        c.pointerReleased(x, y);
        Thread.sleep(150);
    }

    static int cellX() {
        return c.player.posX >> 8;
    }

    // the player stands and the view has come to rest on him
    static void still() throws InterruptedException {
        int x;
        do {
            x = c.cameraX + c.cameraY;
            Thread.sleep(100);
        } while (x != c.cameraX + c.cameraY || c.player.isMoving());
    }

    static boolean standsAt(final int x) throws InterruptedException {
        return LevelTest.waitFor(new LevelTest.Check() {
            public boolean holds() {
                return c.player.posX == x << 8 && !c.player.isMoving();
            }
        }, 5000);
    }

    @Test
    public void aTappedCellIsReachedAlongTheFoundPathWithItsTrail() throws Exception {
        still();
        int from = cellX(), to = from + 3;
        tap(sx(to), sy(1));
        assertEquals(to, c.targetTileX);
        assertTrue("the path is walked", c.pathRemaining > 0);
        // the trail ends on the target's frame
        assertEquals(6, c.pathFrames[c.pathLength - 1]);
        assertTrue(standsAt(to));
    }

    @Test
    public void aRouteDrawnFromThePlayerIsWalkedAfterTheRelease() throws Exception {
        still();
        int from = cellX(), y = sy(1), w = c.tileWidth;
        drag(new int[] {sx(from), y, sx(from) + 2 * w, y});
        assertFalse(c.dragging);
        assertEquals("one cell per tile dragged", 2, c.pathLength);
        assertEquals(from + 2, c.pathBuffer[2]);
        assertTrue(standsAt(from + 2));
    }

    @Test
    public void inSchemeTwoAHeldRightEdgeStepsThePlayerUntilReleased() throws Exception {
        int from = cellX();
        GameCanvas.difficulty = 2;
        try {
            int x = GameCanvas.screenWidth - 8, y = GameCanvas.screenHeight / 2;
            c.pointerPressed(x, y);
            Thread.sleep(700);
            c.pointerReleased(x, y);
            // the step under way when the edge is let go is finished
            Thread.sleep(400);
            still();
            int to = cellX();
            assertTrue("more than one step while held", to >= from + 2);
            Thread.sleep(500);
            assertEquals("no walk back after the release", to, cellX());
        } finally {
            GameCanvas.difficulty = 0;
        }
    }

    @Test
    public void theLookAroundMapOpensPansAndClosesByTouchAndTheCornerOpensThePause() throws Exception {
        int h = GameCanvas.screenHeight;
        // the '*' button in the bottom-left corner
        tap(18, h - 18);
        assertTrue(c.lookingAround);
        int cameraX = c.cameraX;
        drag(new int[] {160, h / 2, 100, h / 2});
        assertTrue("a drag scrolls the map", c.cameraX > cameraX);
        cameraX = c.cameraX;
        StartTest.press(c, '4');
        assertEquals("'4' pans three quarters of a tile", cameraX - 192, c.cameraX);
        // a double tap anywhere closes it, and the view goes back to the player
        doubleTap(120, h / 2);
        assertFalse(c.lookingAround);
        still();
        // a long press on the player opens it when the finger is lifted
        int px = sx(cellX()), py = sy(1);
        c.pointerPressed(px, py);
        Thread.sleep(1300);
        assertFalse(c.lookingAround);
        c.pointerReleased(px, py);
        Thread.sleep(300);
        assertTrue(c.lookingAround);
        tap(18, h - 18);
        assertFalse(c.lookingAround);
        // the bottom-right corner button opens the pause menu; its first row continues
        tap(GameCanvas.screenWidth - 10, h - 10);
        assertTrue(LevelTest.onScreen(c, 700, 2000));
        int rh = ScreenController.font.getHeight() + 4;
        tap(120, rh + 8 + rh / 2);
        assertTrue(LevelTest.playingWithin(c, 2000));
    }
}
