import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's font, drawn with a MIDP system font (which covers Cyrillic). It draws in its own
 * colour, whatever the Graphics colour is, and takes MIDP anchors plus VCENTER (2), which
 * Graphics rejects for text. getHeight() includes lineGap; getHeight() - descent is the height
 * down to the baseline.
 */
class TextFont {
    int descent;
    int lineGap = 1;
    final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    TextFont() {
        descent = getHeight() - font.getBaselinePosition();
    }

    int getHeight() {
        return font.getHeight() + lineGap;
    }

    int charWidth(char c) {
        return font.charWidth(c);
    }

    int stringWidth(String s) {
        return font.stringWidth(s);
    }

    // VCENTER centres the inked height (without lineGap) on y; it and BOTTOM are drawn as TOP.
    private int top(int y, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - (font.getHeight() >> 1);
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            return y - getHeight();
        }
        return y;
    }

    private int midp(Graphics g, int anchor) {
        g.setFont(font);
        g.setColor(0);
        int h = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        return (h == 0 ? Graphics.LEFT : h) | ((anchor & Graphics.BASELINE) != 0 ? Graphics.BASELINE : Graphics.TOP);
    }

    void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.drawString(s, x, top(y, anchor), midp(g, anchor));
    }

    void drawText(Graphics g, String s, int x, int y, int anchor) {
        drawString(g, s, x, y, anchor);
    }

    void drawSubstring(Graphics g, String s, int offset, int length, int x, int y, int anchor) {
        g.drawSubstring(s, offset, length, x, top(y, anchor), midp(g, anchor));
    }

    int drawChar(Graphics g, char c, int x, int y, int anchor) {
        g.drawChar(c, x, top(y, anchor), midp(g, anchor));
        return font.charWidth(c);
    }

    // y is the baseline; returns the advance
    int drawChar(Graphics g, char c, int x, int y) {
        return drawChar(g, c, x, y, Graphics.BASELINE | Graphics.LEFT);
    }
}
