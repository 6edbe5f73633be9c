import javax.microedition.lcdui.Graphics;

/**
 * TextBox is the level paint code's name for the menu controller's text view: its field storyText
 * is the same object as assets. text, flags and width are the controller's lines, textFlags and
 * panelWidth under the names that code reads. topLine and revealed are that code's own copy of the
 * reveal counters; the frame's reveal step runs on charsDrawn and charLimit.
 */
abstract class TextBox {
    String[] text;
    int flags;
    int width;
    int topLine;
    int revealed;

    abstract void draw(Graphics g, int x, int y, int w, int h);

    abstract void drawIndicator(Graphics g, int left, int right);
}
