import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas with the key mapping and the translucent fill used by the game screens.
 */
abstract class BaseCanvas extends Canvas {
    // the size in the supported orientation, read once full screen is on
    private final int baseW;
    private final int baseH;
    // the last translucent fill, reused while size and colour stay the same
    private static Image fillImage;
    private static int fillW;
    private static int fillH;
    private static int fillColor;

    BaseCanvas() {
        setFullScreenMode(true);
        baseW = getWidth();
        baseH = getHeight();
    }

    int baseWidth() {
        return baseW;
    }

    int baseHeight() {
        return baseH;
    }

    /**
     * Turns a device key code into the codes the game tests: -1 up, -2 down, -3 left, -4 right,
     * -5 fire, -6/-7 soft keys, 48..57 digits, 42 '*', 35 '#'. Other codes go by their game action.
     */
    static int mapKey(int code) {
        if (code < -7 || code > 0 && code != 35 && code != 42 && (code < 48 || code > 57)) {
            try {
                switch (GameCanvas.instance.getGameAction(code)) {
                    case UP:
                        return -1;
                    case DOWN:
                        return -2;
                    case LEFT:
                        return -3;
                    case RIGHT:
                        return -4;
                    case FIRE:
                        return -5;
                }
            } catch (Exception e) {
            }
        }
        return code;
    }

    /**
     * Fills a rectangle with rgb at the given alpha (0..255) over what is drawn already. The blend
     * goes through an ARGB image: drawRGB onto a mutable image does not blend on every platform.
     */
    static void fillAlphaRect(Graphics g, int x, int y, int w, int h, int rgb, int alpha) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int color = alpha << 24 | rgb & 0xFFFFFF;
        if (fillImage == null || fillW != w || fillH != h || fillColor != color) {
            int[] argb = new int[w * h];
            for (int i = 0; i < argb.length; i++) {
                argb[i] = color;
            }
            fillImage = Image.createRGBImage(argb, w, h, true);
            fillW = w;
            fillH = h;
            fillColor = color;
        }
        g.drawImage(fillImage, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // the same fill under the names the screens use
    static void fillTranslucentRect(Graphics g, int x, int y, int w, int h, int rgb, int alpha) {
        fillAlphaRect(g, x, y, w, h, rgb, alpha);
    }

    static void drawTinted(Graphics g, int x, int y, int w, int h, int rgb, int alpha) {
        fillAlphaRect(g, x, y, w, h, rgb, alpha);
    }

    static void drawFaded(Graphics g, int x, int y, int w, int h, int rgb, int alpha) {
        fillAlphaRect(g, x, y, w, h, rgb, alpha);
    }
}
