/*
 * Fetches a remote score table over HTTP, shows its lines as a scrollable list with a scroll bar,
 * and offers a character grid for typing a player name that can be sent with the total score. The
 * single instance comes from getInstance once the "rcd" and "rcd1" resources load; open marks the
 * screen as fetching and starts a request thread. That thread runs show, which goes through
 * loadContent, fetchRemoteText and downloadBytes, and then checks the reply with matchErrorCode.
 * The canvas calls paintScreen on each frame, which first applies the one pending key and then
 * paints the loading text, the list or the grid. Requests and replies travel as pairs of hex
 * digits: each character is XORed with a key that grows by a step per character, using digits
 * taken from strings[8].
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static fields hold state shared between the canvas and the one instance. Instance fields hold
 * the list and grid view state.
 */
public final class ListScreen {
    /**
     * canvas and gameCanvas both receive the same owner in the constructor; getInstance tests
     * gameCanvas, while painting goes through canvas.
     */
    static GameCanvas canvas;
    static GameCanvas gameCanvas;
    /**
     * All four font fields and textFont are set to the one font passed in.
     */
    static TextFont font;
    static TextFont titleFont;

    static TextFont listFont;
    static int screenWidth;
    static int screenHeight;
    static int centerX;
    static int centerY;

    /**
     * open sets 8, which makes paintList draw rows through drawListItem; mode 2 hides the scroll
     * bar.
     */
    int mode;
    /**
     * isReady needs this flag, so while it is false paintScreen, activate and consumeAction do
     * nothing. fetchRemoteText sets it during a download and then restores the earlier value, and
     * '#' on the list clears it.
     */
    static boolean fetching = false;
    static boolean activated;
    /**
     * When set, consumeAction drops the pending key but still reports true; activate resets it.
     */
    static boolean cancelled = false;

    /**
     * One key slot written by activate or a grid tap and read and cleared by onKey on the next
     * frame, so a later key overwrites an unread one.
     */
    static int pendingKey;
    static ListScreen instance;
    /**
     * Typed in the grid up to 16 characters, drawn boxed under the title, and used as the request
     * parameter.
     */
    static String playerName = "";
    String title;
    /**
     * The wrapped reply. Index 0 is the status line and is never drawn, because paintList starts
     * from firstLine, which is at least 1.
     */
    String[] lines;
    /**
     * If present, this must be in ascending order, because paintList's scan only moves forward
     * through it.
     */
    int[] separatorRows;
    /**
     * Set by show once a reply or error text exists. Until then onKey ignores keys and paintList
     * is not called.
     */
    boolean hasOverlay;
    Image backgroundImage;
    /**
     * From resource "rcd". Indices 0 to 8 and 10 are read: 0 is the URL prefix, 1 and 2 are the
     * request path, 3, 4, 5 and 10 are the parameter names, 6 is the separator, 7 is part of the
     * send parameter, and 8 holds the key digits.
     */
    static String[] strings;
    /**
     * From resource "rcd1". [0] holds the per-mode table names, [1] the reply prefixes, [2] the
     * error suffixes, [3][0] the grid alphabet, [4] the error texts, and [6] the titles and
     * labels.
     */
    static String[][] tables;
    public static int errorCode;

    /**
     * An offset into chars that getChar adds to the grid cell number when a cell is typed.
     */
    int cellIndex;
    int selectedCol;
    int selectedRow;
    TextFont textFont;
    /**
     * The grid alphabet. Two extra cells follow it: getChar gives ' ' at chars.length and '<'
     * after that.
     */
    char[] chars;
    /**
     * Set to chars.length - 1. paintGrid ends a row once the index passes maxVisibleIndex + 2,
     * that is, after the '<' cell at chars.length + 1 has been drawn.
     */
    int maxVisibleIndex;
    boolean panelVisible;
    boolean loading;
    // the table page asked for, and whether the request sends the name and score
    int page;
    boolean sending;

    int halfScreenWidth;
    int halfScreenHeight;
    /**
     * The grid is 6 columns by 5 rows.
     */
    int gridCols;
    int gridRows;

    /**
     * Left margin of list text. Separators are inset by half of it.
     */
    int textX;
    int firstLine;
    /**
     * A pixel offset into the list. listTop gives the smallest value, and onKey clamps the largest
     * to the point where the last line reaches the top.
     */
    int scrollOffset;
    /**
     * When set, the opening animation step changes sign.
     */
    boolean scrollReversed;
    static int scrollY;
    /**
     * A positive value gives the list area's height, 0 hides the list, and a negative value (the
     * static start of -100) uses the full screen.
     */
    static int scrollLimit;
    /**
     * -1 means not yet tested, 0 means no blending, and 1 means blending works. supportsAlphaBlend
     * caches its result here.
     */
    static int alphaSupport;
    int scrollBarWidth;
    int scrollBarGap;
    /**
     * Pixels still to grow in the opening animation. paintList subtracts an eighth of the view
     * height per frame and shows text only once it reaches 0.
     */
    int scrollAnim;
    int minThumbHeight;
    int thumbTrackLength;
    int trackHeight;

    /**
     * Fonts are assigned before loadResources because parseStrings is given font. Resource loading
     * happens after the screen size is read from the owner.
     */
    private ListScreen(GameCanvas owner, TextFont ownerFont) {
        loading = false;
        this.panelVisible = false;
        this.halfScreenWidth = screenWidth / 2;
        this.halfScreenHeight = screenHeight / 2;
        this.gridCols = 6;
        this.gridRows = 5;
        scrollReversed = false;
        this.scrollBarGap = 1;
        this.scrollBarWidth = 3;
        this.textX = 4;
        this.firstLine = 1;
        this.minThumbHeight = 2;
        this.thumbTrackLength = 100;
        this.trackHeight = 100;

        gameCanvas = owner;
        canvas = owner;
        titleFont = ownerFont;
        listFont = ownerFont;
        font = ownerFont;
        textFont = ownerFont;
        screenWidth = gameCanvas.getWidth();
        screenHeight = gameCanvas.getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        loadResources();
    }

    static {
        // A negative scrollLimit makes paintList use the whole screen height.
        scrollY = 0;
        scrollLimit = -100;
        alphaSupport = -1;
        cancelled = false;
        activated = false;
        fetching = false;
    }

