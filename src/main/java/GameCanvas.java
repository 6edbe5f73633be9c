import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {

    boolean translucentHud;
    NetConnection connection;
    public static boolean connectorMissing;
    static int screenHeight;
    int messageTimer;
    static boolean soundMuted;
    static String lastMessage;
    static int screenWidth;
    static boolean isAsync;
    int idleTime;
    int idleMax;
    boolean running = true;
    int[] hitFlags;
    int comboCount;
    int comboTimer;
    int comboBonus;
    byte[][] tileLayerA;
    byte[][] tileLayerB;
    int selectedButton;
    int cooldown;
    String[] errorLines;
    Image iconImage;
    Image[] buttonImages;
    int buttonAnimTick;
    int buttonSlideX;
    int buttonY;
    int buttonOffset;
    byte[] levelData;
    boolean levelLoaded;
    int viewTilesH;
    int viewHalfH;
    int viewTilesW;
    int viewHalfW;
    int cameraX;
    int cameraY;
    int tileHeight;
    int tileWidth;
    static final String settingsKey;
    static final String saveKey;
    static int[] keyBuffer;
    static boolean cheatsEnabled;
    boolean keyLocked;
    int keyRepeat;
    static boolean exitRequested;
    int keyHoldTicks;
    static final int[] cheatCodeA;
    static final int[] cheatCodeB;
    static final int[] cheatCodeC;
    public static int delayTimer;
    int keyCount;
    int lastKey;
    static int pointerX;
    static int pointerY;
    byte[] dataBufB;
    byte[] dataBufA;
    static long releaseTime;
    static boolean musicOn = false;
    static int progress;
    static final int[] rankThresholds;
    boolean pathFound;
    int pathStep;
    int[] pathNodes;
    int pathTargetX;
    int pathTargetY;
    int pathStartX;
    int pathStartY;
    int pathIndex;
    int pathCost;
    String[][] helpPages;
    static int[] directionX;
    static int[] directionY;
    int menuIndex;
    int menuScroll;
    int menuTop;
    int menuCount;
    int menuSelection;
    boolean dragging;
    int dragStartX;
    int dragStartY;
    int dragX;
    int dragY;
    boolean dragActive;
    boolean pointerMoved;
    int gridRows;
    byte[][] gridCosts;
    int gridOriginX;
    int gridOriginY;
    int[] pathBuffer;
    int[] pathFrames;
    int gridCols;
    int walkTargetX;
    int walkTargetY;
    int walkTicks;
    boolean walking;
    static long frameCounter;
    static long frameDelay;
    boolean paused;
    Graphics bufferGraphics;
    public static GameCanvas instance;
    public static byte soundLevel;
    public static byte musicLevel;
    static byte vibration;
    TextFont font;
    boolean firstFrame;
    byte playMode;
    public static byte iconSoundId;
    public static byte iconMenuId;
    String[][] textStrings;
    public static byte difficulty;
    Image background;
    static int lockCount;
    static String[] menuLabels;
    boolean text;
    boolean textPending;
    public static byte controlScheme;
    int scoreFrame;
    public static int scaleFactor;
    int animFrame;
    boolean hasKey;
    byte keyInput;
    int bonusX;
    int bonusY;
    byte bonusFlag;
    int bonusTimer;
    byte shieldFlag;
    int levelCounter;
    int levelIndex;
    byte saveDay;
    byte saveMonth;
    byte saveFlag;
    int bestScore;
    int bestTime;
    int score;
    static int difficultyTimes;
    boolean exitOpen;
    Image[] blockFrames;
    byte[] blockData;
    Image hudImage;
    Image panelImage;
    int panelY;
    Image bannerImage;
    Image fontImage;
    Image loadBarImage;
    Image[][] effectFrames;
    byte[] effectFrameData;
    Image[] collectImages;
    byte[] collectData;
    Image[] enemyImages;
    short[] enemyData;
    Image[] bonusFrames;
    byte[] bonusFrameBytes;
    Image[] dustImages;
    byte[] dustData;
    Image[] doorFrames;
    byte[] doorData;
    Image[] gamePartImages;
    short[] gamePartData;
    Image[] itemImages;
    byte[] itemData;
    Image[] bulletFrames;
    byte[] bulletFrameBytes;
    Image spriteSheet;
    Image[] moveImages;
    byte[] moveData;
    Image[] arrowImages;
    byte[] arrowData;
    Image[] digitImages;
    byte[] digitData;
    int elapsedMs;
    int lineX;
    int lineY;
    int limitY;
    int arrowX;
    int arrowY;
    int pulseIndex;
    int pulseTimer;
    boolean scrollBlend;
    int scrollPos;
    int scrollRate;
    int scrollTarget;
    boolean helpVisible;
    boolean helpThumbFlag;
    int prevPointerX;
    int prevPointerY;
    boolean pointerPressed;
    boolean pointerReleased;
    int pointerHold;
    int pressedKey;
    boolean[] keyDown;
    boolean soundEnabled;
    boolean vibrationEnabled;
    static int maxVolume;
    static long lastUpdateMs;
    int killCount;
    int collectedCount;
    int bonusCount;
    int spawnCount;
    int totalItems;
    int lostCount;
    byte[] barData;
    String[][] levelNames;
    String[][] levelTexts;
    static int[] counters;
    int bottomX;
    int bottomY;
    static byte remoteMode;
    static boolean debugMode;
    byte[] spriteInfos;
    int barWidth;
    Image[] barImages;
    int[] cacheOffsets;
    int[] cacheIndex;
    int[] cacheFlags;
    static int currentLevel;
    int warpTimer;
    Image backBuffer;
    int offsetX;
    int offsetY;
    Image logoImage;
    String statusLine;
    Image panelImageTop;
    Image panelImageBottom;
    int panelPhaseTop;
    int panelTopMin;
    int panelTopMax;
    int panelTopY;
    int panelPhaseBottom;
    int panelBottomMin;
    int panelBottomMax;
    int panelBottomY;
    int mapW;
    int mapH;
    int mapTx;
    int mapTy;
    boolean pauseFlag;
    ScreenController assets;
    int[][] cellGrid;
    int mapRows;
    int mapCols;
    int mapOffsetX;
    int mapOffsetY;
    boolean mapLoaded;
    static String[] soundNames;
    static final String[] backgroundPngPaths;
    static final String[] backgroundJpgPaths;
    boolean skipFrame;
    int pointerDownTime;
    static boolean menuEscAction;
    byte[] directionTable;
    byte nameLength;
    byte localPlayerId2;
    static boolean gameActive;
    private Random random;
    public static String storePrefix = "buratino";
    static int effectCount;
    int actorCount;
    Actor[] actors;
    int objectCount;
    static boolean jumping;
    boolean bossSpawned;
    int spawnTimer;
    int spawnIndex;
    int bossSpawnTick;
    int countdownTicks;
    int blinkTimer;
    int currentCount;
    int maxHp;
    int hpOffset;
    long idleMillis;
    int pathLength;
    boolean trapOpen;
    boolean crateSpawned;
    int fallCount;
    Actor player;
    int enemyHp;
    Actor targetActor;
    int lastCount;
    int lastEnemyHp;
    int enemyHpDisplay;
    int objectClearCount;
    int attackCooldown;
    int jumpProgress;
    long frameMillis;
    static int[] effects;
    int cooldown2;
    static char[] nameChars;
    byte directionCode;
    int facing;
    boolean isJumping;
    boolean isFalling;
    int runTick;
    int walkTick;
    int idleTimer;
    int stunTimer;
    int hitTimer;
    static boolean alertLarge;
    static boolean alertMedium;
    static boolean alertSmall;
    static boolean alertHuge;
    boolean exitReached;
    int prevTileX;
    int prevTileY;
    int lastTileX;
    int lastTileY;
    byte screenMode;
    int levelScore;
    int levelTime;
    boolean levelComplete;
    boolean levelFailed;
    boolean showHint;
    boolean hintShown;
    boolean timeBonus;
    boolean perfectBonus;
    boolean arrowShown;
    boolean dirtyA;
    boolean dirtyB;
    boolean counterFlag;
    boolean pendingFade;
    boolean pendingAction;
    static boolean pointerRelease;
    String[] weaponTextStrings;
    boolean lastIntroFlag = true;
    boolean introShown;
    Image splashImage;
    int alphaLevelLast;
    int shakeOffsetX;
    int shakeOffsetY;
    boolean actionPending;
    static boolean backgrounded;
    boolean menuOpen;
    int menuItem;
    boolean hoverFlag;
    boolean helpFlag;
    static int stopPressX;
    static int stopPressY;
    Image cursorImage;
    static long frameStart;
    boolean needsRepaint;
    boolean remoteReady;
    boolean hasWeapon;
    boolean alphaTransition;
    boolean comboActive;
    int[] comboCounts;
    boolean finishing;
    int progressValue;
    Thread gameThread;
    ProgressView progressScreen;
    int texLevel;
    int rank;
    static long pressTime;
    static long stopPressTime;
    int scaleTime;
    int motionTime;
    static boolean pointerDown;
    public static boolean bonusEnabled;
    int alphaLevelFlag;
    int state;
    String[][] composedTexts;
    int dragType;
    int dragSpeed;
    int dragDistance;
    static boolean playing;
    static boolean stopping;
    static boolean resumePending;
    static boolean exitPending;
    boolean loading;
    boolean showProgress;
    int progressMax;
    int progressStep;
    int baseX;
    int baseY;
    static int fps;
    static int fpsTime;
    static int fpsFrames;
    static int frameTotal;

    static {
        settingsKey = new StringBuffer().append(storePrefix).append("cfg").toString();
        saveKey = new StringBuffer().append(storePrefix).append("cfg2").toString();
        stopPressY = 0;
        menuEscAction = false;
        bonusEnabled = false;
        backgrounded = false;
        frameDelay = 30L;
        exitRequested = false;
        cheatCodeA = new int[]{-7, 50, 50, 50, 53};
        cheatCodeB = new int[]{-7, 55, 55, 55, 53};
        cheatCodeC = new int[]{-7, 49, 49, 49, 53};
        keyBuffer = new int[6];
        gameActive = false;
        backgroundPngPaths = new String[]{"/tbg.png", "/nbg.png", "/mbg.png"};
        backgroundJpgPaths = new String[]{"/tbg.jpg", "/nbg.jpg", "/mbg.jpg"};
        controlScheme = 1;
        int[] palette = {36033, 11660031, 7661310, 7661310, 7661310, 49494, 0, 0, 0, 0, 0, 0, 11401471, 16711680, 16776960,
                27903, 16777215, 27903, 27903};
        scaleFactor = 256;
        int[] flagTable = {0, 0, 1, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0};
        rankThresholds = new int[]{2, 3, 7};
        directionX = new int[]{1, 0, -1, 0};
        directionY = new int[]{0, -1, 0, 1};
        effects = new int[16];
        effectCount = 2;
        cheatsEnabled = false;
        new StringBuffer().append(storePrefix).append("rtbl").toString();
        nameChars = new char[16];
        counters = new int[30];
        maxVolume = 8;
        isAsync = false;
        jumping = false;
        pointerRelease = false;
        alertMedium = false;
        alertSmall = false;
        alertLarge = false;
        frameStart = -1L;
    }

    public GameCanvas() {
        firstFrame = true;
        pointerDownTime = 0;
        state = -1;
        translucentHud = false;
        loading = false;
        pauseFlag = false;
        messageTimer = 35;
        pointerReleased = false;
        pointerPressed = false;
        pointerHold = 0;
        keyDown = new boolean[40];
        soundEnabled = true;
        vibrationEnabled = false;
        skipFrame = false;
        text = false;
        keyLocked = false;
        walking = false;
        keyRepeat = 0;
        exitOpen = false;
        keyHoldTicks = 0;
        paused = false;
        dataBufA = new byte[16];
        dataBufB = new byte[16];
        dragActive = false;
        needsRepaint = false;
        dragging = false;
        hitTimer = 0;
        directionTable = new byte[]{0, -1, 1, 0, 0, 1, -1, 0};
        pulseTimer = 3000;
        elapsedMs = 0;
        frameMillis = 0L;
        exitReached = false;
        comboTimer = 0;
        comboCount = 0;
        comboBonus = 0;
        hitFlags = new int[]{0, 0, 0, 0};
        menuScroll = 0;
        menuTop = 0;
        menuCount = 0;
        menuSelection = 0;
        prevTileX = 0;
        prevTileY = 0;
        scrollPos = 0;
        scrollBlend = false;
        menuIndex = 0;
        prevPointerY = 0;
        prevPointerX = 0;
        bottomY = 0;
        bottomX = 0;
        dragDistance = 0;
        mapTx = 0;
        crateSpawned = false;
        showProgress = true;
        alphaLevelFlag = -1;
        alphaLevelLast = -1;
        splashImage = null;
        bufferGraphics = null;
        alphaTransition = true;
        random = new Random();
        actionPending = false;
        menuOpen = false;
        arrowShown = false;
        dirtyA = false;
        dirtyB = false;
        counterFlag = false;
        pendingFade = false;
        pendingAction = false;
        helpVisible = false;
        finishing = false;
        comboActive = false;
        comboCounts = new int[10];
        instance = this;
        screenWidth = getWidth();
        screenHeight = getHeight();
        gameThread = new Thread(this);
    }

    public final void waitFrame() {
        if (!running) {
            try {
                Thread.sleep(1000 / 30);
            } catch (Exception e) {
            }
        }
        System.currentTimeMillis();
        long start = System.currentTimeMillis();
        repaint();
        serviceRepaints();
        frameCounter = System.currentTimeMillis() - start;
        long elapsed = System.currentTimeMillis() - start;
        frameDelay = 77;
        if (pauseFlag) {
            frameDelay = 1000 / 33;
        }
        if (elapsed < frameDelay) {
            try {
                Thread.sleep(frameDelay - elapsed);
            } catch (Exception e) {
            }
        }
    }

    final void beginSession() {
        selectButton(0);
        waitFrame();
        connection.isServer = true;
        connection.stopped = false;
        playMode = 1;
        connection.start();
        cooldown = 2;
    }

    private Actor allocUnit() {
        Actor object = null;
        if (actors.length <= objectCount) {
            Actor objects1[] = new Actor[actors.length + 256];
            System.arraycopy(actors, 0, objects1, 0, actors.length);
            actors = objects1;
        }
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] == null) {
                actors[i] = new Actor();
                objectCount++;
                object = actors[i];
                break;
            }
        }
        if (object != null) {
            return object;
        } else {
            return actors[0];
        }
    }

    private void computeTrailDirections() {
        int px = player.posX >> 8;
        int py = player.posY >> 8;
        int i;
        for (i = 0; i < pathLength - 1; i++) {
            int fromX = pathBuffer[i << 1];
            int fromY = pathBuffer[(i << 1) + 1];
            int toX = pathBuffer[i + 1 << 1];
            int toY = pathBuffer[(i + 1 << 1) + 1];
            int dx = fromX - px;
            int dy = fromY - py;
            int dx2 = toX - fromX;
            int dy2 = toY - fromY;
            if (dy != 0) {

                if (dy < 0) {

                    pathFrames[i] = 1;
                    if (dx2 < 0) {

                        pathFrames[i] = 3;
                    } else if (dx2 > 0) {

                        pathFrames[i] = 2;
                    }
                } else {

                    pathFrames[i] = 1;
                    if (dx2 < 0) {

                        pathFrames[i] = 4;
                    } else if (dx2 > 0) {

                        pathFrames[i] = 5;
                    }
                }
            } else {

                if (dx < 0) {

                    pathFrames[i] = 0;
                    if (dy2 < 0) {

                        pathFrames[i] = 5;
                    } else if (dy2 > 0) {

                        pathFrames[i] = 2;
                    }
                } else {

                    pathFrames[i] = 0;
                    if (dy2 < 0) {

                        pathFrames[i] = 4;
                    } else if (dy2 > 0) {

                        pathFrames[i] = 3;
                    }
                }
            }
            px = fromX;
            py = fromY;
        }
        pathFrames[pathLength - 1] = 6;
    }

    private void clampCamera() {
        if (background != null) {
            if (cameraX < 0) {
                cameraX = 0;
            }
            int bgTilesY = ((background.getHeight() << 8) / tileHeight) - 1;
            if (cameraY < -bgTilesY) {
                cameraY = -bgTilesY;
            }
        } else {
            if (cameraX < 0) {
                cameraX = 0;
            }
            if (cameraY < 0) {
                cameraY = 0;
            }
        }
        if (cameraX + viewHalfW + 256 > (mapCols << 8)) {
            cameraX = (mapCols << 8) - viewHalfW - 255;
        }
        if (cameraY + viewHalfH + 256 > (mapRows << 8)) {
            cameraY = (mapRows << 8) - viewHalfH - 255;
        }
    }

    private static boolean matchesPrefix(int keys[], int count) {
        for (int i = 0; i < count; i++) {
            if (keys[i] != keyBuffer[i]) {
                return false;
            }
        }
        return true;
    }

    private void resetFlags() {
        skipFrame = false;
        text = false;
        keyLocked = false;
    }

    private void updateVisibleTiles(int gridOriginX, int gridOriginY) {
        this.gridOriginX = gridOriginX;
        this.gridOriginY = gridOriginY;
        int playerRow = player.tileRow >> 8;
        int playerCol = player.tileCol >> 8;

        gridCols = mapCols - gridOriginX;
        if (gridCols > viewTilesW) {
            gridCols = viewTilesW;
        }
        gridRows = mapRows - gridOriginY;
        if (gridRows > viewTilesH) {
            gridRows = viewTilesH;
        }

        for (int i = 0; i < gridRows; i++) {
            for (int j = 0; j < gridCols; j++) {
                gridCosts[i][j] = 125;
                byte tile = (byte) cellGrid[gridOriginY + i][gridOriginX + j];
                if (tile == 11) {
                    if (cooldown2 >= 0) {
                        gridCosts[i][j] = 125;
                        continue;
                    }
                    // on the player's row, the cell stays passable if its neighbour towards the player is empty
                    boolean lost = false;
                    if (playerRow == gridOriginY + i) {
                        if (gridOriginX + j - playerCol < 0) {
                            if (gridOriginX + j - 1 >= 0) {
                                if (cellGrid[gridOriginY + i][gridOriginX + j - 1] == 0) {
                                    lost = true;
                                }
                            }
                        } else {
                            if (gridOriginX + j + 1 < mapCols) {
                                if (cellGrid[gridOriginY + i][gridOriginX + j + 1] == 0) {
                                    lost = true;
                                }
                            }
                        }
                    }
                    if (lost) {
                        continue;
                    }
                }

                if (tile == 13 || tile == 15) {
                    continue;
                }

                if (tile > 1) {
                    gridCosts[i][j] = 126;
                }
            }
        }
    }

    private void connect() {
        if (connection == null) {
            return;
        }

        selectButton(7);
        waitFrame();

        connection.isServer = false;
        connection.searching = true;
        connection.stopped = false;
        connection.status = 0;
        connection.start();
        playMode = 0;
        localPlayerId2 = 1;

        boolean result = false;
        while (true) {
            try {
                Thread.sleep(7L);
            } catch (Exception e) {
            }
            if (connection.status == 1) {
                result = true;
                break;

            }
            if (connection.status == -1) {
                break;
            }
        }

        if (result) {
            if (remoteMode != 0) {

                // each packet holds a 2-byte total size followed by up to 32 data bytes
                byte data[] = null;
                int total = 0;
                int received = -1;

                byte[] packet = new byte[32 + 2];
                while (received < total) {
                    try {
                        connection.channel.receive(packet);

                        int size = packet[0] & 0xFF | (packet[0 + 1] & 0xFF) << 8;

                        if (received < 0) {
                            total = size;
                            data = new byte[total];
                            int length = 32;
                            if (length > total) {
                                length = total - 0;
                            }

                            System.arraycopy(packet, 2, data, 0, length);
                            received = (0) + length;

                        } else {
                            if (size != total) {
                                changeLevel(200, true);
                                return;
                            }
                            int length = 32;
                            if (received + length > total) {
                                length = total - received;
                            }
                            System.arraycopy(packet, 2, data, received, length);
                            received += length;
                        }
                    } catch (Exception ex) {
                        changeLevel(200, true);
                        return;
                    }
                }
                loadReceivedLevel(true, 0, data, false, false);
                return;
            }
            assets.gotoScreen(450);
        } else {
            return;
        }
    }

    // compares two characters, optionally ignoring case for Latin and Cyrillic letters
    private static boolean charsEqual(char first, char second, boolean ignoreCase) {
        if (first == second) {
            return true;
        }
        if (ignoreCase) {
            if (first >= 'A' && first <= 'Z' && second >= 'a' && second <= 'z' && first - 65 == second - 97) {
                return true;
            }
            if (first >= 'a' && first <= 'z' && second >= 'A' && second <= 'Z' && first - 97 == second - 65) {
                return true;
            }
            if (first >= '\u0410' && first <= '\u042f' && second >= '\u0430' && second <= '\u044f' && first - 1040 == second - 1072) {
                return true;
            }
            if (first >= '\u0430' && first <= '\u044f' && second >= '\u0410' && second <= '\u042f' && first - 1072 == second - 1040) {
                return true;
            }
        }
        return false;
    }

    // copies one frame out of its sheet into a standalone image and writes its record at the target index
    private static Image extractFrame(Image[] sheets, byte[] frameInfos, int frame, byte[] targetInfos, int targetIndex) {
        int srcX = frameInfo(frameInfos, frame, 0);
        int srcY = frameInfo(frameInfos, frame, 1);
        int width = frameInfo(frameInfos, frame, 2);
        int height = frameInfo(frameInfos, frame, 3);
        int sheet = frameInfo(frameInfos, frame, 6);
        Image image = null;
        try {
            int[] pixels = new int[width * height];
            sheets[sheet].getRGB(pixels, 0, width, srcX, srcY, width, height);
            image = Image.createRGBImage(pixels, width, height, true);
            int target = targetIndex * 7;
            int source = frame * 7;
            targetInfos[target + 0] = 0;
            targetInfos[target + 1] = 0;
            targetInfos[target + 2] = (byte) width;
            targetInfos[target + 3] = (byte) height;
            targetInfos[target + 4] = frameInfos[source + 4];
            targetInfos[target + 5] = frameInfos[source + 5];
            targetInfos[target + 6] = (byte) targetIndex;
        } catch (Exception e) {
        }
        return image;
    }

    private static Image extractFrame(Image[] sheets, short[] frameInfos, int frame, short[] targetInfos, int targetIndex) {
        int srcX = frameInfo(frameInfos, frame, 0);
        int srcY = frameInfo(frameInfos, frame, 1);
        int width = frameInfo(frameInfos, frame, 2);
        int height = frameInfo(frameInfos, frame, 3);
        int sheet = frameInfo(frameInfos, frame, 6);
        Image image = null;
        try {
            int[] pixels = new int[width * height];
            sheets[sheet].getRGB(pixels, 0, width, srcX, srcY, width, height);
            image = Image.createRGBImage(pixels, width, height, true);
            int target = targetIndex * 7;
            int source = frame * 7;
            targetInfos[target + 0] = 0;
            targetInfos[target + 1] = 0;
            targetInfos[target + 2] = (byte) width;
            targetInfos[target + 3] = (byte) height;
            targetInfos[target + 4] = frameInfos[source + 4];
            targetInfos[target + 5] = frameInfos[source + 5];
            targetInfos[target + 6] = (byte) targetIndex;
        } catch (Exception e) {
        }
        return image;
    }

    private void drawStatusOverlay(Graphics graphics) {
        if (errorLines != null) {
            int height = errorLines.length * font.getHeight() + 6;
            int textY = 3;
            graphics.setClip(0, 0, screenWidth, height);
            if (translucentHud) {
                fillTranslucentRect(graphics, 0, 0, screenWidth, height, -1, 128);
            } else {
                graphics.setColor(10066329);
                graphics.fillRect(0, 0, screenWidth, height);
            }
            for (int i = 0; i < errorLines.length; i++) {
                font.drawString(graphics, errorLines[i], 3, textY, 20);
                textY += font.getHeight();
            }
        }
        if (buttonImages == null) {
            return;
        }
        if (cooldown > 0 || selectedButton == 4 || selectedButton == 7) {
            if (selectedButton != 4 && selectedButton != 7) {
                if (cooldown > 0) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    int frame = buttonAnimTick >> 2;
                    graphics.drawImage(buttonImages[frame % 2], screenWidth - buttonSlideX, buttonY, 20);
                }
            } else {
                int frame = 0;
                if (selectedButton == 4) {
                    frame = 1;
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(buttonImages[frame], screenWidth - buttonSlideX, buttonY, 20);
            }
            buttonAnimTick++;
            // slide the button in from the right edge
            if (buttonSlideX < buttonImages[0].getWidth()) {
                int step;
                if ((step = buttonImages[0].getWidth() >> 3) < 1) {
                    step = 1;
                }
                buttonSlideX += step;
                if (buttonSlideX > buttonImages[0].getWidth()) {
                    buttonSlideX = buttonImages[0].getWidth();
                }
            }
        }
    }

    private void drawEffects(Graphics graphics) {
        if (effectFrames != null && effectFrameData != null) {
            int originX = (-(cameraX * (tileWidth << 8)) >> 16) + baseX + shakeOffsetX;
            int originY = (-(cameraY * (tileHeight << 8)) >> 16) + baseY + shakeOffsetY;
            for (int i = 0; i < effectCount; i++) {
                int base = i << 3;
                int frame;
                if ((frame = effects[base + 2] - 1) >= 0) {
                    int x = (effects[base] + 128) * (tileWidth << 8) >> 16;
                    int y = (effects[base + 1] + 224) * (tileHeight << 8) >> 16;
                    drawFrame(graphics, effectFrames[effects[base + 4]], effectFrameData, x + originX, y + originY, frame, 3);
                }
            }
        }
    }

    // draws a string of digits and '/' using the digit sprites
    private void drawDigits(Graphics graphics, String s, int x, int y) {
        int drawX = x;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '/') {
                drawFrame(graphics, digitImages, digitData, drawX, y, 10, 20);
                drawX += frameInfo(digitData, 10, 2);
            } else {
                int digit = Integer.parseInt(s.substring(i, i + 1));
                drawFrame(graphics, digitImages, digitData, drawX, y, digit, 20);
                drawX += frameInfo(digitData, digit, 2);
            }
        }
    }
}
