import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu system. Screens and items come from the string table "menu", one row each:
 *   screen id, 0, title, back[, row of texts holding the screen's text]    (screen)
 *   screen id, item id, label, target screen or 0[, value labels...]       (item)
 * An item with value labels is an option; its value is the label index (getValue/setItemValue).
 * Selecting another item opens its target, or with target 0 runs the action of its id (act).
 * back is what '#' does: a screen, an action id, -1 for the previous screen or 0 for nothing.
 * Screens 450 and 600 list the levels. texts (also named menuStrings) is the table "menu_s".
 * The controller is also the styled text view, with a typewriter reveal, and the popup message.
 */
class ScreenController extends TextBox {
    // the one font; defaultTheme is its other name
    static TextFont font;
    static TextFont defaultTheme;
    // handed to Engine.init; the stand-in needs none
    static Object config;

    GameCanvas canvas;
    String[][] menu;
    String[][] texts;
    String[][] menuStrings;
    Hashtable values = new Hashtable();

    int screenId = -1;
    int currentScreen = -1;
    int subState;
    int prev = 200;
    String title;
    String caption;
    int back;
    // menu rows, or -(n + 1) for level n in a level list
    int[] items = new int[40];
    int itemCount;
    int cursor;
    int top;
    int pageRows = 1;
    // the host's lobby start, counted down in updateMenu so the ready flag is sent first
    int startTimer;

    // text view; textFlags 8 reveals the text one character per frame, 4 centres the lines
    String[] lines;
    String[] menuItems;
    int textFlags;
    int charLimit;
    int charsDrawn;
    int panelWidth;
    int rowHeight;
    int scrollDirection;
    int textTop;
    int lastFirst;
    int lastCount;
    TextFont textFont;
    String[] wrappedText;

    // Press animation. The in-level panel's key code calls the pair fadeTimer/fadeState;
    // animate() hands a press started there on to progressTimer/progressKind.
    int progressTimer = -1;
    int progressKind = -1;
    int fadeTimer = -1;
    int fadeState = -1;
    int arrowFrame;
    byte[] arrowFrames = new byte[4 * 7];

    // game completed: set after changeLevel(1200)
    boolean finished;
    boolean pendingSwitch;
    Image listBg;
    Image[] listArrows;
    Image[] arrowImages;

    // Lobby. This side writes both names of a value; on the client the link writes tabIndex and
    // selectedLevel, which are the ones shown.
    int selection;
    int selectedLevel;
    int cursorIndex;
    int tabIndex;
    int playerIndex;
    boolean confirmed;

    static void init() {
        defaultTheme = font = new TextFont();
    }

    void load(String name) {
        menu = ResourceLoader.loadStrings(name);
        texts = menuStrings = ResourceLoader.loadStrings(name + "_s");
    }

    // applySettings reads the options through settings, and the level paint uses storyText
    void register(GameCanvas c) {
        canvas = c;
        c.settings = this;
        c.storyText = this;
    }

    void reset() {
        cursor = top = subState = 0;
        prev = 200;
        selection = selectedLevel = cursorIndex = tabIndex = 0;
        confirmed = false;
        wrappedText = null;
    }

    void prepare() {
        wrappedText = null;
        clear();
    }

    void clear() {
        text = lines = menuItems = null;
    }

    void releaseImages(int keepScreen, boolean all) {
        listBg = null;
    }

    void setPage(int keepScreen, boolean all) {
        releaseImages(keepScreen, all);
    }

    void setMode(int keepScreen, boolean all) {
        releaseImages(keepScreen, all);
    }

    void prepareScreen(int keepScreen, boolean all) {
        releaseImages(keepScreen, all);
    }

    void unloadImages(int keepScreen, boolean all) {
        releaseImages(keepScreen, all);
    }

    // the box behind the "partner is in the menu" notice
    void loadListImages() {
        int w = GameCanvas.screenWidth * 7 >> 3, h = font.getHeight() * 3;
        listBg = Image.createImage(w, h);
        Graphics g = listBg.getGraphics();
        g.setColor(0xB0823A);
        g.fillRect(0, 0, w, h);
        g.setColor(0xE3B56B);
        g.fillRect(2, 2, w - 4, h - 4);
    }

    void fadeIn(int id) {
        gotoScreen(id);
    }

    void gotoScreen(int id) {
        gotoScreen(id, id == 200);
    }

    void changeScreen(int id, boolean root) {
        gotoScreen(id, root);
    }

    void gotoScreenFlag(int id, boolean root) {
        gotoScreen(id, root);
    }

    // root: the main menu, from which there is no previous screen
    void gotoScreen(int id, boolean root) {
        // the key that opened the screen (the in-level '#' opens 700) does not act on it
        useKey();
        if (screenId == 300 && id != 300) {
            canvas.applySettings();
            canvas.saveSettings();
        }
        if (screenId == 1200) {
            finished = pendingSwitch = false;
        }
        // the level result is shown as 810 (won) or 820 (lost)
        if (id == 850) {
            id = canvas.fadeState == 2 ? 810 : 820;
        }
        prev = root ? id : screenId;
        screenId = currentScreen = id;
        subState = cursor = top = itemCount = back = startTimer = 0;
        title = caption = null;
        wrappedText = null;
        String body = null;
        for (int r = 0; r < menu.length; r++) {
            if (Integer.parseInt(menu[r][0]) != id) {
                continue;
            }
            int item = Integer.parseInt(menu[r][1]);
            if (item == 0) {
                title = menu[r][2];
                back = Integer.parseInt(menu[r][3]);
                if (menu[r].length > 4) {
                    body = join(texts[Integer.parseInt(menu[r][4])]);
                }
            } else if ((item != 201 || ResourceLoader.loadRecord(GameCanvas.storePrefix + "_sp") != null)
                    && (item != 204 || !GameCanvas.connectorMissing)
                    // reset is offered from the main menu's settings, not in a level
                    && (item != 301 || !canvas.exitOpen)) {
                items[itemCount++] = r;
            }
        }
        int levels = 0;
        if (id == 600) {
            levels = Math.min(canvas.unlockedLevel + 1, canvas.singleLevelCount);
        } else if (id == 450) {
            levels = canvas.multiLevelCount;
            confirmed = canvas.readyFlag = canvas.fireFlag = false;
            canvas.confirmStart = false;
        }
        for (int i = 0; i < levels; i++) {
            items[itemCount++] = -(i + 1);
        }
        if (id == 810) {
            GameCanvas.playWinSfx();
        } else if (id == 820) {
            GameCanvas.playLoseSfx();
        } else if (id == 870) {
            body = texts[4][0] + ": " + GameCanvas.totalScore() + "\n" + texts[4][1] + ": " + canvas.formatRecordDate();
            // the statistics: name, play time, steps, rocks pushed and the best score of each level reached
            if (canvas.nameLength > 0) {
                body = new String(GameCanvas.nameChars, 0, canvas.nameLength) + "\n" + body;
            }
            body = body + "\n" + texts[4][2] + ": " + canvas.formatDuration(canvas.elapsedMs, false)
                    + "\n" + texts[4][3] + ": " + canvas.stepCount + "\n" + texts[4][4] + ": " + canvas.pushCount;
            for (int i = 0; i <= canvas.unlockedLevel && i < canvas.singleLevelCount; i++) {
                body = body + "\n" + texts[5][0] + " " + (i + 1) + ": " + GameCanvas.levelScores[i];
            }
            GameCanvas.playRecSfx();
        }
        if (body != null) {
            int w = GameCanvas.screenWidth;
            setTextStyled(body, w - (w >> 3), GameCanvas.screenHeight, 4, font, 1, 0);
        }
    }

    private static String join(String[] row) {
        String s = row[0];
        for (int i = 1; i < row.length; i++) {
            s = s + "\n" + row[i];
        }
        return s;
    }

    void setCaption(String s) {
        caption = s;
    }

    void showMessage(String s) {
        wrappedText = ResourceLoader.wrapText(s, font, GameCanvas.screenWidth * 3 >> 2, true);
    }

    void updateMenu() {
        animate();
        refresh(false);
        // a link set-up that ended without a connection (cancelled or nothing found)
        if (subState == 2 && canvas.cooldown == 0) {
            subState = 0;
        }
        if (screenId == 450 && canvas.inputOrder == 0) {
            cursor = tabIndex;
        }
        if (startTimer > 0 && --startTimer == 0) {
            canvas.cursorActive = false;
            canvas.beginLevel(false, selection);
        }
        if (screenId == 1200 && (finished || pendingSwitch)) {
            caption = texts[6][0];
        }
    }

    void animate() {
        if (fadeTimer >= 0 && progressTimer < 0 && progressKind < 0) {
            progressTimer = fadeTimer;
            progressKind = fadeState;
            fadeTimer = -1;
        }
        textTop += scrollDirection;
        scrollDirection = 0;
    }

    // keeps the scrolled text inside its lines (the code always passes false)
    void refresh(boolean unused) {
        if (lines != null && textTop > lines.length - lastCount - lastFirst) {
            textTop = lines.length - lastCount - lastFirst;
        }
        if (textTop < 0) {
            textTop = 0;
        }
    }

    // '2' and '8'
    void scrollUp() {
        move(-1);
    }

    void scrollDown() {
        move(1);
    }

    private void move(int d) {
        if (itemCount == 0) {
            scrollDirection = d;
            return;
        }
        if (screenId == 450 && canvas.inputOrder == 0) {
            return;
        }
        cursor = (cursor + d + itemCount) % itemCount;
        if (screenId == 450) {
            selection = selectedLevel = cursorIndex = tabIndex = cursor;
        }
    }

    // '4' and '6' step the selected option
    void onUpKey() {
        change(-1, false);
    }

    void onDownKey() {
        change(1, false);
    }

    // false when the selected item is no option; select wraps the value, the arrows stop at the ends
    private boolean change(int d, boolean wrap) {
        if (itemCount == 0 || items[cursor] < 0 || menu[items[cursor]].length <= 4) {
            return false;
        }
        String[] row = menu[items[cursor]];
        int item = Integer.parseInt(row[1]), n = row.length - 4, v = getValue(screenId, item) + d;
        if (wrap) {
            v %= n;
        }
        if (v >= 0 && v < n) {
            setItemValue(screenId, item, v);
            if (screenId == 300) {
                canvas.applySettings();
            }
        }
        return true;
    }

    // '5'
    void onSelect() {
        if (wrappedText != null) {
            wrappedText = null;
            return;
        }
        if (itemCount == 0) {
            if (lines != null && textTop + pageRows < lines.length) {
                textTop += pageRows;
            } else if (screenId == 870) {
                // past the end of the records text, the online score table opens
                ListScreen.open();
            } else {
                act(back);
            }
            return;
        }
        if (change(1, true)) {
            return;
        }
        int r = items[cursor];
        if (r < 0) {
            if (screenId == 600) {
                // a level chosen from the list is practice
                canvas.practiceMode = true;
                play(-r - 1, true);
            } else {
                confirmed = true;
                if (canvas.inputOrder != 0) {
                    canvas.readyFlag = canvas.fireFlag = true;
                    startTimer = 2;
                }
            }
            return;
        }
        int target = Integer.parseInt(menu[r][3]);
        act(target != 0 ? target : Integer.parseInt(menu[r][1]));
    }

    // '#'
    // On 1200 '#' does not leave: it begins the key codes that handleKey records there.
    void onHashKey() {
        if (wrappedText != null) {
            wrappedText = null;
        } else if (back != 0 && screenId != 1200) {
            act(back);
        } else {
            return;
        }
        useKey();
    }

    // '#' is also the right soft key (softKeyCode), which the key router hands on again on every
    // pass while it is held. A key that has acted is used up, so that it acts once: on the menu,
    // or in the level that the menu returned to.
    private void useKey() {
        canvas.heldKey = 0;
    }

    private void play(int level, boolean prologue) {
        canvas.confirmStart = prologue;
        canvas.prepareLevel(level);
    }

    private void act(int id) {
        // in a network game a restart, next level or play again is agreed with the partner
        if (canvas.playMode != 0 && (id == 702 || id == 811 || id == 812 || id == 821)) {
            canvas.chooseLinked(id);
            return;
        }
        switch (id) {
            case -1:
                gotoScreen(prev, prev == 200);
                return;
            case 101:
            case 102:
                setItemValue(300, 305, id == 101 ? 1 : 0);
                canvas.applySettings();
                canvas.saveSettings();
                gotoScreen(200, true);
                GameCanvas.playRandomSfx();
                return;
            case 201:
                canvas.practiceMode = false;
                canvas.cursorActive = false;
                canvas.controlsEnabled = true;
                canvas.confirmStart = false;
                canvas.startLevel(true, 0);
                return;
            case 202:
                canvas.practiceMode = false;
                play(0, true);
                return;
            // reset, confirmed on screen 310: progress, statistics and the saved game
            case 311:
                canvas.clearStores();
                return;
            case 209:
                canvas.onHide();
                return;
            case 451:
                canvas.closeLink();
                canvas.changeLevel(200, true);
                return;
            case 501:
            case 502:
                GameCanvas.sendSavedGame = GameCanvas.receiveSavedGame = (byte) getValue(500, 503);
                subState = 2;
                if (id == 501) {
                    canvas.beginSession();
                } else {
                    canvas.startGame();
                }
                return;
            case 701:
                canvas.enterMenu();
                return;
            case 702:
            case 812:
            case 821:
                play(GameCanvas.levelIndex, false);
                return;
            case 704:
                canvas.changeLevel(200, false);
                return;
            case 751:
            case 811:
                play(GameCanvas.levelIndex + 1, true);
                return;
            case 752:
            case 813:
            case 822:
                canvas.changeLevel(200, true);
                return;
            case 1801:
                play(GameCanvas.levelIndex, false);
                return;
            default:
                gotoScreen(id, id == 200);
        }
    }

    void setItemValue(int screen, int item, int value) {
        values.put(new Integer(item), new Integer(value));
    }

    int getValue(int screen, int item) {
        Integer v = (Integer) values.get(new Integer(item));
        return v == null ? 0 : v.intValue();
    }

    void setTextStyled(String s, int w, int h, int style, TextFont f, int mode, int start) {
        text = lines = menuItems = ResourceLoader.wrapText(s, f, w, true);
        flags = textFlags = style;
        width = panelWidth = w;
        rowHeight = f.getHeight() + 3;
        textFont = f;
        textTop = start;
        charLimit = 0;
    }

    /**
     * Draws count lines from line first (plus the scroll), at tx (or centred in panelWidth from tx),
     * rowHeight apart. With the reveal flag only charLimit characters are drawn in the frame;
     * charsDrawn counts them.
     */
    void paintRows(Graphics g, int x, int y, int w, int h, int tx, int first, int count, boolean clip) {
        if (lines == null) {
            return;
        }
        if (first != lastFirst) {
            lastFirst = first;
            textTop = 0;
        }
        lastCount = count;
        if (clip) {
            g.setClip(x, y, w, h);
        }
        for (int n = 0, i = first + textTop; n < count && i < lines.length; n++, i++) {
            String s = lines[i];
            if ((textFlags & 8) != 0 && s.length() > charLimit - charsDrawn) {
                s = s.substring(0, Math.max(0, charLimit - charsDrawn));
            }
            charsDrawn += s.length();
            if ((textFlags & 4) != 0) {
                textFont.drawString(g, s, tx + (panelWidth >> 1), y + n * rowHeight, 17);
            } else {
                textFont.drawString(g, s, tx, y + n * rowHeight, 20);
            }
        }
    }

    void draw(Graphics g, int x, int y, int w, int h) {
        if (lines != null) {
            paintRows(g, x, y, w, h, x, 0, h / rowHeight, true);
        }
    }

    void drawIndicator(Graphics g, int left, int right) {
        paintSideButtons(g, left, right);
    }

    void paintSideButtons(Graphics g, int left, int right) {
        buttons(g, left, right, true);
    }

    // Labels from texts row 0 in the bottom corners. A tap on one presses '5' for an even label
    // and '#' for an odd one.
    private void buttons(Graphics g, int left, int right, boolean taps) {
        int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight, fh = font.getHeight();
        g.setClip(0, 0, w, h);
        if (left >= 0) {
            font.drawString(g, texts[0][left], 2, h - 1, Graphics.BOTTOM | Graphics.LEFT);
            if (taps && GameCanvas.isTapIn(0, h - 2 * fh, w / 3, 2 * fh)) {
                press(left % 2 == 0 ? 53 : 35);
            }
        }
        if (right >= 0) {
            font.drawString(g, texts[0][right], w - 2, h - 1, Graphics.BOTTOM | Graphics.RIGHT);
            if (taps && GameCanvas.isTapIn(w - w / 3, h - 2 * fh, w / 3, 2 * fh)) {
                press(right % 2 == 0 ? 53 : 35);
            }
        }
    }

    private void press(int key) {
        canvas.performAction(key);
        GameCanvas.resetFlags();
    }

    // the menu in the frame: paint plus taps
    void paintAll(Graphics g) {
        paintScreen(g, true);
    }

    // the menu under the ListScreen overlay
    void paint(Graphics g) {
        paintScreen(g, false);
    }

    private void paintScreen(Graphics g, boolean taps) {
        int w = GameCanvas.screenWidth, h = GameCanvas.screenHeight, fh = font.getHeight(), rh = fh + 4, y = 0;
        g.setClip(0, 0, w, h);
        // the prologue's background picture may be smaller than the screen
        g.setColor(0xE3B56B);
        g.fillRect(0, 0, w, h);
        if (screenId == 1800 && canvas.backBuffer != null) {
            g.drawImage(canvas.backBuffer, w >> 1, h >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        String t = caption != null ? caption : title;
        if (t != null && t.length() > 0) {
            y = rh + 4;
            g.setColor(0xB0823A);
            g.fillRect(0, 0, w, y);
            font.drawString(g, t, w >> 1, y >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        y += 4;
        int area = h - rh - y;
        boolean popup = wrappedText != null;
        buttons(g, itemCount > 0 ? 0 : 2, back == 0 || screenId == 1200 || screenId == 1800 ? -1 : 1, taps && !popup);
        if (itemCount > 0) {
            pageRows = area / rh;
            if (cursor < top) {
                top = cursor;
            }
            if (cursor >= top + pageRows) {
                top = cursor - pageRows + 1;
            }
            for (int i = top; i < itemCount && i < top + pageRows; i++) {
                int iy = y + (i - top) * rh;
                if (i == cursor) {
                    g.setColor(0xFFD27F);
                    g.fillRect(0, iy, w, rh);
                }
                font.drawString(g, label(i), w >> 1, iy + (rh >> 1), Graphics.HCENTER | Graphics.VCENTER);
                if (taps && !popup && GameCanvas.isTapIn(0, iy, w, rh)) {
                    cursor = i;
                    press(53);
                }
            }
        } else if (lines != null) {
            pageRows = area / rowHeight;
            paintRows(g, 0, y, w, area, w - panelWidth >> 1, 0, pageRows, true);
            g.setClip(0, 0, w, h);
            // on About the text is the keypad grid of the touch codes: only its button leaves
            if (taps && !popup && screenId != 1200 && GameCanvas.isTapIn(0, y, w, area)) {
                press(53);
            }
        }
        if (screenId == 450 && canvas.playMode != 0) {
            // the lobby: the host (player 1) chooses the level the joiner's list follows; each
            // player's line tells whether that player is ready
            boolean host = canvas.inputOrder != 0;
            g.setColor(0xFFD27F);
            g.fillRect(0, h - rh - 2 * fh - 4, w, 2 * fh + 2);
            font.drawString(g, texts[22][0] + ": " + texts[22][(host ? confirmed : canvas.partnerConfirmed) ? 3 : 2], w >> 1,
                    h - rh - 2 * fh - 3, Graphics.HCENTER | Graphics.TOP);
            font.drawString(g, texts[22][1] + ": " + texts[22][(host ? canvas.partnerReady : canvas.readyFlag) ? 3 : 4], w >> 1,
                    h - rh - fh - 3, Graphics.HCENTER | Graphics.TOP);
        }
        if (popup) {
            int bw = w * 7 >> 3, bh = (wrappedText.length + 1) * fh, by = h - bh >> 1;
            g.setColor(0xB0823A);
            g.fillRect(w - bw >> 1, by, bw, bh);
            g.setColor(0xFFD27F);
            g.fillRect((w - bw >> 1) + 2, by + 2, bw - 4, bh - 4);
            for (int i = 0; i < wrappedText.length; i++) {
                font.drawString(g, wrappedText[i], w >> 1, by + (fh >> 1) + i * fh, Graphics.HCENTER | Graphics.TOP);
            }
            if (taps && GameCanvas.isTapIn(0, 0, w, h)) {
                press(53);
            }
        }
    }

    private String label(int i) {
        if (items[i] < 0) {
            return texts[5][0] + " " + -items[i];
        }
        String[] row = menu[items[i]];
        if (row.length > 4) {
            return row[2] + ": " + row[4 + getValue(screenId, Integer.parseInt(row[1]))];
        }
        return row[2];
    }
}