    /**
     * Reads one byte at a time into a buffer that grows by 1024 whenever it fills, then returns a
     * copy trimmed to the bytes read. Any exception gives null, so an empty body gives an empty
     * array and a failure gives null. Passing true to Connector.open asks for timeout exceptions.
     */
    private static byte[] downloadBytes(String url) {
        HttpConnection conn = null;
        InputStream is = null;
        byte[] buffer = new byte[2048];
        int length = 0;

        try {
            conn = (HttpConnection) Connector.open(url, Connector.READ, true);
            is = conn.openInputStream();

            int data;
            while ((data = is.read()) != -1) {
                buffer[length++] = (byte) data;
                // The buffer grows as soon as the last slot is written, so the next write always
                // fits. For example, the 2048th byte makes the buffer 3072 long.
                if (length >= buffer.length) {
                    byte[] temp = buffer;
                    buffer = new byte[buffer.length + 1024];
                    System.arraycopy(temp, 0, buffer, 0, temp.length);
                }
            }

            is.close();
            conn.close();

            // The copy is cut to length, so callers never see the unused tail of the buffer.
            byte[] result = new byte[length];
            System.arraycopy(buffer, 0, result, 0, length);
            return result;
        } catch (Exception e) {
            return null;
        } finally {
            // a failed read closes the stream and the connection as well
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds a request from the path, the number 10 written as digits, then separator-joined
     * parameter names with their values and the table name tables[0][GameCanvas.modeIndex - 1].
     * That string is hex-encoded and appended to strings[0]. modeIndex must be at least 1. On any
     * failure, including a null download, which throws at raw.length, loading and fetching are
     * restored and null is returned.
     */
    private final String fetchRemoteText(String param, boolean send, int offset, int limit) {
        String baseUrl = strings[0];
        // send only chooses which of the two path strings goes into the request.
        String path = send ? strings[2] : strings[1];
        String paramName = strings[3];
        String pageParam = strings[4];
        String tableParam = strings[5];
        String sizeParam = strings[10];
        String sep = strings[6];

        String encoded = encodeHexText(path + 10 + sep + paramName + param + sep + pageParam + offset + sep + sizeParam + limit + sep + tableParam + tables[0][GameCanvas.modeIndex - 1]);
        String url = baseUrl + encoded;

        // While fetching is true, isReady holds and paintScreen shows the loading text, even when
        // this is reached through loadContent without open.
        loading = true;
        boolean prevFetching = fetching;
        fetching = true;

        try {
            byte[] raw = downloadBytes(url);

            loading = false;
            fetching = prevFetching;

            char[] chars = new char[raw.length];
            for (int i = 0; i < chars.length; i++) {
                // Bytes become 0 to 255, and 192 to 255 move up by 848. For example, byte -63
                // becomes 193 and then 1041. encodeHexText subtracts 848 to undo this.
                int c = raw[i];
                if (c < 0) c += 256;
                if (c >= 192) c += 848;
                chars[i] = (char) c;
            }

            String response = new String(chars);
            // An empty reply leaves this true, and decodeHexText then returns "". A reply of hex
            // digits only, such as "4F2A", is decoded, while "OK 12" stops the scan at 'O' and is
            // used as it is.
            boolean needsDecode = true;

            // The reply is hex-encoded unless it contains non-hex letters or spaces
            for (int i = 0; i < chars.length; i++) {
                char c = chars[i];
                if ((c < '0' || c > '9') && (c < 'a' || c > 'f') && (c < 'A' || c > 'F')) {
                    if ((c <= 'f' || c > 'z') && (c <= 'F' || c > 'Z') && c != ' ') {
                        needsDecode = true;
                    } else {
                        needsDecode = false;
                        break;
                    }
                } else {
                    needsDecode = true;
                }
            }

            if (needsDecode) {
                response = decodeHexText(response);
            }

            return response;
        } catch (Exception e) {
            loading = false;
            fetching = prevFetching;
            return null;
        }
    }

    /**
     * Returns the existing instance while one exists with a canvas. Otherwise it builds a new one,
     * whose constructor also sets the static fields. If either resource failed to load, null is
     * stored, so loadContent and open return early.
     */
    public static ListScreen getInstance(GameCanvas gameCanvas, TextFont titleFont) {
        if (instance != null && ListScreen.gameCanvas != null) {
            return instance;
        }

        ListScreen screen = new ListScreen(gameCanvas, titleFont);
        if (strings == null || tables == null) screen = null;
        instance = screen;
        return instance;
    }

    // the name the canvas uses for getInstance
    static ListScreen setup(GameCanvas gameCanvas, TextFont titleFont) {
        return getInstance(gameCanvas, titleFont);
    }

    /**
     * Each resource loads only once. Any exception clears both, so a half-loaded pair is never
     * kept and getInstance then yields null.
     */
    private static void loadResources() {
        try {
            if (strings == null) {
                strings = ResourceLoader.factory.parseStrings(ResourceLoader.factory.readBytes("rcd"), font, 10000, false);
            }

            if (tables == null) {
                tables = ResourceLoader.factory.readStrings("rcd1");
            }
        } catch (Exception e) {
            strings = null;
            tables = null;
        }
    }

    private static void drawHatchedRect(Graphics g, int x, int y, int w, int h, int color, int spacing) {
        if (w <= 0 || h <= 0 || spacing <= 0) return;

        try {
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();

            int rx = x;
            int ry = y;
            int rw = w;
            int rh = h;

            if (rx < cx) {
                rw -= cx - rx;
                rx = cx;
            }
            if (ry < cy) {
                rh -= cy - ry;
                ry = cy;
            }
            if (rx + rw > cx + cw) rw = (cx + cw) - rx;
            if (ry + rh > cy + ch) rh = (cy + ch) - ry;

            if (rw > 0 && rh > 0 && x >= -rw) {
                g.setClip(rx, ry, rw, rh);
                int xShift = 0;
                int yShift = 0;

                boolean xOdd = (x != (x >> 1 << 1));
                boolean yOdd = (y != (y >> 1 << 1));
                if (xOdd ^ yOdd) {
                    xShift++;
                    yShift++;
                }

                // The line length is the shorter side. The lines start from both the top and the
                // left edges, and the clip cuts off any overrun, so the whole area is covered.
                int diag = rw;
                if (rw > rh) {
                    diag = rh;
                }

                g.setColor(color);

                for (int lineX = x + xShift; lineX < x + rw; lineX += 2) {
                    g.drawLine(lineX, y, lineX + diag, y + diag);
                }

                for (int lineY = y + yShift; lineY < y + rh; lineY += 2) {
                    g.drawLine(x, lineY, x + diag, lineY + diag);
                }
            }

            g.setClip(cx, cy, cw, ch);
        } catch (Exception e) {
        }
    }

    /**
     * Fetches with a limit of 0. send is passed through and picks the
     * request path. Text is returned only when matchErrorCode reports 0. Otherwise bg and the code
     * are kept for the error display and null is returned. A null or empty reply gives code -1.
     */
    public static final String loadContent(String param, Image bg, int offset, boolean send) {
        if (instance == null) return null;

        String result = instance.fetchRemoteText(param, send, offset, 0);
        // A null or empty reply gives -1 here. A reply that matches no entry in tables[1] gives 0
        // and is returned as content.
        int error = instance.matchErrorCode(result);

        if (error == 0) {
            return result;
        } else {
            instance.backgroundImage = bg;
            errorCode = error;
            return null;
        }
    }

    /**
     * Reverses encodeHexText, but takes the key and step from characters 2 and 3 of strings[8],
     * falling back to key 0 and step 1 if they cannot be read. Every two hex digits give one
     * character, and a trailing odd digit is dropped. A character that is not a hex digit counts
     * as 0. For example, "4A" with key 3 gives 74 ^ 3 = 73.
     */
    private static String decodeHexText(String hex) {
        if (hex == null || hex.length() <= 0) return "";

        char[] chars = new char[hex.length() >> 1];
        byte key = 0;
        byte step = 1;

        try {
            key = (byte) (strings[8].charAt(2) - 48);
            step = (byte) (strings[8].charAt(3) - 48);
        } catch (Exception e) {
        }

        int idx = 0;
        for (int i = 0; i < chars.length; i++) {
            char high = hex.charAt(idx++);
            char low = hex.charAt(idx++);

            int highNibble = 0, lowNibble = 0;
            if (high >= '0' && high <= '9') highNibble = high - 48;
            if (high >= 'a' && high <= 'f') highNibble = 10 + (high - 97);
            if (high >= 'A' && high <= 'F') highNibble = 10 + (high - 65);

            if (low >= '0' && low <= '9') lowNibble = low - 48;
            if (low >= 'a' && low <= 'f') lowNibble = 10 + (low - 97);
            if (low >= 'A' && low <= 'F') lowNibble = 10 + (low - 65);

            int value = (highNibble << 4) + lowNibble;
            // The byte cast and the +256 keep the value in 0 to 255. key wraps as a byte when step
            // is added.
            value = (byte) (value ^ key);
            if (value < 0) value += 256;

            chars[i] = (char) value;
            key += step;
            if (chars[i] >= 192) chars[i] = (char) (chars[i] + 848);
        }

        return new String(chars);
    }

    /**
     * Valid for index 0 and up: past the alphabet it gives ' ' once and '<' after that. onKey
     * treats '<' as delete, and paintGrid draws it as 'C'.
     */
    private final char getChar(int index) {
        if (index < chars.length) return chars[index];
        return index == chars.length ? ' ' : '<';
    }

    private final void paintGrid(Graphics g) {
        // clearBackground returns false in every case, so the labels tables[6][2] and tables[6][3]
        // are always drawn at the bottom corners after the background.
        if (!clearBackground(g, true)) {
            int fontHeight = font.getHeight();
            try {
                String rightLabel = tables[6][3];
                String leftLabel = tables[6][2];
                font.drawString(g, leftLabel, 4, screenHeight - fontHeight - 3, 20);
                font.drawString(g, rightLabel, screenWidth - textFont.stringWidth(rightLabel) - 3, screenHeight - fontHeight - 3, 20);
            } catch (Exception e) {
            }
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        int index = cellIndex;

        // Cells start one pixel wider than the glyph 'Щ' and two pixels taller than the font above
        // its descent. Screens under 176 pixels tall add one more pixel.
        int cellWidth = textFont.charWidth('Щ') + 1;
        int cellHeight = textFont.getHeight() - textFont.descent + 2;

        if (screenHeight < 176) {
            ++cellHeight;
        }

        // Reserves three cell heights plus 8 pixels at the top for the title and the name box.
        int panelHeight = cellHeight + cellHeight + cellHeight + 4 + 4;
        int maxCellWidth = (halfScreenWidth - 8 - cellWidth) / gridCols;
        int maxCellHeight = (halfScreenHeight - panelHeight - cellHeight - 4 - cellHeight) / gridRows;

        int originalCellHeight = cellHeight;

        // Cells grow to fill half the screen split over the grid, but never shrink below the glyph
        // size.
        if (cellWidth < maxCellWidth) {
            cellWidth = maxCellWidth;
        }

        if (cellHeight < maxCellHeight) {
            cellHeight = maxCellHeight;
        }

        int startX = (screenWidth - gridCols * cellWidth) >> 1;

        int startY = panelHeight + ((screenHeight - panelHeight - cellHeight - 4 - gridRows * cellHeight) >> 1);
        if (startY < panelHeight) {
            startY = panelHeight;
        }

        int halfCell = cellWidth >> 1;
        int padding = 1;
        // Half of the height the cell gained, at least 1. The subtraction binds before the shift.
        int extraSpace = cellHeight - originalCellHeight >> 1;
        if (padding < extraSpace) {
            padding = extraSpace;
        }

        int gridWidth = gridCols * cellWidth;
        int gridHeight = gridRows * cellHeight + padding;

        int gridY = startY;
        // The name box sits halfway above the grid, but always below the title line at y=1 with 5
        // pixels of gap.
        int statusY = startY - 3 >> 1;
        if (statusY < 1 + font.getHeight() + 5) {
            statusY = 1 + font.getHeight() + 5;
        }

        if (gridY < statusY + 2) {
            gridY = statusY + 2;
        }

        // drawTitle returns the y just below what it drew, and the layout below uses that as its
        // top.
        drawTitle(g, title, 1, false);
        int statusBottom = drawTitle(g, playerName, statusY, true);

        g.setClip(0, 0, screenWidth, screenHeight);

        // The room between the name box and the bottom label row.
        int available = screenHeight - originalCellHeight - statusBottom - 4;
        int visibleRows = gridRows;
        int rowSpace = available / gridRows;

        // Fewer rows are shown when the remaining space is too small
        if (rowSpace < cellHeight && available < gridHeight) {
            visibleRows = available / cellHeight;
            gridHeight = visibleRows * cellHeight + padding;
            rowSpace = available / visibleRows;
        }

        // Cells grow by up to 3 pixels while each row still has more than a pixel to spare, and
        // then the grid height is recomputed.
        if (rowSpace > cellHeight + 1) {
            ++cellHeight;
            if (rowSpace > cellHeight + 1) {
                ++cellHeight;
            }
            if (rowSpace > cellHeight + 1) {
                ++cellHeight;
            }
            gridHeight = visibleRows * cellHeight + padding;
        }

        // The panel extends half a cell beyond the grid on each side. If that is wider than
        // screenWidth - 3, it is narrowed and centred.
        int panelX = startX - halfCell;
        int panelWidth = gridWidth + (halfCell + halfCell);
        int maxPanelWidth = screenWidth - 3;

        if (panelWidth > maxPanelWidth) {
            panelWidth = maxPanelWidth;
            panelX = screenWidth - panelWidth >> 1;
        }

        // The panel sits at least 5 pixels below the name box and no higher than the centred
        // position for the space left.
        int panelY = gridY - (padding >> 1);
        if (panelY < statusBottom + 5) {
            panelY = statusBottom + 5;
        }

        int centeredY = statusBottom + (screenHeight - statusBottom - originalCellHeight - 2 - gridHeight >> 1);
        if (panelY < centeredY) {
            panelY = centeredY;
        }

        int rowsTop = panelY + (padding >> 1);

        g.setColor(49, 93, 132);
        g.setColor(13549056);
        g.fillRect(panelX, panelY, panelWidth - 1, gridHeight - 1);
        g.setColor(10654976);
        g.drawRect(panelX, panelY, panelWidth - 1, gridHeight - 1);
        g.setClip(0, 0, screenWidth, screenHeight);

        // Scroll the grid so the selected row stays visible
        int topRow = 0;
        // The attempts guard stops topRow at 4. For example, with 3 visible rows and selectedRow
        // 4, topRow rises to 2.
        int attempts = 0;
        while (++attempts < 5 && selectedRow > topRow + visibleRows - 1) {
            ++topRow;
        }

        int rowsY = rowsTop - topRow * cellHeight;
        // Centres the glyph vertically in its cell. The subtraction binds before the shift.
        int offsetY = cellHeight - (font.getHeight() - font.descent) >> 1;

        for (int row = 0; row < gridRows; ++row) {
            for (int col = 0; col < gridCols; ++col) {
                if (row >= topRow && row - topRow < visibleRows) {
                    int cellX = startX + col * cellWidth;
                    int cellY = rowsY + row * cellHeight;
                    int w = cellWidth;
                    int h = cellHeight;

                    // A tap selects the cell and posts key 53, which onKey handles like the '5'
                    // key, so tapping also types the cell.
                    if (GameCanvas.isTapAt(cellX, cellY, w, h)) {
                        selectedCol = col;
                        selectedRow = row;
                        pendingKey = 53;
                        GameCanvas.active = false;
                    }

                    // Highlights the selected cell with a fill and two nested outlines.
                    if (col == selectedCol & row == selectedRow) {
                        g.setColor(15440640);
                        g.fillRect(cellX, cellY, w - 1, h - 1);
                        g.setColor(49, 93, 132);
                        g.setColor(9658624);
                        g.drawRect(cellX, cellY, w - 1, h - 1);
                        g.setColor(49, 93, 132);
                        g.setColor(9658624);
                        g.drawRect(cellX + 1, cellY + 1, w - 1 - 2, h - 1 - 2);
                    }

                    char cell = getChar(index);
                    if (cell == '<') {
                        cell = 'C';
                    }

                    // Anchor 17 is TOP|HCENTER, so each glyph is centred on its cell at halfCell.
                    font.drawChar(g, cell, startX + col * cellWidth + halfCell, rowsY + row * cellHeight + offsetY, 17);
                }

                ++index;
                if (index > maxVisibleIndex + 2) break;
            }
        }
    }

    /**
     * Returns y plus the text height and 4, which paintGrid uses to place the next item. The box
     * is at least a third of the screen wide. The text is centred on its own width.
     */
    private final int drawTitle(Graphics g, String text, int y, boolean boxed) {
        int w;
        if ((w = textFont.stringWidth(text)) < screenWidth / 3) {
            w = screenWidth / 3;
        }

        int x = screenWidth - w >> 1;
        int extra = 1;
        int height = textFont.getHeight() - textFont.descent + 2;

        if (boxed) {
            g.setColor(0, 54, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            // This works out to 2 whatever the font, so boxed text sits 2 pixels down, and unboxed
            // text 1 pixel.
            extra = height + 2 - (textFont.getHeight() - textFont.descent) >> 1;
            g.setColor(16754688);
            // Fills the box, then draws outlines 1, 3 and 2 pixels outside it.
            g.fillRect(x - 5 - 1, y - 1, w + 10 - 1 - 1 + 2, height + 2 - 1 + 2);
            g.setColor(49, 93, 132);
            g.setColor(13140992);
            g.drawRect(x - 5 - 1, y - 1, w + 10 - 1 - 1 + 2, height + 2 - 1 + 2);
            g.drawRect(x - 5 - 3, y - 3, w + 10 - 1 - 1 + 6, height + 2 - 1 + 6);
            g.setColor(49, 93, 132);
            g.setColor(13140992);
            g.drawRect(x - 5 - 2, y - 2, w + 10 - 1 - 1 + 4, height + 2 - 1 + 4);
        }

        g.setColor(0, 0, 255);
        font.drawString(g, text, screenWidth - textFont.stringWidth(text) >> 1, y + extra, 20);
        return y + height + 4;
    }

    /**
     * Takes effect only while a fetch is marked and an instance exists. The key is stored as the
     * pending key.
     */
    protected static final boolean activate(int key) {
        if (isReady()) {
            pendingKey = key;
            cancelled = false;
            activated = true;
            return true;
        }
        return false;
    }

    /**
     * Returns true while the screen is ready and activate has run. If cancelled is set, the
     * pending key is dropped first.
     */
    protected static final boolean consumeAction() {
        if (isReady() && activated) {
            if (cancelled) {
                pendingKey = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * The records screen opens the online table (mode 8) at its first page. A blank background
     * lets paintList shade the view under the rows and clears the screen under the name grid,
     * which types from tables[3][0].
     */
    static void open() {
        if (instance == null) return;
        instance.backgroundImage = Image.createImage(screenWidth, screenHeight);
        instance.mode = 8;
        instance.page = 0;
        instance.title = tables[6][0];
        instance.chars = tables[3][0].toCharArray();
        // The index of the last alphabet letter. paintGrid stops two cells after it.
        instance.maxVisibleIndex = instance.chars.length - 1;
        // Must be set before request so that isReady holds and paintScreen takes over frames
        // straight away.
        fetching = true;
        instance.request(false);
    }

    // The fetch runs beside the frame loop, so the loading text shows meanwhile.
    private void request(boolean send) {
        sending = send;
        // loading is set before the thread starts, so the next frame shows the loading text
        // instead of the previous list or grid.
        panelVisible = false;
        loading = true;
        new Thread() {
            public void run() {
                instance.show();
            }
        }.start();
    }

    /**
     * A send carries the name (playerName) and the total score. The reply becomes the list: its first
     * line (the status line) is not drawn, the rows follow. An error shows its text and code.
     */
    private void show() {
        // A send joins the name, strings[6], strings[7] and the score. Otherwise only the name is
        // sent.
        String param = sending ? playerName + strings[6] + strings[7] + GameCanvas.totalScore() : playerName;
        String text = loadContent(param, backgroundImage, page, sending);
        // The leading newline fills the skipped status line. The '|' makes paintList centre the
        // error line.
        if (text == null) text = "\n|" + errorText();
        lines = ResourceLoader.factory.wrapText(text, listFont, 10000, false);
        // Every new reply starts at the top of the list.
        scrollOffset = listTop();
        hasOverlay = true;
    }

    // tables[4]: [0] for no reply (-1), [code] for the error suffix of that code, the last for the rest
    static String errorText() {
        String[] texts = tables[4];
        // An example with 5 texts: code -1 picks 0, code 2 picks 2, and codes 4, 10 and 20 pick 4.
        int i = errorCode < 0 ? 0 : errorCode < texts.length - 1 ? errorCode : texts.length - 1;
        return texts[i] + " (" + errorCode + ")";
    }

    // the scrollOffset that puts lines[1] at the top of paintList's clip
    private int listTop() {
        return screenHeight - (listFont.getHeight() - listFont.descent + 6);
    }

    /**
     * Takes the key posted by activate or by a tapped cell, once a reply is shown. The list: 2/8
     * scroll, 4/6 page, 5 opens the name grid, '#' closes. The grid: 2/4/6/8 move, 5 types the
     * cell (the last one deletes), '*' sends, '#' goes back to the list.
     */
    private void onKey() {
        int key = pendingKey;
        // The key is cleared before the checks, so a key pressed while loading is dropped rather
        // than replayed later.
        pendingKey = 0;
        if (key == 0 || loading || !hasOverlay) return;
        if (panelVisible) {
            // The alphabet plus the space and '<' cells. Moves wrap within this count, which must
            // be at least gridCols so that the modulo never sees a negative sum.
            int n = chars.length + 2;
            int cell = selectedRow * gridCols + selectedCol;
            switch (key) {
                case 50: case -1: cell -= gridCols; break;
                case 56: case -2: cell += gridCols; break;
                case 52: case -3: cell--; break;
                case 54: case -4: cell++; break;
                case 53: case -5:
                    char c = getChar(cellIndex + cell);
                    if (c != '<') {
                        // Names stop at 16 characters. Deleting from an empty name does nothing.
                        if (playerName.length() < 16) playerName = playerName + c;
                    } else if (playerName.length() > 0) {
                        playerName = playerName.substring(0, playerName.length() - 1);
                    }
                    break;
                case 42: case -6: page = 0; request(true); break;
                case 35: case -7: panelVisible = false; break;
            }
            // For example, with 30 letters n is 32, and moving left from cell 0 gives (-1 + 32) %
            // 32 = 31, which is row 5, column 1.
            cell = (cell + n) % n;
            selectedRow = cell / gridCols;
            selectedCol = cell % gridCols;
            return;
        }
        // The same row step that paintList uses, so one press scrolls one line.
        int row = listFont.getHeight() + 1;
        switch (key) {
            case 50: case -1: scrollOffset -= row; break;
            case 56: case -2: scrollOffset += row; break;
            // The page never goes below 0, and each page change starts a new request.
            case 52: case -3: if (page > 0) { page--; request(false); } break;
            case 54: case -4: page++; request(false); break;
            case 53: case -5: panelVisible = true; break;
            // Clearing fetching makes isReady false, so paintScreen returns false and the canvas
            // takes frames back.
            case 35: case -7: hasOverlay = false; fetching = false; break;
        }
        // The upper clamp runs first, so a reply of one line or none ends at listTop.
        if (scrollOffset > listTop() + (lines.length - 2) * row) scrollOffset = listTop() + (lines.length - 2) * row;
        if (scrollOffset < listTop()) scrollOffset = listTop();
    }

    /**
     * Returns true while the screen is ready, which tells the canvas that this screen drew the
     * frame. Keys are applied before painting, and any exception is swallowed with true still
     * returned. While loading, it draws the background centred (anchor 3 is HCENTER|VCENTER), the
     * canvas view, a translucent band and the text tables[6][5].
     */
    public static boolean paintScreen(Graphics g) {
        if (isReady()) {
            try {
                instance.onKey();
                if (instance.loading) {
                    if (instance.backgroundImage != null) {
                        g.drawImage(instance.backgroundImage, centerX, centerY, 3);
                    }

                    try {
                        canvas.paintView(g);
                    } catch (Exception e) {
                    }

                    int textHeight = titleFont.getHeight();

                    if (instance.backgroundImage != null) {
                        int bandHeight = textHeight + 4;
                        GameCanvas.fillTranslucentRect(g, 0, centerY - (bandHeight >> 1), screenWidth, bandHeight, 0, 128);
                    }

                    titleFont.drawString(g, tables[6][5], centerX, centerY - (textHeight >> 1), 17);
                    return true;
                }

                if (instance.hasOverlay) {
                    instance.paintList(g);
                }

                if (instance.panelVisible) {
                    instance.paintGrid(g);
                }
            } catch (Exception e) {
            }

            return true;
        }

        return false;
    }

    private final void paintList(Graphics g) {
        try {
            if (g != null) {
                // A missing or too-small background would leave old pixels showing, so the screen
                // is filled first.
                if (backgroundImage == null || backgroundImage.getWidth() < screenWidth || backgroundImage.getHeight() < screenHeight) {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }

                if (backgroundImage != null) {
                    g.drawImage(backgroundImage, centerX, centerY, 3);
                }
            }
        } catch (Exception e) {
        }

        g.setClip(0, 0, screenWidth, screenHeight);

        try {
            int initialY = scrollY;
            int height = screenHeight;

            if (scrollLimit > 0) {
                height = scrollLimit;
            }

            // A scrollLimit of 0 hides the list but keeps the background drawn above.
            if (scrollLimit == 0) {
                return;
            }

            if (initialY + height > screenHeight) {
                height = screenHeight - initialY;
            }

            // Text stops one pixel left of the scroll bar and its gap.
            int rightEdge = screenWidth - scrollBarWidth - scrollBarGap - 1;

            int rowHeight = listFont.getHeight() + 1;
            // The top and bottom margin, which the text clip and the track both exclude.
            int textHeight = listFont.getHeight() - listFont.descent + 2 + 3;
            int lineCount = lines.length - 1;
            int bottomMargin = textHeight + 1;

            trackHeight = height - (bottomMargin << 1);
            thumbTrackLength = trackHeight;

            if (g != null) {
                canvas.paintView(g);
                g.setClip(0, 0, screenWidth, screenHeight);
                int displayHeight = height;
                if (scrollReversed) {
                    displayHeight = -height;
                }

                // The shaded band starts scrollAnim pixels short and centred, so it opens outward
                // as scrollAnim falls.
                int contentHeight = height - scrollAnim;
                if (backgroundImage != null) {
                    // Devices that fail the blend test get the checkerboard hatch instead.
                    if (ListScreen.supportsAlphaBlend()) {
                        GameCanvas.fillTranslucentRect(g, 0, initialY + (height - contentHeight >> 1), screenWidth, contentHeight, 15132400, 128);
                    } else {
                        drawHatchedRect(g, 0, initialY + (height - contentHeight >> 1), screenWidth, contentHeight, 15132400, 128);
                    }
                }

                // The opening animation runs until scrollAnim reaches zero
                scrollAnim -= displayHeight >> 3;
                if (scrollAnim > 0) {
                    return;
                }

                scrollAnim = 0;
                thumbTrackLength = trackHeight;
                scrollAnim = 0;
            }

            g.setClip(0, initialY + bottomMargin, screenWidth, height - (bottomMargin << 1));

            int skipped = scrollOffset - height;
            firstLine = 1;

            if (skipped >= rowHeight) {
                int skipLine = skipped / rowHeight;
                skipped -= skipLine * rowHeight;
                firstLine += skipLine;
            }

            int yPosition = initialY - skipped;
            int separatorIndex = 0;

            for (int i = firstLine; i < lines.length; i++) {
                int x = textX;

                if (g != null) {
                    char firstChar = 0;

                    try {
                        // An empty line throws here, and firstChar stays 0, so the line is drawn
                        // left-aligned.
                        firstChar = lines[i].charAt(0);
                    } catch (Exception e) {
                    }

                    int textAlign = 4;
                    boolean drawSimple = true;

                    switch (firstChar) {
                        // A leading '/' right-aligns the line and '|' centres it. Either prefix is
                        // left out by the drawSubstring call below.
                        case '/':
                            textAlign = 8;
                            drawSimple = false;
                            x = rightEdge - 1;
                            break;
                        case '|':
                            textAlign = 1;
                            drawSimple = false;
                            x = ((rightEdge - textX) >> 1) + textX;
                            break;
                        default:
                            break;
                    }

                    boolean hasSeparator = false;

                    if (separatorRows != null && separatorIndex < separatorRows.length) {
                        while (separatorIndex < separatorRows.length && i > separatorRows[separatorIndex]) {
                            ++separatorIndex;
                        }

                        if (separatorIndex < separatorRows.length && i == separatorRows[separatorIndex]) {
                            // A separator row gets 4 pixels above and 4 below, plus a band with
                            // one-pixel edge lines.
                            yPosition += 4;
                            hasSeparator = true;
                            int separatorMargin = textX >> 1;
                            int separatorWidth = screenWidth - (separatorMargin << 1);
                            g.setColor(41, 93, 132);
                            g.setColor(255, 170, 0);
                            g.fillRect(1 + separatorMargin, yPosition - 5, separatorWidth, yPosition + (listFont.getHeight() - listFont.descent) + 2 - (yPosition - 5));
                            g.setColor(206, 134, 0);
                            g.fillRect(1 + separatorMargin, yPosition - 5, separatorWidth, 1);
                            g.fillRect(1 + separatorMargin, yPosition + (listFont.getHeight() - listFont.descent) + 2, separatorWidth, 1);
                            separatorIndex++;
                        }
                    }

                    if (drawSimple) {
                        // Table rows in mode 8 get column layout; other modes draw plain text with
                        // anchor TOP|LEFT.
                        if (mode == 8) {
                            drawListItem(g, listFont, lines[i], x, yPosition);
                        } else {
                            listFont.drawString(g, lines[i], x, yPosition, 20);
                        }
                    } else {
                        // Starting at 1 with length - 1 drops the prefix character, and 16 adds
                        // TOP to the chosen alignment.
                        listFont.drawSubstring(g, lines[i], 1, lines[i].length() - 1, x, yPosition, 16 | textAlign);
                    }

                    if (hasSeparator) {
                        yPosition += 4;
                    }
                }

                yPosition += rowHeight;
                if (yPosition >= initialY + height) {
                    break;
                }
            }

            g.setClip(0, 0, screenWidth, screenHeight);
            int trackY = initialY + (height - trackHeight >> 1);
            // The status line is not counted.
            int totalHeight = lineCount * rowHeight;
            boolean noVisibleContent = false;

            if (totalHeight <= 0) {
                totalHeight = 1;
                noVisibleContent = true;
            }

            // The thumb is proportional but capped at an eighth of the track, then kept between 2
            // pixels and the full track. For example, 160 * 200 / 340 = 94 is capped to 20.
            int thumbHeight = trackHeight * height / totalHeight;
            if (thumbHeight > trackHeight >> 3) {
                thumbHeight = trackHeight >> 3;
            }

            if (thumbHeight < minThumbHeight) {
                thumbHeight = minThumbHeight;
            }

            if (thumbHeight > trackHeight) {
                thumbHeight = trackHeight;
            }

            // This is the content height plus one view height. That matches the one-view offset
            // used above.
            int scrollableHeight = totalHeight + height;

            if (scrollableHeight <= 0) {
                noVisibleContent = true;
                scrollableHeight = 1;
            }

            int maxThumbOffset = thumbTrackLength - thumbHeight;
            // For example, with maxThumbOffset 140, scrollOffset 189 and scrollableHeight 540,
            // this gives 49.
            int thumbOffset = maxThumbOffset * scrollOffset / scrollableHeight;
            if (noVisibleContent) {
                thumbHeight = trackHeight;
                thumbOffset = 0;
            }

            if (thumbOffset < 0) {
                thumbOffset = 0;
            }

            if (thumbOffset > maxThumbOffset) {
                thumbOffset = maxThumbOffset;
            }

            if (mode != 2) {
                g.setColor(206, 190, 0);
                g.fillRect(screenWidth - scrollBarWidth - scrollBarGap, trackY, scrollBarWidth - 1, trackHeight - 1);
                g.drawRect(screenWidth - scrollBarWidth - scrollBarGap, trackY, scrollBarWidth - 1, trackHeight - 1);
                g.setColor(165, 150, 0);
                g.fillRect(screenWidth - scrollBarWidth - scrollBarGap, trackY + thumbOffset + 1, scrollBarWidth, thumbHeight - 2);
                g.setColor(165, 150, 0);
                g.fillRect(screenWidth - scrollBarWidth - scrollBarGap + 1, trackY + thumbOffset + 1 + 1, scrollBarWidth - 1 - 1, thumbHeight - 2 - 2);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Lays out one table row. Text before the first '*' is the name, with the first space jumping
     * to the width of "88. ". Text after the '*' is drawn in fixed digit cells ending at the
     * scroll bar, and a long name is cut to "...". With g null it only measures, and it always
     * returns numbersX.
     */
    private final int drawListItem(Graphics g, TextFont font, String text, int startX, int startY) {
        int currentX = startX;
        int baseline = startY + font.getHeight() - font.descent;
        int length = text.length();
        int separatorIndex = 0;

        boolean[] fixedColumn = {true};
        int[] columnStops = {startX + font.stringWidth("88. "), screenWidth >> 1};
        char[] separatorChar = {' ', '*'};

        // Digit cells are as wide as the widest of '0' to '9' and '-', so numbers line up between
        // rows.
        int digitWidth = 0;
        char ch;
        for (ch = '0'; ch <= '9'; ch++) {
            if (digitWidth < font.charWidth(ch)) {
                digitWidth = font.charWidth(ch);
            }
        }

        if (digitWidth < font.charWidth('-')) {
            digitWidth = font.charWidth('-');
        }

        String ellipsis = "...";
        int ellipsisWidth = font.stringWidth("... ");
        int numberStart = 0;
        int nameEndX = startX;

        // With no '*', numberStart stays 0 and the whole text is counted in the number width.
        for (int i = 0; i < length; i++) {
            if (text.charAt(i) == '*') {
                numberStart = i + 1;
                break;
            }
            nameEndX += font.charWidth(text.charAt(i));
        }

        int numberOfChars = 0;

        for (int i = numberStart; i < text.length(); i++) {
            ch = text.charAt(i);
            if ((ch >= '0' && ch <= '9') || ch == '-' || ch == '_') {
                numberOfChars++;
            }
        }

        // At least 5 digit cells are always reserved, even for shorter numbers.
        int effectiveChars = 5;
        if (effectiveChars < numberOfChars) {
            effectiveChars = numberOfChars;
        }

        int clippingWidth = screenWidth - textX - scrollBarWidth - scrollBarGap - 1;
        // For example, with screenWidth 176, textX 4, a 3-pixel bar, a 1-pixel gap, 7-pixel digits
        // and 5 cells: 176 - 4 - 3 - 1 - 1 = 167, and 167 - 35 - 2 = 130.
        int numbersX = clippingWidth - digitWidth * effectiveChars - 2;

        if (g == null) {
            return numbersX;
        }

        boolean isTooLong = nameEndX >= numbersX;
        boolean hasEllipsis = false;
        boolean isNumericSection = false;
        int lastPosition = currentX;

        for (int i = 0; i < length; i++) {
            // Text after '*' is drawn right-aligned in fixed-width digit cells
            if (text.charAt(i) == '*') {
                // The number never moves left of its column, but a name that runs past it pushes
                // the number right.
                if (currentX < numbersX) {
                    currentX = numbersX;
                }
                i++;
                // a '*' that ends the line leaves no number to draw
                if (i >= length) {
                    break;
                }
                isNumericSection = true;
            }

            if (isNumericSection) {
                // Each character is centred in its digit cell.
                font.drawChar(g, text.charAt(i), currentX + (digitWidth - font.charWidth(text.charAt(i)) >> 1), baseline);
                currentX += digitWidth;
            } else if (!hasEllipsis) {
                // Once the next character would reach the ellipsis space, x goes back to just
                // after the last non-space character and "..." is drawn. The rest of the name is
                // skipped until the '*'.
                if (isTooLong && currentX + font.charWidth(text.charAt(i)) >= numbersX - ellipsisWidth) {
                    currentX = lastPosition;
                    for (int j = 0; j < ellipsis.length(); j++) {
                        currentX += font.drawChar(g, ellipsis.charAt(j), currentX, baseline);
                    }
                    hasEllipsis = true;
                    continue;
                } else {
                    currentX += font.drawChar(g, text.charAt(i), currentX, baseline);
                    if (text.charAt(i) != ' ') {
                        lastPosition = currentX;
                    }
                }
            } else {
                continue;
            }

            // With fixedColumn holding one entry, only the first space in a row moves x to
            // columnStops[0], and the spaces after it are skipped so they do not add width.
            if (separatorIndex < fixedColumn.length && text.charAt(i) == separatorChar[separatorIndex]) {
                if (columnStops[separatorIndex] > 0 && currentX < columnStops[separatorIndex]) {
                    currentX = columnStops[separatorIndex];
                }

                while (i + 1 < text.length() && text.charAt(i + 1) == ' ') {
                    i++;
                }
                separatorIndex++;
            }
        }

        return numbersX;
    }

    private static boolean isReady() {
        return fetching && instance != null;
    }

    /**
     * Draws the background image at the top-left (anchor 20 is TOP|LEFT), or fills the screen if
     * there is none, and always returns false.
     */
    private boolean clearBackground(Graphics g, boolean useImage) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(1683968);

        if (useImage) {
            if (backgroundImage != null) {
                g.drawImage(backgroundImage, 0, 0, 20);
            } else {
                g.fillRect(0, 0, screenWidth, screenHeight);
            }
        }

        return false;
    }

    /**
     * Only ASCII a to z change. On failure, for example null text, the input is returned
     * unchanged.
     */
    private static String toUpperCase(String text) {
        try {
            char[] chars = new char[text.length()];

            for (int i = 0; i < chars.length; i++) {
                chars[i] = text.charAt(i);
                if (chars[i] >= 'a' && chars[i] <= 'z') {
                    chars[i] = (char) (chars[i] - 97 + 65);
                }
            }

            return new String(chars);
        } catch (Exception e) {
            return text;
        }
    }

    /**
     * Each character is reduced to 0 to 255, with values of 848 and up lowered by 848 and anything
     * still above 255 clamped to 255. It is then XORed with a key from characters 0 and 1 of
     * strings[8], and written as two uppercase hex digits. For example, 'A' with key 0 gives "41".
     * The output is twice as long as the input.
     */
    private static String encodeHexText(String text) {
        if (text == null || text.length() <= 0) return "";

        char[] chars = new char[text.length() << 1];
        byte key = 0;
        byte step = 1;

        try {
            key = (byte) (strings[8].charAt(0) - 48);
            step = (byte) (strings[8].charAt(1) - 48);
        } catch (Exception e) {
        }

        int idx = 0;
        for (int i = 0; i < text.length(); i++) {
            int value = text.charAt(i);
            if (value >= 848) value -= 848;
            if (value > 255) value = 255;

            int encoded = (byte) (value ^ key);
            if (encoded < 0) encoded += 256;

            key += step;

            int high = encoded >> 4;
            int low = encoded - (high << 4);

            if (high < 10) {
                chars[idx] = (char) (48 + high);
            } else {
                chars[idx] = (char) (65 + (high - 10));
            }
            idx++;

            if (low < 10) {
                chars[idx] = (char) (48 + low);
            } else {
                chars[idx] = (char) (65 + (low - 10));
            }
            idx++;
        }

        return new String(chars);
    }

    /**
     * Runs once: paints a white 1x1 image, draws fillTranslucentRect in black at 127, and reads
     * the pixel back. A blue value between 97 and 159 means blending worked. Any exception leaves
     * the cached result at 0.
     */
    private static boolean supportsAlphaBlend() {
        if (alphaSupport < 0) {
            alphaSupport = 0;

            try {
                Image img = Image.createImage(1, 1);
                Graphics g = img.getGraphics();

                g.setColor(16777215);
                g.fillRect(0, 0, 1, 1);

                GameCanvas.fillTranslucentRect(g, 0, 0, 1, 1, 0, 127);

                int[] rgb = new int[1];
                img.getRGB(rgb, 0, 1, 0, 0, 1, 1);

                int blue = rgb[0] & 255;
                if (blue > 96 && blue < 160) {
                    alphaSupport = 1;
                }
            } catch (Exception e) {
            }
        }

        return alphaSupport > 0;
    }

    /**
     * Compares the uppercased reply against each prefix in tables[1] in order, and the first match
     * wins. The first prefix gives 0. The second looks for the first capital letter after the
     * prefix and returns j + 1 for the first tables[2] suffix found there, 10 for none, or 20 on
     * an exception. Any other outcome gives 0, and a null or empty reply gives -1.
     */
    private final int matchErrorCode(String text) {
        try {
            if (text != null && text.length() > 0) {
                String normalized = toUpperCase(text);
                String[] errorPatterns = tables[1];

                for (int i = 0; i < errorPatterns.length; i++) {
                    String pattern = errorPatterns[i];
                    boolean matches = true;

                    for (int j = 0; j < pattern.length(); j++) {
                        // A prefix longer than the reply fails instead of throwing; an empty
                        // prefix matches any reply.
                        if (j >= normalized.length() || normalized.charAt(j) != pattern.charAt(j)) {
                            matches = false;
                            break;
                        }
                    }

                    if (matches) {
                        if (i == 0) return 0;

                        if (i == 1) {
                            try {
                                int position = pattern.length();

                                for (int k = pattern.length(); k < normalized.length(); k++) {
                                    if (normalized.charAt(k) >= 'A' && normalized.charAt(k) <= 'Z') {
                                        position = k;
                                        break;
                                    }
                                }

                                String[] suffixPatterns = tables[2];
                                for (int j = 0; j < suffixPatterns.length; j++) {
                                    String suffix = suffixPatterns[j];
                                    boolean suffixMatches = true;

                                    for (int k = 0; k < suffix.length(); k++) {
                                        if (k + position >= normalized.length() || normalized.charAt(k + position) != suffix.charAt(k)) {
                                            suffixMatches = false;
                                            break;
                                        }
                                    }

                                    if (suffixMatches) {
                                        return j + 1;
                                    }
                                }

                                return 10;
                            } catch (Exception e) {
                                return 20;
                            }
                        }
                    }
                }

                return 0;
            }

            return -1;
        } catch (Exception e) {
            return -1;
        }
    }
}
