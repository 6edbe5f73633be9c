import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {
    boolean alphaBlendSupported;
    NetConnection connection;
    public static boolean connectorMissing;
    static int screenHeight;
    static boolean soundMuted;
    static String platformInfo;
    static int screenWidth;
    static boolean pointerDown;
    boolean updating = true;
    byte[][] mapTiles;
    byte[][] overlayTiles;
    int buttonIndex;
    int cooldown;
    String[] buttonLabels;
    Image[] buttonImages;
    int buttonPhase;
    int buttonTick;
    int buttonState;
    boolean continueText;
    public static int globalTimer;
    int currentCount;
    int enemyHp;
    static int currentLevel;
    static int levelIndex;
    byte[] localState;
    byte[] sendBuffer;
    static long frameMillis;
    static boolean pauseRequested = false;
    static int loopCounter;
    int barX;
    int[] levelOffsets;
    int textBoxHeight;
    int linesPerPage;
    int hp;
    int maxHp2;
    int textLength;
    int hpOffset;
    boolean introText;
    int fadeState;
    int deathTimer;
    boolean gameFinished;
    boolean connected;
    GameFont font;
    boolean controlsEnabled;
    byte inputOrder;
    public static byte iconSoundId;
    boolean roundStarted;
    int playTimeMs;
    static int lastFrameTicks;
    Image textPanelImage;
    int textPanelHeight;
    Image bottomBarImage;
    Image portraitImage;
    Image[][] dustImages;
    byte[] dustData;
    Image[] effectFrames;
    boolean exitOpen;
    boolean reloadRequested;
    boolean reloadForced;
    int currentLevelId;
    static int maxVolume;
    static long lastUpdateMs;
    int collectedB;
    int collectedA;
    int score_total;
    int elapsedTicks;
    int difficulty3;
    static boolean victoryFlag;
    int startMode;
    ScreenController assets;
    int[][] cellGrid;
    boolean cursorActive;
    static String[] backgroundPaths;
    int messageTimer;
    static boolean backgrounded;
    byte moveDirection;
    byte playMode;
    int displayScore;
    Actor[] actors;
    boolean gameOver;
    long updateStartMs;
    boolean firstFrame;
    int hitCount;
    Actor player;
    int barType;
    Actor bottomPanel;
    int score;
    int enemyHpDisplay;
    int bottomY;
    static int[] effects;
    int livesLeft;
    int requestedLevelId;
    byte actionCode;
    boolean inputChanged;
    boolean fireHeld;
    boolean levelComplete;
    boolean pauseFlag;
    boolean resumeFlag;
    boolean readyFlag;
    String[] errorLines;
    boolean running = true;
    boolean quitFlag;
    static boolean platformOption;
    boolean syncFlag;
    int selectedOption;
    boolean showLevelEnd;
    boolean introShown;
    static int lockCount;
    Image backBuffer;
    boolean readyState;
    boolean winSent;
    boolean stopRequested;
    int bonusCount;
    static boolean pendingReset;
    public static boolean featureAvailable;
    int fontSupportFlag;
    int alphaLevelFlag;
    String[][] levelLines;
    int hintIndex;
    int hintIndex2;
    int textAlternation;
    static boolean resetDone;
    static int pointerX;
    static int pointerY;

    /**
     * Runs only once lockCount has reached 2 (showNotify raises it from 1 to 2), then clears it so
     * the next resume needs the count raised again.
     */
    private static void handleResume() {
        if (lockCount < 2) {
            return;
        }
        lockCount = 0;
        // Either step may fail while the canvas or its screens are not yet built; such failures
        // are ignored so resuming never throws.
        try {
            if (NET_Lizard.canvas.assets.screenId == 870) {
                playRecSfx();
                return;
            }
        } catch (Exception e) {
        }
        try {
            // A random sound plays unless the exit is open and the first frame has already passed.
            if (!NET_Lizard.canvas.exitOpen || NET_Lizard.canvas.firstFrame) {
                playRandomSfx();
            }
        } catch (Exception e) {
        }
    }

    public final void enterMenu() {
        cursorActive = false;
        controlsEnabled = true;
    }

    final void paintView(Graphics graphics) {
        assets.paint(graphics);
    }

    // shows a notice while the screen is turned away from the supported orientation
    private final boolean drawRotationWarning(Graphics graphics, int color, GameFont textFont) {
        int width = getWidth();
        int height = getHeight();
        // Rotated means the current height is nearer the base width and the current width nearer
        // the base height, so the display is turned a quarter.
        boolean rotated = Math.abs(baseWidth() - height) < Math.abs(baseWidth() - width)
                && Math.abs(baseHeight() - width) < Math.abs(baseHeight() - height);
        if (!rotated) {
            return false;
        }
        int areaWidth = baseWidth();
        int areaHeight = baseHeight();
        // The localized text is wrapped once and cached in errorLines; the English text below is
        // the fallback when the lookup fails or wraps to nothing.
        if (errorLines == null || errorLines.length <= 0) {
            try {
                // Lines wrap at three quarters of the base width, e.g. 240 gives 180.
                errorLines = Localization.instance.wrapText(Localization.instance.getString("rot_scr_err"),
                        textFont, areaWidth * 3 >> 2, true);
            } catch (Exception e) {
            }
        }
        if (errorLines == null || errorLines.length <= 0) {
            try {
                errorLines = Localization.instance.wrapText(
                        "This screen orientation is not supported.  Please adjust your screen position to continue.",
                        textFont, areaWidth * 3 >> 2, true);
            } catch (Exception e) {
            }
        }
        graphics.setClip(0, 0, areaWidth, areaHeight);
        graphics.setColor(color);
        graphics.fillRect(0, 0, areaWidth, areaHeight);
        if (errorLines != null) {
            int lineStep = textFont.getHeight() * 2;
            // Centres the block without the trailing gap of the last line: font height 12, lineGap
            // 2, lineStep 24 and 3 lines give 72 - 14 = 58, so y = (320 - 58) >> 1 = 131.
            // Subtraction binds before the shift.
            int y = areaHeight - (lineStep * errorLines.length - (lineStep - (textFont.getHeight() - textFont.lineGap))) >> 1;
            for (int i = 0; i < errorLines.length; i++) {
                int x = areaWidth - textFont.stringWidth(errorLines[i]) >> 1;
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                textFont.drawString(graphics, errorLines[i], x, y, 20);
                y += lineStep;
            }
            return true;
        }
        // Any rotated state reports true, so the caller skips normal painting even when no text
        // could be built.
        return true;
    }

    public final void run() {
        stopRequested = false;
        // Stays true unless both optional APIs load; catching Throwable also covers
        // NoClassDefFoundError on devices without them.
        connectorMissing = true;
        try {
            Class.forName("javax.microedition.io.Connector");
            Class.forName("javax.bluetooth.DiscoveryAgent");
            connection = new NetConnection(32);
            connectorMissing = false;
        } catch (Throwable t) {
        }
        cooldown = 0;
        alphaBlendSupported = checkAlphaSupport();
        featureAvailable = detectFeature();
        ScreenController.init();
        updating = true;
        firstFrame = true;
        startMode = 1;
        initResources();
        Engine.init(this, ScreenController.config);
        pauseRequested = Engine.checkInterrupt(pauseRequested);
        // Exiting here skips the loop and the teardown at the end of this method.
        if (Engine.shouldExit()) {
            NET_Lizard.quit();
            return;
        }
        platformInfo = Engine.getInfo();
        platformOption = Engine.getOption();
        controlsEnabled = false;
        loopCounter = 0;
        try {
            while (running) {
                if (pauseRequested && Engine.needsPause(!exitOpen)) {
                    setSuspended(true);
                    openScreen(200);
                }
                // While the overlay is up, only painting runs; no game state advances.
                if (Engine.isOverlayShown()) {
                    repaint();
                    serviceRepaints();
                    try {
                        Thread.sleep(7L);
                    } catch (Exception e) {
                    }
                    continue;
                }
                if (firstFrame) {
                    preload();
                }
                // The short sleep gives other threads time on every pass.
                try {
                    Thread.sleep(7L);
                } catch (Exception e) {
                }
                if (updating) {
                    lastUpdateMs = System.currentTimeMillis();
                    // A reload applies only to a level already loaded, and it runs before any
                    // level change in the same pass.
                    if (currentLevelId != 0 && (reloadRequested || reloadForced)) {
                        reloadLevel();
                        reloadRequested = false;
                    }
                    // A level loads when none is loaded or a different non-zero one is requested.
                    if (currentLevelId == 0 || requestedLevelId != 0 && requestedLevelId != currentLevelId) {
                        loadCurrentLevel();
                        messageTimer = 0;
                    }
                    // When the engine takes the frame, the rest of this pass is skipped, including
                    // the frameMillis update.
                    if (Engine.consumeFrame()) {
                        continue;
                    }
                    // running may be cleared by the calls above, so it is checked again before
                    // each stage.
                    if (!running) {
                        break;
                    }
                    if (!firstFrame) {
                        if (controlsEnabled) {
                            updateGame();
                        }
                        if (cursorActive) {
                            assets.updateMenu();
                        }
                        if (pendingReset) {
                            resetDone = true;
                            resetNetwork();
                            pendingReset = false;
                        }
                        if (globalTimer > 0) {
                            // Timers count down by frameMillis and may go below zero; only
                            // positive values are decremented.
                            globalTimer = (int) (globalTimer - frameMillis);
                        }
                        if (messageTimer > 0) {
                            messageTimer = (int) (messageTimer - frameMillis);
                        }
                        if (cooldown > 0) {
                            updateLink();
                        }
                        // In network play, losing the connection while the exit is open and the
                        // game is not finished opens screen 200.
                        if (exitOpen && playMode != 0 && connection != null && !connection.connected && !gameFinished) {
                            openScreenLater(200, true);
                        }
                    }
                    if (!running) {
                        break;
                    }
                    updateStartMs = System.currentTimeMillis();
                    tick();
                    if (controlsEnabled) {
                        if (!gameOver && deathTimer < 0) {
                            handleDeath();
                        }
                        if (showLevelEnd) {
                            finishLevel();
                            assets.gotoScreen(750);
                            assets.setCaption(assets.menuStrings[19][1]);
                            showLevelEnd = false;
                        }
                    }
                    if (playMode != 0) {
                        if (cursorActive && (assets.screenId == 450 || assets.screenId == 1800
                                || assets.screenId == 500 && assets.subState != 2)) {
                            updateNetworkMenu();
                        } else {
                            updateNetwork();
                        }
                    }
                    if (controlsEnabled) {
                        // Play time counts wall-clock milliseconds, not the fixed logic step.
                        playTimeMs = (int) (playTimeMs + (System.currentTimeMillis() - lastUpdateMs));
                    }
                }
                frameMillis = System.currentTimeMillis() - lastUpdateMs;
                // the game logic advances in fixed 80 ms steps
                frameMillis = 80L;
                // lastFrameTicks keeps the measured pass duration, which frameMillis no longer
                // does.
                lastFrameTicks = (int) (System.currentTimeMillis() - lastUpdateMs);
            }
        } catch (Exception e) {
            // Only Exception ends the loop here; the teardown below still runs after it.
            e.printStackTrace();
        }
        cleanup();
        releaseAudio();
        stopAudio();
        ResourceLoader.shutdown();
        Localization.dispose();
        NET_Lizard.quit();
    }

    private void saveGame() {
        // In network play only the side with a non-zero inputOrder saves.
        if (playMode != 0 && inputOrder == 0) {
            return;
        }
        // Nothing is saved during a fade, while the player is in state 3 or while flag bit 8 is
        // set.
        if (fadeState == 0 && player.state != 3 && (player.flags & 8) <= 0) {
            // The grid's last row and column are left out of the record.
            int w = cellGrid[0].length - 1;
            int h = cellGrid.length - 1;
            // Three bytes per cell plus 2048 bytes of headroom for the header, actor extras, tiles
            // and trailer. Unused bytes stay zero and are stored too.
            byte[] buffer = new byte[w * h * 3 + 2048];
            int p = 0;
            // Header values are cut to one byte, so level index, width and height must fit in a
            // byte.
            buffer[p++] = (byte) levelIndex;
            buffer[p++] = (byte) w;
            buffer[p++] = (byte) h;
            buffer[p++] = (byte) difficulty3;
            buffer[p++] = (byte) collectedA;
            buffer[p++] = (byte) collectedB;
            // cells: type, then the actor's flags and state where the actor starts
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // The low byte is the cell type; the bits above it index actors.
                    int pair = cellGrid[y][x];
                    int t = pair & 0xff;
                    Actor actor = actors[pair >> 8];
                    // Types 90 to 98 are stored as empty cells.
                    if (t >= 90 && t < 99) {
                        buffer[p++] = 0;
                    } else if (t > 10) {
                        // Positions are 8.8 fixed point; shifting by 8 gives the cell.
                        int ax = actor.posX >> 8;
                        int ay = actor.posY >> 8;
                        // A multi-cell actor writes its type and flags only at its origin cell;
                        // its other cells are stored as 0.
                        if (!actor.isMultiCell()) {
                            buffer[p++] = (byte) t;
                            buffer[p++] = (byte) (actor.flags >> 0 & 0xff);
                            buffer[p++] = (byte) (actor.flags >> 8 & 0xff);
                        } else if (ax == x && ay == y) {
                            buffer[p++] = (byte) t;
                            buffer[p++] = (byte) (actor.flags >> 0 & 0xff);
                            buffer[p++] = (byte) (actor.flags >> 8 & 0xff);
                        } else {
                            buffer[p++] = 0;
                        }
                        // Extra bytes follow only at the actor's own cell: three for types 50 to
                        // 59, one for types 11 and 13.
                        if (ax == x && ay == y) {
                            if (t >= 50 && t < 60) {
                                buffer[p++] = actor.energy;
                                buffer[p++] = actor.phase;
                                buffer[p++] = actor.variant;
                            } else if (t == 13 || t == 11) {
                                buffer[p++] = actor.energy;
                            }
                        }
                    } else {
                        buffer[p++] = (byte) t;
                    }
                }
            }
            // Tiles follow as map and overlay byte pairs, row by row; a reader must take every
            // field in exactly this order.
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    buffer[p++] = mapTiles[y][x];
                    buffer[p++] = overlayTiles[y][x];
                }
            }
            buffer[p++] = (byte) (player.posX >> 8);
            buffer[p++] = (byte) (player.posY >> 8);
            buffer[p++] = (byte) (player.flags & 0xff);
            buffer[p++] = (byte) (player.flags >> 8 & 0xff);
            buffer[p++] = (byte) (bottomPanel.posX >> 8);
            buffer[p++] = (byte) (bottomPanel.posY >> 8);
            buffer[p++] = (byte) (bottomPanel.flags & 0xff);
            buffer[p++] = (byte) (bottomPanel.flags >> 8 & 0xff);
            buffer[p++] = (byte) barType;
            buffer[p++] = (byte) bottomY;
            buffer[p++] = (byte) displayScore;
            ResourceLoader.writeInt(currentCount, buffer, p);
            p += 4;
            buffer[p++] = (byte) enemyHpDisplay;
            ResourceLoader.writeInt(score, buffer, p);
            p += 4;
            ResourceLoader.writeInt(score_total, buffer, p);
            p += 4;
            ResourceLoader.writeInt(enemyHp, buffer, p);
            p += 4;
            // p is not advanced after this last field because nothing follows it.
            ResourceLoader.writeInt(elapsedTicks, buffer, p);
            // Single-player and network games are kept in separate records.
            if (playMode == 0) {
                ResourceLoader.saveRecord("buratino_sp", buffer);
                return;
            }
            ResourceLoader.saveRecord("buratino_mp", buffer);
            return;
        }
    }

    private static boolean containsMatch(String full, String chunk, boolean caps) {
        // Null input, an empty chunk, or a chunk longer than the text all give false.
        if (full != null && chunk != null) {
            if (full.length() < chunk.length()) {
                return false;
            }
            int matched = 0;
            for (int i = 0; i < full.length() && matched < chunk.length(); i++) {
                if (charsMatch(full.charAt(i), chunk.charAt(matched), caps)) {
                    matched++;
                    if (matched >= chunk.length()) {
                        return true;
                    }
                } else {
                    matched = 0;
                }
            }
            return false;
        }
        return false;
    }

    // sends this side's state; byte 0 carries a status code
    private boolean sendGameState() {
        try {
            sendBuffer[11] = (byte) (inputChanged ? 1 : 0);
            sendBuffer[1] = (byte) (readyState ? 1 : 0);
            if (syncFlag) {
                sendBuffer[0] = 20;
            }
            if (quitFlag) {
                sendBuffer[0] = 70;
            }
            if (cursorActive && exitOpen && assets.screenId != 850 && assets.screenId != 810 && assets.screenId != 820) {
                sendBuffer[0] = 40;
            }
            // Only the side with a non-zero inputOrder reports its selection.
            if (inputOrder != 0) {
                if (!winSent && levelComplete) {
                    sendBuffer[0] = 100;
                }
                selectedOption = assets.selection;
                localState[8] = (byte) selectedOption;
            } else if (victoryFlag && levelComplete) {
                sendBuffer[0] = 100;
            }
            if (pauseFlag) {
                sendBuffer[0] = 50;
            }
            if (resumeFlag) {
                sendBuffer[0] = 60;
            }
            if (inputOrder != 0) {
                sendBuffer[8] = (byte) assets.selection;
            }
            // Bytes 2 to 6 are rewritten only when input changed; otherwise the previous values
            // are sent again.
            if (inputChanged) {
                sendBuffer[2] = moveDirection;
                sendBuffer[3] = actionCode;
                sendBuffer[4] = (byte) (fireHeld ? 1 : 0);
                sendBuffer[5] = player.energy;
                sendBuffer[6] = player.frame;
            }
            connection.channel.send(sendBuffer);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Lobby layout in the same buffer: 0 ready, 1 cursor, 2 confirmed, 3 selection. Bytes 1 and 3
     * come only from the side with a non-zero inputOrder.
     */
    private boolean sendLobbyState() {
        sendBuffer[0] = (byte) (readyFlag ? 1 : 0);
        if (inputOrder != 0) {
            sendBuffer[1] = (byte) assets.cursorIndex;
        }
        sendBuffer[2] = (byte) (assets.confirmed ? 1 : 0);
        if (inputOrder != 0) {
            sendBuffer[3] = (byte) assets.selection;
        }
        try {
            connection.channel.send(sendBuffer);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Codes are 1 or 2 for negative or positive dx and 3 or 4 for negative or positive dy.
     * Vertical wins when both are set, and zero input keeps the last direction.
     */
    private void setMoveInput(int dx, int dy, byte actionCode) {
        if (dx < 0) {
            moveDirection = 1;
        } else if (dx > 0) {
            moveDirection = 2;
        }
        if (dy < 0) {
            moveDirection = 3;
        } else if (dy > 0) {
            moveDirection = 4;
        }
        this.actionCode = actionCode;
    }

    final void selectButton(int buttonIndex) {
        this.buttonIndex = buttonIndex;
        // A negative index hides the button and frees its images.
        if (buttonIndex < 0) {
            buttonImages = null;
            buttonLabels = null;
            return;
        }
        // Wraps at screen width minus one sixteenth, e.g. 240 gives 225.
        buttonLabels = ResourceLoader.wrapText(assets.menuStrings[17][this.buttonIndex], font,
                screenWidth - (screenWidth >> 4), true);
        // Images load once; the animation counters reset only then.
        if (buttonImages == null) {
            buttonImages = new Image[2];
            buttonImages[0] = loadImage("/bt1.png");
            buttonImages[1] = loadImage("/bt2.png");
            buttonTick = 0;
            buttonState = 0;
            buttonPhase = 0;
        }
    }

    private void showText(String text, boolean resetText, boolean levelIntro, boolean continueText) {
        assets.charLimit = 0;
        int barHeight = 0;
        if (bottomBarImage != null) {
            barHeight = bottomBarImage.getHeight();
        }
        textPanelHeight = screenHeight >> 2;
        // The panel is a quarter of the screen but at least two font lines, unless an image fixes
        // its height.
        if (textPanelHeight < font.getHeight() << 1) {
            textPanelHeight = font.getHeight() << 1;
        }
        if (textPanelImage != null) {
            textPanelHeight = textPanelImage.getHeight();
        }
        // Reduces to panel - panel/8 - bar/8. With panel 80, bar 32 and font 12 this gives 66,
        // then (66 - 12) / 15 = 3 lines per page and a box of 4 * 15 + 2 + 5 = 67.
        int textAreaHeight = screenHeight - (barHeight >> 3) - (screenHeight - textPanelHeight + (textPanelHeight >> 3));
        int lineHeight = font.getHeight() + 3;
        linesPerPage = (textAreaHeight - font.getHeight()) / lineHeight;
        textBoxHeight = (linesPerPage + 1) * lineHeight + 2 + (textPanelHeight >> 4);
        if (textBoxHeight > textPanelHeight) {
            textBoxHeight = textPanelHeight;
        }
        int next;
        // The lines of level levelIndex run from levelOffsets[next] up to levelOffsets[next + 1];
        // past the last entry the text ends.
        if ((next = levelIndex + 1) >= levelOffsets.length) {
            resetLevelAssets();
            return;
        }
        int base = levelOffsets[next];
        int textWidth = screenWidth - (screenWidth >> 4);
        if (levelIntro) {
            introText = true;
            this.continueText = continueText;
            if (text == null) {
                String endText;
                // When the following level is the last entry and end text exists, that text is
                // shown and the game is marked finished.
                if (next + 1 >= levelOffsets.length - 1 && (endText = ResourceLoader.getText("lvle_s")) != null) {
                    releaseFrames();
                    backBuffer = copyImage(loadImage(backgroundPaths[0]));
                    introShown = true;
                    gameFinished = true;
                    assets.setTextStyled(endText, textWidth - font.charWidth(' '), screenHeight, 100, font, 0, 0);
                    return;
                }
                if (!continueText) {
                    hintIndex = 0;
                    hintIndex2 = -1;
                    textAlternation = 0;
                    // The level's last line holds speaker and text pairs starting at index 1; hp
                    // holds that line index here.
                    this.hp = levelOffsets[next + 1] - 1;
                    if (levelLines[this.hp].length > 2) {
                        String joined = "";
                        for (int i = 1; i < levelLines[this.hp].length - 1; i += 2) {
                            hintIndex2 = speakerIndex(levelLines[this.hp][i]);
                            hintIndex = hintIndex2;
                            joined = new StringBuffer().append(joined).append(levelLines[this.hp][i + 1]).toString();
                            if (i + 2 < levelLines[this.hp].length - 1) {
                                joined = new StringBuffer().append(joined).append("\n\r").toString();
                            }
                        }
                        if (hintIndex2 >= 0) {
                            portraitImage = null;
                            // The portrait shown belongs to the last speaker found, numbered from
                            // 1 in the file name.
                            portraitImage = loadImage(new StringBuffer().append("/i").append(hintIndex2 + 1).append(".png").toString());
                        }
                        assets.setTextStyled(joined, textWidth, screenHeight >> 1, 10, font, 1, 0);
                        barX = 0;
                        textLength = assets.lines.length;
                        hpOffset = 0;
                        return;
                    }
                    resetLevelAssets();
                    switchScreen(850);
                }
                return;
            }
            if (text != null) {
                hintIndex = 0;
                hintIndex2 = -1;
                textAlternation = 0;
                assets.setTextStyled(text, textWidth, screenHeight >> 1, 10, font, 1, 0);
                barX = 0;
                textLength = assets.lines.length;
                hpOffset = 0;
                return;
            }
            closeText();
            return;
        }
        if (resetText) {
            barX = 0;
            textLength = 0;
            hpOffset = 0;
            hintIndex = 0;
            hintIndex2 = -1;
            textAlternation = 0;
            this.hp = 0;
            if (levelIndex >= levelOffsets.length - 1) {
                maxHp2 = 0;
                resetLevelAssets();
                return;
            }
            maxHp2 = levelOffsets[next + 1] - levelOffsets[next];
            String command = levelLines[this.hp + base][0];
            String prologue = "";
            // Leading "[P]" lines are prologue and are stepped over before the dialogue.
            for (; command.compareTo("[P]") == 0; command = levelLines[this.hp + base][0]) {
                prologue = new StringBuffer().append(prologue).append(levelLines[this.hp + base][1]).toString();
                this.hp++;
            }
            for (int i = this.hp; i < maxHp2; i++) {
                hintIndex2 = speakerIndex(levelLines[base + i][0]);
                if (hintIndex2 > 0) {
                    break;
                }
            }
            // hpOffset is one past the first dialogue line.
            hpOffset = this.hp + 1;
            prologue.length();
        }
        // barX is the first visible wrapped line; once it passes textLength, the next speaker's
        // lines are loaded.
        if (textLength <= barX) {
            if (this.hp < maxHp2 - 1) {
                String speaker = levelLines[this.hp + base][0];
                String line = new String(levelLines[this.hp + base][1]);
                if (hintIndex >= 0) {
                    // The alternation flips with every new page that follows a valid speaker.
                    textAlternation = 1 - textAlternation;
                }
                hintIndex = speakerIndex(speaker);
                if (hintIndex > 0) {
                    hintIndex2 = hintIndex;
                }
                this.hp++;
                // consecutive lines of the same speaker form one page
                while (speaker.compareTo(levelLines[this.hp + base][0]) == 0) {
                    line = new StringBuffer().append(line).append("\n\r").append(levelLines[this.hp + base][1]).toString();
                    this.hp++;
                }
                assets.setTextStyled(line, textWidth, screenHeight >> 1, 10, font, 1, 0);
                barX = 0;
                textLength = assets.lines.length;
                resetInput();
                clearTouch();
                portraitImage = null;
                portraitImage = loadImage(new StringBuffer().append("/i").append(hintIndex2 + 1).append(".png").toString());
                return;
            }
            resetLevelAssets();
            return;
        }
        // Turning a page moves by a whole page of lines.
        barX += linesPerPage;
        if (barX >= textLength) {
            // At the end of a page run, continueText moves on to the next level's intro, an intro
            // goes to screen 850, and plain dialogue advances to the next speaker.
            if (this.continueText) {
                showText(null, false, true, false);
                return;
            }
            if (introText) {
                introText = false;
                resetLevelAssets();
                switchScreen(850);
                return;
            }
            showText(null, false, false, false);
        }
    }

    private static void placeActor(Actor actor, int x, int y, int flags) {
        // Cells become 8.8 fixed point in a short, so x and y must stay below 128 (127 << 8 =
        // 32512).
        actor.startX = (short) (x << 8);
        actor.startY = (short) (y << 8);
        actor.flags = (short) flags;
        // Start, current and previous positions begin equal.
        actor.posX = actor.startX;
        actor.posY = actor.startY;
        actor.prevX = actor.startX;
        actor.prevY = actor.startY;
    }

    private boolean startTextLevel() {
        assets.charLimit = 0;
        // Level text loads on first use.
        if (levelLines == null) {
            loadLevelOffsets();
        }
        int next;
        if ((next = levelIndex + 1) >= levelOffsets.length) {
            resetLevelAssets();
            return false;
        }
        int base = levelOffsets[next];
        barX = 0;
        textLength = 0;
        hpOffset = 0;
        hintIndex = 0;
        hintIndex2 = -1;
        textAlternation = 0;
        this.hp = 0;
        if (levelIndex < levelOffsets.length - 1) {
            maxHp2 = levelOffsets[next + 1] - levelOffsets[next];
            String command = levelLines[this.hp + base][0];
            String prologue = "";
            for (; command.compareTo("[P]") == 0; command = levelLines[this.hp + base][0]) {
                prologue = new StringBuffer().append(prologue).append(levelLines[this.hp + base][1]).toString();
                this.hp++;
            }
            for (int i = this.hp; i < maxHp2; i++) {
                hintIndex2 = speakerIndex(levelLines[base + i][0]);
                if (hintIndex2 > 0) {
                    break;
                }
            }
            hpOffset = this.hp + 1;
            // A non-empty prologue is shown on screen 1800 over the first background, with
            // controls off and the menu cursor on; true tells the caller this happened.
            if (prologue.length() > 0) {
                assets.unloadImages(1800, true);
                releaseFrames();
                backBuffer = copyImage(loadImage(backgroundPaths[0]));
                assets.gotoScreen(1800);
                assets.setTextStyled(prologue, screenWidth - (screenWidth >> 3), screenHeight, 100, font, 1, 0);
                introShown = true;
                controlsEnabled = false;
                cursorActive = true;
                return true;
            }
            return false;
        }
        maxHp2 = 0;
        resetLevelAssets();
        return false;
    }

    public final void showNotify() {
        try {
            super.showNotify();
            updating = true;
            backgrounded = false;
            // This step from 1 to 2 is what lets handleResume act.
            if (lockCount == 1) {
                lockCount++;
            }
        } catch (Exception e) {
        }
    }

    private static void applyVolume(int volume, boolean restore) {
        // Without restore, only volumes below maxVolume are applied; restore always sets
        // maxVolume.
        if (!restore && volume >= maxVolume) {
            return;
        }
        // Nothing changes while muted or when iconSoundId is 0.
        if (!soundMuted && iconSoundId != 0) {
            if (restore) {
                volume = maxVolume;
            }
            AudioPlayer.setVolume(volume);
        }
    }

    public static void setVolume(int volume) {
        applyVolume(volume, false);
    }

    private static void stopAudio() {
        AudioPlayer.stopAll();
    }

    private static void releaseAudio() {
        AudioPlayer.closePlayers();
    }

    private void spawnEffect(int slot, int x, int y, int dir) {
        if (dustImages == null) {
            return;
        }
        // Each slot takes 8 ints: x, y, frame counter, frame count, direction. effects must hold
        // (slot + 1) * 8 entries.
        int base = slot << 3;
        // a slot is busy while its frame counter is not negative
        if (effects[base + 2] >= 0) {
            return;
        }
        effects[base + 0] = x;
        effects[base + 1] = y;
        effects[base + 2] = 0;
        // dustData holds 7 bytes per frame, so 70 bytes give 10 frames.
        effects[base + 3] = dustData.length / 7;
        effects[base + 4] = dir;
    }

    public final void prepareLevel(int level) {
        GameCanvas.currentLevel = level;
        connected = false;
        cursorActive = false;
        controlsEnabled = true;
        roundStarted = true;
        setupLevel(false, level);
        hitCount = 0;
        bonusCount = 0;
        // Lives and both display counters restart at 3 on every prepared level.
        livesLeft = 3;
        displayScore = 3;
        enemyHpDisplay = 3;
    }

    final void closeLink() {
        if (connection != null) {
            connection.close();
            // Closing also hides the button and clears cooldown and inputOrder, so the next link
            // starts fresh.
            selectButton(-1);
            cooldown = 0;
            inputOrder = 0;
        }
    }

    // draws a half-transparent pixel and reads it back to see whether blending works
    private boolean checkAlphaSupport() {
        // The result is cached; a negative flag means not yet tested.
        if (alphaLevelFlag < 0) {
            alphaLevelFlag = 0;
            try {
                Image image = Image.createImage(1, 1);
                Graphics graphics = image.getGraphics();
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, 1, 1);
                BaseCanvas.fillAlphaRect(graphics, 0, 0, 1, 1, 0, 127);
                int[] pixel = new int[1];
                image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
                int blue;
                // The blend is accepted when the blue channel of the white pixel lands between 97
                // and 159, near half intensity. The display must also report more than two alpha
                // levels.
                if ((blue = pixel[0] & 0xff) > 96 && blue < 160) {
                    alphaLevelFlag = 1;
                }
                if (alphaLevelFlag > 0 && Display.getDisplay(NET_Lizard.midlet).numAlphaLevels() > 2) {
                    alphaLevelFlag = 1;
                } else {
                    alphaLevelFlag = 0;
                }
            } catch (Exception e) {
                alphaLevelFlag = 0;
            }
        }
        if (alphaLevelFlag > 0) {
            return true;
        }
        return false;
    }

    private boolean checkFlyPlatform() {
        // Cached like the alpha check; a negative flag means not yet tested. A null platform
        // string gives false.
        if (fontSupportFlag < 0) {
            fontSupportFlag = 0;
            try {
                if (containsMatch(System.getProperty("microedition.platform"), "Fly", false)) {
                    fontSupportFlag = 1;
                }
            } catch (Exception e) {
            }
        }
        if (fontSupportFlag > 0) {
            return true;
        }
        return false;
    }

    static final boolean inTouchArea(int x, int y, int width, int height) {
        // Hits count only while the pointer is down; the area is half-open, so x = 10 and width =
        // 20 accept 10 to 29.
        if (pointerDown && pointerX >= x && pointerX < x + width && pointerY >= y && pointerY < y + height) {
            return true;
        }
        return false;
    }
}
