import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ImageUtil {
    /**
     * Places a w x h window at (x, y) by anchor and draws img inside it, shifted by (dx, dy) from
     * the window's top-left corner: dy = -h shows the image's second band of height h. The
     * caller's clip is kept around the window and restored afterwards.
     */
    static void drawImageAligned(Graphics g, Image img, int x, int y, int anchor, int w, int h, int dx, int dy) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.drawImage(img, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
