import java.util.Calendar;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
/**
 * Game canvas: splash, menus, the tile-map levels, the HUD, touch input, saves and the two-player link.
 */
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
    int[] arrowPushFlags;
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
    static boolean showFrameTime = false;
    static int progress;
    static final int[] rankThresholds;
    boolean pathFound;
    int pathStep;
    /**
     * Holds (x, y) tile pairs, so node n sits at [n*2] and [n*2+1]; pathRemaining counts the nodes
     * not yet reached.
     */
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
    static long frameTimeMs;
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
    boolean text;
    boolean textPending;
    public static byte controlScheme;
    int scoreFrame;
    public static int scaleFactor;
    int animFrame;
    boolean partnerConfirmed;
    byte keyInput;
    int bonusX;
    int bonusY;
    byte bonusFlag;
    int bonusTimer;
    byte shieldFlag;
    int levelCounter;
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
    Image[] bonusFrames;
    byte[] bonusFrameBytes;
         //tiles smoke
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
    boolean pointerReleased;
    int pointerHold;
    int pressedKey;
    boolean[] keyDown;
    boolean soundEnabled;
    boolean vibrationEnabled;
    static int maxVolume;
    static long lastUpdateMs;
    int pushCount;
    int collectedCount;
    int bonusCount;
    int stepCount;
    int totalItems;
    int lostCount;
    byte[] barData;
    String[][] levelNames;
    String[][] levelTexts;
    static int[] counters;
    int bottomX;
    int bottomY;
    static byte receiveSavedGame;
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
   /**
    * Each cell packs an actor index above bit 8 and a tile or actor type in the low 8 bits. For
    * example, actor 3 of type 52 is stored as 3<<8 | 52 = 820. Types must stay below 256 or they
    * spill into the index bits.
    */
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
    boolean lookingAround;
    int spawnTimer;
    int spawnIndex;
    int bossSpawnTick;
    int countdownTicks;
    int blinkTimer;
    int currentCount;
    int maxHp;
    int dialogueStart;
    long idleMillis;
    int pathLength;
    boolean trapOpen;
    boolean crateSpawned;
    int fallCount;
    Actor player;
    int enemyHp;
    int lastCount;
    int lastEnemyHp;
    int enemyHpDisplay;
    int objectClearCount;
    int attackCooldown;
    int jumpProgress;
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
    boolean partnerChoseNext;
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
    boolean counterFlag;
    boolean pendingFade;
    static boolean pointerRelease;
    String[] weaponTextStrings;
    boolean lastCursorActive = true;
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
    boolean waitKeyRelease;
    boolean remoteReady;
    boolean hasWeapon;
    boolean alphaTransition;
    boolean comboActive;
    int[] comboCounts;
    boolean finishing;
    int progressValue;
    Thread gameThread;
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
        // the key images are the backgrounds, each with its JPEG fallback
        keyImageNames = backgroundPngPaths;
        keyImageAltNames = backgroundJpgPaths;
        debugLevelOrder = new int[1];
        controlScheme = 1;
        int[] palette = {36033, 11660031, 7661310, 7661310, 7661310, 49494, 0, 0, 0, 0, 0, 0, 11401471, 16711680, 16776960,
                27903, 16777215, 27903, 27903};
        scaleFactor = 256;
        int[] flagTable = {0, 0, 1, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0};
        rankThresholds = new int[]{2, 3, 7};
        directionX = new int[]{1, 0, -1, 0};
        directionY = new int[]{0, -1, 0, 1};
        effects = new int[16];
        touchSlots = effects;
        effectCount = 2;
        cheatsEnabled = false;
        new StringBuffer().append(storePrefix).append("rtbl").toString();
        nameChars = new char[16];
        counters = new int[30];
        // the per-level best scores are the statistics counters
        levelScores = counters;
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
        sendBuffer = localState = dataBufB;
        dragActive = false;
        waitKeyRelease = false;
        dragging = false;
        hitTimer = 0;
        directionTable = new byte[]{0, -1, 1, 0, 0, 1, -1, 0};
        // the same four steps as (x, y) pairs: up, right, down, left
        neighbourDx = new int[]{directionTable[0], directionTable[2], directionTable[4], directionTable[6]};
        neighbourDy = new int[]{directionTable[1], directionTable[3], directionTable[5], directionTable[7]};
        pulseTimer = 3000;
        elapsedMs = 0;
        frameMillis = 0L;
        partnerChoseNext = false;
        comboTimer = 0;
        comboCount = 0;
        comboBonus = 0;
        arrowPushFlags = new int[]{0, 0, 0, 0};
        // the on-screen arrows are nudged by the keys that pan the look-around map
        arrowPushed = arrowPushFlags;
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
        dirty = false;
        specialKeyPressed = false;
        counterFlag = false;
        pendingFade = false;
        pendingAction = 0;
        helpVisible = false;
        finishing = false;
        comboActive = false;
        comboCounts = new int[10];
        instance = this;
        screenWidth = getWidth();
        screenHeight = getHeight();
        gameThread = new Thread(this);
        // the right soft key acts as '#'
        softKeyCode = 35;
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
        frameTimeMs = System.currentTimeMillis() - start;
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
        inputOrder = 1;
        connection.start();
        cooldown = 2;
    }
    private Actor allocUnit() {
        Actor object = null;
        if (actors.length <= objectCount) {
            Actor grown[] = new Actor[actors.length + 256];
            System.arraycopy(actors, 0, grown, 0, actors.length);
            actors = grown;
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
        scrollX = cameraX;
        scrollY = cameraY;
    }
    private static boolean matchesPrefix(int keys[], int count) {
        for (int i = 0; i < count; i++) {
            if (keys[i] != keyBuffer[i]) {
                return false;
            }
        }
        return true;
    }
    private void resetInput() {
        skipFrame = false;
        text = false;
        // handleKey's name for text: the next press is taken once the key is up
        waitKeyRelease = text;
        keyLocked = false;
    }
    private void updateVisibleTiles(int gridOriginX, int gridOriginY) {
        this.gridOriginX = gridOriginX;
        this.gridOriginY = gridOriginY;
        int playerRow = player.posY >> 8;
        int playerCol = player.posX >> 8;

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
                    boolean passable = false;
                    if (playerRow == gridOriginY + i) {
                        if (gridOriginX + j - playerCol < 0) {
                            if (gridOriginX + j - 1 >= 0) {
                                if (cellGrid[gridOriginY + i][gridOriginX + j - 1] == 0) {
                                    passable = true;
                                }
                            }
                        } else {
                            if (gridOriginX + j + 1 < mapCols) {
                                if (cellGrid[gridOriginY + i][gridOriginX + j + 1] == 0) {
                                    passable = true;
                                }
                            }
                        }
                    }
                    if (passable) {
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
        inputOrder = 0;
        playMode = 1;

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
            if (receiveSavedGame != 0) {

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
                startLevel(true, 0, data, false, false);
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
            targetInfos[target + 2] = (short) width;
            targetInfos[target + 3] = (short) height;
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
    private void drawNumber(Graphics graphics, String s, int x, int y) {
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
    int extraCloud;
    int farObjectShown;
    int[] arrowPushed;
    int arrowBounce;
    int arrowBounceRest;
    byte[][] groundLayer;
    byte[][] upperLayer;
    Image statusPanel;
    int viewWidthFixed;
    int scrollX;
    int scrollY;
    int skyParallax;
    int collected;
    int required;
    static int levelIndex;
    static long frameMillis;
    int blinkCounter;
    int barFlash;
    int barGlow;
    String[][] menuLabels;
    Image skyImage;
    boolean mapOpen;
    byte[] arrowFrames;
    byte[] buttonFrames;
    Image[] iconImages;
    byte[] iconFrames;
    Image[] hudImages;
    byte[] hudFrames;
    byte[] hudLayout;
    boolean altHud;
    int scrollCount;
    int scrollTime;
    int pendingAction;
    String[][] stageNames;
    byte[] loadingFrames;
    int runnerFrame;
    Image[] loadingImages;
    int[] hillOffsets;
    int[] cloudOffsetsX;
    int[] cloudOffsetsY;
    int runnerX;
    TextBox storyText;
    boolean dialogOpen;
    byte multiMode;
    int lives;
    int lastPointerX;
    int lastPointerY;
    int playerKind;
    int partnerCollected;
    int partnerTimer;
    int partnerKind;
    int playerTimer;
    static boolean pointerPressed;
    int lastCollected;
    int buttonSlideTarget;
    int buttonSlide;
    boolean briefingShown;
    Image briefingImage;
    public static boolean touchEnabled;
    boolean lastDialogOpen;
    public final void paintGame(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (drawBriefing(graphics)) {
            return;
        }
        // the text panel is open while the level is paused: a tap anywhere turns its page
        dialogOpen = paused;
        storyText.topLine = 0;
        // With a dialog or the map open, the corner button slides off to the right. With buttonW =
        // 40 the target is 40 + 10 + 1 = 51, so buttonX = screenWidth - 40 + 51 - 10 = screenWidth
        // + 1, just past the edge.
        if (!dialogOpen && !mapOpen) {
            buttonSlideTarget = 0;
        } else {
            buttonSlideTarget = frameValue(hudFrames, 6, 2);
            buttonSlideTarget += (buttonSlideTarget >> 2) + 1;
        }
        int minSide = screenHeight;
        if (screenWidth < minSide) {
            minSide = screenWidth;
        }
        // Touch areas are never smaller than an eighth of the shorter screen side. On 240x320 that
        // is 30 pixels.
        int minButton = minSide >> 3;
        if (touchEnabled && !dialogOpen) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int touchW = frameValue(hudFrames, 6, 2) * 3 / 2;
            int touchH = frameValue(hudFrames, 6, 3) * 3 / 2;
            int buttonW = frameValue(hudFrames, 6, 2);
            int buttonH = frameValue(hudFrames, 6, 3);
            if (touchW < minButton) {
                touchW = minButton;
            }
            if (touchH < minButton) {
                touchH = minButton;
            }
            // The touch area is the drawn button grown to 1.5x (at least minButton) and centred on
            // it. It is placed from the unslid position.
            int touchX = screenWidth - buttonW - (touchW - buttonW >> 1) - (buttonW >> 2);
            int touchY = screenHeight - 1 - buttonH - (touchH - buttonH >> 1) - (buttonH >> 2);
            if (touchEnabled && !dialogOpen) {
                if (isPointerIn(touchX, touchY, touchW, touchH)) {
                    clearPointer();
                }
                if (isTapIn(touchX, touchY, touchW, touchH)) {
                    clearPointer();
                    pendingAction = 35;
                    performAction(35);
                    actionPending = true;
                    requestExit();
                }
            }
            int menuW = frameValue(buttonFrames, 1, 2);
            int menuH = frameValue(buttonFrames, 1, 3);
            int menuX = (menuW >> 1) + (menuW >> 2);
            int menuY = screenHeight - ((menuH >> 1) + (menuH >> 2));
            int menuTouchW = menuW * 3 >> 1;
            int menuTouchH = menuH * 3 >> 1;
            if (touchEnabled && !dialogOpen) {
                if (isPointerIn(menuX - (menuTouchW >> 1), menuY - (menuTouchH >> 1), menuTouchW, menuTouchH)) {
                    clearPointer();
                }
                if (isTapIn(menuX - (menuTouchW >> 1), menuY - (menuTouchH >> 1), menuTouchW, menuTouchH)) {
                    pendingAction = 42;
                    performAction(42);
                    actionPending = true;
                    requestExit();
                    clearPointer();
                }
            }
        }
        // A fresh press first resyncs the last pointer position, so the first drag frame moves
        // nothing.
        if (mapOpen) {
            if (pointerDown) {
                if (pointerPressed) {
                    lastPointerY = pointerY;
                    lastPointerX = pointerX;
                }
                // Deltas are negated so the view follows the finger. Scroll values run 16 per
                // pixel: a drag of 5 pixels to the right lowers scrollX by 80.
                int deltaY = -(pointerY - lastPointerY);
                lastPointerY = pointerY;
                int deltaX = -(pointerX - lastPointerX);
                lastPointerX = pointerX;
                scrollX += deltaX << 4;
                scrollY += deltaY << 4;
                cameraX = scrollX;
                cameraY = scrollY;
            }
            clampCamera();
        }
        // Order matters. The ground layer and upper values 76-90 go under the units, while upper
        // values 75-76 are painted last of the map so they cover units, items and effects.
        drawLayer(graphics, groundLayer, 0, 75);
        drawLayer(graphics, upperLayer, 76, 90);
        drawObjects(graphics);
        if (multiMode == 0) {
            drawUnit(graphics, player, true, playerTimer, playerKind);
        } else {
            drawUnit(graphics, player, true, playerTimer, playerKind);
            drawUnit(graphics, opponent, false, partnerTimer, partnerKind);
        }
        drawTrail(graphics);
        drawEffects(graphics);
        drawLayer(graphics, upperLayer, 75, 76);
        paintHud(graphics);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int buttonW = frameValue(hudFrames, 6, 2);
        int buttonH = frameValue(hudFrames, 6, 3);
        int buttonX = screenWidth - buttonW + buttonSlide - (buttonW >> 2);
        int buttonY = screenHeight - 1 - buttonH - (buttonH >> 2);
        drawFrame(graphics, hudImages, hudFrames, buttonX, buttonY, 6, 20);
        // slide the corner button a quarter of its width per frame towards its target
        if (buttonSlideTarget != buttonSlide) {
            int step = frameValue(hudFrames, 6, 2) >> 2;
            if (buttonSlide < buttonSlideTarget) {
                buttonSlide += step;
                if (buttonSlide > buttonSlideTarget) {
                    buttonSlide = buttonSlideTarget;
                }
            }
            if (buttonSlide > buttonSlideTarget) {
                buttonSlide -= step;
                if (buttonSlide < buttonSlideTarget) {
                    buttonSlide = buttonSlideTarget;
                }
            }
        }
        drawTextPanel(graphics);
        // Text only advances on frames where the dialog state matches lastDialogOpen. revealed is
        // held to at most one past topLine, which is reset to 0 above.
        if (lastDialogOpen == dialogOpen && storyText.text != null && (storyText.flags & 8) > 0) {
            storyText.revealed++;
            if (storyText.revealed - storyText.topLine > 1) {
                storyText.revealed = storyText.topLine + 1;
            }
        }
    }
    private void paintHud(Graphics graphics) {
        if (skyImage != null) {
            // The sky moves by its full width as scrollX goes from 0 to the map width minus the
            // view width. mapCols is shifted by 8 to match viewWidthFixed's units.
            int skyOffset = skyImage.getWidth() * scrollX / ((mapCols << 8) - viewWidthFixed);
            int shift;
            int skyY;
            // skyParallax is a factor in 256ths. The sky is only visible while shift is negative,
            // because skyY + height equals -shift. Past its own height it is parked one pixel
            // above the screen. With skyParallax 128 and scrollY -200, shift is -100 and skyY =
            // 100 - height.
            if ((shift = scrollY * skyParallax >> 8) >= -skyImage.getHeight()) {
                skyY = -shift - skyImage.getHeight();
            } else {
                skyY = -skyImage.getHeight() - 1;
            }
            if (skyY + skyImage.getHeight() > 0) {
                graphics.drawImage(skyImage, -skyOffset, skyY, 20);
                for (int tileX = -skyOffset + skyImage.getWidth(); tileX < screenWidth; tileX += skyImage.getWidth()) {
                    graphics.drawImage(skyImage, tileX, skyY, 20);
                }
            }
        }
        if (multiMode == 0 && !altHud) {
            int iconFrame = 7;
            if (playerKind != 0) {
                iconFrame = 17;
            }
            int iconX = frameValue(hudFrames, iconFrame, 2);
            int rowHeight;
            int rowY = (rowHeight = frameValue(hudLayout, 10, 3)) * 2 >> 1;
            drawFrame(graphics, hudImages, hudFrames, iconX, rowY, iconFrame, 3);
            int livesVisible = 1;
            // While playerTimer is non-negative, the lives count is hidden for 249 of every 500
            // ticks (remainders 251-499).
            if (playerTimer >= 0 && playerTimer % 500 > 250) {
                livesVisible = 0;
            }
            if (livesVisible != 0) {
                drawNumber(graphics, new StringBuffer().append("").append(lives).toString(), iconX << 1, rowY - (rowHeight >> 1));
            }
            int barLeft = (iconX << 1) + numberWidth("0");
            String countText = new StringBuffer().append("").append(collected).toString();
            String requiredText = new StringBuffer().append("/").append(required).toString();
            // Room is always kept for "00/00", so the layout does not shift as counts change.
            // Wider counts extend past this space.
            int counterWidth = numberWidth("00/00");
            int countWidth = numberWidth(countText);
            int counterX = screenWidth - counterWidth - (counterWidth >> 3);
            drawNumber(graphics, countText, counterX, rowY - (rowHeight >> 1));
            drawNumber(graphics, requiredText, counterX + countWidth, rowY - (rowHeight >> 1));
            int barRight;
            int barSpace;
            // The bar gets three quarters of the space between the lives number and the counter,
            // centred in it. With barLeft 40 and barRight 200, barWidth = 160 - 40 = 120 and barX
            // = 60.
            int barWidth = (barSpace = (barRight = screenWidth - counterWidth - (counterWidth >> 3)) - barLeft) - (barSpace >> 2);
            int barX = barLeft + (barRight - barLeft >> 1) - (barWidth >> 1);
            int fillWidth = barWidth;
            // Any change in the count restarts the 6-step flash. The glow is only restarted once
            // barGlow has fallen below 1.
            if (collected != lastCollected) {
                barFlash = 6;
            }
            if (collected == required && barGlow < 1) {
                barGlow = 3;
            }
            // With required at 0, the bar is drawn full.
            if (required > 0) {
                fillWidth = barWidth * collected / required;
            }
            int barHeight = frameValue(hudFrames, 2, 3);
            if (playerKind != 0) {
                drawBarAlt(graphics, barX, rowY - (barHeight >> 1), barWidth, fillWidth, barFlash, barGlow);
            } else {
                drawBarNormal(graphics, barX, rowY - (barHeight >> 1), barWidth, fillWidth, barFlash, barGlow);
            }
            lastCollected = collected;
        } else {
            int gaugeSpace;
            int gaugeWidth;
            // Two gauges share the width left of 1.5 status panels, minus a sixteenth. With
            // screenWidth 240 and a 40-pixel panel: gaugeSpace 180, gaugeWidth 169, halfWidth 84,
            // and the right gauge starts at 95.
            int halfWidth = (gaugeWidth = (gaugeSpace = screenWidth - (statusPanel.getWidth() + (statusPanel.getWidth() >> 1))) - (gaugeSpace >> 4)) >> 1;
            drawSideGauge(graphics, 0, halfWidth, 0);
            drawSideGauge(graphics, gaugeSpace - halfWidth - 1, halfWidth, 1);
        }
        int rowHeight = frameValue(hudLayout, 10, 3);
        int menuX = 0;
        int menuY = 0;
        int menuTouchW = 0;
        int menuTouchH = 0;
        if (touchEnabled && !mapOpen) {
            int menuW = frameValue(buttonFrames, 1, 2);
            int menuH = frameValue(buttonFrames, 1, 3);
            int centerX = (menuW >> 1) + (menuW >> 2);
            int centerY = screenHeight - ((menuH >> 1) + (menuH >> 2));
            menuX = centerX;
            menuY = centerY;
            drawFrame(graphics, hudButtons, buttonFrames, centerX, centerY, 1, 3);
            // The menu touch area here is twice the button size, while paintGame tests 1.5x.
            int touchW = menuW << 1;
            int touchH = menuH << 1;
            menuTouchW = touchW;
            menuTouchH = touchH;
        }
        // Once the goal is met, the hint blinks. blinkCounter cycles 0-7 and the hint shows on
        // 4-7.
        if (!mapOpen && !dialogOpen && (multiMode == 0 && collected >= required || multiMode != 0 && collected + partnerCollected >= required)) {
            if (blinkCounter % 8 > 3) {
                int hintW = frameValue(buttonFrames, 0, 2);
                int hintH = frameValue(buttonFrames, 0, 3);
                int hintX = screenWidth - (hintW >> 1) - (hintW >> 2);
                int touchH = frameValue(hudFrames, 6, 3) * 3 / 2;
                int buttonH = frameValue(hudFrames, 6, 3);
                int hintY = screenHeight - 1 - buttonH - (buttonH - touchH >> 1) - (buttonH >> 2) - (buttonH >> 1) - (buttonH >> 2) - (hintH >> 1);
                drawFrame(graphics, hudButtons, buttonFrames, hintX, hintY, 0, 3);
            }
            blinkCounter++;
            if (blinkCounter > 7) {
                blinkCounter = 0;
            }
        }
        if (arrowImages != null && arrowImages[1] != null) {
            int bottom = screenHeight;
            int top = rowHeight * 3 >> 1;
            if (multiMode != 0 || altHud) {
                top = rowHeight * 2 + (rowHeight >> 1);
            }
            int areaHeight = bottom - top;
            graphics.setColor(0);
            // The scroll arrows only draw and take input on difficulty 2 with no dialog, while
            // dragging, or while the bounce has not settled.
            if (difficulty == 2 && !dialogOpen || mapOpen || arrowBounce != arrowBounceRest) {
                scrollTime = (int) (scrollTime + frameMillis);
                int scrolled = 0;
                int tapped = 0;
                try {
                    int upH = frameValue(arrowFrames, 10, 3);
                    int upDx = 0 * arrowBounce;
                    int upDy = -1 * arrowBounce;
                    int upPush = 0;
                    // arrowPushed indexes are 0 up, 1 left, 2 right, 3 down. A push nudges that
                    // arrow 2 pixels outward for one frame and is then cleared.
                    if (arrowPushed[0] > 0) {
                        upPush = 2;
                        arrowPushed[0] = 0;
                    }
                    drawFrame(graphics, arrowImages, arrowFrames, (screenWidth >> 1) + upDx, top + upH + upDy - upPush, 10, 3);
                    // Top and bottom scroll zones are four arrow heights deep, capped at a quarter
                    // of the screen. A 20-pixel arrow on a 320-pixel screen gives 80, the cap.
                    int edge = upH << 2;
                    int maxEdge = screenHeight >> 2;
                    if (edge > maxEdge) {
                        edge = maxEdge;
                    }
                    if (!mapOpen) {
                        if (isPointerIn(0, 0, screenWidth, top + edge) && !dialogOpen) {
                            pendingAction = 50;
                            performAction(50);
                            actionPending = true;
                            // scrollCount only counts arrow scrolls made while not dragging.
                            if (!dragging) {
                                scrollCount++;
                            }
                            scrolled = 1;
                        }
                        if (isTapIn(0, 0, screenWidth, top + edge) && !dialogOpen) {
                            tapped = 1;
                        }
                    }
                    int downW = frameValue(arrowFrames, 9, 2);
                    int downH = frameValue(arrowFrames, 9, 3);
                    int downDx = 0 * arrowBounce;
                    int downDy = 1 * arrowBounce;
                    int downPush = 0;
                    if (arrowPushed[3] > 0) {
                        downPush = 2;
                        arrowPushed[3] = 0;
                    }
                    drawFrame(graphics, arrowImages, arrowFrames, (screenWidth >> 1) + downDx, bottom - downH + downDy + downPush, 9, 3);
                    if (!mapOpen) {
                        if (isPointerIn(0, bottom - edge, screenWidth, edge) && !dialogOpen) {
                            pendingAction = 56;
                            performAction(56);
                            actionPending = true;
                            if (!dragging) {
                                scrollCount++;
                            }
                            scrolled = 1;
                        }
                        if (isTapIn(0, bottom - edge, screenWidth, edge) && !dialogOpen) {
                            tapped = 1;
                        }
                    }
                    // The side zones are four down-arrow widths wide and span the height between
                    // the top and bottom zones.
                    int sideEdge = downW << 2;
                    int leftW = frameValue(arrowFrames, 8, 2);
                    int leftDx = -1 * arrowBounce;
                    int leftDy = 0 * arrowBounce;
                    int leftPush = 0;
                    if (arrowPushed[1] > 0) {
                        leftPush = 2;
                        arrowPushed[1] = 0;
                    }
                    drawFrame(graphics, arrowImages, arrowFrames, leftW + leftDx - leftPush, top + (areaHeight >> 1) + leftDy, 8, 3);
                    if (!mapOpen) {
                        if (isPointerIn(0, top + edge, sideEdge, bottom - edge - (top + edge)) && !dialogOpen) {
                            pendingAction = 52;
                            performAction(52);
                            actionPending = true;
                            if (!dragging) {
                                scrollCount++;
                            }
                            scrolled = 1;
                        }
                        if (isTapIn(0, top + edge, sideEdge, bottom - edge - (top + edge)) && !dialogOpen) {
                            tapped = 1;
                        }
                    }
                    int rightW = frameValue(arrowFrames, 7, 2);
                    int rightDx = 1 * arrowBounce;
                    int rightDy = 0 * arrowBounce;
                    int rightPush = 0;
                    if (arrowPushed[2] > 0) {
                        rightPush = 2;
                        arrowPushed[2] = 0;
                    }
                    drawFrame(graphics, arrowImages, arrowFrames, screenWidth - rightW + rightDx + rightPush, top + (areaHeight >> 1) + rightDy, 7, 3);
                    if (!mapOpen) {
                        if (isPointerIn(screenWidth - sideEdge, top + edge, sideEdge, bottom - edge - (top + edge)) && !dialogOpen) {
                            pendingAction = 54;
                            performAction(54);
                            actionPending = true;
                            if (!dragging) {
                                scrollCount++;
                            }
                            scrolled = 1;
                        }
                        if (isTapIn(screenWidth - sideEdge, top + edge, sideEdge, bottom - edge - (top + edge)) && !dialogOpen) {
                            tapped = 1;
                        }
                    }
                    // A menu tap only counts when no arrow zone was pressed or tapped this frame,
                    // because the zones can overlap the menu button.
                    if (scrolled == 0 && !dialogOpen && tapped == 0 && isTapIn(menuX - (menuTouchW >> 1), menuY - (menuTouchH >> 1), menuTouchW, menuTouchH) && !dialogOpen) {
                        pendingAction = 42;
                        performAction(42);
                        actionPending = true;
                    }
                } catch (Exception e1) {}
            }
        }
        if (multiMode != 0 && statusPanel != null) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Anchor 24 is TOP | RIGHT, so the panel hangs from the top-right corner.
            graphics.drawImage(statusPanel, screenWidth - 1, 1, 24);
        }
    }
    /**
     * Draws a framed bar from start cap, tiled middle and end cap, then the fill from the fill
     * frames under a clip of fillWidth. The caller's clip is restored at the end.
     */
    private void drawBar(Graphics graphics, int x, int y, int width, int fillWidth, int fillFrame, int fillStartFrame, int fillEndFrame, int flashFrame, int glowFrame, int flash,
            int glow) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int barHeight = frameValue(hudFrames, 2, 3);
        graphics.setClip(x, y, width, barHeight);
        int endX = x + width - frameValue(hudFrames, 1, 2);
        int frameX = x;
        int startWidth = frameValue(hudFrames, 0, 2);
        drawFrame(graphics, hudImages, hudFrames, frameX, y, 0, 20);
        int middleX = frameX + startWidth;
        int middleWidth = frameValue(hudFrames, 2, 2);
        graphics.setClip(middleX, y, endX - middleX, barHeight);
        for (; middleX < endX; middleX += middleWidth) {
            drawFrame(graphics, hudImages, hudFrames, middleX, y, 2, 20);
        }
        graphics.setClip(x, y, width, barHeight);
        drawFrame(graphics, hudImages, hudFrames, endX, y, 1, 20);
        int fillX = x;
        int fillStartWidth = frameValue(hudFrames, fillStartFrame, 2);
        int visibleFill = fillWidth;
        // The start and middle of the fill stop at the end cap. The end fill piece only shows once
        // fillWidth reaches past endX - x.
        if (x + visibleFill > endX) {
            visibleFill = endX - x;
        }
        graphics.setClip(x, y, visibleFill, barHeight);
        drawFrame(graphics, hudImages, hudFrames, fillX, y, fillStartFrame, 20);
        int fillTileWidth = frameValue(hudFrames, fillFrame, 2);
        for (int tileX = fillX + fillStartWidth; tileX < endX; tileX += fillTileWidth) {
            drawFrame(graphics, hudImages, hudFrames, tileX, y, fillFrame, 20);
        }
        graphics.setClip(x, y, fillWidth, barHeight);
        drawFrame(graphics, hudImages, hudFrames, endX, y, fillEndFrame, 20);
        int flashImage = frameValue(hudFrames, flashFrame, 6);
        if (hudImages[flashImage] != null && flash > 0) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // As flash counts down from 6, flashFrame + 0, 1, 2 is drawn, repeating: 6→0, 5→1,
            // 4→2, 3→0.
            int flashStep = 2 - (flash - 1) % 3;
            drawFrame(graphics, hudImages, hudFrames, x + fillWidth, y + (barHeight >> 1), flashFrame + flashStep, 3);
        }
        if (iconFrames != null) {
            int glowImage = frameValue(iconFrames, glowFrame, 6);
            if (glow > 0 && iconImages != null && iconImages[glowImage] != null) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // glow 3, 2, 1 selects glowFrame + 0, 1, 2. glow is expected to stay within 1-3.
                drawFrame(graphics, iconImages, iconFrames, x + (width >> 1), y + (barHeight >> 1), glowFrame + (2 - (glow - 1)), 3);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    private void drawBarNormal(Graphics graphics, int x, int y, int width, int fillWidth, int flash, int glow) {
        // Frame numbers for the normal bar set: fill tile, fill start, fill end, flash and glow.
        drawBar(graphics, x, y, width, fillWidth, 5, 4, 3, 8, 0, flash, glow);
    }
    private void drawBarAlt(Graphics graphics, int x, int y, int width, int fillWidth, int flash, int glow) {
        // Same layout as the normal bar, using the alternate frame set.
        drawBar(graphics, x, y, width, fillWidth, 20, 19, 18, 21, 3, flash, glow);
    }
    /**
     * While the briefing is shown it fills the whole frame and returns true, so paintGame draws
     * nothing else. A tap anywhere fires action 53.
     */
    final boolean drawBriefing(Graphics graphics) {
        // the full-screen story text (briefing or ending) and its background
        briefingShown = attractMode;
        briefingImage = backBuffer;
        if (!briefingShown) {
            return false;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // the picture may be smaller than the screen
        graphics.setColor(14923371);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (briefingImage != null) {
            // Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen.
            graphics.drawImage(briefingImage, screenWidth >> 1, screenHeight >> 1, 3);
        } else {
            graphics.setColor(14923371);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        int textX = screenWidth - storyText.width >> 1;
        // If levelIndex has no stage name, the exception skips only the title and its underline.
        try {
            String title = stageNames[0][levelIndex];
            font.drawString(graphics, title, screenWidth >> 1, 0 + (font.getHeight() * 3 >> 1), 3);
            int stringWidth = font.stringWidth(title);
            graphics.setColor(3348994);
            graphics.fillRect((screenWidth >> 1) - (stringWidth >> 1),
                    0 + (font.getHeight() * 3 >> 1) + (font.getHeight() >> 1) + (font.getHeight() >> 2) + 2, stringWidth, 1);
        } catch (Exception e1) {}
        storyText.draw(graphics, textX, 0 + font.getHeight() * 3, screenWidth, screenHeight - (screenHeight >> 3) - font.getHeight() * 3);
        storyText.drawIndicator(graphics, -1, 2);
        if (isTapIn(0, 0, screenWidth, screenHeight)) {
            pendingAction = 53;
            GameCanvas.instance.performAction(53);
            actionPending = true;
            clearPointer();
        }
        return true;
    }
    /**
     * progress runs 0-100 and moves every layer left by a share of its own shift. The sun moves up
     * to half its width, the hills up to half the screen.
     */
    private void drawLoading(Graphics graphics) {
        graphics.setColor(14724450);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // The ground sits at 9/16 of the screen height but is pushed lower if the sun, cloud and
        // object frames would not fit above it.
        int groundY = (screenHeight >> 1) + (screenHeight >> 4);
        if (loadingFrames != null && loadingImages != null) {
            int minGroundY = frameValue(loadingFrames, 6, 3) + frameValue(loadingFrames, 5, 3) + (frameValue(loadingFrames, 0, 3) + frameValue(loadingFrames, 2, 3) >> 1);
            if (groundY < minGroundY) {
                groundY = minGroundY;
            }
            int cloudLimit = groundY - frameValue(loadingFrames, 0, 3) - frameValue(loadingFrames, 6, 3);
            int skySpace = groundY - minGroundY;
            graphics.setColor(0);
            graphics.fillRect(0, groundY, screenWidth, 2);
            int runnerImage = 0 + runnerFrame;
            int runnerWidth = frameValue(loadingFrames, runnerImage, 2);
            int runnerRange = screenWidth - runnerWidth;
            int sunW = frameValue(loadingFrames, 5, 2);
            int sunH = frameValue(loadingFrames, 5, 3);
            int sunShiftW = sunW;
            int sunHeight = sunH;
            int sunX = screenWidth - (screenWidth >> 2);
            int sunY = (sunH >> 1) + (skySpace >> 3);
            drawFrame(graphics, loadingImages, loadingFrames, sunX - (sunShiftW >> 1) * progress / 100, sunY, 5, 3);
            int hillShift = screenWidth >> 1;
            int hillH = frameValue(loadingFrames, 3, 3);
            int hillX = screenWidth - (screenWidth >> 1) + hillOffsets[0];
            drawFrame(graphics, loadingImages, loadingFrames, hillX - hillShift * progress / 100, groundY - hillH, 3, 20);
            int hill2Shift = screenWidth >> 1;
            int hill2H = frameValue(loadingFrames, 4, 3);
            int hill2X = (screenWidth >> 2) + hillOffsets[1];
            drawFrame(graphics, loadingImages, loadingFrames, hill2X - hill2Shift * progress / 100, groundY - hill2H, 4, 20);
            int cloudW = frameValue(loadingFrames, 6, 2);
            int cloudH = frameValue(loadingFrames, 6, 3);
            int cloudShift = cloudW >> 2 << 1;
            int cloudX = sunX + cloudOffsetsX[0];
            int cloudY;
            // The big cloud never drops below cloudLimit, so it stays clear of the ground objects.
            if ((cloudY = sunY + sunHeight + (cloudH >> 3) + cloudOffsetsY[0]) > cloudLimit) {
                cloudY = cloudLimit;
            }
            drawFrame(graphics, loadingImages, loadingFrames, cloudX - cloudShift * progress / 100, cloudY, 6, 3);
            int smallCloudShift = frameValue(loadingFrames, 8, 2);
            int smallCloudX = sunX - (sunX >> 1) + cloudOffsetsX[1];
            int smallCloudY = (sunY >> 1) + cloudOffsetsY[1];
            drawFrame(graphics, loadingImages, loadingFrames, smallCloudX - smallCloudShift * progress / 100, smallCloudY, 8, 3);
            if (extraCloud != 0) {
                int extraW = frameValue(loadingFrames, 8, 2);
                int extraH = frameValue(loadingFrames, 8, 3);
                int extraShift = extraW << 1;
                int extraX = (screenWidth >> 2) + cloudOffsetsX[2];
                int extraY = sunY + (extraH + (extraH >> 2)) + cloudOffsetsY[2];
                drawFrame(graphics, loadingImages, loadingFrames, extraX - extraShift * progress / 100, extraY, 8, 3);
            }
            int farShift = screenWidth >> 1;
            int farH = frameValue(loadingFrames, 2, 3);
            int farX = screenWidth + hillOffsets[2];
            int farY = groundY - farH;
            if (farObjectShown != 0) {
                drawFrame(graphics, loadingImages, loadingFrames, farX - farShift * progress / 100, farY, 2, 20);
            }
            int runnerHeight = frameValue(loadingFrames, runnerImage, 3);
            // The runner crosses from 0 to screenWidth minus its width. At progress 50 on a
            // 240-pixel screen with a 20-pixel runner, runnerX is 110.
            runnerX = runnerRange * progress / 100;
            drawFrame(graphics, loadingImages, loadingFrames, runnerX, groundY - runnerHeight, 0 + runnerFrame, 20);
            // The runner alternates between frames 0 and 1 on each paint.
            runnerFrame++;
            if (runnerFrame > 1) {
                runnerFrame = 0;
            }
        }
        int percentY = groundY + (screenHeight - groundY >> 1);
        int titleY = groundY + (screenHeight - groundY >> 1) + (font.getHeight() * 3 >> 1);
        // Without loading images, both texts move to sit just around the ground line.
        if (loadingFrames == null || loadingImages == null) {
            percentY = groundY - font.getHeight();
            titleY = groundY + font.getHeight();
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        font.drawString(graphics, new StringBuffer().append(menuLabels[1][0]).append(progress).append(menuLabels[1][1]).toString(), screenWidth >> 1, percentY, 3);
        try {
            if (multiMode == 0) {
                font.drawString(graphics, stageNames[0][levelIndex], screenWidth >> 1, titleY, 3);
            }
        } catch (Exception e1) {}
        // The level number is shown 1-based in the top-right corner.
        font.drawString(graphics, new StringBuffer().append(menuLabels[0][0]).append(levelIndex + 1).toString(), screenWidth - 2, 2, 24);
    }
    static boolean active;
    static boolean SCREEN_EVENT;
    static boolean SCREEN_TOUCH_DOWN;
    static boolean SCREEN_TOUCH_UP;
    int frameTick;
    int fadeTimer;
    int pushTimer;
    boolean alphaOk;
    int introPhase;
    int loadTimer;
    int loadProgress;
    int loadTarget;
    int animOffset;
    String musicName;
    int dialogTimer;
    int fadeStep;
    boolean cursorActive;
    int maxPathLength;
    TextFont labelFont;
    int dragOffsetX;
    int dragOffsetY;
    int dragTileX;
    int dragTileY;
    int barType;
    int displayScore;
    int blinkTimer2;
    int hpFlashB;
    long frameStartMs;
    byte[] enemyData;
    Image[] coinFrames;
    byte[] coinFrameBytes;
    Image[] osImages;
    short[] blockFrameShorts;
    int markerFrame;
    Image[] effectImages;
       //explode
    byte[] effectData;
          //tiles smoke
    Image[] effectImages2;
    byte[] effectData2;
    boolean canUseTouch;
    boolean canUseKeys;
    byte[] barData2;
    byte[] barLabelData;
    private void drawSplash(Graphics g) {
        try {
            if (this.logoImage != null) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0x0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(this.logoImage, (screenWidth >> 1) - (this.logoImage.getWidth() >> 1), ((screenHeight >> 1) - (this.logoImage.getHeight() >> 1)) + this.loadTimer, Graphics.TOP | Graphics.LEFT);
                if (this.loadTimer != 0) {
                    // loadTimer and animOffset are vertical slide offsets that fall by fadeStep
                    // each frame and stop at 0.
                    this.loadTimer -= this.fadeStep;
                    if (this.loadTimer <= 0) {
                        this.loadTimer = 0;
                    }
                }
                if (this.animOffset != 0) {
                    this.animOffset -= this.fadeStep;
                    if (this.animOffset <= 0) {
                        this.animOffset = 0;
                    }
                }
                if (this.introPhase <= 4) {
                    int alpha = 0x0;
                    if (this.introPhase == 2) {
                        // The tint alpha follows the remaining slide distance, scaled to 255 over
                        // screenHeight / 16. This needs screenHeight >= 16 to avoid dividing by
                        // zero.
                        alpha = 255 * this.loadTimer / (screenHeight >> 4);
                    }
                    if (this.introPhase == 4) {
                        alpha = 255 * this.animOffset / (screenHeight >> 4);
                    }
                    if (this.alphaOk) {
                        drawTinted(g, (screenWidth >> 1) - (this.logoImage.getWidth() >> 1), ((screenHeight >> 1) - (this.logoImage.getHeight() >> 1)) + this.loadTimer, this.logoImage.getWidth(), this.logoImage.getHeight(), 0, alpha);
                    }
                }
                if (this.loadBarImage != null) {
                    if (this.introPhase < 4 && this.loadTimer == 0 && this.animOffset == 0) {
                        // The bar sits at 7/8 of the screen height (1/2 + 1/4 + 1/8), e.g. 280 on
                        // a 320 px screen.
                        int loadY = (screenHeight >> 1) + (screenHeight >> 2) + (screenHeight >> 3);
                        g.drawImage(this.loadBarImage, (screenWidth - this.loadBarImage.getWidth()) >> 1, loadY - (this.loadBarImage.getHeight() << 1), Graphics.VCENTER | Graphics.LEFT);
                        g.setColor(0xffffff);
                        // loadProgress is 8.8 fixed point and grows by loadTarget / 32 per frame,
                        // so it fills in about 32 frames. It is clamped before the fill is drawn,
                        // so the drawn width never exceeds loadTarget. After the increment it
                        // overshoots again, so introPhase keeps advancing each frame while it is
                        // below 4.
                        if (this.loadProgress >= (this.loadTarget << 8)) {
                            this.introPhase++;
                            this.loadProgress = this.loadTarget << 8;
                        }
                        g.fillRect((screenWidth >> 1) - (this.loadTarget >> 1), loadY, this.loadProgress >> 8, 2);
                        this.loadProgress += (this.loadTarget << 8) >> 5;
                    }
                } else if (this.introPhase < 3 && this.loadTimer == 0 && this.animOffset == 0) {
                    this.introPhase++;
                }
            }

            if (this.animOffset == 0) {
                if (this.panelImageTop != null) {
                    g.drawImage(this.panelImageTop, screenWidth >> 1, this.panelTopY, Graphics.HCENTER | Graphics.TOP);
                    // Each panel moves by a quarter of its height per frame. It goes up to its Min
                    // first, then back down one pixel faster to its Max, and each leg advances its
                    // phase.
                    int speed = this.panelImageTop.getHeight() >> 2;
                    if (this.panelPhaseTop == 0) {
                        if (this.panelTopY > this.panelTopMin) {
                            this.panelTopY -= speed;
                            if (this.panelTopY <= this.panelTopMin) {
                                this.panelTopY = this.panelTopMin;
                                this.panelPhaseTop++;
                            }
                        }
                    } else if (this.panelPhaseTop == 1) {
                        speed += 0x1;
                        if (this.panelTopY < this.panelTopMax) {
                            this.panelTopY += speed;
                            if (this.panelTopY >= this.panelTopMax) {
                                this.panelTopY = this.panelTopMax;
                                this.panelPhaseTop++;
                            }
                        }
                    }
                }

                if (this.panelImageBottom != null) {
                    g.drawImage(this.panelImageBottom, screenWidth >> 1, this.panelBottomY, Graphics.HCENTER | Graphics.TOP);
                    // The bottom panel moves only while the top panel is in phase 1 and sits at
                    // panelTopMax.
                    if (this.panelPhaseTop == 0x1) {
                        if (this.panelTopY == this.panelTopMax) {
                            int speed = this.panelImageBottom.getHeight() >> 2;
                            if (this.panelPhaseBottom == 0) {
                                if (this.panelBottomY > this.panelBottomMin) {
                                    this.panelBottomY -= speed;
                                    if (this.panelBottomY <= this.panelBottomMin) {
                                        this.panelBottomY = this.panelBottomMin;
                                        this.panelPhaseBottom++;
                                    }
                                }
                            } else if (this.panelPhaseBottom == 0x1) {
                                speed += 0x1;
                                if (this.panelBottomY < this.panelBottomMax) {
                                    this.panelBottomY += speed;
                                    if (this.panelBottomY >= this.panelBottomMax) {
                                        this.panelBottomY = this.panelBottomMax;
                                        this.panelPhaseBottom++;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (this.animOffset == 0 && this.panelTopY == this.panelTopMax && this.panelPhaseTop > 0 && this.dialogTimer >= 0 && this.panelBottomY == this.panelBottomMax && this.panelPhaseBottom > 0) {
                // dialogTimer rises by 32 per frame, and the label is shown above 128. Over 384 it
                // drops by 384, e.g. 416 to 32, which hides it again for a few frames and makes it
                // blink.
                this.dialogTimer += 32;

                if (this.dialogTimer > 128) {
                    // The label strip is 1.5 times the font height, centred vertically.
                    int stripHeight = this.labelFont.getHeight() + (this.labelFont.getHeight() >> 1);
                    if (this.alphaOk) {
                        drawTinted(g, 0, (screenHeight >> 1) - (stripHeight >> 1), screenWidth, stripHeight, 0xeeeeeeee, 192);
                    } else {
                        g.setColor(0x999999);
                        g.fillRect(0, (screenHeight >> 1) - (stripHeight >> 1), screenWidth, stripHeight);
                    }

                    this.labelFont.drawString(g, this.musicName, screenWidth >> 1, screenHeight >> 1, 3);
                    if (this.dialogTimer > 384) {
                        this.dialogTimer -= 384;
                    }
                }
                // A tap anywhere ends the splash.
                if (isTapAt(0, 0, screenWidth, screenHeight)) {
                    gotoState(53);
                    this.actionPending = true;
                    requestExit();
                }
            }
        } catch (Exception e) {
            // drawing errors are ignored
        }
    }
    private void drawLayer(Graphics g, byte[][] src, int fromValue, int toValue) {
        g.setClip(0, 0, screenWidth, screenHeight);
        int x1 = cameraX >> 8;
        int y1 = cameraY >> 8;
        // The drawn range starts one tile before the camera tile and spans viewTilesW + 3 columns
        // and viewTilesH + 4 rows. It is clamped to the map bounds, and the loops exclude the
        // upper bound.
        int x2 = x1 - 1;
        int y2 = y1 - 1;
        if (x2 < 0) {
            x2 = 0;
        }
        if (y2 < 0) {
            y2 = 0;
        }
        int x3 = x2 + viewTilesW + 3;
        int y3 = y2 + viewTilesH + 4;
        if (x3 >= mapCols) {
            x3 = mapCols - 1;
        }
        if (y3 >= mapRows) {
            y3 = mapRows - 1;
        }

        // Camera and actor positions are 8.8 fixed point in tiles (256 = one tile). This gives the
        // screen pixel of tile (0,0): cameraX 640 (2.5 tiles) with tileWidth 16 gives 640 * 4096
        // >> 16 = 40, so the map origin is 40 px left of baseX + offsetX. cameraX * tileWidth *
        // 256 must stay below 2^31.
        int cx = ((-(cameraX * (tileWidth << 8)) >> 16) + baseX) + offsetX;
        int cy = ((-(cameraY * (tileHeight << 8)) >> 16) + baseY) + offsetY;
        for (int row = y2; row < y3; row++) {
            for (int col = x2; col < x3; col++) {
                int frame;
                // Tile bytes are read unsigned (0..255). 0 is empty, and only values in [fromValue,
                // toValue) are drawn, so one map can be drawn in separate layers. Value n uses
                // effect frame n - 1.
                if ((frame = src[row][col] & 0xff) > 0 && frame >= fromValue && frame < toValue) {
                    drawSpriteByte(g, this.effectImages2, this.effectData2, col * tileWidth + cx, row * tileHeight + cy, frame - 1, 20);
                }
            }
        }
    }
    private void drawObjects(Graphics g) {
        int cx = ((-(cameraX * (tileWidth << 8)) >> 16) + baseX) + offsetX;
        int cy = ((-(cameraY * (tileHeight << 8)) >> 16) + baseY) + offsetY;
        for (int i = 0; i < actors.length; i++) {
            int x;
            int y;
            Actor ent;
            if (actors[i] == null || ((ent = actors[i]).flags & 0x8) > 0) {
                continue;
            }
            // Types 90..98 are skipped here; 99 is not.
            if (ent.type != 99 && ent.type >= 90 && ent.type < 99) {
                continue;
            }
            x = ent.posX;
            y = ent.posY;
            // Actors are culled with a one-tile margin on the left and top, and up to viewHalfW /
            // viewHalfH past the camera.
            if (x >= cameraX - (1 << 8) && x <= cameraX + viewHalfW && y >= cameraY - (1 << 8) && y <= cameraY + viewHalfH) {
                // Adding 128 (half a tile) gives the tile centre. For example, posX 512 (tile 2)
                // with tileWidth 16 gives 640 * 4096 >> 16 = 40, the middle of pixels 32..48.
                x = ((x + (1 << 7)) * (tileWidth << 8)) >> 16;
                y = ((y + (1 << 7)) * (tileHeight << 8)) >> 16;
                int frame = ent.frame & 255;
                int setX = cx + x;
                int setY = cy + y;
                int ofs;
                switch (ent.type) {
                    case 11:
                        ofs = 0;
                        if (ent.lastState == 4) {
                            ofs = 2;
                        }
                        if (ent.lastState == 5) {
                            ofs = 1;
                        }
                        drawSpriteByte(g, bonusFrames, bonusFrameBytes, setX, setY + ofs, frame, 3);
                        break;
                    case 15:
                        break;
                    case 13:
                        // While state <= 0, each frame has a 19 in 100 chance (values 81..99) of
                        // starting the state 9 animation. animTicks keeps frameTick truncated to a
                        // byte.
                        if (ent.state <= 0 && random.nextInt(100) > 80) {
                            ent.state = 9;
                            ent.animFrame = 0x0;
                            ent.animTimer = (byte) frameTick;
                        }
                        // A type 13 actor in state 7 draws nothing.
                        if (ent.state != 7) {
                            if (ent.state == 6) {
                                if (ent.animFrame < 2) {
                                    drawSpriteShort(g, blockFrames, blockFrameShorts, setX, setY, 1, 3);
                                }
                                if (ent.animFrame > 0) {
                                    if (this.effectImages != null && this.effectData != null) {
                                        int f1 = (0 + ent.animFrame - 1);
                                        drawSpriteByte(g, this.effectImages, this.effectData, setX, setY, f1, 3);
                                    }
                                }
                            } else if (ent.state == 9) {
                                drawSpriteShort(g, blockFrames, blockFrameShorts, setX, setY, 0, 3);
                                if (ent.animFrame > 0) {
                                    if (osImages != null && enemyData != null) {
                                        int f2 = ent.animFrame - 1;
                                        drawSpriteByte(g, osImages, enemyData, setX, setY, f2, 3);
                                    }
                                }
                            } else {
                                drawSpriteShort(g, blockFrames, blockFrameShorts, setX, setY, 0, 3);
                            }
                        }
                        break;
                    case 18:
                        drawSpriteShort(g, gamePartImages, gamePartData, setX, setY, 51, 3);
                        // Flag 0x80 draws frame 50 over the base sprite.
                        if ((ent.flags & 0x80) == 128) {
                            drawSpriteShort(g, gamePartImages, gamePartData, setX, setY, 50, 3);
                        }
                        break;
                    case 19:
                        drawSpriteShort(g, gamePartImages, gamePartData, setX, setY, 55, 3);
                        if ((ent.flags & 0x80) == 128) {
                            drawSpriteShort(g, gamePartImages, gamePartData, setX, setY, 50, 3);
                        }
                        break;
                    case 20:
                        drawSpriteShort(g, gamePartImages, gamePartData, setX, setY, 53, 3);
                        if ((ent.flags & 0x80) == 128) {
                            drawSpriteShort(g, gamePartImages, gamePartData, setX, setY, 50, 3);
                        }
                        break;
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                        if (frame >= 0) {
                            int f3;
                            if (frame == 57) {
                                // Frame 57 spreads its animation over 5 frames across animTicks,
                                // which must be non-zero here.
                                f3 = frame + ent.animFrame * 5 / ent.animTimer;
                            } else {
                                f3 = frame + ent.animFrame;
                            }
                            drawSpriteShort(g, gamePartImages, gamePartData, setX, setY, f3, 3);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
    private void drawUnit(Graphics g, Actor actor, boolean isLocal, int blinkTime, int kind) {
        if (actor == null) {
            return;
        }
        if ((actor.flags & 8) > 0) {
            return;
        }
        // When playMode is non-zero and touch or keys are unavailable, blinking and the marker
        // above the actor are switched off.
        if (this.playMode != 0 && (!this.canUseTouch || !this.canUseKeys)) {
            blinkTime = -1;
        }
        int baseX = ((-(cameraX * (tileWidth << 8)) >> 16) + this.baseX) + offsetX;
        int baseY = ((-(cameraY * (tileHeight << 8)) >> 16) + this.baseY) + offsetY;
        int x = actor.posX;
        int y = actor.posY;
        x = ((x + (1 << 7)) * (tileWidth << 8)) >> 16;
        y = ((y + (1 << 7)) * (tileHeight << 8)) >> 16;
        boolean showSprite = true;
        // blinkTime is a blink timer with a 500-unit period: the sprite is hidden when blinkTime %
        // 500 is 251..499, e.g. 300 hidden, 200 shown. State 8 is never hidden. A negative blinkTime
        // disables blinking and the marker.
        if (blinkTime >= 0) {
            if (actor.state != 8 && blinkTime % 500 > 250) {
                showSprite = false;
            }
        }
        if (showSprite) {
            int frame = actor.frame + actor.animFrame;
            // In state 3 the shown frame lags animFrame by one.
            if (actor.state == 3 && actor.animFrame > 0) {
                frame = actor.frame + (actor.animFrame - 1);
            }
            if (actor.state == 8) {
                frame = 80;
            }
            int ofs = 0;
            if (kind > 0) {
                // kind > 0 moves to a second sprite set 94 frames further on.
                ofs = 94;
            }
            drawSpriteShort(g, this.gamePartImages, this.gamePartData, x + baseX, y + baseY, frame + ofs, 3);
            if (blinkTime >= 0) {
                int ox = x;
                int oy = y;
                int h1 = readField(this.gamePartData, frame, 3);
                int pointerH = 0;
                drawSpriteByte(g, this.coinFrames, this.coinFrameBytes, ox + baseX, (oy + baseY) - (h1 >> 1), this.markerFrame, 3);
            }
        }
        if (blinkTime >= 0) {
            // markerFrame alternates 0, 1 on each call that draws the marker.
            this.markerFrame++;
            if (this.markerFrame > 1) {
                this.markerFrame = 0;
            }
        }
        if ((this.canUseTouch && this.canUseKeys) || this.playMode == 0) {
            if (!isLocal) {
                return;
            }
            if (this.paused) {
                return;
            }
            if (actor.type != 91) {
                return;
            }
            int size = tileWidth;
            int ox = x + baseX;
            int oy = y + baseY;
            hoverFlag = false;

            if (!this.lookingAround && inTouchArea(ox - (size >> 1), oy - (size >> 1), size, size)) {
                hoverFlag = true;
            }
            if ((isTapAt(ox - (size >> 1), oy - (size >> 1), size, size) && !this.lookingAround)
                    || (isTapAt(0, 0, screenWidth, screenHeight) && this.lookingAround)) {
                // a second tap within 500 ms triggers the action
                if (frameStartMs - lastTapMs > 500) {
                    lastTapMs = frameStartMs;
                } else {
                    handleKey(42, true);
                    lastTapMs = 0x0;
                }
                requestExit();
            }

            if (!this.lookingAround && this.fadeTimer < 0 && (difficulty <= 1)) {
                if (this.dragging && SCREEN_TOUCH_UP && this.pathLength > 0) {
                    /* finish drag */
                    this.dragging = false;
                    this.pathRemaining = this.pathLength;
                    computeTrailDirections();
                    // Because - binds tighter than <<, this indexes (pathLength - 1) * 2, the last
                    // stored (x, y) pair.
                    this.lastTileX = this.pathBuffer[(this.pathLength - 1 << 1)];
                    this.lastTileY = this.pathBuffer[(this.pathLength - 1 << 1) + 1];
                    // followPath walks towards targetTileX/Y
                    setWalkTarget();
                    resetFlags2();
                }
                if (SCREEN_EVENT) {
                    if (SCREEN_TOUCH_DOWN) {
                        if (inTouchArea(ox - (size >> 1), oy - (size >> 1), size, size)) {
                            /* start drag */
                            this.dragging = true;
                            this.dragStartX = pointerX;
                            this.dragStartY = pointerY;
                            this.dragTileX = this.player.posX >> 8;
                            this.dragTileY = this.player.posY >> 8;
                            this.dragOffsetX = pointerX - (ox - (size >> 1));
                            this.dragOffsetY = pointerY - (oy - (size >> 1));
                            this.pathLength = 0;
                            requestExit();
                        } else {
                            this.dragging = false;
                        }
                    } else if (this.dragging) {
                        // dragOffset is the pointer's position relative to the hit box's top-left.
                        // Each time it crosses a tile edge, one step is added on that axis and the
                        // offset wraps by one tile. The leftover carries over, so fast moves are
                        // caught up on later events. When maxPathLength is reached, offsets still
                        // wrap but no step is recorded.
                        int dx = pointerX - this.dragStartX;
                        this.dragStartX = pointerX;
                        int dy = pointerY - this.dragStartY;
                        this.dragStartY = pointerY;
                        this.dragOffsetX += dx;
                        this.dragOffsetY += dy;
                        if (this.dragOffsetX > tileWidth) {
                            this.dragOffsetX -= tileWidth;
                            if (this.pathLength < this.maxPathLength) {
                                this.dragTileX++;
                                // pathBuffer stores one (tileX, tileY) pair per step at 2i and 2i
                                // + 1, so it must hold at least 2 * maxPathLength ints.
                                this.pathBuffer[this.pathLength << 1] = this.dragTileX;
                                this.pathBuffer[(this.pathLength << 1) + 1] = this.dragTileY;
                                this.pathLength++;
                                computeTrailDirections();
                            }
                        }
                        if (this.dragOffsetX < 0) {
                            this.dragOffsetX += tileWidth;
                            if (this.pathLength < this.maxPathLength) {
                                this.dragTileX--;
                                this.pathBuffer[this.pathLength << 1] = this.dragTileX;
                                this.pathBuffer[(this.pathLength << 1) + 1] = this.dragTileY;
                                this.pathLength++;
                                computeTrailDirections();
                            }
                        }
                        // Vertical steps also use tileWidth as their size.
                        if (this.dragOffsetY > tileWidth) {
                            this.dragOffsetY -= tileWidth;
                            if (this.pathLength < this.maxPathLength) {
                                this.dragTileY++;
                                this.pathBuffer[this.pathLength << 1] = this.dragTileX;
                                this.pathBuffer[(this.pathLength << 1) + 1] = this.dragTileY;
                                this.pathLength++;
                                computeTrailDirections();
                            }
                        }
                        if (this.dragOffsetY < 0) {
                            this.dragOffsetY += tileWidth;
                            if (this.pathLength < this.maxPathLength) {
                                this.dragTileY--;
                                this.pathBuffer[this.pathLength << 1] = this.dragTileX;
                                this.pathBuffer[(this.pathLength << 1) + 1] = this.dragTileY;
                                this.pathLength++;
                                computeTrailDirections();
                            }
                        }
                    }
                }
            }
            if (this.lookingAround || this.fadeTimer >= 0) {
                return;
            }
            if (!this.dragging && difficulty <= 1 && !this.cursorActive && active && SCREEN_TOUCH_DOWN) {
                requestExit();
                int ptrX = pointerX;
                int ptrY = pointerY;
                int gx = ptrX - baseX;
                int gy;
                // Taps at or above the map's top edge are ignored. The cell uses tileWidth for
                // both axes and is clamped into the map.
                if ((gy = (ptrY - baseY)) <= 0) {
                    return;
                }
                int cellX = gx / tileWidth;
                int cellY = gy / tileWidth;
                if (cellY < 0) {
                    cellY = 0;
                }
                if (cellX < 0) {
                    cellX = 0;
                }
                if (cellY >= this.mapRows) {
                    cellY = this.mapRows - 1;
                }
                if (cellX >= this.mapCols) {
                    cellX = this.mapCols - 1;
                }
                this.lastTileX = cellX;
                this.lastTileY = cellY;
                setWalkTarget();
            }
        }
    }
    private void drawSideGauge(Graphics g, int x, int w, int p) {
        int frame = 0x7;
        if (p == 0) {
            if (this.barType != 0) {
                frame = 0x11;
            }
        }
        if (p != 0) {
            frame = 0x7;
            if (this.bottomY != 0) {
                frame = 0x11;
            }
        }
        int startX = x;
        int endX = x + w;
        int cell1W = readField(this.barData2, frame, 2);
        int cell1H = readField(this.barData2, frame, 3);
        int font2H = readField(this.barLabelData, 0xa, 3);
        int maxH = font2H;
        if (cell1H > maxH) {
            maxH = cell1H;
        }
        int rowY = 0 + maxH;
        int cell1X = startX + cell1W;
        drawSpriteByte(g, this.barImages, this.barData2, cell1X, rowY, frame, 3);
        int progressX = cell1X + cell1W;
        int countValue = this.displayScore;
        int toggle = this.cooldown2;
        if (p != 0) {
            countValue = this.enemyHpDisplay;
            toggle = this.bottomX;
        }
        boolean displayFlash = true;
        // The number blinks on the same 500-unit cycle as drawEntity. A negative toggle keeps it
        // shown.
        if (toggle >= 0 && toggle % 500 > 250) {
            displayFlash = false;
        }
        if (displayFlash) {
            drawNumber(g, "" + countValue, progressX, rowY - (maxH >> 1));
        }
        int zeroW = textWidth("0");
        progressX += zeroW;
        int fullW = endX - progressX;
        // The bar uses three quarters of the space right of the number and is centred in it. For
        // example, fullW 80 gives usableW 60 and barX = progressX + 10.
        int usableW = fullW - (fullW >> 2);
        int barX = progressX + ((endX - progressX) >> 1) - (usableW >> 1);
        int fillW = usableW;
        // The flash counters restart at 6 when a value differs from the previous call. Both last
        // values are stored at the end regardless of p, so the player and enemy calls share this
        // change detection.
        if (this.currentCount != this.lastCount) {
            this.countdownTicks = 0x6;
        }
        if (this.enemyHp != this.lastEnemyHp) {
            this.blinkTimer = 0x6;
        }
        // When the two counts together reach maxHp, the second flash is re-armed to 3 once it has
        // run out. Screens narrower than 240 px never show it.
        if (this.currentCount + this.enemyHp >= this.maxHp) {
            if (this.blinkTimer2 < 0x1) {
                this.blinkTimer2 = 0x3;
            }
        }
        if (this.currentCount + this.enemyHp >= this.maxHp) {
            if (this.hpFlashB < 0x1) {
                this.hpFlashB = 0x3;
            }
        }
        if (screenWidth < 240) {
            this.blinkTimer2 = 0x0;
            this.hpFlashB = 0x0;
        }
        if (p == 0) {
            // If maxHp is 0 the bar is drawn full width, which avoids dividing by zero.
            if (this.maxHp > 0) {
                fillW = usableW * this.currentCount / this.maxHp;
            }
        } else if (this.maxHp > 0) {
            fillW = usableW * this.enemyHp / this.maxHp;
        }
        int barH = readField(this.barData2, 0x2, 3);
        if (p != 0) {
            if (this.bottomY != 0) {
                drawRightBar(g, barX, rowY - (barH >> 1), usableW, fillW, this.blinkTimer, this.hpFlashB);
            } else {
                drawLeftBar(g, barX, rowY - (barH >> 1), usableW, fillW, this.blinkTimer, this.hpFlashB);
            }
        } else if (this.barType != 0) {
            drawRightBar(g, barX, rowY - (barH >> 1), usableW, fillW, this.countdownTicks, this.blinkTimer2);
        } else {
            drawLeftBar(g, barX, rowY - (barH >> 1), usableW, fillW, this.countdownTicks, this.blinkTimer2);
        }
        int topValue = this.currentCount;
        if (p != 0) {
            topValue = this.enemyHp;
        }
        String s1 = "" + topValue;
        String s2 = "/" + this.maxHp;
        // "count/max" is centred on the bar as one string but drawn in two parts, so the second
        // part starts at the width of the first.
        int ww = textWidth(s1 + s2);
        int w1 = textWidth(s1);
        int nx = barX + (usableW >> 1) - (ww >> 1);
        drawNumber(g, s1, nx, (rowY - (font2H >> 1)) + font2H);
        drawNumber(g, s2, nx + w1, (rowY - (font2H >> 1)) + font2H);
        this.lastCount = this.currentCount;
        this.lastEnemyHp = this.enemyHp;
    }
    static void drawTiledPanel(Graphics g, Image img, int x, int y, int h, int rectOfs) {
        if (img == null) {
            return;
        }
        int ox = g.getClipX();
        int oy = g.getClipY();
        int ow = g.getClipWidth();
        int oh = g.getClipHeight();
        // The image is read as three equal horizontal bands: top cap, repeating middle, bottom
        // cap. With height 30 and h 45, the middle repeats at y+10, y+20 and y+30, clipped at y+h.
        // The bottom cap, drawn last, covers y+35..y+45.
        int part = img.getHeight() / 3;
        int w = img.getWidth();
        g.setClip(x, y, w, h);
        int i = y + part;
        int lim = y + h - part;
        while (i < lim) {
            ImageUtil.drawImageAligned(g, img, x, i, Graphics.TOP | Graphics.HCENTER, w, part, 0, -part);
            i += part;
        }
        ImageUtil.drawImageAligned(g, img, x, y, Graphics.TOP | Graphics.HCENTER, w, part, 0, 0);
        ImageUtil.drawImageAligned(g, img, x, y + h, Graphics.BOTTOM | Graphics.HCENTER, w, part, 0, -part << 1);
        // The square is drawn with the full-screen clip, and afterwards the caller's clip is
        // restored.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0xffffff);
        g.fillRect(x - (w >> 2), (y + rectOfs) - (w >> 1), w, w);
        g.setClip(ox, oy, ow, oh);
    }
    private static void drawSpriteShort(Graphics g, Image[] spImg, short[] spData, int x, int y, int frame, int anchor) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Sprite tables hold 7 entries per frame, indexed by frame * 7: [0],[1] source x/y inside
        // the atlas image, [2],[3] width and height, [4],[5] signed draw offsets, [6] index into
        // spImg. Widths and heights are read as unsigned 16-bit values here.
        int sp = frame * 7;
        int w = spData[sp + 2] & 0xffff;
        int h = spData[sp + 3] & 0xffff;
        int w1 = w;
        int h1 = h;
        int ax = 0;
        int ay = 0;
        // The anchor bits match the Graphics constants: 0x20 BOTTOM, 0x2 VCENTER, 0x8 RIGHT, 0x1
        // HCENTER. Anchor 3 centres the frame on (x, y); 20 (TOP|LEFT) leaves it at its top-left
        // corner.
        if ((anchor & 0x20) > 0) {
            ay = 0 - h1;
        }
        if ((anchor & 0x2) > 0) {
            ay -= h1 >> 1;
        }
        if ((anchor & 0x8) > 0) {
            ax = 0 - w1;
        }
        if ((anchor & 0x1) > 0) {
            ax -= w1 >> 1;
        }
        int tx = x + (ax + spData[sp + 4]);
        int ty = y + (ay + spData[sp + 5]);
        int ox = tx;
        int oy = ty;
        int ow = w;
        int oh = h;
        // Clipping to the frame rectangle, intersected with the caller's clip, lets only this
        // frame's region of the shared atlas show. The whole image is then drawn shifted back by
        // the source x/y, and the caller's clip is restored afterwards.
        if (ox < clipX) {
            ow -= clipX - tx;
            ox = clipX;
        }
        if (oy < clipY) {
            oh -= clipY - ty;
            oy = clipY;
        }
        if (ox + ow > clipX + clipW) {
            ow -= (ox + ow) - (clipX + clipW);
        }
        if (oy + oh > clipY + clipH) {
            oh -= (oy + oh) - (clipY + clipH);
        }
        g.setClip(ox, oy, ow, oh);
        int px = tx - (spData[sp + 0] & 0xffff);
        int py = ty - (spData[sp + 1] & 0xffff);
        g.drawImage(spImg[spData[sp + 6]], px, py, 0x14);
        g.setClip(clipX, clipY, clipW, clipH);
    }
    static final void drawSpriteByte(Graphics g, Image[] spImg, byte[] spData, int x, int y, int frame, int anchor) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Same layout as drawSpriteShort, but width, height and source x/y are unsigned bytes, so
        // frames and atlas positions are limited to 0..255. Offsets [4],[5] stay signed.
        int sp = frame * 7;
        int w = spData[sp + 2] & 0xff;
        int h = spData[sp + 3] & 0xff;
        int w1 = w;
        int h1 = h;
        int ax = 0;
        int ay = 0;
        if ((anchor & 0x20) > 0) {
            ay = 0 - h1;
        }
        if ((anchor & 0x2) > 0) {
            ay -= h1 >> 1;
        }
        if ((anchor & 0x8) > 0) {
            ax = 0 - w1;
        }
        if ((anchor & 0x1) > 0) {
            ax -= w1 >> 1;
        }
        int tx = x + (ax + spData[sp + 4]);
        int ty = y + (ay + spData[sp + 5]);
        int ox = tx;
        int oy = ty;
        int ow = w;
        int oh = h;
        if (ox < clipX) {
            ow -= clipX - tx;
            ox = clipX;
        }
        if (oy < clipY) {
            oh -= clipY - ty;
            oy = clipY;
        }
        if (ox + ow > clipX + clipW) {
            ow -= (ox + ow) - (clipX + clipW);
        }
        if (oy + oh > clipY + clipH) {
            oh -= (oy + oh) - (clipY + clipH);
        }
        g.setClip(ox, oy, ow, oh);
        int px = tx - (spData[sp + 0] & 0xff);
        int py = ty - (spData[sp + 1] & 0xff);
        g.drawImage(spImg[spData[sp + 6]], px, py, 0x14);
        g.setClip(clipX, clipY, clipW, clipH);
    }
  int dragOriginX;
  int dragDeltaX;
  int networkState;
  Image backgroundImage;
  int firstVisibleLine;
  int barHeight;
  int barUnit;
  int dialogueLine;
  int dialogueLineCount;
  int textLength;
  public static byte difficulty2;
  static byte stage;
  public static byte brightness;
  int level;
  byte saveHour;
  byte saveMinute;
  byte saveSecond;
  int saveYear;
  Image marrImage;
  Image backgroundImage2;
  int groundOffset;
  Image button1Image;
  Image button2Image;
         //explode
  Image[][] dustImages;
  Image[] gaImages;
  byte[] gaData;
  Image[] decorImages;
  int[][] mapData;
  int selectedItem;
  int cooldownB;
  boolean flagX;
  boolean boostFlag;
  int nextLevel;
  boolean attractMode;
  Image overlayImage;
  NetThread receiver;
  int hintIndex;
  int hintIndex2;
  boolean networkActive;
	private void drawTrail(Graphics gl) {
		if (gaImages == null) {
			return;
		}
		// the trail is the path cells followPath has still to walk
		int trailSteps = pathRemaining;
		if ((!dragging) && ((trailSteps < 1) || (pathLength < 1))) {
			return;
		}
		gl.setClip(0, 0, screenWidth, screenHeight);
		// Camera values are in 1/256 of a tile. With tileWidth 16 and cameraX 512, 512 * 4096 >>
		// 16 = 32 px, which is two tiles. The 192 steps in handleKey therefore move the view three
		// quarters of a tile.
		int x0 = ((-(cameraX * (tileWidth << 8)) >> 16) + baseX + offsetX);
		int y0 = ((-(cameraY * (tileHeight << 8)) >> 16) + baseY + offsetY);

		// Only the last trailSteps path cells are drawn, so the trail grows as trailSteps rises.
		// While dragging, the whole path is shown.
		int end = pathLength;
		int begin = end - trailSteps;

		if (dragging) {
			begin = 0;
		}
		for (int i = begin; i < end; ++i) {
			int cellX = pathBuffer[i << 1];
			int cellY = pathBuffer[(i << 1) + 1];

			int x = cellX * tileWidth + x0;
			int y = cellY * tileHeight + y0;

			int idx = pathFrames[i];

			// Adding half a tile centres the frame on its cell.
			drawSpriteByte(gl, gaImages, gaData, x + (tileWidth >> 1), y + (tileHeight >> 1), idx, 3);
		}
	}
	private void drawTextPanel(Graphics gl) {
		if (!paused) {
			return;
		}
		if (attractMode) {
			return;
		}
		if (cursorActive) {
			return;
		}
		// While the panel is open, a tap anywhere counts as the 5 key and closes it.
		if (isTapAt(0, 0, screenWidth, screenHeight) && (!cursorActive)) {
			lastKey = 53;
			applyKey(53);
			actionPending = true;
			resetFlags2();
			requestExit();
		}

		gl.setClip(0, 0, screenWidth, screenHeight);
		int h = barHeight;
		int y1 = screenHeight - h;

		int x1 = 0;
		int x2;
		int y2;
		if (backgroundImage2 != null) {
			for (; x1 < screenWidth; x1 += backgroundImage2.getWidth()) {
				gl.drawImage(backgroundImage2, x1, y1, 20);
			}
		} else {
			gl.setColor(14923371);
			gl.fillRect(0, y1, screenWidth, h);
		}

		int leftW = 0;
		int leftH = 0;
		if (button1Image != null) {
			leftW = button1Image.getWidth();
			leftH = button1Image.getHeight();
		}

		int y0 = y1 + (groundOffset >> 3);
		int y4 = screenHeight - (leftH >> 3);

		int secondBarW = hudImage.getWidth() << 1;

		int x9 = (screenWidth - assets.panelWidth - secondBarW >> 1) + (assets.panelWidth - secondBarW);
		int x10 = screenWidth - (screenWidth - x9 >> 1);

		int pad = leftH >> 2;

		if (button1Image != null) {
			gl.drawImage(button1Image, 0, y1 - leftH + pad, 20);
		}

		int bannerW = 0;
		int bannerH = 0;
		if (bannerImage != null) {
			bannerW = bannerImage.getWidth();
			bannerH = bannerImage.getHeight();
		}

		// The banner marks the selected button. The other button gets a faded overlay, and only
		// where alpha blending is available.
		if (hintIndex == 0) {
			if (bannerImage != null)
				gl.drawImage(bannerImage, 0 + (leftW - bannerW >> 1), y1 - leftH + (leftH - bannerH >> 1) + pad, 20);
		}
		else if (alphaOk) {
			drawFaded(gl, 0 + (leftW - bannerW >> 1), y1 - leftH + (leftH - bannerH >> 1) + pad, bannerW, bannerH, 0, 96);
		}

		if (hintIndex2 >= 0) {
			int rightW = 0;
			int rightH = 0;
			if (button2Image != null) {
				rightW = button2Image.getWidth();
				rightH = button2Image.getHeight();
			}
			x2 = screenWidth - rightW;
			y2 = rightH >> 2;

			if (button2Image != null) {
				gl.drawImage(button2Image, x2, y1 - rightH + y2, 20);
			}

			bannerW = 0;
			bannerH = 0;
			if (bannerImage != null) {
				bannerW = bannerImage.getWidth();
				bannerH = bannerImage.getHeight();
			}

			if (hintIndex == hintIndex2) {
				if (bannerImage != null)
					gl.drawImage(bannerImage, x2 + (rightW - bannerW >> 1), y1 - rightH + (rightH - bannerH >> 1) + y2, 20);
			}
			else if (alphaOk) {
				drawFaded(gl, x2 + (rightW - bannerW >> 1), y1 - rightH + (rightH - bannerH >> 1) + y2, bannerW, bannerH, 0, 96);
			}

		}

		x1 = (screenWidth - assets.panelWidth - (secondBarW >> 1) >> 1);
		h = barUnit * assets.rowHeight;
		y1 = y0 + (screenHeight - y0 - h >> 1);

		int hh = barUnit;
		// hh is clamped to the rows left after firstVisibleLine, so painting never runs past the last row.
		if (textLength - firstVisibleLine < hh) {
			hh = textLength - firstVisibleLine;
		}

		assets.paintRows(gl, x1, y1, screenWidth, h, x1, firstVisibleLine, hh, true);

		// Example: y3 = 100, dialogueLine - dialogueStart = 5 and dialogueLineCount = 13 give max 10 and a fill of 50. A
		// zero max shows the bar full instead of dividing by zero.
		int value = (dialogueLine - dialogueStart < 0 ? 0 : dialogueLine - dialogueStart);
		int max = dialogueLineCount - 3;

		y2 = y0 + (labelFont.getHeight() >> 1);
		int y3 = y4 - y2;

		int hFill = max == 0 ? y3 : y3 * value / max;

		drawTiledPanel(gl, hudImage, x10 + (screenWidth - x10 >> 1), y0 + (labelFont.getHeight() >> 1), y3, hFill);
	}
  final void startGame() {
		if (connection == null) {
			return;
		}

		selectButton(1);

		waitFrame();

		// The request, response and flags are cleared before the thread starts, so it never acts
		// on data left from an earlier session.
		connection.request = null;
		connection.response = null;
		connection.done = false;
		connection.running = true;
		connection.connected = true;

		connection.start();

		networkState = 1;
		cooldown = networkState;
	}
	// Breadth-first wave over the grid: 127 marks the start cell, 125 a free cell.
	private boolean findPath(int fromX, int fromY, int toX, int toY) {
		int k = 0;
		try
		{
			pathLength = 0;

			int rx = fromX - gridOriginX;
			int ry = fromY - gridOriginY;
			int px = toX - gridOriginX;
			int py = toY - gridOriginY;

			// The wave runs backwards from the target, which gets distance 0, toward the start,
			// which is marked 127. Only cells holding 125 count as passable, and each one reached
			// is overwritten with its distance, so after a call the grid no longer holds its
			// free-cell marks.
			gridCosts[py][px] = 0;
			gridCosts[ry][rx] = 127;

			byte[][] dist = gridCosts;

			while (true) {
				// The cap of 100 keeps wave values below the reserved marks 125 and 127. It also
				// bounds the work when the start cannot be reached.
				if (k >= 100) {
					return false;
				}

				for (int i = 0; i < gridRows; ++i) {
					for (int j = 0; j < gridCols; ++j) {
						if (k != dist[i][j]) {
							continue;
						}

						int cellValue;
						if ((cellValue = j - 1) >= 0) {
							if (dist[i][cellValue] == 127) {
								// A neighbour holding 127 means the start is one step from a cell
								// at distance k, so the route has k more cells before the target.
								tracePath(rx, ry, px, py, k);
								return true;
							}
							if (dist[i][cellValue] == 125)
								dist[i][cellValue] = (byte)(k + 1);
						}

						if ((cellValue = j + 1) < gridCols) {
							if (dist[i][cellValue] == 127) {
								tracePath(rx, ry, px, py, k);
								return true;
							}
							if (dist[i][cellValue] == 125)
								dist[i][cellValue] = (byte)(k + 1);
						}

						if ((cellValue = i - 1) >= 0) {
							if (dist[cellValue][j] == 127) {
								tracePath(rx, ry, px, py, k);
								return true;
							}
							if (dist[cellValue][j] == 125)
								dist[cellValue][j] = (byte)(k + 1);
						}

						if ((cellValue = i + 1) < gridRows) {
							if (dist[cellValue][j] == 127) {
								tracePath(rx, ry, px, py, k);
								return true;
							}
							if (dist[cellValue][j] == 125)
								dist[cellValue][j] = (byte)(k + 1);
						}
					}

				}

				++k;
			}
		}
		catch (Exception e) {
		}
		// Coordinates outside the grid throw and end here as false. So does any exception raised
		// inside tracePath.
		return false;
	}
	private void tracePath(int rx, int ry, int px, int py, int steps)
	{
		byte[][] dist = gridCosts;
		int[] path = pathBuffer;

		int x = rx;
		int y = ry;
		pathLength = 0;

		// Each step moves to the neighbour with the smallest distance, so the values fall k-1,
		// ..., 0. On a tie, right wins over left, and up or down win only when strictly smaller.
		for (int k = steps - 1; k >= 0; --k) {
			int newX;
			int newY;
			if (dist[y][x - 1] < dist[y][x + 1]) {
				newX = x - 1;
				newY = y;
			} else {
				newX = x + 1;
				newY = y;
			}

			if (dist[y - 1][x] < dist[newY][newX]) {
				newX = x;
				newY = y - 1;
			}
			if (dist[y + 1][x] < dist[newY][newX]) {
				newX = x;
				newY = y + 1;
			}

			// Entries are absolute cell coordinates stored as x,y pairs, so pathBuffer needs room
			// for 2 * maxPathLength ints.
			path[(pathLength << 1)] = (newX + gridOriginX);
			path[((pathLength << 1) + 1)] = (newY + gridOriginY);
			++pathLength;

			// A longer route is cut short here and then lacks the target cell.
			if (pathLength >= maxPathLength - 1)
				return;
			x = newX;
			y = newY;
		}

		// The target is always the last entry. A start next to the target gives steps 0 and a
		// one-entry path holding just the target.
		path[(pathLength << 1)] = (px + gridOriginX);
		path[((pathLength << 1) + 1)] = (py + gridOriginY);
		++pathLength;
	}
	private void releaseFrames()
	{
		gamePartImages = null;
		gamePartData = null;
		effectImages2 = null;
		effectData2 = null;
		blockFrames = null;
		blockFrameShorts = null;
		barImages = null;
		barData2 = null;
		doorFrames = null;
		barLabelData = null;
		gaImages = null;
		gaData = null;
		bonusFrames = null;
		bonusFrameBytes = null;
		backgroundImage = null;
		bulletFrames = null;
		bulletFrameBytes = null;
		coinFrames = null;
		coinFrameBytes = null;

	}
	private void releaseHudImages()
	{
		backgroundImage2 = null;
		marrImage = null;
		hudImage = null;
		bannerImage = null;
		button1Image = null;
		button2Image = null;
	}
	final void releaseAll(boolean stopReceiver)
	{
		overlayImage = null;
		actors = null;
		mapData = null;
		blockFrames = null;
		blockFrameShorts = null;
		effectImages = null;
		effectData = null;
		gridCosts = null;
		pathBuffer = null;
		bonusFrames = null;
		bonusFrameBytes = null;
		background = null;
		gamePartImages = null;
		decorImages = null;
		barImages = null;
		doorFrames = null;
		coinFrames = null;
		barImages = null;
		barData2 = null;
		doorFrames = null;
		barLabelData = null;
		background = null;
		backgroundImage2 = null;
		marrImage = null;
		dustImages = null;
		dustData = null;
		osImages = null;
		enemyData = null;
		coinFrames = null;
		coinFrameBytes = null;
		decorImages = null;
		barData = null;
		bulletFrames = null;
		bulletFrameBytes = null;
		effectImages2 = null;
		effectData2 = null;
		barImages = null;
		doorFrames = null;
		gamePartImages = null;
		gamePartData = null;
		gaImages = null;
		gaData = null;
		effectImages = null;
		effectData = null;
		backgroundImage = null;
		bulletFrames = null;
		bulletFrameBytes = null;
		if (stopReceiver && receiver != null) {
			receiver.running = false;
			networkActive = false;
			receiver = null;
			try {
				// This gives the receiver thread time to see running = false. The method returns
				// the same way whether or not the sleep is interrupted.
				Thread.sleep(200L);
				return;
			} catch (Exception e) {
				return;
			}
		}
	}
	private void releaseTiles()
	{
		dustImages = null;
		dustData = null;
		decorImages = null;
		barData = null;
		osImages = null;
		enemyData = null;

		background = null;

		effectImages = null;
		effectData = null;
	}
	private void resetLevelAssets()
	{
		hudImage = null;
		backgroundImage2 = null;
		button1Image = null;
		button2Image = null;
		assets.clear();
		paused = false;
	}
	private void setDefaults()
	{
		iconSoundId = 0;
		brightness = 7;
		iconMenuId = 1;
		level = 1;

		difficulty2 = 1;
		difficulty = 0;
	}
	private void resetStats()
	{
		Calendar calendar = Calendar.getInstance();
		// MONTH counts from 0.
		int date = calendar.get(Calendar.DAY_OF_MONTH);
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int seconds = calendar.get(Calendar.SECOND);

		saveDay = (byte)date;
		saveMonth = (byte)month;
		saveYear = year;
		saveHour = (byte)hour;
		saveMinute = (byte)minute;
		saveSecond = (byte)seconds;
		saveFlag = 0;
		bestTime = 0;
		stepCount = 0;
		bonusCount = 0;
		pushCount = 0;
		collectedCount = 0;
		bestScore = 0;
		elapsedMs = 0;
		currentLevel = 0;
		scrollPos = 0;
		cooldownB = 0;
		selectedItem = 0;

		for (int k = 0; k < 30; ++k) {
			counters[k] = 0;
		}
		nameLength = 0;
		// the levels reached are kept in the statistics record too
		unlockedLevel = 0;
		maxLevel = 0;
	}
	private void loadSettings()
	{
		try {
			byte[] data = ResourceLoader.load(settingsKey);
			iconSoundId = data[0];
			brightness = data[1];
			iconMenuId = data[2];
			// Offsets 0 to 5 must match the layout written by saveSettings.
			level = data[3];

			difficulty2 = data[4];

			difficulty = data[5];
		}
		catch (Exception e)
		{
			// Any failure, including a missing store or a short record, restores the defaults and
			// also wipes the saved statistics.
			setDefaults();
			resetStats();
		}

		drawButtons();
	}
	private void handleKey(int key, boolean isRepeat) {
		// Key codes are the Canvas digit codes ('0' = 48 to '9' = 57), plus 42 for '*' and 35 for
		// '#'. Until waitKeyRelease is cleared, only repeat events get through.
		if ((waitKeyRelease) && (!isRepeat)) {
			return;
		}
		if (paused) {
			if (attractMode) {
				if ((key == 35) || (key == 53)) {
					// In attract mode the first '#' or '5' starts a fade. Presses are ignored
					// while fadeTimer is non-negative. Once it runs out, the press ends the fade
					// and falls through to the repaint below.
					if (assets.fadeState < 0) {
						assets.fadeTimer = 125;

						assets.fadeState = 2;

						return;
					}
					if (assets.fadeTimer >= 0) {
						return;
					}
					assets.fadeState = -1;
				}

			}

			if ((key == 35) || (key == 53)) {
				waitKeyRelease = true;
				updateFrame();
			} else if (key == 56)
				assets.scrollDirection = 1;
			else if (key == 50)
				assets.scrollDirection = -1;
			return;
		}

		// '#' restarts the level and still goes on to the key handling below.
		if (key == 35)
			restartLevel();
		if (lookingAround) {
			switch (key) {
			case 49:
				cameraX -= 192;

				cameraY -= 192;

				break;
			case 51:
				cameraX += 192;

				cameraY -= 192;

				break;
			case 55:
				cameraX -= 192;

				cameraY += 192;

				break;
			case 57:
				cameraX += 192;

				cameraY += 192;

				break;
			case 50:
				arrowPushFlags[0] = 1;

				cameraY -= 192;

				break;
			case 52:
				arrowPushFlags[1] = 1;

				cameraX -= 192;

				break;
			case 54:
				arrowPushFlags[2] = 1;

				cameraX += 192;

				break;
			case 56:
				arrowPushFlags[3] = 1;

				cameraY += 192;

				break;
			case 53:
			case 42:
				lookingAround = (!lookingAround);
				// the HUD's name for the look-around mode
				mapOpen = lookingAround;
				// At difficulty 0 or 1, entering this mode records scrollRate as the drag origin,
				// and leaving it stores scrollRate as the delta.
				if (difficulty <= 1) {
					if (lookingAround) {
						dragOriginX = scrollRate;

						dragDeltaX = 0;
					} else {
						dragDeltaX = scrollRate;
					}
				}
				waitKeyRelease = true;
			}

			return;
		}

		switch (key)
		{
		case 42:
			lookingAround = (!lookingAround);
			mapOpen = lookingAround;
			if (difficulty <= 1) {
				if (lookingAround) {
					dragOriginX = scrollRate;

					dragDeltaX = 0;
				}
			}

			waitKeyRelease = true;
			break;
		case 55:
			if (gameActive) {
				if (playMode == 0) {
					pendingAction = -1;

					beginLevelTimer(true);
				} else {
					currentCount = maxHp;

					enemyHp = maxHp;
				}
			}

			waitKeyRelease = true;
			break;
		case 57:
			if (gameActive) {
				menuOpen = false;

				if (playMode == 0) {
					beginLevelTimer(true);
				} else {
					currentCount = maxHp;

					enemyHp = maxHp;

					boostFlag = true;

					flagX = true;

					assets.selectedLevel = (levelIndex + 1);

					nextLevel = assets.selectedLevel;
				}
			}

			waitKeyRelease = true;
			break;
		case 48:
			waitKeyRelease = true;
			break;
		case 49:
			waitKeyRelease = true;
			break;
		case 51:
			waitKeyRelease = true;
		}
	}
	public final void clearStores()
	{
		ResourceLoader.delete(saveKey);

		ResourceLoader.delete("buratino_sp");
		ResourceLoader.delete("buratino_mp");

		resetStats();

		assets.gotoScreen(200);
	}
	public final void saveSettings()
	{
		// Only the first six bytes are written; the rest of the 304-byte record stays zero.
		byte[] data = new byte[304];

		data[0] = iconSoundId;
		data[1] = brightness;
		data[2] = iconMenuId;

		data[3] = (byte)level;

		data[4] = difficulty2;

		data[5] = difficulty;

		ResourceLoader.save(settingsKey, data);
	}
	final void saveGame() {
		byte[] data = new byte[304];
		int idx = 0;
		// The layout is the name length, then each char as two bytes with the low byte first, then
		// the fixed fields. The total is 171 + 2 * nameLength bytes, so names of up to 66 chars
		// fit in 304.
		data[(idx++)] = nameLength;
		for (int i = 0; i < nameLength; ++i) {
			data[(idx++)] = (byte)(nameChars[i] & 0xFF);
			data[(idx++)] = (byte)(nameChars[i] >> 8 & 0xFF);
		}

		data[(idx++)] = (byte)unlockedLevel;
		data[(idx++)] = (byte)currentLevel;
		ResourceLoader.writeInt(scrollPos, data, idx);
		idx += 4;
		ResourceLoader.writeInt(cooldownB, data, idx);
		idx += 4;
		// rank and selectedItem are cut to one byte each.
		data[(idx++)] = (byte)rank;
		data[(idx++)] = (byte)selectedItem;

		data[(idx++)] = saveDay;
		data[(idx++)] = saveMonth;
		ResourceLoader.writeInt(saveYear, data, idx);
		idx += 4;
		data[(idx++)] = saveHour;
		data[(idx++)] = saveMinute;
		data[(idx++)] = saveSecond;
		data[(idx++)] = saveFlag;
		ResourceLoader.writeInt(bestTime, data, idx);
		idx += 4;
		ResourceLoader.writeInt(stepCount, data, idx);
		idx += 4;
		ResourceLoader.writeInt(bonusCount, data, idx);
		idx += 4;
		ResourceLoader.writeInt(pushCount, data, idx);
		idx += 4;
		ResourceLoader.writeInt(collectedCount, data, idx);
		idx += 4;
		ResourceLoader.writeInt(bestScore, data, idx);
		idx += 4;
		ResourceLoader.writeInt(elapsedMs, data, idx);
		idx += 4;
		for (int i = 0; i < 30; ++i) {
			ResourceLoader.writeInt(counters[i], data, idx);
			idx += 4;
		}
		ResourceLoader.save(saveKey, data);
	}
	// Reads the statistics back in the layout saveGame writes. A missing or short record starts
	// them afresh from now, as loadSettings does.
	final void loadStats() {
		try {
			byte[] data = ResourceLoader.load(saveKey);
			int idx = 0;
			nameLength = data[(idx++)];
			for (int i = 0; i < nameLength; ++i) {
				nameChars[i] = (char)(data[(idx++)] & 0xFF | (data[(idx++)] & 0xFF) << 8);
			}
			unlockedLevel = data[(idx++)];
			maxLevel = unlockedLevel;
			currentLevel = data[(idx++)];
			scrollPos = ResourceLoader.readInt(data, idx);
			idx += 4;
			cooldownB = ResourceLoader.readInt(data, idx);
			idx += 4;
			rank = data[(idx++)];
			selectedItem = data[(idx++)];
			saveDay = data[(idx++)];
			saveMonth = data[(idx++)];
			saveYear = ResourceLoader.readInt(data, idx);
			idx += 4;
			saveHour = data[(idx++)];
			saveMinute = data[(idx++)];
			saveSecond = data[(idx++)];
			saveFlag = data[(idx++)];
			bestTime = ResourceLoader.readInt(data, idx);
			idx += 4;
			stepCount = ResourceLoader.readInt(data, idx);
			idx += 4;
			bonusCount = ResourceLoader.readInt(data, idx);
			idx += 4;
			pushCount = ResourceLoader.readInt(data, idx);
			idx += 4;
			collectedCount = ResourceLoader.readInt(data, idx);
			idx += 4;
			bestScore = ResourceLoader.readInt(data, idx);
			idx += 4;
			elapsedMs = ResourceLoader.readInt(data, idx);
			idx += 4;
			for (int i = 0; i < 30; ++i) {
				counters[i] = ResourceLoader.readInt(data, idx);
				idx += 4;
			}
		} catch (Exception e) {
			resetStats();
		}
	}
	final void show()
	{
		// The canvas is made current before the game thread starts.
		Display.getDisplay(NET_Lizard.instance).setCurrent(this);

		gameThread.start();
	}
  private void updateLoading()
  {
    firstFrame = true;
    
    try
    {
      switch (introPhase)
      {
      case 1: 
        logoImage = ImageFactory.createImage("/lz.png");
        

        // Logos wider than the screen, or no wider than a quarter of it, are scaled to the screen
        // width with their aspect kept: 60x30 on a 240-wide screen becomes 240x120. If memory runs
        // out, the unscaled image is kept.
        if ((logoImage.getWidth() > screenWidth) || (logoImage.getWidth() <= screenWidth * 1 >> 2))
        {
          int width = screenWidth;
          
          try
          {
            logoImage = ImageFactory.scaleImage(logoImage, 0, 0, logoImage.getWidth(), logoImage.getHeight(), width, logoImage.getHeight() * width / logoImage.getWidth(), 0, false, true);
          }
          catch (OutOfMemoryError e) {}
        }
        
        loadBarImage = loadImage("ld.png");
        
        panelImageTop = null;
        loadTimer = (screenHeight >> 4);
        fadeStep = 1;
        introPhase = 2;
        dialogTimer = -1;
        animOffset = 0;
        
        loadProgress = 0;
        // The loading bar runs to three quarters of the screen width.
        loadTarget = (screenWidth - (screenWidth >> 2));
        break;
      case 3: 
        logoImage = null;
        loadBarImage = null;
        
        findImages();
        
        try
        {
          Thread.sleep(2500L);
        }
        catch (Exception e) {}
        
        int height = screenHeight;
        logoImage = loadImageOrJpg("/or.png");
        try
        {
          if ((logoImage != null) && ((logoImage.getWidth() != screenWidth) || (logoImage.getHeight() != screenHeight)))
          {
            logoImage = ImageFactory.scaleImage(logoImage, 0, 0, logoImage.getWidth(), logoImage.getHeight(), screenWidth, height, 0, false, true);
          }
        }
        catch (OutOfMemoryError e) {}
        
        if (logoImage != null)
        {
          panelImageTop = loadImage("/or_f0.png");
          panelImageBottom = loadImage("/or_f1.png");
          
          if (panelImageTop != null)
          {
            if (panelImageBottom == null)
            {
              // Panels start one pixel below the screen and stop height/32 above its bottom edge. With
              // only the top panel present, the bottom one is marked finished (phase 2).
              panelTopY = (height + 1);
              panelTopMax = (height - (height >> 5) - panelImageTop.getHeight());
              panelTopMin = panelTopMax;
              panelPhaseTop = 0;
              panelBottomY = 0;
              panelBottomMax = 0;
              panelPhaseBottom = 2;
            }
            else
            {
              panelTopY = (height + 1);
              panelTopMax = (height - (height >> 5) - panelImageBottom.getHeight() - panelImageTop.getHeight());
              panelTopMin = panelTopMax;
              panelPhaseTop = 0;
            }
            
            if (panelImageBottom != null)
            {
              panelBottomY = (height + 1);
              panelBottomMax = (height - (height >> 5) - panelImageBottom.getHeight() + (height >> 6));
              panelBottomMin = panelBottomMax;
              panelPhaseBottom = 0;
            }
          }
          else
          {
            panelImageTop = null;
            panelImageBottom = null;
            panelTopY = 0;
            panelTopMax = 0;
            panelPhaseTop = 2;
            panelBottomY = 0;
            panelBottomMax = 0;
            panelPhaseBottom = 2;
          }
        }
        
        // Without the splash image the intro is skipped and loading finishes at once.
        if (logoImage == null)
        {
          panelImageTop = null;
          panelImageBottom = null;
          
          restart();
          firstFrame = false;
          
          break;
        }
        
        loadTimer = 0;
        animOffset = (height >> 4);
        introPhase = 4;
        
        if (bonusEnabled) {
          musicName = assets.texts[10][1];
        } else {
          musicName = assets.texts[10][0];
        }
        dialogTimer = 0;
        
        break;
      case 6: 
        logoImage = null;
        panelImageTop = null;
        panelImageBottom = null;
        
        firstFrame = false;
        break;
      case 666: 
        waitFrame();
        
        restart();
        
        firstFrame = false;
        
        try
        {
          Thread.sleep(100L);
        }
        catch (Exception e)
        {
          return;
        }
        break;
      default: 
        return;
      }
    } catch (Exception e) {}
  }
  
  /**
   * Fields are zero-padded to two digits. Day 5, month 3, hour 9, minute 4 and second -1 give
   * "05.03.<year> 09:04". Years of 10 or more are written in full.
   */
  private static String formatDateTime(int day, int month, int year, int hour, int minute, int second)
  {
    String str = "";
    
    if (day < 10) {
      str = str + "0" + day;
    } else {
      str = str + day;
    }
    str = str + ".";
    if (month < 10) {
      str = str + "0" + month;
    } else {
      str = str + month;
    }
    str = str + ".";
    if (year < 10) {
      str = str + "0" + year;
    } else {
      str = str + year;
    }
    str = str + " ";
    if (hour < 10) {
      str = str + "0" + hour;
    } else {
      str = str + hour;
    }
    str = str + ":";
    if (minute < 10) {
      str = str + "0" + minute;
    } else {
      str = str + minute;
    }
    // A negative second leaves the seconds field out.
    if (second >= 0)
    {
      str = str + ":";
      if (second < 10) {
        str = str + "0" + second;
      } else {
        str = str + second;
      }
    }
    
    return str;
  }
   int softKeyCode;
   static boolean autoStart;
   int glitterDirY;
   int glitterDirX;
   boolean visible = true;
   byte[][] itemMap;
   int multiLevelCount;
   byte[] multiLevels;
   boolean levelFinished;
   int viewRows;
   int rowScale;
   int viewColumns;
   int columnScale;
   int levelSkip;
   static int playingLevel;
   static long elapsedTime;
   static boolean debugMode = false;
   static int debugLevelIndex;
   static final int[] debugLevelOrder;
   boolean useBuffer;
   String[][] levelInfo;
   static int[] neighbourDx;
   static int[] neighbourDy;
   int levelTimer;
   boolean levelCompleted;
   int messageIndex;
   int messageId;
   boolean skipLoading;
   boolean introDone;
   byte[][] viewTiles;
   boolean practiceMode;
   public static byte hintsOption;
   TextFont theme;
   boolean keysEnabled;
   byte playerSlot;
   public static byte soundOption;
   String[][] gameStrings;
   static int backgroundCount;
   static String[] backgroundNames;
   boolean scoringEnabled;
   boolean confirmStart;
   byte recordHour;
   byte recordMinute;
   byte recordDay;
   byte recordMonth;
   int recordYear;
   boolean showHints;
   Image loadingImage;
   byte[] tileData;
   byte[] playerData;
   int bonusDelay;
   int bonusType;
   int hazardX;
   int hazardY;
   int hazardDelay;
   int restoreBlink;
   int restoreDelay;
   boolean inLevel;
   int touchX;
   int touchY;
   boolean specialKeyPressed;
   boolean dirty;
   int heldKey;
   boolean keyHandled;
   boolean releasePending;
   static long startTime;
   int collectedB;
   int itemsTaken;
   int levelPoints;
   int moveCount;
   int retryCount;
   int singleLevelCount;
   byte[] singleLevels;
   String[][] levelIntros;
   static int[] levelScores;
   static boolean glitterOn;
   byte[] glitterData;
   int glitterFrame;
   Image[] glitterImages;
   int[] glitterY;
   int[] glitterX;
   int[] glitterSpeed;
   static int glitterCount;
   int glitterTime;
   int maxLevel;
   static String[] keyImages;
   static final String[] keyImageNames;
   static final String[] keyImageAltNames;
   byte messageState;
   int playerSide;
   Actor opponent;
   int coins;
   int opponentLives;
   int opponentSide;
   int pathTarget;
   static int[] touchSlots;
   int selectedActor;
   int turnCount;
   int startTileX;
   int startTileY;
   static boolean restoredGame;
   int levelStartScore;
   int levelStartCoins;
   int previousKey;
   byte warningState;
   int energy;
   int maxEnergy;
   boolean moving;
   boolean pushing;
   boolean falling;
   boolean levelStarted;
   boolean levelWon;
   boolean opponentMoving;
   boolean opponentJumping;
   boolean timeUp;
   boolean levelLost;
   boolean bonusShown;
   boolean warningShown;
   boolean initialized = true;
   boolean redrawAll;
   boolean shieldActive;
   boolean shieldUsed;
   Image levelImage;
   static long syncTime;
   boolean shieldPending;
   boolean gameOver;
   boolean victory;
   NetThread netThread;
   public static boolean continuing;
   int viewHeight;
   int viewWidth;
   int viewLeft;
   int viewTop;
   /**
    * Sums only the first 30 entries, so levelScores must hold at least 30 values. Nothing caps the
    * total.
    */
   static int totalScore(){
      int total = 0;
      for (int i = 0; i < 30; i++) {
         total += levelScores[i];
      }
      return total;
   }
   // Maps an item tile onto one of the pickup tiles 69..74
   private static byte normalizeItem(int tile){
      // Tiles already in 69..74 pass through unchanged. Any tile outside the three source ranges
      // also becomes 69, for example 66..68 or 75 and above.
      if (tile >= 69 && tile < 75) {
         return (byte) tile;
      }
      if (tile >= 23 && tile < 38) {
         return 69;
      }
      if (tile >= 38 && tile < 52) {
         return 70;
      }
      if (tile >= 52 && tile < 66) {
         return 71;
      }
      return 69;
   }
   private int speakerIndex(String key){
      // Keys match exactly and the first matching row wins. A missing key gives -1, and a
      // non-numeric value makes parseInt throw NumberFormatException.
      for (int i = 0; i < levelInfo.length; i++) {
         if (key.compareTo(levelInfo[i][0]) == 0) {
            return Integer.parseInt(levelInfo[i][1]);
         }
      }
      return -1;
   }
   // Tables are stored as rows of seven entries
   private static int readShort(short[] table, int row, int column){
      // The mask makes the value unsigned in 0..65535. For example, row 2, column 3 reads index
      // 17.
      return table[row * 7 + column] & 0xffff;
   }
   static final int readByte(byte[] table, int row, int column){
      // The mask makes the value unsigned in 0..255, so a stored byte of -1 reads as 255. Row 2,
      // column 3 reads index 17.
      return table[row * 7 + column] & 0xff;
   }
   final String formatRecordDate(){
      return formatDateTime(saveDay, saveMonth + 1, saveYear, saveHour, saveMinute, -1);
   }
   /**
    * Only digits and '/' are accepted; any other character makes parseInt throw. Each glyph adds
    * column 2 of its digitData row, and '/' uses row 10. For example, "12/3" adds rows 1, 2, 10
    * and 3.
    */
   private int textWidth(String text){
      int width = 0;
      for (int i = 0; i < text.length(); i++) {
         if (text.charAt(i) == '/') {
            width += readByte(digitData, 10, 2);
         } else {
            int digit = Integer.parseInt(text.substring(i, i + 1));
            width += readByte(digitData, digit, 2);
         }
      }
      return width;
   }
   public final void hideNotify(){
      // Exceptions are swallowed so the hide always completes. backgrounded and lockCount stay set
      // for the later resume.
      try {
         visible = false;
         backgrounded = true;
         soundMuted = true;
         lockCount = 1;
         stopAudio();
         super.hideNotify();
      } catch (Exception e) {
      }
   }
   private void restart(){
      initialized = initGame();
      // The clock restarts after initGame, so setup time is not counted in elapsedTime.
      startTime = System.currentTimeMillis();
      elapsedTime = 0L;
   }
   private void initMenu(){
      ResourceLoader.init();
      theme = ScreenController.defaultTheme;
      gameStrings = ResourceLoader.loadTable("game_s");
      menuLabels = gameStrings;
      assets = new ScreenController();
      assets.load("menu");
      // the game draws with the menu's font
      font = ScreenController.font;
      labelFont = font;
   }
   private static void resetTouchSlots(){
      // Each of the two slots spans 8 ints starting at i << 3, but only its first four are
      // cleared. touchSlots therefore needs at least 12 entries.
      for (int i = 0; i < 2; i++) {
         int slot = i << 3;
         touchSlots[slot + 0] = 0;
         touchSlots[slot + 1] = 0;
         touchSlots[slot + 2] = -1;
         touchSlots[slot + 3] = 0;
      }
   }
   /**
    * The argument is ignored. Hazards always wait 2000 and bonuses 4000.
    */
   private void resetTimers(boolean unused){
      hazardDelay = 2000;
      hazardX = 0;
      hazardY = 0;
      bonusDelay = 4000;
      bonusX = 0;
      bonusY = 0;
      bonusType = 0;
      bonusTimer = 0;
   }
   private boolean initGame(){
      resetKeys();
      resetFlags();
      inLevel = false;
      assets.register(this);
      loadSettings();
      loadStats();
      cursorActive = true;
      keysEnabled = false;
      theme = ScreenController.defaultTheme;
      ListScreen.setup(this, theme);
      resetAutoStart();
      scanLevels();
      levelInfo = ResourceLoader.loadTable("lvli_s");
      stageNames = ResourceLoader.loadTable("lvl_s");
      levelIntros = ResourceLoader.loadTable("lvlin_s");
      // the dialogue table, which every level start reads
      loadLevelTexts();
      prepareLevelList();
      assets.reset();
      if (autoStart) {
         assets.changeScreen(200, true);
      } else {
         assets.fadeIn(100);
      }
      return true;
   }
   /**
    * Each key image prefers its primary name and falls back to its alternate. Both arrays must be
    * the same length.
    */
   private static void findImages(){
      keyImages = new String[keyImageNames.length];
      for (int i = 0; i < keyImageNames.length; i++) {
         keyImages[i] = null;
         if (Storage.instance.sizeOf(keyImageNames[i]) > 0) {
            keyImages[i] = keyImageNames[i];
         } else if (Storage.instance.sizeOf(keyImageAltNames[i]) > 0) {
            keyImages[i] = keyImageAltNames[i];
         }
      }
      // A missing entry takes the last found entry after it, because the inner loop does not stop
      // at the first match. An entry with nothing found after it stays null.
      for (int i = 0; i < keyImages.length; i++) {
         if (keyImages[i] == null) {
            for (int j = i + 1; j < keyImages.length; j++) {
               if (keyImages[j] != null) {
                  keyImages[i] = keyImages[j];
               }
            }
         }
      }
      // Backgrounds are counted first and then filled in a second pass, so backgroundNames is
      // sized exactly. Both passes must build names the same way. If none exist, backgroundNames
      // is not reassigned.
      backgroundCount = 0;
      for (int i = 0; i < 15; i++) {
         String prefix = "/f";
         int number;
         String name;
         // Names are zero-padded to two digits: i = 0 gives "/f01" and i = 14 gives "/f15". PNG
         // wins over JPG for the same number.
         if ((number = i + 1) < 10) {
            name = new StringBuffer().append(prefix).append("0").append(number).toString();
         } else {
            name = new StringBuffer().append(prefix).append(number).toString();
         }
         if (Storage.instance.sizeOf(new StringBuffer().append(name).append(".png").toString()) > 0) {
            backgroundCount++;
         } else if (Storage.instance.sizeOf(new StringBuffer().append(name).append(".jpg").toString()) > 0) {
            backgroundCount++;
         }
      }
      if (backgroundCount > 0) {
         backgroundNames = new String[backgroundCount];
         // the story texts are shown over the first of them
         backgroundPaths = backgroundNames;
         int count = 0;
         for (int i = 0; i < 15; i++) {
            String prefix = "/f";
            int number;
            String name;
            if ((number = i + 1) < 10) {
               name = new StringBuffer().append(prefix).append("0").append(number).toString();
            } else {
               name = new StringBuffer().append(prefix).append(number).toString();
            }
            if (Storage.instance.sizeOf(new StringBuffer().append(name).append(".png").toString()) > 0) {
               backgroundNames[count++] = new StringBuffer().append(name).append(".png").toString();
            } else if (Storage.instance.sizeOf(new StringBuffer().append(name).append(".jpg").toString()) > 0) {
               backgroundNames[count++] = new StringBuffer().append(name).append(".jpg").toString();
            }
         }
      }
   }
   final void startLevel(boolean restore, int level, byte[] saved, boolean allowHints, boolean retry, boolean confirmStart){
      this.confirmStart = confirmStart;
      startLevel(restore, level, saved, allowHints, retry);
   }
   final void startLevel(boolean restore, int level){
      // This reuses the confirmStart value stored by the previous six-argument call.
      startLevel(restore, level, null, true, false, confirmStart);
   }
   private void startLevel(boolean restore, int level, byte[] saved, boolean allowHints, boolean retry){
      paused = false;
      // a level chosen in practice advances no progress when won
      skipProgress = practiceMode;
      if (debugMode && playMode == 0) {
         level = debugLevelOrder[debugLevelIndex];
      }
      if (levelSkip != 0) {
         // The clamp uses the single-player count even in multiplayer. For example, level 28 plus
         // a skip of 5 with 30 levels gives 29. With no levels the result ends at 0.
         if ((level += levelSkip) >= this.singleLevelCount) {
            level = this.singleLevelCount - 1;
         }
         if (level < 0) {
            level = 0;
         }
         GameCanvas.currentLevel = level;
         levelSkip = 0;
      }
      int levelCount = this.singleLevelCount;
      if (playMode != 0) {
         levelCount = multiLevelCount;
      }
      playingLevel = level;
      // The cap is levelCount, not levelCount - 1, so the check below can still detect running
      // past the last level.
      if (playingLevel > levelCount) {
         playingLevel = levelCount;
      }
      int bestLevel = this.maxLevel;
      if (playMode != 0) {
         bestLevel = multiLevelCount;
      }
      if (!debugMode) {
         // The best level and unlockedLevel advance only in single player, outside practice and
         // debug. unlockedLevel is one past the level being played.
         if (!practiceMode) {
            if (playingLevel > bestLevel && playMode == 0) {
               this.maxLevel = playingLevel;
               unlockedLevel = (byte) (playingLevel + 1);
            }
            GameCanvas.currentLevel = level;
         } else if (playingLevel > bestLevel) {
            // Practice cannot start a level beyond the best one reached.
            changeLevel(200, true);
            return;
         }
      }
      // Past the last level, single player goes to screen 1200 and marks the run finished, while
      // multiplayer goes back to screen 200.
      if (playingLevel >= levelCount) {
         if (playMode == 0) {
            changeLevel(1200, true);
            assets.finished = true;
            return;
         }
         changeLevel(200, true);
         return;
      }
      bonusShown = false;
      warningShown = false;
      assets.setPage(-1, true);
      byte[] data = saved;
      // Saved data comes from the caller or else from the stored save for the current mode. Its
      // first byte replaces playingLevel.
      if (restore) {
         if (data == null) {
            if (playMode == 0) {
               data = ResourceLoader.loadBytes("buratino_sp");
            } else {
               data = ResourceLoader.loadBytes("buratino_mp");
            }
         }
         if (data != null) {
            playingLevel = data[0];
         }
      }
      GameCanvas.restoredGame = restore;
      levelIndex = playingLevel;
      // If confirmRestart returns true, the start is abandoned before any level state is reset.
      if (confirmStart && confirmRestart()) {
         return;
      }
      if (debugMode && playMode == 0) {
         debugLevelIndex++;
         // The debug order wraps back to its first entry.
         if (debugLevelIndex >= debugLevelOrder.length) {
            debugLevelIndex = 0;
         }
      }
      levelImage = null;
      redrawAll = true;
      levelPoints = 0;
      comboCount = 0;
      levelTimer = 0;
      introDone = false;
      // retryCount counts consecutive retries and drops to 0 on a fresh start.
      if (retry) {
         retryCount++;
      } else {
         retryCount = 0;
      }
      scoringEnabled = false;
      cursorActive = true;
      levelFinished = false;
      levelCompleted = false;
      messageState = 0;
      warningState = 0;
      dragY = -1;
      touchY = -1;
      dragX = -1;
      touchX = -1;
      levelStarted = false;
      levelWon = false;
      timeUp = false;
      levelLost = false;
      spawnTimer = 0;
      spawnIndex = 0;
      frameTick = 0;
      pulseTimer = 0;
      victory = false;
      gameOver = false;
      // every level starts without a fade, and the goal sound and exit flag are armed again
      fadeState = fadeTimer = 0;
      // a negative fadeTimer is "no fade": the touch code takes taps and drags only then
      fadeTimer = -1;
      finishing = flagX = false;
      networkActive = false;
      if (playMode != 0) {
         moving = false;
         jumping = false;
         pushing = false;
         falling = false;
         opponentMoving = false;
         opponentJumping = false;
         // nobody is loaded, started, at the exit or choosing yet, and the partner has no count
         gameStarted = crateSpawned = winSent = trapOpen = victoryFlag = hasWeapon = levelComplete = readyState = false;
         flagX = fireHeld = boostFlag = pauseFlag = partnerChoseNext = replayChosen = resumeFlag = partnerChoseReplay = false;
         syncFlag = restartRequested = quitFlag = false;
         rivalTotal = 0;
      }
      stopAudio();
      assets.setPage(-1, true);
      selectedItem = -1;
      selectedActor = -1;
      itemsTaken = 0;
      collectedB = 0;
      cursorActive = false;
      inLevel = true;
      // a level is open: closing the program saves it (onHide)
      exitOpen = true;
      byte map = singleLevels[level];
      if (playMode != 0) {
         map = multiLevels[level];
      }
      String mapName;
      // File names must match scanLevels: a 1-based number zero-padded to two digits. Map 0 gives
      // "l01"/"cl01", and map 11 gives "l12"/"cl12".
      if (playMode != 0) {
         mapName = new StringBuffer().append("cl").append(map + 1).toString();
         if (map < 9) {
            mapName = new StringBuffer().append("cl0").append(map + 1).toString();
         }
      } else {
         mapName = new StringBuffer().append("l").append(map + 1).toString();
         if (map < 9) {
            mapName = new StringBuffer().append("l0").append(map + 1).toString();
         }
      }
      // Hints never show in multiplayer, whatever the option says.
      // the option is the story-text setting (item 304)
      hintsOption = difficulty2;
      showHints = hintsOption == 1 && allowHints;
      if (playMode != 0) {
         showHints = false;
      }
      if (!skipLoading) {
         initGlitter();
         reportProgress(0, 50);
      }
      if (!skipLoading) {
         reportProgress(4, 50);
         reportProgress(4, 50);
         reportProgress(4, 50);
         reportProgress(4, 50);
         reportProgress(4, 50);
      }
      if (!skipLoading) {
         for (int i = 0; i < 10; i++) {
            reportProgress(8, 100);
         }
      }
      scoringEnabled = false;
      keysEnabled = false;
      if (playMode == 0) {
         setupSingle();
         scoringEnabled = true;
         keysEnabled = true;
      } else {
         setupMulti();
      }
      // the score (and with it the level's best score) counts under this name
      bonusActive = scoringEnabled;
      loadImages(false);
      createActors(128);
      messageId = -1;
      messageIndex = 0;
      messageTimer = 0;
      moveCount = 0;
      turnCount = 0;
      this.player = allocUnit();
      opponent = allocUnit();
      // Positions are 8.8 fixed point with 256 per tile, so (768, 1280) is tile (3, 5). The
      // opponent starts one tile to the right.
      this.player.place(768, 1280, 91, 0);
      this.player.frame = 70;
      playerSide = 0;
      opponentSide = 0;
      if (playMode != 0) {
         opponent.place(this.player.posX + 256, this.player.posY, 92, 0);
         opponent.frame = 70;
         // on a new map the opponent gets its cell beside the start further on; until then it
         // takes none
         if (!restore) {
            opponent.flags = 8;
         }
         // The two sides are opposite ends of assets.playerIndex, chosen by playerSlot.
         if (playerSlot != 0) {
            playerSide = assets.playerIndex;
            opponentSide = 1 - assets.playerIndex;
         } else {
            playerSide = 1 - assets.playerIndex;
            opponentSide = assets.playerIndex;
         }
      } else {
         opponent.flags = 8;
      }
      levelTime = 0;
      if (restore) {
         loadLevel(data);
      } else {
         score = 0;
         coins = 0;
         maxHp = playerTotal = 0;
         levelTime = 0;
         loadMap(mapName, map, null);
         lives = 3;
         playerLives = lives;
         opponentLives = 3;
         stage = (byte) opponentLives;
         levelPoints = 0;
      }
      levelImage = null;
      shieldUsed = false;
      useBuffer = true;
      initLevelState();
      if (playMode != 0) {
         // the partner's count and lives, as the map (none and 3) or the save left them
         specialKills = enemyHp = rivalTotal;
         opponentLives = enemyHpDisplay = stage;
      }
      assets.prepare();
      tileWidth = readByte(tileData, 0, 2);
      tileHeight = readByte(tileData, 0, 3);
      skyParallax = tileHeight;
      viewLeft = 0;
      viewWidth = screenWidth;
      viewTop = 0;
      viewHeight = screenHeight;
      scrollX = 0;
      scrollY = 0;
      // Two extra columns and rows cover partly visible tiles at both edges while scrolling. For
      // example, 240 / 16 + 2 = 17 columns.
      viewColumns = viewWidth / tileWidth + 2;
      viewRows = viewHeight / tileHeight + 2;
      // The ratio is in 8.8 fixed point. For example, (240 << 8) / 16 = 3840, which is 15.0 tiles.
      columnScale = (viewWidth << 8) / tileWidth;
      rowScale = (viewHeight << 8) / tileHeight;
      viewTilesW = viewColumns;
      viewTilesH = viewRows;
      viewHalfW = viewWidthFixed = columnScale;
      viewHalfH = rowScale;
      viewTiles = new byte[viewRows][viewColumns];
      pathLength = viewColumns + viewRows;
      // pathBuffer holds two ints per path step, and pathFrames holds one more entry than the path
      // length.
      pathBuffer = new int[pathLength << 1];
      pathFrames = new int[pathLength + 1];
      // the path search's bound and the path followPath walks
      maxPathLength = pathLength;
      pathNodes = pathBuffer;
      cameraY = 0;
      cameraX = screenWidth >> 1;
      pathTarget = -1;
      selectedActor = -1;
      selectedItem = -1;
      pathStep = 0;
      // the player starts standing: no path to walk or being drawn, and his own cell as the goal
      pathRemaining = pathStep;
      dragging = false;
      lastTileX = this.player.posX >> 8;
      lastTileY = this.player.posY >> 8;
      setWalkTarget();
      updateCamera(this.player, true);
      updateView();
      if (!practiceMode && !restore) {
         showLevelIntro();
      }
      opponent.frame = 70;
      if (!restore) {
         if (playMode != 0) {
            // Place the opponent on the first free neighbouring cell of the player
            int x = this.player.posX + neighbourDx[0] * 256;
            int y = this.player.posY + neighbourDy[0] * 256;
            // A neighbour is accepted when its cell is 0, 1 or at least 10. If none of the four
            // qualifies, the last neighbour tried is used anyway.
            for (int i = 0; i < 4; i++) {
               x = this.player.posX + neighbourDx[i] * 256;
               y = this.player.posY + neighbourDy[i] * 256;
               int cell;
               if ((cell = cellGrid[y >> 8][x >> 8] & 0xff) >= 10 || cell == 0 || cell == 1) {
                  break;
               }
            }
            // The cast to short keeps positions within 16 bits, under 128 tiles per axis.
            opponent.posX = (short) x;
            opponent.posY = (short) y;
            int tileX = opponent.posX >> 8;
            int tileY = opponent.posY >> 8;
            // An item under the opponent's start tile is turned into its pickup form.
            itemMap[tileY][tileX] = normalizeItem(itemMap[tileY][tileX]);
         } else {
            opponent.posX = 0;
            opponent.posY = 0;
         }
         opponent.targetX = opponent.posX;
         opponent.targetY = opponent.posY;
         opponent.prevX = opponent.posX;
         opponent.prevY = opponent.posY;
         if (playMode != 0) {
            opponent.flags = 0;
            rebuildCellGrid();
         }
      }
      if (playMode != 0) {
         syncTime = -1L;
         frameStart = syncTime;
         // With slot 0 the two actors swap roles. Sprite ids are reassigned so 91 stays with
         // player and 92 with opponent.
         if (playerSlot == 0) {
            Actor first = this.player;
            this.player = opponent;
            opponent = first;
            this.player.type = 91;
            opponent.type = 92;
            // a walk's goal is this side's own cell
            lastTileX = this.player.posX >> 8;
            lastTileY = this.player.posY >> 8;
            setWalkTarget();
         }
         netThread = new NetThread(this);
         netThread.start();
      }
      resetTouchSlots();
      try {
         prepareLevel(true, restore);
      } catch (OutOfMemoryError e) {
         prepareLevel(false, restore);
      }
      loadSounds();
   }
   private void prepareLevel(boolean buffered, boolean restore){
      if (buffered) {
         createBuffer();
         renderMap(true);
      } else {
         freeBuffer();
         releaseTiles();
         useBuffer = false;
         renderMap(false);
      }
      resetTimers(false);
      resetTouchSlots();
      // The start tile is taken after any swap of player and opponent, so it belongs to whichever
      // actor is now player.
      startTileX = player.posX >> 8;
      startTileY = player.posY >> 8;
      resetFlags();
      resetKeys();
      resetCamera();
      moving = false;
      restoreDelay = 0;
      restoreBlink = 0;
      if (restore) {
         // A restored game gets a 5000 delay and 5 blinks before play resumes.
         restoreDelay = 5000;
         restoreBlink = 5;
      }
      // When continuing, energy refills from playerData row 6 and a pending shield becomes active.
      // Otherwise both shield flags clear.
      if (continuing) {
         energy = readByte(playerData, 6, 2);
         maxEnergy = energy;
         shieldActive = shieldPending;
         shieldPending = false;
      } else {
         shieldActive = false;
         shieldPending = false;
      }
      levelStartScore = score;
      levelStartCoins = coins;
      selectButton(-1);
      networkActive = playMode != 0;
      // A lost connection in multiplayer requests screen 200, but the rest of the setup still
      // runs.
      if (playMode != 0 && !connection.connected) {
         changeLevel(200, true);
      }
      levelStarted = true;
      hasWeapon = levelComplete = readyState = levelStarted;
      if (playMode == 0) {
         gameStarted = true;
         resetState();
      }
      skipLoading = false;
      loadingImage = null;
      if (showHints) {
         showHint(null, true, false, false);
      }
   }
   private static void loadSounds(){
      if (soundOption != 0) {
         AudioPlayer.preload(new String[]{"item", "hit", "hit2", "allitems", "msnd"});
      }
   }
   private void scanLevels(){
      singleLevelCount = 0;
      singleLevels = new byte[30];
      // Only existing files are listed, with gaps skipped. For example, if l01, l02 and l04 exist,
      // the list is {0, 1, 3} with a count of 3.
      for (int i = 0; i < 30; i++) {
         String name = new StringBuffer().append("l").append(i + 1).toString();
         if (i < 9) {
            name = new StringBuffer().append("l0").append(i + 1).toString();
         }
         if (ResourceLoader.store.exists(ResourceLoader.fileName(name))) {
            singleLevels[singleLevelCount++] = (byte) i;
         }
      }
      multiLevelCount = 0;
      multiLevels = new byte[30];
      for (int i = 0; i < 30; i++) {
         String name = new StringBuffer().append("cl").append(i + 1).toString();
         if (i < 9) {
            name = new StringBuffer().append("cl0").append(i + 1).toString();
         }
         if (ResourceLoader.store.exists(ResourceLoader.fileName(name))) {
            multiLevels[multiLevelCount++] = (byte) i;
         }
      }
   }
   private void initGlitter(){
      glitterCount = 0;
      glitterOn = true;
      autoPlay = glitterOn;
      keysEnabled = false;
      cursorActive = false;
      assets.setMode(-1, true);
      glitterImages = new Image[1];
      glitterImages[0] = loadImage("/gld.png");
      // Glitter is set up only when both the image and the gld_c data load.
      if (glitterImages[0] == null) {
         glitterImages = null;
      }
      glitterData = ResourceLoader.store.read("gld_c");
      if (glitterData != null && glitterImages != null) {
         glitterFrame = 0;
         glitterTime = 0;
         glitterDirX = ResourceLoader.nextInt(2);
         glitterDirY = ResourceLoader.nextInt(2);
         glitterX = new int[3];
         glitterSpeed = new int[3];
         glitterY = new int[3];
         int range = 0;
         int first;
         if ((first = readByte(glitterData, 6, 3)) > 0) {
            range = first;
         }
         int second;
         if ((second = readByte(glitterData, 6, 2)) > range) {
            range = second;
         }
         // Start offsets are centred on 0 across range and spread, and each speed is a quarter of
         // range.
         int spread = readByte(glitterData, 2, 2) >> 1;
         for (int i = 0; i < 3; i++) {
            glitterX[i] = ResourceLoader.nextInt(range) - (range >> 1);
            glitterSpeed[i] = range >> 2;
            glitterY[i] = ResourceLoader.nextInt(spread) - (spread >> 1);
         }
      }
   }
   private void createActors(int count){
      actors = new Actor[count];
      objectCount = 0;
   }
   private static void resetAutoStart(){autoStart = false;}
   
   private void resetKeys(){heldKey = 0;lastKey = 0;keyHandled = true;releasePending = false;}
   protected final void keyPressed(int code){
      // The key goes to Engine and then ListScreen first, and either one can consume it.
      int keyCode=BaseCanvas.mapKey(code);
      handleResume();
      
      if(Engine.handleKeyPress(keyCode))
         return;
   
      if(ListScreen.activate(keyCode))
         return;
      
      lastKey=keyCode;
   
      // Special codes fold onto digit codes: -1/-2/-3/-4 become 50/56/52/54, -5 and -6 become 53,
      // and -7 becomes the soft key.
      switch (keyCode){
         case -1:
            keyCode=50;
            break;
         case -2:
            keyCode=56;
            break;
         case -3:
            keyCode=52;
            break;
         case -4:
            keyCode=54;
            break;
         case -6:
         case -5:
            keyCode=53;
            break;
         case -7:
            keyCode=softKeyCode;
            break;
      }
      
      // '*' (42), '0' (48) and the soft key set specialKeyPressed. Every other key sets dirty.
      if (keyCode != 42 && keyCode != softKeyCode && keyCode != 48){
         dirty=true;
         specialKeyPressed=false;
      }
      else{
         specialKeyPressed=true;
         dirty=false;
      }

      keyHandled=false;
      // previousKey keeps the previous key, and heldKey holds the new one until processKey
      // handles it.
      previousKey = heldKey;
      heldKey = keyCode;
   
      try {
         // keyDown is indexed from 35, the '#' code. Codes outside the array are silently ignored.
         keyDown[keyCode-35] = true;
      }catch (Exception ex){}
   }
   /**
    * Unlike keyPressed, this skips mapKey, Engine and ListScreen. actionPending makes processKey
    * release the key right after handling it.
    */
   final void performAction(int keyCode){
      this.lastKey=keyCode;
      
      switch (keyCode){
         case -1:
            keyCode=50;
            break;
         case -2:
            keyCode=56;
            break;
         case -3:
            keyCode=52;
            break;
         case -4:
            keyCode=54;
            break;
         case -6:
         case -5:
            keyCode=53;
            break;
         case -7:
            keyCode=softKeyCode;
            break;
      }
      
      if(keyCode!=42 && keyCode!=softKeyCode && keyCode!=48){
         dirty=true;
         specialKeyPressed=false;
      }
      else{
         specialKeyPressed=true;
         dirty=false;
      }

      keyHandled=false;
      previousKey = heldKey;
      heldKey = keyCode;
      
      try {
         keyDown[keyCode-35]=true;
      }catch (Exception ex){}
      
      actionPending=true;
   }
   
   protected final void keyReleased(int code){
      int keyCode=BaseCanvas.mapKey(code);
   
      if(Engine.handleKeyRelease())
         return;
   
      if(ListScreen.consumeAction())
         return;
   
      switch (keyCode){
         case -1:
            keyCode=50;
            break;
         case -2:
            keyCode=56;
            break;
         case -3:
            keyCode=52;
            break;
         case -4:
            keyCode=54;
            break;
         case -6:
         case -5:
            keyCode=53;
            break;
         case -7:
            keyCode=softKeyCode;
            break;
      }

      try {
         keyDown[keyCode-35] = false;
      }catch (Exception ex){}

      // If the press has not been processed yet, clearing heldKey waits so that a quick tap is
      // still seen once.
      if(keyHandled)
         heldKey = 0;
      else releasePending = true;
   }
   private void simulateKeyRelease(int keyCode){
      switch (keyCode){
         case -1:
            keyCode=50;
            break;
         case -2:
            keyCode=56;
            break;
         case -3:
            keyCode=52;
            break;
         case -4:
            keyCode=54;
            break;
         case -6:
         case -5:
            keyCode=53;
            break;
         case -7:
            keyCode=softKeyCode;
            break;
      }

      try {
         keyDown[keyCode-35] = false;
      }catch (Exception ex){}

      if(keyHandled)
         heldKey = 0;
      else releasePending = true;
   }
   private final void processKey()
   {
      keyHandled = true;

      // The splash screen ends only on key 53, and only after dialogTimer is non-negative and
      // animOffset is 0.
      if (firstFrame)
      {
         if (heldKey == 53)
         {
            if (dialogTimer >= 0 && animOffset == 0)
            {
               logoImage = null;
               panelImageTop = null;
               panelImageBottom = null;
               firstFrame = false;
               resetKeys();
               resetFlags();
               restart();
            }
         }
      }
      else if (helpVisible)
      {
         // In help, key 35 closes the connection. It leaves the level only if the intro has not
         // finished.
         if (heldKey == 35)
         {
            connection.close();
            
            if(!introDone)
               changeLevel(200,false);
         }
      }
      else if (cooldown > 0)
      {
         onKey(heldKey);
      }
      else if(cursorActive)
      {
         handleKey(heldKey);
      }
      else
      {
         handleKey(heldKey, false);
      }
      previousKey=heldKey;
      if(actionPending){simulateKeyRelease(lastKey);actionPending=false;}
   }
   /**
    * A release that arrived before processing clears heldKey only after the key has been
    * handled.
    */
   private final void processInput(){processKey();if (releasePending){heldKey = 0;releasePending=false;}}
   private void killActor(Actor actor)
   {
      // State 3 makes a repeat call do nothing, so collectedB drops only once per actor.
      if(actor.state==3)return;
      
      actor.state=3;actor.frame=57;actor.animFrame=0;actor.animTimer=10;
      // The cells at the previous, current and destination positions are all freed. After this the
      // three positions collapse onto the current one.
      int tx=actor.prevX>>8,ty=actor.prevY>>8;
      cellGrid[ty][tx]=0;
      tx=actor.posX>>8;ty=actor.posY>>8;
      cellGrid[ty][tx]=0;
      tx=actor.targetX>>8;ty=actor.targetY>>8;
      cellGrid[ty][tx]=0;
      actor.targetX=actor.posX;actor.targetY=actor.posY;
      actor.prevX=actor.posX;actor.prevY=actor.posY;
      collectedB--;
      setVolume(1);
   }
    byte[][] mapTiles;
    byte[][] overlayTiles;
    int playerTotal;
    int[] levelTextStarts;
    int globalState;
    boolean controlsEnabled;
    byte inputOrder;
    int collectedA;
    int             elapsedTicks;
    int difficulty3;
    int stunTime;
    static boolean               autoPlay;
    byte[] cacheData;
    Image[] cacheImages;
    /**
     * Indexed [y][x]. Cell types seen here are 0 (free), 1, 2 (also forced on the map border), 11
     * and 13. For cells above 10, the bits above the low byte are read as an index into actors.
     */
    int[][] collisionGrid;
    int mapGridHeight;
    int mapGridWidth;
    int playerLives;
    int keyPriority;
    int rivalTotal;
    int opponentHitCooldown;
    int rivalKeyPriority;
    int playerHitCooldown;
    /**
     * Clears the object's cells at its current, old and destination positions. Positions are 256
     * units per cell, so posX 1280 is cell 5. The slot is left null rather than compacted, and
     * objectCount goes down by one.
     */
    private void removeObjectAt(int index) {
        Actor object;
        if ((object = actors[index]).type == 13) {
        	int bombX = object.posX >> 8;
        	int bombY = object.posY >> 8;
        	// A type 13 object only clears its cells while its current cell still carries type 13
        	// in the low byte; otherwise the grid is left untouched.
        	if ((collisionGrid[bombY][bombX] & 0xff) == object.type) {
        		collisionGrid[bombY][bombX] = 0;

        		int oldX = object.prevX >> 8;
        		int oldY = object.prevY >> 8;
        		collisionGrid[oldY][oldX] = 0;

        		int destX = object.targetX >> 8;
        		int destY = object.targetY >> 8;
        		collisionGrid[destY][destX] = 0;
        	}
        } else {
        	int oldX = object.prevX >> 8;
        	int oldY = object.prevY >> 8;
        	collisionGrid[oldY][oldX] = 0;

        	int x = object.posX >> 8;
        	int y = object.posY >> 8;
        	collisionGrid[y][x] = 0;

        	int destX = object.targetX >> 8;
        	int destY = object.targetY >> 8;
        	collisionGrid[destY][destX] = 0;
        }
        object.state = 8;
        object.flags |= 8;
        actors[index] = null;
        
       objectCount--;
    }
    
    private void removeObject(Actor object) {
    	
        // removal leaves null slots, so an actor can lie at or past objectCount
        for (int i = 0; i < actors.length; ++i) {
            if (actors[i] == object) {
                removeObjectAt(i);
                
                return;
            }
        }
    }
    
    /**
     * Collection is refused while globalState is set, while the object is already finished (state
     * 3 or flag 8), or during the 4000 cooldown of the matching counter. In playMode 0, playerHitCooldown
     * blocks every type.
     */
    private void collectItem(Actor object, boolean silent) {
    	if (playMode == 0)
    	{
	    	if ((globalState != 0) || 
	    		(object.state == 3) || 
	    		((object.flags & 8) > 0) ||
	    		(playerHitCooldown >= 0) ) return;
    	} else
    	{
	    	if ((globalState != 0) || 
	    		(object.state == 3) || 
	    		((object.flags & 8) > 0) ) return;
	    	if ((object.type == 91 && playerHitCooldown >= 0) ||
	    		(object.type == 92 && opponentHitCooldown >= 0) ) return;
    	}
    	
    	// Type 92 counts down stage; every other type counts down playerLives and bumps
    	// collectedCount. The sound plays only while something is still left.
    	if (object.type == 92)
    	{
    		stage--;
    		opponentLives = enemyHpDisplay = stage;
    		if (stage > 0)		if (!silent) playSound(2);
    	} else
    	{
    		playerLives--;
    		lives = livesLeft = displayScore = playerLives;
    		collectedCount++;
    		if (playerLives > 0)	if (!silent) playSound(2);
    	}
    	
    	// While items remain, the cooldown restarts at 4000 with a 23-tick stun. In playMode 0
    	// either counter is enough; otherwise each type uses its own cooldown and timer.
    	if (playerLives > 0 || stage > 0)
    	{
	    	if (playMode == 0)
    		{
	    		playerHitCooldown = 4000;
	    		cooldown2 = playerHitCooldown;
	    		playAlert();
	    		stunTime = 23;
	
	    	} else
	    	{
	    		if (object.type == 91 && playerLives > 0)
	    		{
		    		playerHitCooldown = 4000;
		    		playAlert();
					stunTime = 23;
	    		} else 
	    		if (object.type == 92 && stage > 0)
	    		{
	    			opponentHitCooldown = 4000;
	    			playAlert();
	    			hitTimer = 23;
	    		}
	    	}
    	}
    	// The last item of its kind switches the object to state 3, which also makes later calls
    	// return early.
    	if (object.type == 91     &&   playerLives < 1 ||
    			object.type == 92   &&     stage < 1)
    		{
    			object.state = 3;
    			object.frame = 78;
    			object.animTimer = 4;
    			object.animFrame = 0;
    			playAlert();
    		}
    }
    
    /**
     * Layout: width and height bytes plus one unused byte, then 3-byte records (x, y, code). The
     * header counts as record 0, so 30 bytes give 9 records, and bytes past a multiple of 3 are
     * ignored. Grids get one spare row and column. Returns the offset just after the last record.
     */
    private int loadMap(String fileName, int mapId, byte[] preloaded) {
        byte[] data = preloaded;
        if (preloaded == null)
            data = ResourceLoader.loader.loadBytes(fileName);
        int i = 0;
        
        final byte w = data[0];
        final byte h = data[1];
        i += 3;
        mapGridWidth = w + 1;
        mapGridHeight = h + 1;
        collisionGrid = new int[mapGridHeight][mapGridWidth];
        mapTiles = new byte[mapGridHeight][mapGridWidth];
        overlayTiles = new byte[mapGridHeight][mapGridWidth];
        for (int y = 0; y < mapGridHeight; ++y) {
            for (int x = 0; x < mapGridWidth; ++x) {
                collisionGrid[y][x] = 0;
                mapTiles[y][x] = 0;
                overlayTiles[y][x] = 0;
            }
        }
        final int len = data.length / 3;
        
        for (int j = 1; j < len; ++j) {
            final int x = data[i++] & 0xff;
            final int y = data[i++] & 0xff;
            final int code = data[i++] & 0xff;
            // Codes 7 to 74 are drawn as base tiles. Codes 0 to 6 and 75 and above get their tile
            // value from the encoding below.
            if (code < 75 && code >= 7)
        		mapTiles[y][x] = (byte)code;
            
            if (code == 0) continue;
            
            // Anything on the outer frame becomes solid type 2, whatever its code.
            if (y == 0 || x == 0 || y >= h - 1 || x >= w - 1)
            {
            	collisionGrid[y][x] = 2;
            } else
            if (code < 7)
            {
            	// A cell already holding type 2 or higher keeps it, so a second code 1 to 6 record
            	// on the same cell spawns no extra actor.
            	if (collisionGrid[y][x] > 1) continue;
                
                Actor o = allocUnit();
                o.init(x << 8, y << 8, 11, 2);
        		o.frame = (byte)(code - 1);
                mapTiles[y][x] = encodeTile(mapTiles[y][x]);
                collisionGrid[y][x] = 11;
            }
            else if (code < 23)
            {
            	collisionGrid[y][x] = 2;
            }
            else if (code < 69)
            {
            	collisionGrid[y][x] = 1;
            }
            else if (code < 75)
            {
            	collisionGrid[y][x] = 0;
            }
            else if (code < 90)
            {
            	collisionGrid[y][x] = 0;
                overlayTiles[y][x] = (byte)code;
                mapTiles[y][x] = encodeTile(mapTiles[y][x]);

                // Only overlay codes 76 to 87 also spawn an actor; 75, 88 and 89 are overlay only.
                if (code >= 76 && code < 88)
                {
	                Actor o = allocUnit();
	                o.init(x << 8, y << 8, 15, 0);
	                o.frame = (byte)code;
	            }
            }
        }
        
        // second pass over the same records: actors and start positions
        int pos = 3;
        for (int j = 1; j < len; ++j) {
            final int x = data[pos++] & 0xff;
            final int y = data[pos++] & 0xff;
            final int code = data[pos++] & 0xff;
            
            // Codes 100 to 149 give type 13 blocks with even animations, for example code 103
            // gives 6. This matches the frame pair taken in loadTileImages. Each block raises
            // maxHp once per cell.
            if (code >= 100 && code < 150) {
                if (collisionGrid[y][x] != 13) {
                    Actor o = allocUnit();
                    o.init(x << 8, y << 8, 13, 2);
                    o.frame = (byte)((code - 100) << 1);
                    mapTiles[y][x] = encodeTile(mapTiles[y][x]);
                    maxHp++;
                    collisionGrid[y][x] = 13;
                }
                continue;
            }
        
            // Tile-unit coordinates for init, 256 per cell.
            final int worldX = x << 8, worldY = y << 8;
            switch (code) {
                case 150: {
                    player.posX = (short) (x << 8);
                    player.posY = (short) (y << 8);
                    player.targetX = player.posX;
                    player.targetY = player.posY;
                    player.prevX = player.posX;
                    player.prevY = player.posY;
                } break;
                case 151: {
                    Actor o = allocUnit();
                    o.init(worldX, worldY, 52, 0);
                    o.frame = 44;
                    o.animTimer = 0;
                    o.animFrame = 0;
                    collectedA++;
                } break;
                case 152: {
                    Actor o = allocUnit();
                    o.init(worldX, worldY, 51, 0);
                    o.frame = 46;
                    o.animTimer = 0;
                    o.animFrame = 0;
                    collectedA++;
                } break;
                case 153: {
                    Actor o = allocUnit();
                    o.init(worldX, worldY, 50, 0);
                    o.frame = 48;
                    o.animTimer = 0;
                    o.animFrame = 0;
                    collectedA++;
                } break;
                case 154: {
                    Actor o = allocUnit();
                    o.init(worldX, worldY, 18, 0);
                } break;
                case 155: {
                    Actor o = allocUnit();
                    o.init(worldX, worldY, 53, 0);
                    o.frame = 124;
                    o.animTimer = 0;
                    o.animFrame = 0;
                    collectedA++;
                } break;
                case 156: {
                    Actor o = allocUnit();
                    o.init(worldX, worldY, 20, 0);
                } break;
                case 157: {
                    Actor o = allocUnit();
                    o.init(worldX, worldY, 54, 0);
                    o.frame = 108;
                    o.animTimer = 0;
                    o.animFrame = 0;
                    collectedA++;
                } break;
                case 158: {
                    Actor o = allocUnit();
                    o.init(worldX, worldY, 19, 0);
                } break;
                case 159: {
                    Actor o = allocUnit();
                    o.init(worldX, worldY, 55, 0);
                    o.frame = -116;
                    o.animTimer = 0;
                    o.animFrame = 0;
                    collectedA++;
                } break;
                case 160: {
                    // mark the actor standing on this cell, or spawn a new one
            		int collisionType = collisionGrid[y][x] & 0xff;
            		int collisionObj = collisionGrid[y][x] >> 8;
                	boolean hasObj = false;
                	for (int j1 = 0; j1 < actors.length; j1++)
                	{
                		Actor o;
                		if ((o = actors[j1]) != null)
                		{
                			int objX = o.posX >> 8;
                			int objY = o.posY >> 8;
                			if (objX == x && objY == y)
                			{
                                o.flags |= 0x80;
                				hasObj = true;
                                break;
                            }
                		}
                	}

                	if (!hasObj)
                	{
                		// Nothing stands on the cell but the grid names an actor there, so that
                		// actor is marked instead of spawning a new one.
                		if (collisionType > 10)
                		{
	                		Actor o = actors[collisionObj];
                            o.flags |= 0x80;
                			break;
                		}
	        			Actor o = allocUnit();
		                o.init(worldX, worldY, 20, 128);
                	}
                } break;
                // Skips the tile encoding below, so unknown codes leave the tile unchanged.
                default:
                	continue;
            }

            mapTiles[y][x] = encodeTile(mapTiles[y][x]);
        }
        
        // Only on a fresh load of map 22: the top row from column 1 to w-2 repeats the tile at
        // column 1.
        if (mapId == 22 && preloaded == null) {
        	byte tile = mapTiles[0][1];
        	for (int x = 1, c = w - 1; x < c; x++)
        		mapTiles[0][x] = tile;
        }
        // collectedB starts equal to the number of pickups just placed.
        collectedB = collectedA;
        return pos;
    }
    /**
     * Rows are grouped into blocks ended by an "[END]" row. levelTextStarts[k] is the first row of
     * block k, so rows 0 to 2 plus "[END]" at row 3 give {0, 4}. The last entry points just past
     * the final marker.
     */
    private void loadLevelTexts() {
        levelTexts = ResourceLoader.loadStrings("lvld_s");
        int count = 0;
        for (int i = 0; i < levelTexts.length; i++) {
            if (levelTexts[i][0].compareTo("[END]") == 0) {
                count++;
            }
        }
        levelTextStarts = new int[count + 1];
        levelTextStarts[0] = 0;
        int next = 1;
        for (int i = 0; i < levelTexts.length; i++) {
            if (levelTexts[i][0].compareTo("[END]") == 0) {
                levelTextStarts[next++] = i + 1;
            }
        }
        // showText and startTextLevel read the same table and starts under these names
        levelLines = levelTexts;
        levelOffsets = levelTextStarts;
    }
    /**
     * Order matters: loadEffectImages reads the tile grids and loadTileImages reads actors, so
     * both need the level already built.
     */
    private void loadGameImages() {
        loadEffectImages();
        loadTileImages();
        if (barImages == null) {
            barImages = new Image[5];
            for (int i = 0; i < barImages.length; i++) {
                barImages[i] = loadImage("/gi" + i + ".png");
            }
            barData2 = ResourceLoader.loader.loadBytes("gi_c");
        }
        if (doorFrames == null) {
            doorFrames = new Image[1];
            doorFrames[0] = loadImage("/gi_fnt.png");
            barLabelData = ResourceLoader.loader.loadBytes("gi_fnt_c");
        }
        if (gaImages == null) {
            gaImages = new Image[2];
            for (int i = 0; i < gaImages.length; i++) {
                gaImages[i] = loadImage("/gfx_ga" + i + ".png");
                // One missing gfx_ga sheet drops the whole array, so null means the set is not
                // present.
                if (gaImages[i] == null) {
                    gaImages = null;
                    break;
                }
            }
        }
        if (gaData == null) {
            gaData = ResourceLoader.loader.loadBytes("gfx_ga_c");
        }
        if (bonusFrames == null) {
            bonusFrames = new Image[1];
            bonusFrames[0] = loadImage("/gfx_rocks.png");
        }
        if (bonusFrameBytes == null) {
            bonusFrameBytes = ResourceLoader.loader.loadBytes("gfx_rocks_c");
        }
        if (backgroundImage == null) {
            backgroundImage = loadImage("/bt0.png");
        }
        if (bulletFrames == null) {
            bulletFrames = new Image[1];
            bulletFrames[0] = loadImage("/gfx_i.png");
        }
        if (bulletFrameBytes == null) {
            bulletFrameBytes = ResourceLoader.loader.loadBytes("gfx_i_c");
        }
        if (coinFrames == null) {
            coinFrames = new Image[1];
            coinFrames[0] = loadImage("/gfx_hup.png");
            if (coinFrames[0] == null) {
                coinFrames = null;
            }
        }
        if (coinFrameBytes == null) {
            coinFrameBytes = ResourceLoader.loader.loadBytes("gfx_hup_c");
        }
    }
    private void loadTileImages() {
        if (gamePartData == null) {
            gamePartData = loadShortResource("gfx_g_c");
        }
        // which of the gfx_g sheets this level needs
        int[] needed = {0, 1, 0, 0, 1, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        if (playMode != 0) {
            needed[15] = 1;
            needed[16] = 1;
        }
        byte blockAnimation = -1;
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null) {
                Actor actor;
                if ((actor = actors[i]).type == 13) {
                    if (blockAnimation < 0) {
                        blockAnimation = actor.frame;
                    }
                } else if (actor.type == 54) {
                    needed[12] = 1;
                } else if (actor.type == 55) {
                    needed[14] = 1;
                } else if (actor.type == 53) {
                    needed[13] = 1;
                } else if (actor.type != 50 && actor.type != 51 && actor.type != 52) {
                    if (actor.type == 18 || actor.type == 19 || actor.type == 20 || (actor.flags & 0x80) == 128) {
                        needed[3] = 1;
                    }
                } else {
                    needed[2] = 1;
                }
            }
        }
        // Sheet 5 is loaded whenever any of sheets 2, 12, 13 or 14 is.
        if (needed[12] != 0 || needed[14] != 0 || needed[13] != 0 || needed[2] != 0) {
            needed[5] = 1;
        }
        if (gamePartImages == null) {
            gamePartImages = new Image[17];
        }
        // Sheet 0 is only opened to cut the two block frames, and is released again right after.
        gamePartImages[0] = loadImage("/gfx_g0.png");
        blockFrames = new Image[2];
        blockFrameShorts = new short[14];
        // Uses the animation of the first type 13 actor found and the frame after it. With no
        // blocks, both frames stay null.
        if (blockAnimation >= 0) {
            blockFrames[0] = extractFrame(gamePartImages, gamePartData, blockAnimation, blockFrameShorts, 0);
            blockFrames[1] = extractFrame(gamePartImages, gamePartData, blockAnimation + 1, blockFrameShorts, 1);
        }
        gamePartImages[0] = null;
        for (int i = 1; i < 17; i++) {
            if (needed[i] != 0 && gamePartImages[i] == null) {
                gamePartImages[i] = loadImage("/gfx_g" + i + ".png");
            }
        }
    }
    private void loadEffectImages() {
        int[] needed = new int[7];
        for (int i = 0; i < 7; i++) {
            needed[i] = 0;
        }
        if (effectData2 == null) {
            effectData2 = ResourceLoader.loader.loadBytes("gfx_e_c");
        }
        for (int y = 0; y < mapGridHeight; y++) {
            for (int x = 0; x < mapGridWidth; x++) {
                int tile;
                if ((tile = mapTiles[y][x] & 0xff) > 0) {
                    // Byte 6 of a tile's 7-byte record names its gfx_e sheet (0 to 6). Tile values
                    // are 1-based, hence tile - 1.
                    needed[frameField(effectData2, tile - 1, 6)] = 1;
                }
                int overlay;
                if ((overlay = overlayTiles[y][x] & 0xff) > 0) {
                    needed[frameField(effectData2, overlay - 1, 6)] = 1;
                }
            }
        }
        // Each needed sheet is loaded once, also for a later level; the record patch below runs
        // with sheet 0, so the cached effectData2 is patched once.
        if (effectImages2 == null) {
            effectImages2 = new Image[8];
        }
        for (int i = 0; i < 7; i++) {
            if (needed[i] != 0 && effectImages2[i] == null) {
                effectImages2[i] = loadImage("/gfx_e" + i + ".png");
                if (i == 0) {
                    byte[] frame = new byte[7];
                    // Frame 74 is cut from sheet 0 before sheet 0 is replaced by its copy, and
                    // is stored as sheet 7.
                    effectImages2[7] = extractFrame(effectImages2, effectData2, 74, frame, 0);
                    frame[6] = 7;
                    // record of frame 74 (7 bytes per frame) now points at sheet 7
                    for (int j = 0; j < 7; j++) {
                        // 74 × 7 = 518, the start of frame 74's record.
                        effectData2[518 + j] = frame[j];
                    }
                }
                // Sheets 0 to 5 are replaced by copies; sheet 6 stays as loaded.
                if (i < 6) {
                    effectImages2[i] = copyImage(effectImages2[i]);
                }
            }
        }
    }
    
    static final Image loadImage(String path) {
        return createImageSafe(path);
    }
    /**
     * Any exception while creating the image yields null, so callers test for null.
     */
    private static Image createImageSafe(String path) {
        Image im = null;
        try {
            im = ImageFactory.createImage(path);
        } catch (Exception e) {
        }
        return im;
    }
    static final Image loadImageOrJpg(String path) {
        String p = ImageFactory.resolvePath(path);
        Image im = createImageSafe(p);
        // Swaps the last three characters of the path, so "/bg.png" is retried as "/bg.jpg".
        if (im == null) im = createImageSafe(p.substring(0, p.length() - 3) + "jpg");
        return im;
    }
    
    /**
     * Reads a saved game. The header is levelIndex, width, height, difficulty3, collectedA and
     * collectedB. Without a record nothing changes.
     */
    private void loadLevel(byte[] saved) {
        byte[] data = saved;
        if (saved == null) {
        	if (playMode == 0)
        		data = ResourceLoader.loadRecord("buratino_sp");
        	else data = ResourceLoader.loadRecord("buratino_mp");
        }
        if (data == null) return;
        
        byte sx, sy;
       int idx = 0;
       levelIndex = data[idx++];
        sx = data[idx++];
        sy = data[idx++];
        difficulty3 = data[idx++];
        collectedA = data[idx++];
        collectedB = data[idx++];
       
        mapGridWidth = sx + 1;
        mapGridHeight = sy + 1;
        collisionGrid = null;
       mapTiles = null;
       overlayTiles = null;

      collisionGrid = new int[mapGridHeight][mapGridWidth];
       mapTiles = new byte[mapGridHeight][mapGridWidth];
       overlayTiles = new byte[mapGridHeight][mapGridWidth];
    for (int y = 0; y < sy; ++y) {
    	for (int x = 0; x < sx; ++x) {
    		byte a;
    		// Values 10 and below are stored straight into the grid. Larger ones are actor types
    		// followed by a little-endian 16-bit id, so bytes 0x34 0x12 give 0x1234.
    		if ( (a = data[idx++]) > 10)
    		{
                int elemID = data[idx++] & 0xff | (data[idx++] & 0xff) << 8;
            	// Extra bytes depend on type: three for 50 to 59, one for 11 and 13, none
            	// otherwise. Types 91 and 92 consume their id but create no actor.
            	if (a >= 50 && a < 60) {
            		Actor o = allocUnit();
            		o.init(x << 8, y << 8, a, elemID);
            		o.frame = data[idx++];
            		o.animFrame = data[idx++];
            		o.animTimer = data[idx++];
                } else if (a != 13 && a != 11) {
                	if (a != 91 && a != 92) {
                		Actor o = allocUnit();
                		o.init(x << 8, y << 8, a, elemID);
                	}
                } else {
            		Actor o = allocUnit();
            		o.init(x << 8, y << 8, a, elemID);
            		o.frame = data[idx++];
                }
            } else
            	collisionGrid[y][x] = a;
          }
    }
    
    
    for (int y = 0; y < sy; ++y) {
      	for (int x = 0; x < sx; ++x) {
      		mapTiles[y][x] = data[idx++];
             overlayTiles[y][x] = data[idx++];
	 }}

    // Each record holds x, y and a little-endian 16-bit id.
    initUnit(player, data[idx++], data[idx++], data[idx++] & 0xff | (data[idx++]& 0xff) << 8);
    initUnit(opponent, data[idx++], data[idx++], data[idx++] & 0xff | (data[idx++]& 0xff) << 8);


    if (playMode != 0)
    {
    	// With inputOrder 0 the same byte positions go to the opposite fields: keyPriority is
    	// swapped with rivalKeyPriority, and playerLives/playerTotal are swapped with
    	// stage/rivalTotal.
    	if (inputOrder != 0)
    	{
            keyPriority = data[idx++];
            rivalKeyPriority = data[idx++];
            playerLives = data[idx++];
            playerTotal = ResourceLoader.readInt(data, idx);
            idx += 4;
            stage = data[idx++];
            rivalTotal = ResourceLoader.readInt(data, idx);
            idx += 4;
    	}
    	else
    	{
            rivalKeyPriority = data[idx++];
            keyPriority = data[idx++];
            stage = data[idx++];
            rivalTotal = ResourceLoader.readInt(data, idx);
            idx += 4;
            playerLives = data[idx++];
            playerTotal = ResourceLoader.readInt(data, idx);
            idx += 4;
    	}
    } else
    {
        keyPriority = data[idx++];
        rivalKeyPriority = data[idx++];
        playerLives = data[idx++];
        playerTotal = ResourceLoader.readInt(data, idx);
        idx += 4;
        stage = data[idx++];
        rivalTotal = ResourceLoader.readInt(data, idx);
        idx += 4;
    }
    
    
    // score, maxHp and elapsedTicks are 4 bytes each and close the record.
    score = ResourceLoader.readInt(data, idx);
    idx += 4;
    maxHp = ResourceLoader.readInt(data, idx);
    idx += 4;
    elapsedTicks = ResourceLoader.readInt(data, idx);
    // the names saveProgress writes these under (lives and the player's count join in initLevelState)
    barType = keyPriority;
    bottomY = rivalKeyPriority;
    enemyHpDisplay = stage;
    enemyHp = rivalTotal;
      
    }
    

    private void loadLevelAssets() {
        if (dustImages == null) {
            dustImages = new Image[2][1];
            dustImages[0][ 0] = GameCanvas.loadImage("/gfx_dust0.png");
            dustImages[1][ 0] = GameCanvas.loadImage("/gfx_dust1.png");
            for (int i = 0; i<dustImages.length; i++)
                if (dustImages[i][0] == null) {
                	dustImages = null;
                    break;
                }
        }
        if (dustData == null)
            dustData = ResourceLoader.loader.loadBytes("gfx_dust_c");
        if (decorImages == null) {
            decorImages = new Image[2];
            if (playMode == 0)
            {
            	if (assets.listArrows != null && assets.listArrows[0] != null)
            		decorImages[0] = assets.listArrows[0]; 
            	else decorImages[0] = GameCanvas.loadImage("/mla.png");
	            decorImages[1] = null;
            }
            else
            {
            	if (assets.arrowImages != null && assets.arrowImages[0] != null)
            		decorImages[0] = assets.arrowImages[0]; 
            	else decorImages[0] = GameCanvas.loadImage("/hia.png");
	            decorImages[1] = GameCanvas.loadImage("/hia2.png");
            }
            // single player has no second image
            for (int i = 0; i < (playMode == 0 ? 1 : decorImages.length); i++)
                if (decorImages[i] == null) {
                    decorImages = null;
                    break;
                }
        }
        if (barData == null) {
            if (playMode == 0)
            		barData = ResourceLoader.loader.loadBytes("bar_s_c");
            else barData = ResourceLoader.loader.loadBytes("bar_ss_c");
        }

        if (effectImages == null) {
            effectImages = new Image[1];
            for (int i = 0; i<1; i++) {
                effectImages[i] = GameCanvas.loadImage("/gfx_oa.png");
                if (effectImages[i] == null) {
                	effectImages = null;
                    break;
                }
            }
            // effectData is only loaded together with its sheet.
            if (effectImages != null)
                effectData = ResourceLoader.loader.loadBytes("gfx_oa_c");
        }
        if (osImages == null) {
            osImages = new Image[1];
            osImages[0] = GameCanvas.loadImage("/gfx_os.png");
            if (osImages[0] == null) {
            	osImages = null;
            }
        }
        if (enemyData == null)
            enemyData = ResourceLoader.loader.loadBytes("gfx_os_c");

        background = null;
                if (background == null && backgroundCount > 0) {
                    // Defaults to levelIndex % 12 + 1, and lvlbgs overrides it when it has an
                    // entry for this level. An out-of-range id falls back to levelIndex %
                    // backgroundCount + 1. Ids are 1-based: level 14 with no table entry and 5
                    // backgrounds gives id 3, which is name 2.
                    int bgid = levelIndex % 12 + 1;
                    
                    byte[] lvlbgs = ResourceLoader.loader.loadBytes("lvlbgs");
                    if (levelIndex<lvlbgs.length)
                    	bgid = lvlbgs[levelIndex];
                    if (bgid>backgroundCount) bgid = levelIndex% backgroundCount + 1;
                    if (backgroundCount==1) bgid = 1;
                    background = GameCanvas.loadImage(backgroundNames[bgid - 1]);
                    background = copyImage(background);
                }
    }
    
    /**
     * Reads big-endian pairs, so 0x01 0x02 gives 258. An odd trailing byte is dropped.
     */
    private static short[] bytesToShorts(byte buf[], int ofs, int len) {
        if (buf == null) return null;
        short[] out = new short[len >> 1];
        for (int i = 0; i < (len >> 1); i++)
            out[i] = (short)(((buf[ofs++] & 0xff) << 8) + (buf[ofs++] & 0xff));
        return out;
    }
    static final short[] loadShortResource(String name) {
        byte[] in = ResourceLoader.loader.loadBytes(name);
        return bytesToShorts(in, 0, in.length);
    }
    
    private void resetState() {
        controlsEnabled = true;
        cursorActive = false;
        autoPlay = false;
        
        cacheImages = null;
        cacheData = null;
        cacheIndex = null;
        cacheFlags = null;
        cacheOffsets = null;
    }
    
    private void clearCaches() {
        cacheImages = null;
        cacheData = null;
        cacheIndex = null;
        cacheFlags = null;
        cacheOffsets = null;
    }
    /**
     * Does nothing unless autoPlay is set. Progress is capped at 100, and the sleep is delay + 1
     * ms, so a delay of 0 still yields. Interruptions are ignored.
     */
    private static void reportProgress(int step, long delay) {
        if (!autoPlay) {
            return;
        }
        progress += step;
        if (progress > 100) {
            progress = 100;
        }
        instance.waitFrame();
        try {
            Thread.sleep(delay + 1L);
        } catch (Exception e) {
        }
    }
   int pushDelay;
   boolean wasPaused;
   int movesSinceScore;
   boolean bonusActive;
   boolean dangerFlag;
   int keyIndex;
   boolean connected;
   boolean partnerReady;
   Image bufferImage;
   int bufferMode;
   int animTimerA;
   int animTimerB;
   static boolean frameEndedSincePress;
   int fadeState;
   int fadeDirection;
   boolean destroyed;
   static boolean touchContact;
   static boolean touchPressed;
   static boolean touchReleased;
   int idleTicks;
   /**
    * On null input, out-of-memory or any other failure, the original image is returned. The copy
    * is mutable, and transparent pixels come out black. Anchor 20 is TOP|LEFT.
    */
   static final Image copyImage(Image img) {
      if (img == null) {
         return img;
      }

      try {
         Image copy;
         try {
            copy = Image.createImage(img.getWidth(), img.getHeight());
            Graphics g2 = copy.getGraphics();
            g2.setClip(0, 0, img.getWidth(), img.getHeight());
            g2.setColor(0);
            g2.fillRect(0, 0, img.getWidth(), img.getHeight());
            g2.drawImage(img, 0, 0, 20);
         } catch (OutOfMemoryError e) {
            return img;
         }

         return copy;
      } catch (Exception e) {
         return img;
      }
   }
   private void handleKey(int key) {
      if (this.skipFrame) {
         return;
      }

      if (this.assets.currentScreen == 1200) {
         // On screen 1200, any key that follows '#' is handled as -7.
         if (this.lastKey == 35) {
            key = -7;
         }

         // records key presses and toggles flags once a full code sequence has been entered
         if (!this.keyLocked) {
            this.keyLocked = true;
            // A negative keyIndex stops recording. An index already at 5 or more switches
            // recording off.
            if (this.keyIndex >= 0) {
               if (this.keyIndex >= 5) {
                  this.keyIndex = -1;
               } else {
                  keyBuffer[this.keyIndex++] = key;
                  if (matchesPrefix(cheatCodeA, this.keyIndex) || matchesPrefix(cheatCodeB, this.keyIndex) || matchesPrefix(cheatCodeC, this.keyIndex)) {
                     if (this.keyIndex >= 5) {
                        if (matchesPrefix(cheatCodeA, this.keyIndex)) {
                           if (!debugMode) {
                              gameActive = !gameActive;
                           }

                           this.keyIndex = 0;
                        } else if (matchesPrefix(cheatCodeB, this.keyIndex)) {
                           showFrameTime = !showFrameTime;
                           this.keyIndex = 0;
                        } else if (matchesPrefix(cheatCodeC, this.keyIndex)) {
                           this.keyIndex = 0;
                        }
                     }
                  } else {
                     this.keyIndex = 0;
                  }
               }
            }
         }
      }

      // Keys are Canvas digit and pound codes: 35 is '#', 49-57 are '1'-'9'. The corner digits 1,
      // 3, 7 and 9 pair a step with a scroll and clear messageTimer.
      switch (key) {
         case 35:
            this.assets.onHashKey();
            break;
         case 49:
            this.assets.onUpKey();
            this.skipFrame = false;
            this.messageTimer = 0;
            this.assets.scrollUp();
            return;
         case 50:
            this.assets.scrollUp();
            return;
         case 51:
            this.assets.onDownKey();
            this.skipFrame = false;
            this.messageTimer = 0;
            this.assets.scrollUp();
            return;
         case 52:
            this.assets.onUpKey();
            return;
         case 53:
            this.assets.onSelect();
            return;
         case 54:
            this.assets.onDownKey();
            return;
         case 55:
            this.assets.onUpKey();
            this.skipFrame = false;
            this.messageTimer = 0;
            this.assets.scrollDown();
            return;
         case 56:
            this.assets.scrollDown();
            return;
         case 57:
            this.assets.onDownKey();
            this.skipFrame = false;
            this.messageTimer = 0;
            this.assets.scrollDown();
            return;
         default:
            break;
      }
   }
   private boolean canMoveTo(Actor actor, int tileX, int tileY) {
      // Positions are 8.8 fixed point, so posX>>8 is the tile column. 320 is one and a quarter
      // tiles.
      int tile = this.cellGrid[tileY][tileX];
      int cell = tile & 255;
      // Type 0 and type 10 are passable. Types 1-9 block. Type 11 passes only while its actor is
      // active. Types 12-89 and 99 and above block, and 90-98 pass.
      if (cell <= 0 || cell >= 10) {
         if (cell > 10) {
            int idx;
            Actor other;
            if (cell == 11) {
               idx = tile >> 8;
               other = this.actors[idx];
               if (!other.isActive()) {
                  return false;
               }

               if (Math.abs(other.posX - actor.posX) <= 320) {
                  this.onBump(actor);
               } else if (Math.abs(other.posY - actor.posY) <= 320 && Math.abs(other.posY - actor.posY) > 0) {
                  this.removeObject(other);
                  this.onBump(actor);
               }
            } else if (cell < 90 || cell >= 99) {
               return false;
            }

            return true;
         }

         return true;
      } else {
         return false;
      }
   }
   /**
    * Clockwise gives (d+3)%4 and counter-clockwise gives (d+1)%4. Any value outside 0-3 yields 0.
    */
   private static byte rotateDirection(int direction, boolean clockwise) {
      int result = 0;
      if (clockwise) {
         switch (direction) {
            case 0:
               result = 3;
               break;
            case 1:
               result = 0;
               break;
            case 2:
               result = 1;
               break;
            case 3:
               result = 2;
               break;
            default:
               break;
         }
      } else {
         switch (direction) {
            case 0:
               result = 1;
               break;
            case 1:
               result = 2;
               break;
            case 2:
               result = 3;
               break;
            case 3:
               result = 0;
               break;
            default:
               break;
         }
      }

      return (byte) result;
   }
   /**
    * 1 and 2 move left and right and pass special through. 3 and 4 move up and down with
    * special 0. Other values do nothing.
    */
   private void pushActor(Actor actor, int direction, int special) {
      switch (direction) {
         case 1:
            this.moveActor(actor, -1, 0, 64, special);
            return;
         case 2:
            this.moveActor(actor, 1, 0, 64, special);
            return;
         case 3:
            this.moveActor(actor, 0, -1, 64, 0);
            return;
         case 4:
            this.moveActor(actor, 0, 1, 64, 0);
            return;
         default:
            return;
      }
   }
   /**
    * Returns true only when a move was issued. It refuses a null actor, an actor that is already
    * active, and state 3.
    */
   private boolean moveActor(Actor actor, int dx, int dy, int speed, int special) {
      if (actor == null) {
         return false;
      } else if (actor.isActive()) {
         return false;
      } else if (actor.state == 3) {
         return false;
      } else {
         boolean playerMoved = false;
         boolean foundSpace = false;
         int origDir = dx;
         boolean wasStuck = false;
         if (actor.type >= 50 && actor.type < 60) {
            int targetX = (actor.posX >> 8) + dx;
            int targetY = (actor.posY >> 8) + dy;
            // Targets in the last column or row are refused. The end clamp likewise keeps targets
            // at or below (size-2)<<8.
            if (targetX < 0 || targetY < 0 || targetX >= this.mapCols - 1 || targetY >= this.mapRows - 1) {
               return false;
            }

            int cell = this.cellGrid[targetY][targetX];
            int idx = cell >> 8;
            int type = cell & 255;
            Actor other = this.actors[idx];
            if (type < 10 && type != 0 && type != 1) {
               return false;
            }

            if (type == 11) {
               if (Math.abs(other.posX - actor.posX) <= 320 && other.isActive()) {
                  this.onBump(actor);
               } else if (Math.abs(other.posY - actor.posY) <= 320 && Math.abs(other.posY - actor.posY) > 0) {
                  this.removeObject(other);
                  this.onBump(actor);
               }
            }
         } else if (actor.type >= 90 && actor.type < 99) {
            if (!actor.isActive() && actor.prevX == actor.posX && actor.prevY == actor.posY && dy == 0) {
               wasStuck = true;
            }

            int targetX = (actor.posX >> 8) + dx;
            int targetY = (actor.posY >> 8) + dy;
            if (targetX < 0 || targetY < 0 || targetX >= this.mapCols - 1 || targetY >= this.mapRows - 1) {
               return false;
            }

            int cell = this.cellGrid[targetY][targetX];
            int idx = cell >> 8;
            int type = cell & 255;
            Actor other = this.actors[idx];
            if (type < 10 && type != 0 && type != 1) {
               return false;
            }

            int limit = this.cooldown2;
            if (actor.type == 92) {
               limit = this.bottomX;
            }

            // For the 90-98 types, tile 1 is passable: stepping on it sets state 1 and rewrites
            // the map byte.
            if (type == 1) {
               actor.state = 1;
               this.mapTiles[targetY][targetX] = updateTileFlag(this.mapTiles[targetY][targetX]);
            } else if (type == 11) {
               // A block at type 11 is pushed only while the limit is negative. Otherwise this
               // cell does not stop the move.
               if (limit < 0) {
                  Math.abs(other.posY - other.targetY);

                  if (dy != 0) {
                     return false;
                  }

                  // A push needs pushDelay back at 0 with the same facing, or a nonzero special. A
                  // press in a new direction, or with a negative timer, restarts the 500 wait. A
                  // repeat press while the timer is still positive is simply refused.
                  if ((this.pushDelay != 0 || this.facing != dx) && special == 0) {
                     if (this.pushDelay >= 0 && this.facing == dx) {
                        return false;
                     }

                     this.pushDelay = 500;
                     pushTimer = pushDelay;
                     this.facing = dx;
                     return false;
                  }

                  foundSpace = true;
                  if (this.canSlideActor(actor, 64, other)) {
                     playerMoved = true;
                     ++this.pushCount;
                  } else {
                     playerMoved = false;
                     dx = 0;
                  }
               }
            } else if (type == 13) {
               // When the target is within half a tile (128) of its goal and still moving down,
               // the actor collects it instead of stepping in. Checking state 6 below makes
               // triggerEvent fire only once per target.
               if ((limit = Math.abs(other.posY - other.targetY)) < 128 && other.posY < other.targetY) {
                  if (actor.type == 91) {
                     this.setDirection(dx, dy, (byte)0);
                  }

                  this.collectItem(actor, false);
                  return false;
               }

               if (other.state != 6) {
                  other.state = 6;
                  other.animFrame = 0;
                  other.animTimer = 5;
                  if (actor == this.opponent) {
                     other.flags |= 256;
                  }

                  triggerEvent(0);
               }
            } else if (type == 15) {
               if (actor.type == 91) {
                  this.flagX = true;
                  fireHeld = flagX;
               }

               // Alone, currentCount must reach maxHp. With a partner, both counts are summed.
               // Short of the goal, the exit only starts the 23-tick animation timers.
               if (this.playMode == 0) {
                  if (this.currentCount >= this.maxHp) {
                     this.beginLevelTimer(false);
                  } else {
                     this.animTimerB = 23;
                  }
               } else if (this.currentCount + this.enemyHp >= this.maxHp) {
                  this.beginLevelTimer(false);
               } else {
                  this.animTimerB = 23;
                  this.animTimerA = 23;
               }
            } else if (type == 92) {
               return false;
            }

            // The score rises by one on every third move: movesSinceScore steps 1, 2, 3, then resets.
            if (this.bonusActive) {
               ++this.movesSinceScore;
               if (this.movesSinceScore > 2) {
                  this.movesSinceScore = 0;
                  ++this.score;
               }
            }
         } else if (actor.type >= 50 && actor.type < 60) {
            int targetX = (actor.posX >> 8) + dx;
            int targetY = (actor.posY >> 8) + dy;
            if (targetX < 0 || targetY < 0 || targetX >= this.mapCols - 1 || targetY >= this.mapRows - 1) {
               return false;
            }

            int cell = this.cellGrid[targetY][targetX];
            int idx = cell >> 8;
            int type = cell & 255;
            Actor other = this.actors[idx];
            if (type != 0) {
               if (type < 10) {
                  return false;
               }

               if (!other.isActive()) {
                  return false;
               }
            }
         } else if ((actor.flags & 2) > 0) {
            int targetX = (actor.posX >> 8) + dx;
            int targetY = (actor.posY >> 8) + dy;
            int cell = this.cellGrid[targetY][targetX];
            int idx = cell >> 8;
            int type = cell & 255;
            if (type < 10 && type > 0) {
               return false;
            }

            if (type >= 90 && type < 99) {
               if (dy != 0) {
                  if (actor.type == 11) {
                     this.collectItem(this.actors[idx], false);
                  }

                  return false;
               }

               if (dx != 0) {
                  return false;
               }
            }

            if ((type < 50 || type >= 60) && type != 0) {
               return false;
            } else {
               try {
                  if (type >= 50 && type < 60) {
                     Actor other = this.actors[idx];
                     if (Math.abs(actor.posX - other.posX) <= 320) {
                        this.onBump(other);
                     }
                  }
               } catch (Exception e) {
               }

               if (dy == 0) {
                  actor.animFrame = 1;
                  actor.state = 2;
               }
            }
         }

         int px = dx << 8;
         int py = dy << 8;
         // In both directions the offset works out to -128 (-shift when moving right, +shift with
         // a negative shift when moving left). The slot therefore lands at posX. newSpecial marks
         // a leftward move.
         if (wasStuck && dx != 0) {
            int shift = dx << 7;
            int offset = 0 - shift;
            if (dx < 0) {
               offset = 0 + shift;
            }

            int newSpecial = 0;
            if (dx < 0) {
               newSpecial = 1;
            }

            this.setSlot(0, actor.posX + 128 + offset, actor.posY, newSpecial);
         }

         if (actor.type >= 90 && actor.type < 99) {
            this.idleTicks = 0;
            actor.animFrame = 0;
            actor.animTimer = 4;
            actor.frame = -1;
            if (actor.type == 91) {
               ++this.stepCount;
            }

            // This is true only when the player neither moved nor hit a pushable block, so plain
            // walk frames are used. The next branch is a blocked push, and the last is a push that
            // went through.
            if (!playerMoved && (!foundSpace || playerMoved)) {
               if (dx < 0) {
                  actor.frame = 66;
               }

               if (dx > 0) {
                  actor.frame = 62;
               }

               if (dy < 0) {
                  actor.frame = 74;
               }

               if (dy > 0) {
                  actor.frame = 70;
               }
            } else if (foundSpace && !playerMoved) {
               if (origDir < 0) {
                  actor.frame = 83;
               }

               if (origDir > 0) {
                  actor.frame = 81;
               }

               actor.animTimer = 0;
               // For origDir 1 the offset is -(128+256) = -384, so the slot goes to posX-256, one
               // tile behind. For -1 it goes to posX+256.
               int shift = origDir << 7;
               int offset = -(shift + 256);
               if (origDir < 0) {
                  offset = shift + 256;
               }

               int newSpecial = 0;
               if (origDir < 0) {
                  newSpecial = 1;
               }

               this.setSlot(0, actor.posX + 128 + offset, actor.posY, newSpecial);
            } else {
               if (origDir < 0) {
                  actor.state = 10;
                  actor.frame = 83;
               }

               if (origDir > 0) {
                  actor.state = 11;
                  actor.frame = 81;
               }

               actor.animTimer = 2;
            }
         } else if (actor.type >= 50 && actor.type < 60) {
            if (actor.type != 54 && actor.type != 55 && actor.type != 53) {
               actor.animFrame = 0;
               actor.animTimer = 2;
               actor.frame = 48;

               if (actor.type == 51) {
                  actor.frame = 46;
               }

               if (actor.type == 52) {
                  actor.frame = 44;
               }
            } else {
               // Types 53, 54 and 55 share one frame layout, shifted by 16, 0 and 32. The byte
               // cast wraps values above 127, so 120+32=152 is stored as -104.
               int limit = 0;
               if (actor.type == 53) {
                  limit = 16;
               }

               if (actor.type == 55) {
                  limit = 32;
               }

               if (dx < 0) {
                  actor.frame = (byte)(108 + limit);
               }

               if (dx > 0) {
                  actor.frame = (byte)(112 + limit);
               }

               if (dy < 0) {
                  actor.frame = (byte)(120 + limit);
               }

               if (dy > 0) {
                  actor.frame = (byte)(116 + limit);
               }

               actor.animFrame = 0;
               actor.animTimer = 4;
            }
         }

         actor.setPosition(px, py, speed);
         if (actor.targetX < 0) {
            actor.targetX = 0;
         }

         if (actor.targetY < 0) {
            actor.targetY = 0;
         }

         // With mapCols 20, targetX is capped at 18<<8 = 4608.
         if (actor.targetX > this.mapCols - 2 << 8) {
            actor.targetX = (short)(this.mapCols - 2 << 8);
         }

         if (actor.targetY > this.mapRows - 2 << 8) {
            actor.targetY = (short)(this.mapRows - 2 << 8);
         }

         if (actor.type == 91) {
            this.setDirection(dx, dy, (byte)(playerMoved ? 1 : 0));
         }

         return true;
      }
   }
   private boolean moveActor(Actor actor, int dx, int dy, int speed) {
      return this.moveActor(actor, dx, dy, speed, 0);
   }
   public static final void playRandomSfx() {
      if (!backgrounded && lockCount <= 0 && iconSoundId != 0) {
         // nextInt()%3 lies in -2..2, so abs gives a sound index from 0 to 2.
         int sound = Math.abs(NET_Lizard.instance.random.nextInt() % 3);

         AudioPlayer.playSound(sound);
      }

   }
   static final void playLoseSfx() {
      if (!backgrounded && lockCount <= 0 && iconSoundId != 0) {
         AudioPlayer.playNamed("lose");
      }

   }
   static final void playRecSfx() {
      if (!backgrounded && lockCount <= 0 && iconSoundId != 0) {
         AudioPlayer.playNamed("rec");
      }

   }
   static final void playWinSfx() {
      if (!backgrounded && lockCount <= 0 && iconSoundId != 0) {
         AudioPlayer.playNamed("win");
      }

   }
   private void beginLevelTimer(boolean fast) {
      // A fade already running is left alone, so the timer starts only once. With a partner it
      // also needs flagX and remoteReady. The fade runs toward +1 when cameraY is under 1024, four
      // tiles.
      if (this.fadeState != 0) {
         return;
      }

      if (this.playMode == 0 || this.playMode != 0 && this.flagX && this.remoteReady) {
         this.fadeTimer = 3000;
         if (fast) {
            this.fadeTimer = 10;
         }

         this.fadeState = 2;
         this.fadeDirection = -1;
         if (this.cameraY - 1024 < 0) {
            this.fadeDirection = 1;
         }
      }
   }
   private void storeActorTile(Actor actor, int layer) {
      if ((actor.flags & 8) > 0) {
         return;
      }

      if (actor.state == 3 || actor.state == 8) {
         return;
      }

      // A moving actor is stamped on both its current and target tile, so nothing else can claim
      // either. Flag 8 actors, flag 32 actors, and states 3 and 8 are never stamped.
      if ((actor.flags & 32) == 0) {
         int tileX = actor.posX >> 8;
         int tileY = actor.posY >> 8;
         this.cellGrid[tileY][tileX] = layer << 8 | actor.type;
         tileX = actor.targetX >> 8;
         tileY = actor.targetY >> 8;
         this.cellGrid[tileY][tileX] = layer << 8 | actor.type;
      }

   }
   private static void resetFrameFlags() {
      // touchReleased must be read before it is cleared, because it decides whether touchContact is reset.
      if (touchReleased) {
         touchContact = false;
      }

      touchPressed = false;
      touchReleased = false;
      frameEndedSincePress = true;
      if (pointerRelease) {
         active = false;
      }
      sharePointerFlags();

   }
   private void startLevel(int screenId) {
      this.exitOpen = false;
      this.assets.gotoScreenFlag(screenId, screenId == 200);
      if (iconSoundId != 0) {
         playRandomSfx();
      }

      this.waitKeyRelease = true;
      this.skipFrame = true;
      this.controlsEnabled = false;
      this.cursorActive = true;
   }
   public final void paint(Graphics g) {
      if (this.destroyed) {
         return;
      }

      try {
         // A negative bufferMode means undecided. An own buffer is used only when the platform
         // does not double-buffer. It is sized once from screenWidth and screenHeight and then
         // reused.
         if (this.bufferMode < 0) {
            this.bufferMode = 0;
            if (this.checkFlyPlatform() && !this.isDoubleBuffered()) {
               this.bufferMode = 1;
            }
         }

         if (this.bufferMode > 0) {
            if (this.bufferImage == null) {
               this.bufferImage = Image.createImage(screenWidth, screenHeight);
            }

            if (this.bufferGraphics == null) {
               this.bufferGraphics = this.bufferImage.getGraphics();
            }

            this.paintFrame(this.bufferGraphics);
            g.drawImage(this.bufferImage, 0, 0, 20);
         } else {
            this.paintFrame(g);
         }
      } catch (Exception e) {
      }

   }
   private void paintFrame(Graphics g) {
      // A frame spent on the rotate notice also skips resetFrameFlags.
      if (this.drawRotateNotice(g, 11567674, ScreenController.font)) {
         return;
      }

      this.paintContent(g);
      resetFrameFlags();
   }
   private void paintContent(Graphics g) {
      // Overlays take precedence in this order, and each one that draws ends the frame.
      if (Engine.paintOverlay(g)) {
         return;
      }

      if (ListScreen.paintScreen(g)) {
         return;
      }

      if (this.firstFrame) {
         this.drawSplash(g);
         return;
      }

      if (autoPlay) {
         try {
            this.drawLoading(g);
            return;
         } catch (Exception e) {
            return;
         }
      }

      try {
         g.setClip(0, 0, screenWidth, screenHeight);
         g.setColor(0);
         this.assets.charsDrawn = 0;
         if (this.cursorActive) {
            // the About screen takes its codes by touch too, on a keypad grid over the whole screen
            if (this.assets.currentScreen == 1200) {
               this.checkTouchCombos(screenWidth, screenHeight);
            }
            this.assets.paintAll(g);
         } else {
            this.paintGame(g);
         }

         // The text reveal advances one character per frame and never runs more than one past what
         // was actually drawn.
         if (this.lastCursorActive == this.cursorActive && this.assets.menuItems != null && (this.assets.textFlags & 8) > 0) {
            ++this.assets.charLimit;
            if (this.assets.charLimit - this.assets.charsDrawn > 1) {
               this.assets.charLimit = this.assets.charsDrawn + 1;
            }
         }
         // the next frame compares with this one, so the level's text panel reveals too
         this.lastCursorActive = this.cursorActive;

         g.setClip(0, 0, screenWidth, screenHeight);
         this.drawStatusOverlay(g);
         if (this.helpVisible) {
            g.drawImage(this.assets.listBg, screenWidth >> 1, screenHeight >> 1, 3);
            ScreenController.font.drawText(g, this.menuLabels[0][3], screenWidth >> 1, screenHeight >> 1, 3);
            this.assets.paintSideButtons(g, -1, 3);
            // The help box is one-shot: it shows for a single frame unless set again.
            this.helpVisible = false;
         }

         // Anchor 3 above is HCENTER|VCENTER. With showFrameTime, the frame time is drawn in a white
         // bar one font line plus 2 pixels high.
         if (showFrameTime && ScreenController.font != null) {
            int hh = ScreenController.font.getHeight() + 2;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, hh);
            ScreenController.font.drawText(g, "" + frameTimeMs, 0, 1, 20);
         }
      } catch (Exception e) {
      }

   }
   private void requestLevel(int screenId) {
      this.cursorActive = true;
      this.controlsEnabled = false;
      // A zero or negative id falls back to screen 700.
      if (screenId > 0) {
         this.assets.gotoScreen(screenId);
      } else {
         this.assets.gotoScreen(700);
      }

   }
   private void restartLevel() {
      this.requestLevel(-1);
   }
   private void beginDelayedFade() {
      if (this.fadeState != 0) {
         return;
      }

      this.fadeTimer = 4000;
      this.fadeState = 1;
      this.fadeDirection = -1;
      if (this.cameraY - 1024 < 0) {
         this.fadeDirection = 1;
      }

   }
   protected final void pointerDragged(int x, int y) {
      this.handlePointer(x, y, false, false, true);
   }
   protected final void pointerPressed(int x, int y) {
      this.handlePointer(x, y, true, false, false);
   }
   protected final void pointerReleased(int x, int y) {
      this.handlePointer(x, y, false, true, false);
   }
   private void loadImages(boolean includeBackground) {
      if (includeBackground) {
         if (this.backgroundImage2 == null) {
            this.backgroundImage2 = loadImage("/gfx_d_bg.png");
         }
      }

      if (this.marrImage == null) {
         this.marrImage = loadImage("/marr2.png");
      }

      if (this.hudImage == null) {
         this.hudImage = loadImage("/scroll.png");
      }

      if (this.bannerImage == null) {
         this.bannerImage = loadImage("/i15.png");
      }

      if (this.button1Image == null) {
         this.button1Image = loadImage("/i1.png");
      }

      if (this.button2Image == null) {
         this.button2Image = loadImage("/i2.png");
      }

      statusPanel = loadImage("/i1.png");
   }
   private void updateFrame() {
      if (this.attractMode) {
         this.backBuffer = null;
         this.attractMode = false;
         this.assets.prepareScreen(-1, true);
         this.assets.progressTimer = -1;
         this.assets.progressKind = -1;
         this.resetInput();
         this.clearCaches();
         resetFlags2();
      }

      // Going to screen 1200 passes noSave, so no progress is saved.
      if (this.introDone) {
         this.changeLevel(1200, true);
         this.assets.pendingSwitch = true;
         return;
      }

      this.showText(null, false, false, false);
   }
   final void handleQueuedKey() {
      if (this.heldKey != 0 && (this.dirty || this.specialKeyPressed)) {
         this.processInput();
         this.dirty = false;
      }

      if (this.heldKey == 0 || this.previousKey != 0 && this.previousKey != this.heldKey) {
         this.resetInput();
         this.messageTimer = 0;
      }

   }
   /**
    * The block is pushed one more tile along the same column difference. The next cell must hold a
    * 50-59 type or be entirely 0; a type-0 cell with a nonzero index counts as occupied.
    */
   private boolean canSlideActor(Actor actor, int speed, Actor other) {
      if (other.isActive()) {
         return false;
      } else {
         int otherTileX = other.posX >> 8;
         int otherTileY = other.posY >> 8;
         int dx = otherTileX - (actor.posX >> 8);
         int nextTileX = otherTileX + dx;
         if (nextTileX >= 0 && nextTileX < this.mapCols - 1) {
            int tile = this.cellGrid[otherTileY][nextTileX];
            int type = tile & 255;
            if ((type < 50 || type >= 60) && tile != 0) {
               return false;
            } else {
               if (type >= 50 && type < 60) {
                  int idx = tile >> 8;

                  try {
                     Actor otherActor = this.actors[idx];
                     Math.abs(other.posX - otherActor.posX);
                  } catch (Exception e) {
                  }
               }

               this.moveActor(other, dx, 0, speed);
               return true;
            }
         } else {
            return false;
         }
      }
   }
   public final void onHide() {
      // Progress is saved on hide only with the exit open and no link.
      if (this.exitOpen && !this.connected) {
         this.saveProgress();
      }
      // the statistics (play time, counts, best scores, levels reached) are kept as well
      this.saveGame();

      this.running = false;
   }
   public final void changeLevel(int screenId, boolean noSave) {
      // Saving is skipped while connected or when noSave is set. Leaving a shared game stops the
      // link and forces single-player mode.
      if (!this.connected && !noSave) {
         this.saveProgress();
      }
      this.saveGame();

      if (this.playMode != 0 && this.connection != null) {
         this.connection.stop();
         this.inputOrder = 0;
         // and the link's status label with it
         this.selectButton(-1);
      }

      this.stopGame();
      this.wasPaused = false;
      this.exitOpen = false;
      this.playMode = 0;
      this.exitOpen = false;
      this.releaseAll(true);
      // Screens 810, 820 and 870 open without a sound.
      if (iconSoundId != 0 && screenId != 820 && screenId != 810 && screenId != 870) {
         playRandomSfx();
      }

      this.assets.gotoScreen(screenId);
      this.controlsEnabled = false;
      this.cursorActive = true;
   }
   private boolean readRemotePacket() {
      try {
            // Byte map: 1 danger, 2-3 partner move type and value, 4 ready, 5-6 partner frame and
            // counter, 8 next level, 11 key control. dataBufA needs at least 12 bytes, otherwise
            // the exception makes this return false.
            int bytesRead = this.connection.channel.receive(this.dataBufA);
            if (bytesRead > 0) {
               // the joiner answers the host's start (100) in the same exchange
               victoryFlag = this.dataBufA[0] == 100;
               this.canUseKeys = this.dataBufA[11] == 1;
               this.dangerFlag = this.dataBufA[1] == 1;
               this.remoteReady = this.dataBufA[4] != 0;
               // Only the side with inputOrder 0 takes shared values from the partner.
               if (this.inputOrder == 0) {
                  this.nextLevel = this.dataBufA[8];
               }

               if (this.canUseKeys) {
                  this.opponent.frame = this.dataBufA[5];
                  this.opponent.animFrame = this.dataBufA[6];
               }

               // Partner moves are ignored while a fade runs.
               if (this.fadeState == 0) {
                  byte moveType = this.dataBufA[2];
                  byte moveValue = this.dataBufA[3];
                  if (moveType > 0) {
                     this.pushActor(this.opponent, moveType, moveValue);
                  }
               }
            }
        } catch (Exception e) {
         return false;
        }
      return true;
   }
   private boolean readNetStatus() {
      try {
        this.connection.channel.receive(this.dataBufA);
        this.partnerReady = this.dataBufA[0] != 0;
        // Byte 0 is always taken. Bytes 1-3 are taken only on the inputOrder 0 side.
        if (this.inputOrder == 0) {
            this.assets.tabIndex = this.dataBufA[1];
        }

        if (this.inputOrder == 0) {
            this.partnerConfirmed = this.dataBufA[2] != 0;
        }

        if (this.inputOrder == 0) {
            this.assets.selectedLevel = this.dataBufA[3];
        }
      } catch (Exception e) {
        return false;
      }
      return true;
   }
   /**
    * Only the current tile is stamped, with the array slot as index. A later actor overwrites an
    * earlier one in the same cell.
    */
   private void rebuildCellGrid() {
      for (int i = 0; i < this.actors.length; ++i) {
         Actor actor;
         if (this.actors[i] != null && ((actor = this.actors[i]).flags & 8) <= 0) {
            int tileX = actor.posX >> 8;
            int tileY = actor.posY >> 8;
            this.cellGrid[tileY][tileX] = i << 8 | actor.type;
         }
      }

   }
    boolean alphaBlendSupported;
    static String platformInfo;
    boolean updating = true;
    int buttonIndex;
    String[] buttonLabels;
    int buttonPhase;
    int buttonTick;
    int buttonState;
    boolean continueText;
    public static int globalTimer;
    byte[] localState;
    byte[] sendBuffer;
    static boolean pauseRequested = false;
    static int loopCounter;
    int[] levelOffsets;
    int textBoxHeight;
    int linesPerPage;
    boolean introText;
    int deathTimer;
    boolean gameFinished;
    boolean roundStarted;
    int playTimeMs;
    static int lastFrameTicks;
    Image textPanelImage;
    int textPanelHeight;
    Image bottomBarImage;
    Image portraitImage;
    boolean reloadRequested;
    boolean reloadForced;
    int currentLevelId;
    int score_total;
    static boolean victoryFlag;
    static String[] backgroundPaths;
    byte moveDirection;
    long updateStartMs;
    int hitCount;
    int livesLeft;
    int requestedLevelId;
    byte actionCode;
    boolean inputChanged;
    boolean fireHeld;
    boolean resumeFlag;
    boolean readyFlag;
    boolean quitFlag;
    static boolean platformOption;
    boolean syncFlag;
    int selectedOption;
    boolean showLevelEnd;
    boolean readyState;
    boolean winSent;
    boolean stopRequested;
    static boolean pendingReset;
    public static boolean featureAvailable;
    int flyPlatformFlag;
    String[][] levelLines;
    int textAlternation;
    static boolean resetDone;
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
    private final boolean drawRotateNotice(Graphics graphics, int color, TextFont textFont) {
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
                errorLines = Storage.instance.wrapText(Storage.instance.getString("rot_scr_err"),
                        textFont, areaWidth * 3 >> 2, true);
            } catch (Exception e) {
            }
        }
        if (errorLines == null || errorLines.length <= 0) {
            try {
                errorLines = Storage.instance.wrapText(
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
        featureAvailable = supportsPointer();
        // the level's touch buttons are there when the screen takes a pointer
        touchEnabled = featureAvailable;
        ScreenController.init();
        updating = true;
        firstFrame = true;
        introPhase = 1;
        initMenu();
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
                    startLevel(200);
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
                    updateLoading();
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
                            closeLink();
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
                            updateStage();
                        }
                        // In network play, losing the connection while the exit is open and the
                        // game is not finished opens screen 200.
                        if (exitOpen && playMode != 0 && connection != null && !connection.connected && !gameFinished) {
                            changeLevel(200, true);
                        }
                    }
                    if (!running) {
                        break;
                    }
                    updateStartMs = System.currentTimeMillis();
                    // the time of this pass, which the double tap on the player compares
                    frameStartMs = updateStartMs;
                    tick();
                    if (controlsEnabled) {
                        if (!gameOver && deathTimer < 0) {
                            handleDeath();
                        }
                        if (showLevelEnd) {
                            finishLevel();
                            assets.gotoScreen(750);
                            assets.setCaption(assets.menuStrings[19][1]);
                            // the notice is a menu screen: it takes input and paint, the level stops
                            cursorActive = true;
                            controlsEnabled = false;
                            showLevelEnd = false;
                        }
                    }
                    if (playMode != 0) {
                        if (cursorActive && (assets.screenId == 450 || assets.screenId == 1800
                                || assets.screenId == 500 && assets.subState != 2)) {
                            verifyServerState();
                        } else {
                            handleServerInput();
                        }
                    }
                    if (controlsEnabled) {
                        // Play time counts wall-clock milliseconds, not the fixed logic step.
                        elapsedMs = (int) (elapsedMs + (System.currentTimeMillis() - lastUpdateMs));
                    }
                }
                frameMillis = System.currentTimeMillis() - lastUpdateMs;
                // the game logic advances in fixed 80 ms steps
                frameMillis = 80L;
                frameTime = frameMillis;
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
        Storage.dispose();
        NET_Lizard.quit();
    }
    private void saveProgress() {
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
                                buffer[p++] = actor.frame;
                                buffer[p++] = actor.animFrame;
                                buffer[p++] = actor.animTimer;
                            } else if (t == 13 || t == 11) {
                                buffer[p++] = actor.frame;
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
            buffer[p++] = (byte) (opponent.posX >> 8);
            buffer[p++] = (byte) (opponent.posY >> 8);
            buffer[p++] = (byte) (opponent.flags & 0xff);
            buffer[p++] = (byte) (opponent.flags >> 8 & 0xff);
            buffer[p++] = (byte) barType;
            buffer[p++] = (byte) bottomY;
            buffer[p++] = (byte) displayScore;
            ResourceLoader.writeInt(currentCount, buffer, p);
            p += 4;
            buffer[p++] = (byte) enemyHpDisplay;
            // loadLevel reads these as the partner's count, the score and the count required
            ResourceLoader.writeInt(enemyHp, buffer, p);
            p += 4;
            ResourceLoader.writeInt(score, buffer, p);
            p += 4;
            ResourceLoader.writeInt(maxHp, buffer, p);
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
                if (charsEqual(full.charAt(i), chunk.charAt(matched), caps)) {
                    matched++;
                    if (matched >= chunk.length()) {
                        return true;
                    }
                } else {
                    // a partial match that fails starts again one character after its start
                    i -= matched;
                    matched = 0;
                }
            }
            return false;
        }
        return false;
    }
    // sends this side's state; byte 0 carries a status code
    private boolean sendStatus() {
        try {
            sendBuffer[11] = (byte) (inputChanged ? 1 : 0);
            sendBuffer[1] = (byte) (readyState ? 1 : 0);
            // the win fade runs here: the partner's starts too
            if (fadeState == 2) {
                sendBuffer[0] = 30;
            }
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
                sendBuffer[5] = player.frame;
                sendBuffer[6] = player.animFrame;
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
    private boolean sendInput() {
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
    private void setDirection(int dx, int dy, byte actionCode) {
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
        selectedButton = buttonIndex;
        errorLines = null;
        // A negative index hides the button and frees its images.
        if (buttonIndex < 0) {
            buttonImages = null;
            buttonLabels = null;
            return;
        }
        // Wraps at screen width minus one sixteenth, e.g. 240 gives 225.
        buttonLabels = ResourceLoader.wrapText(assets.menuStrings[17][this.buttonIndex], font,
                screenWidth - (screenWidth >> 4), true);
        // the status bar draws the label under this name
        errorLines = buttonLabels;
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
        // the panel's images as drawTextPanel draws them: its background and the left portrait
        textPanelImage = backgroundImage2;
        bottomBarImage = button1Image;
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
        barUnit = linesPerPage;
        textBoxHeight = (linesPerPage + 1) * lineHeight + 2 + (textPanelHeight >> 4);
        if (textBoxHeight > textPanelHeight) {
            textBoxHeight = textPanelHeight;
        }
        // drawTextPanel draws the box this high, with its text a panel/8 below the box's top
        this.barHeight = textBoxHeight;
        groundOffset = textPanelHeight;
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
                    // handleKey, drawBriefing and updateFrame know these two as attractMode and introDone
                    attractMode = introShown;
                    introDone = gameFinished;
                    assets.setTextStyled(endText, textWidth - font.charWidth(' '), screenHeight, 100, font, 0, 0);
                    return;
                }
                if (!continueText) {
                    hintIndex = 0;
                    hintIndex2 = -1;
                    textAlternation = 0;
                    // The level's last line holds speaker and text pairs starting at index 1; dialogueLine
                    // holds that line index here.
                    this.dialogueLine = levelOffsets[next + 1] - 1;
                    if (levelLines[this.dialogueLine].length > 2) {
                        String joined = "";
                        for (int i = 1; i < levelLines[this.dialogueLine].length - 1; i += 2) {
                            hintIndex2 = speakerIndex(levelLines[this.dialogueLine][i]);
                            hintIndex = hintIndex2;
                            joined = new StringBuffer().append(joined).append(levelLines[this.dialogueLine][i + 1]).toString();
                            if (i + 2 < levelLines[this.dialogueLine].length - 1) {
                                joined = new StringBuffer().append(joined).append("\n\r").toString();
                            }
                        }
                        if (hintIndex2 >= 0) {
                            portraitImage = null;
                            // The portrait shown belongs to the last speaker found, numbered from
                            // 1 in the file name.
                            portraitImage = loadImage(new StringBuffer().append("/i").append(hintIndex2 + 1).append(".png").toString());
                            // drawTextPanel draws it on the right
                            button2Image = portraitImage;
                        }
                        assets.setTextStyled(joined, textWidth, screenHeight >> 1, 10, font, 1, 0);
                        firstVisibleLine = 0;
                        textLength = assets.lines.length;
                        dialogueStart = 0;
                        return;
                    }
                    resetLevelAssets();
                    requestLevel(850);
                }
                return;
            }
            if (text != null) {
                hintIndex = 0;
                hintIndex2 = -1;
                textAlternation = 0;
                assets.setTextStyled(text, textWidth, screenHeight >> 1, 10, font, 1, 0);
                firstVisibleLine = 0;
                textLength = assets.lines.length;
                dialogueStart = 0;
                return;
            }
            resetLevelAssets();
            return;
        }
        if (resetText) {
            firstVisibleLine = 0;
            textLength = 0;
            dialogueStart = 0;
            hintIndex = 0;
            hintIndex2 = -1;
            textAlternation = 0;
            this.dialogueLine = 0;
            if (levelIndex >= levelOffsets.length - 1) {
                dialogueLineCount = 0;
                resetLevelAssets();
                return;
            }
            dialogueLineCount = levelOffsets[next + 1] - levelOffsets[next];
            String command = levelLines[this.dialogueLine + base][0];
            String prologue = "";
            // Leading "[P]" lines are prologue and are stepped over before the dialogue.
            for (; command.compareTo("[P]") == 0; command = levelLines[this.dialogueLine + base][0]) {
                prologue = new StringBuffer().append(prologue).append(levelLines[this.dialogueLine + base][1]).toString();
                this.dialogueLine++;
            }
            for (int i = this.dialogueLine; i < dialogueLineCount; i++) {
                hintIndex2 = speakerIndex(levelLines[base + i][0]);
                if (hintIndex2 > 0) {
                    break;
                }
            }
            // dialogueStart is one past the first dialogue line.
            dialogueStart = this.dialogueLine + 1;
            prologue.length();
        }
        // firstVisibleLine is the first visible wrapped line; once it passes textLength, the next speaker's
        // lines are loaded.
        if (textLength <= firstVisibleLine) {
            if (this.dialogueLine < dialogueLineCount - 1) {
                String speaker = levelLines[this.dialogueLine + base][0];
                String line = new String(levelLines[this.dialogueLine + base][1]);
                if (hintIndex >= 0) {
                    // The alternation flips with every new page that follows a valid speaker.
                    textAlternation = 1 - textAlternation;
                }
                hintIndex = speakerIndex(speaker);
                if (hintIndex > 0) {
                    hintIndex2 = hintIndex;
                }
                this.dialogueLine++;
                // consecutive lines of the same speaker form one page
                while (speaker.compareTo(levelLines[this.dialogueLine + base][0]) == 0) {
                    line = new StringBuffer().append(line).append("\n\r").append(levelLines[this.dialogueLine + base][1]).toString();
                    this.dialogueLine++;
                }
                assets.setTextStyled(line, textWidth, screenHeight >> 1, 10, font, 1, 0);
                firstVisibleLine = 0;
                textLength = assets.lines.length;
                resetInput();
                clearTouch();
                portraitImage = null;
                portraitImage = loadImage(new StringBuffer().append("/i").append(hintIndex2 + 1).append(".png").toString());
                button2Image = portraitImage;
                return;
            }
            resetLevelAssets();
            return;
        }
        // Turning a page moves by a whole page of lines.
        firstVisibleLine += linesPerPage;
        if (firstVisibleLine >= textLength) {
            // At the end of a page run, continueText moves on to the next level's intro, an intro
            // goes to screen 850, and plain dialogue advances to the next speaker.
            if (this.continueText) {
                showText(null, false, true, false);
                return;
            }
            if (introText) {
                introText = false;
                resetLevelAssets();
                requestLevel(850);
                return;
            }
            showText(null, false, false, false);
        }
    }
    private static void initUnit(Actor actor, int x, int y, int flags) {
        // Cells become 8.8 fixed point in a short, so x and y must stay below 128 (127 << 8 =
        // 32512).
        actor.targetX = (short) (x << 8);
        actor.targetY = (short) (y << 8);
        actor.flags = (short) flags;
        // Start, current and previous positions begin equal.
        actor.posX = actor.targetX;
        actor.posY = actor.targetY;
        actor.prevX = actor.targetX;
        actor.prevY = actor.targetY;
    }
    private boolean startTextLevel() {
        assets.charLimit = 0;
        // Level text loads on first use.
        if (levelLines == null) {
            loadLevelTexts();
        }
        int next;
        if ((next = levelIndex + 1) >= levelOffsets.length) {
            resetLevelAssets();
            return false;
        }
        int base = levelOffsets[next];
        firstVisibleLine = 0;
        textLength = 0;
        dialogueStart = 0;
        hintIndex = 0;
        hintIndex2 = -1;
        textAlternation = 0;
        this.dialogueLine = 0;
        if (levelIndex < levelOffsets.length - 1) {
            dialogueLineCount = levelOffsets[next + 1] - levelOffsets[next];
            String command = levelLines[this.dialogueLine + base][0];
            String prologue = "";
            for (; command.compareTo("[P]") == 0; command = levelLines[this.dialogueLine + base][0]) {
                prologue = new StringBuffer().append(prologue).append(levelLines[this.dialogueLine + base][1]).toString();
                this.dialogueLine++;
            }
            for (int i = this.dialogueLine; i < dialogueLineCount; i++) {
                hintIndex2 = speakerIndex(levelLines[base + i][0]);
                if (hintIndex2 > 0) {
                    break;
                }
            }
            dialogueStart = this.dialogueLine + 1;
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
        dialogueLineCount = 0;
        resetLevelAssets();
        return false;
    }
    public final void showNotify() {
        try {
            super.showNotify();
            updating = true;
            backgrounded = false;
            soundMuted = false;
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
    private void setSlot(int slot, int x, int y, int dir) {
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
        startLevel(false, level);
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
        if (flyPlatformFlag < 0) {
            flyPlatformFlag = 0;
            try {
                if (containsMatch(System.getProperty("microedition.platform"), "Fly", false)) {
                    flyPlatformFlag = 1;
                }
            } catch (Exception e) {
            }
        }
        if (flyPlatformFlag > 0) {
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
    boolean replayFlag;
    int idleSteps;
    int cameraTargetX;
    int cameraTargetY;
    boolean skipProgress;
    boolean gameStarted;
    int animFrameA;
    int animFrameB;
    int pulseCount;
    static byte sendSavedGame;
    int unlockedLevel;
    byte dirFlagX;
    boolean wasMoving;
    int animTimer;
    byte dirCode;
    boolean replayChosen;
    boolean partnerChoseReplay;
    boolean fireFlag;
    boolean restartRequested;
    static int pointerOffset;
    boolean untouchedLastCall;
    int hours;
    int minutes;
    int seconds;
    static int downX;
    static int downY;
    // a short tap: pressed and released inside the area, little movement, quick release
    static final boolean isTapIn(int x, int y, int width, int height) {
        // Both the press point and the current point must lie in the half-open rectangle. Movement
        // must be at most 10 px on each axis, with release within 410 ms.
        if (touchReleased && downX >= x && downX < x + width && downY >= y && downY < y + height && pointerX >= x
                && pointerX < x + width && pointerY >= y && pointerY < y + height && Math.abs(pointerX - downX) <= 10
                && Math.abs(pointerY - downY) <= 10 && releaseTime - pressTime <= 410L) {
            return true;
        }
        return false;
    }
    static final boolean isPressedIn(int x, int y, int width, int height) {
        // Only the press point is tested, and only while the press is still active.
        if (active && touchPressed && downX >= x && downX < x + width && downY >= y && downY < y + height) {
            return true;
        }
        return false;
    }
    private boolean supportsPointer() {
        // Any failure, including an Error, counts as having no pointer.
        try {
            return hasPointerEvents();
        } catch (Exception e) {
            return false;
        } catch (Throwable t) {
            return false;
        }
    }
    /**
     * The parameters are in the order minutes, seconds, hours.
     */
    private static String formatTime(int minutes, int seconds, int hours) {
        String minPre = "";
        String secPre = "";
        if (minutes < 10) {
            minPre = "0";
        }
        if (seconds < 10) {
            secPre = "0";
        }
        String result = null;
        // Hours are only shown when above zero. Every part is padded to two digits only, so 100
        // hours or more prints wider.
        if (hours > 0) {
            String hourPre = "";
            if (hours < 10) {
                hourPre = "0";
            }
            result = new StringBuffer().append(hourPre).append(hours).append(":").append(minPre).append(minutes).append(":").append(secPre).append(seconds).toString();
        } else {
            result = new StringBuffer().append(minPre).append(minutes).append(":").append(secPre).append(seconds).toString();
        }
        return result;
    }
    final String formatDuration(int ms, boolean add) {
        // Example: 3725000 ms gives totalSec 3725, totalMin 62, h 1, m 2 and s 5, which formats as
        // "01:02:05". 65000 ms gives "01:05". Also stores the parts in the hour, minute and second
        // fields.
        int totalSec = ms / 1000;
        int totalMin = totalSec / 60;
        int h = totalMin / 60;
        int s = totalSec - totalMin * 60;
        int m = totalMin - h * 60;
        minutes = m;
        seconds = s;
        hours = h;
        return formatTime(m, s, h);
    }
    /**
     * Clears every pointer flag at once, so no stale press or release survives.
     */
    static void resetFlags() {
        active = false;
        frameEndedSincePress = false;
        pointerRelease = false;
        touchPressed = false;
        touchReleased = false;
        touchContact = false;
        sharePointerFlags();
    }
    private static final void handlePointer(int x, int y, boolean pressed, boolean up, boolean dragged) {
        if (pressed || dragged) {
            // The first contact after the flags were cleared counts as a press, even if it arrives
            // as a drag.
            if (!touchContact) {
                pressed = true;
            }
            touchContact = true;
            pointerX = x;
            // pointerOffset persists between events and keeps pointerY inside 0..screenHeight-1.
            // Example: y = -5 with offset 0 gives offset 5 and pointerY 0. Later events keep that
            // shift until the opposite edge pulls it back.
            pointerY = y + pointerOffset;
            int min = 0;
            if (pointerY < min) {
                pointerOffset = (pointerOffset + -pointerY);
                pointerY = y + pointerOffset;
            }
            try {
                int max = screenHeight - 1;
                // The lower edge is only enforced once screenHeight is above 1.
                if (max > min && pointerY > max) {
                    pointerOffset = (pointerOffset - (pointerY - max));
                    pointerY = y + pointerOffset;
                }
            } catch (Exception e) {
            }

            if (pressed) {
                active = true;
                frameEndedSincePress = false;
                pointerRelease = false;
                touchPressed = true;
            }
            if (pressed) {
                downX = pointerX;
                downY = pointerY;
                pressTime = System.currentTimeMillis();
            }
        }
        if (pressed) {
            handleResume();
        }

        if (up) {
            touchReleased = true;
            releaseTime = System.currentTimeMillis();
            // If the pause flag was raised during this press, the release ends the press.
            // Otherwise it is reported as a release.
            if (frameEndedSincePress) {
                active = false;
            } else {
                pointerRelease = true;
            }
        }
        sharePointerFlags();
    }
    // the screen is split into a 3x4 grid laid out like a phone keypad
    final void checkTouchCombos(int width, int height) {
        int colWidth = width / 3;
        int rowHeight = height >> 2;
        // Cells are scanned row by row, so the cell at row r, column c uses mapping[r * 3 + c].
        // Each key's counter in comboCounts sits at that key code minus 48, which needs at least
        // 10 entries.
        int[] mapping = {49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35};
        int idx = 0;
        // untouchedLastCall is true only when the previous call saw no contact. It lets the first call
        // with contact run the grid even without a fresh press.
        if (touchContact && (touchPressed || untouchedLastCall)) {
            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < 3; col++) {
                    if (inTouchArea(col * colWidth, row * rowHeight, colWidth, rowHeight)) {
                        try {
                            if (touchPressed) {
                                alertSmall = true;
                                effectQueued = true;
                            }
                            switch (mapping[idx]) {
                                // This cell arms a sequence. A digit key then counts only while
                                // armed or while its own counter is already above zero. Pressing
                                // any other digit resets the other counters.
                                case 35:
                                    comboActive = true;
                                    break;
                                case 49:
                                    for (int i = 0; i < comboCounts.length; i++) {
                                        if (i != 1) {
                                            comboCounts[i] = 0;
                                        }
                                    }
                                    if (!comboActive && comboCounts[1] <= 0) {
                                        break;
                                    }
                                    if (++comboCounts[1] == 3) {
                                        comboActive = false;
                                    }
                                    break;
                                case 50:
                                    for (int i = 0; i < comboCounts.length; i++) {
                                        if (i != 2) {
                                            comboCounts[i] = 0;
                                        }
                                    }
                                    // The third counted press toggles gameActive, except in debug
                                    // mode. Because of short-circuiting, the counter does not
                                    // advance unless armed or already counting.
                                    if ((comboActive || comboCounts[2] > 0) && (++comboCounts[2] == 3 && !debugMode)) {
                                        gameActive = !gameActive;
                                    }
                                    comboActive = false;
                                    break;
                                case 51:
                                    for (int i = 0; i < comboCounts.length; i++) {
                                        if (i != 3) {
                                            comboCounts[i] = 0;
                                        }
                                    }
                                    if (!comboActive && comboCounts[3] <= 0) {
                                        break;
                                    }
                                    if (++comboCounts[3] == 3) {
                                        comboActive = false;
                                    }
                                    break;
                                case 55:
                                    for (int i = 0; i < comboCounts.length; i++) {
                                        if (i != 7) {
                                            comboCounts[i] = 0;
                                        }
                                    }
                                    // The third counted press toggles the frame time. Disarming here does
                                    // not stop the count, since a non-zero counter keeps it going.
                                    if ((comboActive || comboCounts[7] > 0) && ++comboCounts[7] == 3) {
                                        showFrameTime = !showFrameTime;
                                    }
                                    comboActive = false;
                                    break;
                                case 56:
                                    for (int i = 0; i < comboCounts.length; i++) {
                                        if (i != 8) {
                                            comboCounts[i] = 0;
                                        }
                                    }
                                    if (!comboActive && comboCounts[8] <= 0) {
                                        break;
                                    }
                                    if (++comboCounts[8] == 3) {
                                        comboActive = false;
                                    }
                                    break;
                                case 57:
                                    for (int i = 0; i < comboCounts.length; i++) {
                                        if (i != 9) {
                                            comboCounts[i] = 0;
                                        }
                                    }
                                    if (!comboActive && comboCounts[9] <= 0) {
                                        break;
                                    }
                                    if (++comboCounts[9] == 3) {
                                        comboActive = false;
                                    }
                                    break;
                                // Any cell without its own case cancels the sequence and clears
                                // every counter.
                                default:
                                    comboActive = false;
                                    for (int i = 0; i < comboCounts.length; i++) {
                                        comboCounts[i] = 0;
                                    }
                                    break;
                            }
                        } catch (Exception e) {
                        }
                    }
                    idx++;
                }
            }
        }
        if (touchContact) {
            untouchedLastCall = false;
            return;
        }
        untouchedLastCall = true;
    }
    private void updateStage() {
        if (connection == null) {
            return;
        }
        if (cooldown > 0) {
            switch (cooldown) {
                case 1:
                    // Waits until the connection stops trying. It then connects if an address was
                    // found, and otherwise falls back to button 4.
                    if (!connection.connecting) {
                        cooldown = 0;
                        if (connection.address != null) {
                            connect();
                            break;
                        }
                        selectButton(4);
                    }
                    return;
                case 2:
                    if (connection.connected) {
                        selectButton(7);
                        playMode = 1;
                        inputOrder = 1;
                        cooldown = 0;
                        if (sendSavedGame == 0) {
                            assets.gotoScreen(450);
                            return;
                        }
                        byte[] savedGame;
                        if ((savedGame = ResourceLoader.loadBytes("buratino_mp")) != null) {
                            // 2-byte length header followed by chunks of up to 32 bytes
                            byte[] packet = new byte[34];
                            int off = 0;
                            packet[0] = (byte) (savedGame.length & 0xff);
                            packet[1] = (byte) (savedGame.length >> 8 & 0xff);
                            // Example: a 70-byte resource goes out as chunks of 32, 32 and 6
                            // bytes, each with header bytes 70, 0. An empty resource sends
                            // nothing, but beginLevel is still called.
                            while (off < savedGame.length) {
                                try {
                                    int chunkSize = 32;
                                    if (off + 32 >= savedGame.length) {
                                        chunkSize = savedGame.length - off;
                                    }
                                    System.arraycopy(savedGame, off, packet, 2, chunkSize);
                                    connection.link.send(packet);
                                    off += chunkSize;
                                } catch (Exception e) {
                                    changeLevel(200, true);
                                    return;
                                }
                            }
                            beginLevel(true, 0, null, false, false);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
    private void onKey(int key) {
        if (key == 35) {
            closeLink();
            // the key, still held, leaves the menu alone (handleKey takes nothing until it is up)
            skipFrame = true;
        }
    }
    private void updateCamera(Actor actor, boolean snap) {
        // Positions carry 8 fractional bits, as the >> 8 tile conversions show. The target is
        // offset by half of viewHalfW/viewHalfH plus 128.
        int trgX = actor.posX - (viewHalfW >> 1) + 128;
        int trgY = actor.posY - (viewHalfH >> 1) + 128;
        // The step is 1/16 of the remaining distance and is clamped to ±192. Example: 4000 away
        // gives 250, which is clamped to 192.
        int dx = (trgX - cameraTargetX) * 16 >> 8;
        int dy = (trgY - cameraTargetY) * 16 >> 8;
        if (dx > 192) {
            dx = 192;
        }
        if (dy > 192) {
            dy = 192;
        }
        if (dx < 0 && dx < -192) {
            dx = -192;
        }
        if (dy < 0 && dy < -192) {
            dy = -192;
        }
        if (snap) {
            cameraTargetX = trgX;
            cameraTargetY = trgY;
        } else {
            cameraTargetX += dx;
            cameraTargetY += dy;
        }
        if (snap) {
            cameraX = trgX;
            cameraY = trgY;
        } else {
            // The camera eases halfway each tick toward a point 8 steps ahead of the target, so it
            // leads the player's motion. Passing snap = true snaps it instead.
            int aheadX = trgX + (dx << 3);
            int aheadY = trgY + (dy << 3);
            cameraX += (aheadX - cameraX) * 128 >> 8;
            cameraY += (aheadY - cameraY) * 128 >> 8;
        }
        clampCamera();
    }
    private void movePlayer() {
        // In multiplayer, input is ignored until both canUseTouch and canUseKeys are set.
        if (playMode != 0 && (!canUseTouch || !canUseKeys)) {
            return;
        }
        // Direction bytes are cleared each frame before the pause check, so they stay zero while
        // paused.
        dirFlagX = 0;
        dirCode = 0;
        moveDirection = dirCode;
        actionCode = dirFlagX;
        if (paused) {
            return;
        }
        if (fadeState == 0 && player.state != 3 && (player.flags & 8) <= 0) {
            if (pushTimer > 0) {
                pushTimer = (int) (pushTimer - frameMillis);
                if (pushTimer < 0) {
                    pushTimer = 0;
                }
            }
            // pushTimer is -1 only after a frame with no key and no path. The facing is then reset
            // on the next frame.
            if (pushTimer < 0) {
                facing = 0;
            }
            pushDelay = actionTimer = pushTimer;
            // Only one direction is taken per frame: left over right over up over down.
            if (keyDown[17]) {
                facing = -1;
                moveActor(player, -1, 0, 64);
                lastTileX = player.posX >> 8;
                lastTileY = player.posY >> 8;
                stopWalking();
                idleSteps = 0;
                return;
            }
            if (keyDown[19]) {
                facing = 1;
                moveActor(player, 1, 0, 64);
                lastTileX = player.posX >> 8;
                lastTileY = player.posY >> 8;
                stopWalking();
                idleSteps = 0;
                return;
            }
            if (keyDown[15]) {
                moveActor(player, 0, -1, 64);
                lastTileX = player.posX >> 8;
                lastTileY = player.posY >> 8;
                stopWalking();
                idleSteps = 0;
                return;
            }
            if (keyDown[21]) {
                moveActor(player, 0, 1, 64);
                lastTileX = player.posX >> 8;
                lastTileY = player.posY >> 8;
                stopWalking();
                idleSteps = 0;
                return;
            }
            if (followPath()) {
                return;
            }
            pushTimer = -1;
            pushDelay = actionTimer = pushTimer;
        }
    }
    // effects are stored as 8 ints each: frame at +2, last frame at +3
    private static void tickEffects() {
        // An effect with frame -1 is inactive. Its frame advances each tick and turns -1 once it
        // passes the last frame.
        for (int i = 0; i < effectCount; i++) {
            int idx = i << 3;
            if (effects[idx + 2] >= 0) {
                effects[idx + 2]++;
                if (effects[idx + 2] > effects[idx + 3]) {
                    effects[idx + 2] = -1;
                }
            }
        }
    }
    private void tickAnimations() {
        animFrameB++;
        if (animFrameB > 3) {
            animFrameB = 0;
        }

        animFrameA++;
        if (animFrameA > 3) {
            animFrameA = 0;
        }

        if (spawnIndex < frameTick) {
            spawnIndex++;
            if (spawnIndex >= frameTick) {
                spawnIndex = 0;
                frameTick = 0;
            }
        }

        if (pulseIndex < pulseCount) {
            pulseIndex++;
            if (pulseIndex >= pulseCount) {
                pulseIndex = 0;
                pulseCount = 0;
            }
        }
        if (enemyData == null) {
            return;
        }

        // When its timer runs out, every 3000 ms, each sequence restarts: spawn for
        // enemyData.length/7 + 1 ticks and pulse for 4. With no enemy data the timers stop, but a
        // sequence already running still finishes.
        if (spawnTimer < 0) {
            spawnTimer = 3000;
            frameTick = enemyData.length / 7 + 1;
            spawnIndex = 0;
        } else {
            spawnTimer = (int) (spawnTimer - frameMillis);
        }
        if (pulseTimer < 0) {
            pulseTimer = 3000;
            pulseCount = 4;
            pulseIndex = 0;
            // The early return skips the pulse timer's decrement on the frame it restarts.
            return;
        }
        pulseTimer = (int) (pulseTimer - frameMillis);
    }
    private void tickGame() {
        if (!gameStarted) {
            return;
        }
        if (dragOriginX != dragDeltaX) {
            // Eases toward dragDeltaX by scrollRate/8 per tick without overshooting. With
            // scrollRate below 8 the step is zero and it never moves.
            int diff = scrollRate >> 3;
            if (dragOriginX < dragDeltaX) {
                dragOriginX += diff;
                if (dragOriginX > dragDeltaX) {
                    dragOriginX = dragDeltaX;
                }
            }
            if (dragOriginX > dragDeltaX) {
                dragOriginX -= diff;
                if (dragOriginX < dragDeltaX) {
                    dragOriginX = dragDeltaX;
                }
            }
        }
        if (!lookingAround) {
            // idleMillis grows only while hoverFlag is set. Key 42 is sent once, when hovering
            // ends after more than one second of it. A shorter hover starts the count afresh.
            if (!hoverFlag && wasMoving && idleMillis > 1000L) {
                handleKey(42, false);
                idleMillis = 0L;
                hoverFlag = false;
                wasMoving = false;
            }
            if (hoverFlag) {
                idleMillis += frameMillis;
            }
            // short touches of the player (taps, route drags) must not add up to a long press
            if (!hoverFlag) {
                idleMillis = 0L;
            }
            wasMoving = hoverFlag;
            if (lookingAround) {
                dragDeltaX = 0;
            } else if (idleTime > 10000 && comboCount > 10) {
                dragDeltaX = scrollRate;
            }
        }
        if (cooldown2 >= 0) {
            walkTick++;
            cooldown2 -= 77;
            playerHitCooldown = playerTimer = cooldown2;
        }
        if (bottomX >= 0) {
            runTick++;
            bottomX -= 77;
        }
        // idle animation after the player stood still for a while
        if (fallCount > 5000) {
            animTimer = (int) (animTimer + frameMillis);
            if (animTimer > 500) {
                int idleFrame = 70;
                if (player.frame == 70) {
                    idleFrame = 71;
                } else if (player.frame == 71) {
                    idleFrame = 73;
                } else if (player.frame == 73) {
                    idleFrame = 71;
                }
                player.frame = (byte) idleFrame;
                animTimer = 0;
            }
        }
        if (fadeTimer > 0) {
            fadeTimer = (int) (fadeTimer - frameMillis);
            // When the fade ends, the tick stops here. With difficulty2 == 1 the game pauses and
            // shows a random line for this level: from the win table when fadeState is 2, after
            // recording the score, and from the loss table when it is 1. Otherwise it moves to
            // screen 850.
            if (fadeTimer <= 0) {
                paused = difficulty2 == 1;
                if (paused) {
                    loadImages(replayFlag);
                    if (fadeState == 2) {
                        recordScore();
                        String[][] winTexts;
                        if ((winTexts = ResourceLoader.loadStringTable("lvlw_s")) == null) {
                            showText(null, false, true, false);
                            return;
                        }
                        int pick = ResourceLoader.nextInt(winTexts[levelIndex].length);
                        showText(winTexts[levelIndex][pick], false, true, true);
                    } else if (fadeState == 1) {
                        String[][] lossTexts;
                        if ((lossTexts = ResourceLoader.loadStringTable("lvll_s")) != null) {
                            int pick = ResourceLoader.nextInt(lossTexts[levelIndex].length);
                            showText(lossTexts[levelIndex][pick], false, true, false);
                            return;
                        }
                        showText(null, false, true, true);
                    }
                    return;
                }
                // without the texts a won level is scored here: its best score and the next level
                if (fadeState == 2) {
                    recordScore();
                }
                assets.gotoScreen(850);
                cursorActive = true;
                controlsEnabled = false;
                return;
            }
        }
        if (!paused) {
            if (countdownTicks > 0) {
                countdownTicks--;
            }
            if (blinkTimer > 0) {
                blinkTimer--;
            }
            if (blinkTimer2 > 0) {
                blinkTimer2--;
            }
            if (hpFlashB > 0) {
                hpFlashB--;
            }
            // In multiplayer, the world only advances once both input flags are set, which is the
            // same gate as in movePlayer.
            if (canUseTouch && canUseKeys && playMode != 0 || playMode == 0) {
                elapsedTicks += lastFrameTicks;
                if (stunTimer > 0) {
                    stunTimer--;
                }
                if (animTimerB > 0) {
                    animTimerB--;
                }
                if (hitTimer > 0) {
                    hitTimer--;
                }
                if (animTimerA > 0) {
                    animTimerA--;
                }
                placeActors();
                updateActors();
                tickAnimations();
                tickEffects();
                if (fadeTimer > 0) {
                    // During a fade the camera scrolls 16 units per tick in fadeDirection instead
                    // of following.
                    cameraY += 16 * fadeDirection;
                } else if (lookingAround) {
                    clampCamera();
                } else {
                    updateCamera(player, false);
                }
                if (!player.isMoving()) {
                    fallCount = (int) (fallCount + frameMillis);
                } else {
                    fallCount = 0;
                    animTimer = 0;
                }
            }
            canUseTouch = true;
            inputChanged = canUseTouch;
        } else {
            checkTrigger();
            assets.animate();
            assets.refresh(false);
        }
        // In multiplayer the opponent's count adds to ours. finishing latches so that the volume
        // change happens only once.
        if (((playMode == 0 && currentCount >= maxHp) || (playMode != 0 && currentCount + enemyHp >= maxHp)) && !finishing) {
            finishing = true;
            setVolume(3);
        }
        clampCamera();
    }
    private void handleServerInput() {
        if (connection == null || playMode == 0) {
            return;
        }
        boolean connectionOk = connection.connected;
        // Both buffers are zeroed every call so that a command code from an earlier packet cannot
        // fire again.
        for (int i = 0; i < sendBuffer.length; i++) {
            sendBuffer[i] = 0;
        }
        for (int i = 0; i < dataBufA.length; i++) {
            dataBufA[i] = 0;
        }
        if (connection.connected) {
            helpVisible = false;
            frameStart = System.currentTimeMillis();
            // The side with inputOrder set sends first and the other reads first, so each send
            // meets a read on the other side.
            if (inputOrder != 0) {
                if (!sendStatus()) {
                    connectionOk = false;
                }
                if (!readRemotePacket()) {
                    connectionOk = false;
                }
            } else {
                if (!readRemotePacket()) {
                    connectionOk = false;
                }
                if (!sendStatus()) {
                    connectionOk = false;
                }
            }

            long dT = System.currentTimeMillis() - frameStart;
            frameStart = -1L;
            // keep a steady frame period of 47 ms
            if (dT < 47L) {
                try {
                    Thread.sleep(47L - dT);
                } catch (Exception e) {
                }
            }
            if (connectionOk) {
                // Byte 0 carries a command code. Byte 8 carries the next level, which only the
                // side without inputOrder takes.
                if (dataBufA[0] == 20) {
                    restartRequested = false;
                    if (fadeState == 0) {
                        beginLevel(false, levelIndex);
                    }
                }
                if (dataBufA[0] == 70) {
                    arrowShown = false;
                }
                if (dataBufA[0] == 30) {
                    beginLevelTimer(false);
                }
                if (dataBufA[0] == 40 && !cursorActive) {
                    assets.loadListImages();
                    helpVisible = true;
                }
                if (dataBufA[0] == 50) {
                    partnerChoseNext = true;
                }
                if (inputOrder == 0) {
                    nextLevel = dataBufA[8];
                }
                if (dataBufA[0] == 60) {
                    partnerChoseReplay = true;
                }
                if (dataBufA[0] == 100) {
                    trapOpen = true;
                }
            }
        }
        // Advancing to the next level is checked before a restart of the current one. Each returns
        // so that only one level change happens per call.
        if (boostFlag && partnerChoseNext && currentCount + enemyHp >= maxHp) {
            beginLevel(false, nextLevel, null, true, false);
            return;
        }
        if (restartRequested || (replayChosen && partnerChoseReplay)) {
            restartRequested = false;
            beginLevel(false, levelIndex, null, true, true);
            return;
        }
        if (inputOrder != 0) {
            if (!crateSpawned && trapOpen && hasWeapon) {
                gameStarted = true;
                controlsEnabled = true;
                resetState();
                hasWeapon = true;
                crateSpawned = true;
                winSent = crateSpawned;
            }
        } else if (hasWeapon && trapOpen && dangerFlag && !crateSpawned) {
            gameStarted = true;
            controlsEnabled = true;
            resetState();
            crateSpawned = true;
        }
        // A lost connection only ends the game while introDone is false.
        if (!connectionOk && !introDone) {
            changeLevel(200, !exitOpen);
        }
    }
    private void checkTrigger() {
        if (assets.progressTimer >= 0) {
            assets.arrowFrame++;
            // Steps through arrowFrames.length / 7 frames once, then stops the progress timer with
            // -1.
            if (assets.arrowFrame >= assets.arrowFrames.length / 7) {
                assets.arrowFrame = 0;
                assets.progressTimer = -1;
            }
            return;
        }
        // Progress kinds 1 and 2 are turned into key presses 53 and 35.
        if (assets.progressKind > 0) {
            if (assets.progressKind == 1) {
                heldKey = 53;
                pressKey(53);
                actionPending = true;
                return;
            }
            if (assets.progressKind == 2) {
                heldKey = 35;
                pressKey(35);
                actionPending = true;
                return;
            }
        }
    }
    private void recordScore() {
        // The unlocked level only ever rises.
        if (!debugMode && !skipProgress && levelIndex + 1 > unlockedLevel) {
            unlockedLevel = levelIndex + 1;
            // the level won opens the next one to the level choice as well
            maxLevel = unlockedLevel;
        }

        if (bonusActive) {
            if (score < 0) {
                score = 0;
            }
            try {
                int maxTicks = 960000;
                int remaining;
                if ((remaining = maxTicks - elapsedTicks) < 0) {
                    remaining = 0;
                }
                int addScore = 0;
                // Computed in long to avoid overflow. This reduces to remaining / 1000. Example:
                // elapsedTicks 460000 gives remaining 500000 and a bonus of 500.
                if (remaining > 0 && (addScore = (int) ((long) maxTicks * remaining / maxTicks / 1000L)) < 0) {
                    addScore = 0;
                }
                score += addScore;

                // The score is only clamped at zero before these terms, so the penalty below can
                // leave it negative.
                score += (collectedA - collectedB) * 200;

                score += displayScore * 33;

                score -= difficulty3 * 200;
            } catch (Exception e) {
            }
            // The best score is kept only in single-player mode and only when strictly higher.
            if (playMode == 0 && score > counters[levelIndex]) {
                counters[levelIndex] = score;
            }
        }
    }
    private void verifyServerState() {
        if (connection == null || playMode == 0) {
            return;
        }
        boolean connectionOk = connection.connected;
        if (connection.connected) {
            // Uses the same opposite send/read order as handleServerInput.
            if (inputOrder != 0) {
                if (!sendInput()) {
                    connectionOk = false;
                }
                if (!readNetStatus()) {
                    connectionOk = false;
                }
            } else {
                if (!readNetStatus()) {
                    connectionOk = false;
                }
                if (!sendInput()) {
                    connectionOk = false;
                }
            }
            if (connectionOk) {
                if (partnerConfirmed && assets.wrappedText == null) {
                    assets.showMessage(assets.menuStrings[21][1]);
                }
                // On the side without inputOrder, the first call that sees partnerReady only sets
                // fireFlag. The level starts on a later call.
                if (inputOrder == 0 && partnerReady && !fireFlag) {
                    fireFlag = true;
                    readyFlag = fireFlag;
                    return;
                } else if (fireFlag && partnerReady) {
                    cursorActive = false;
                    beginLevel(false, assets.selectedLevel);
                    return;
                }
            }
        }
        if (!connectionOk) {
            changeLevel(200, true);
        }
    }
    final void drawButtons() {
        assets.setItemValue(300, 302, iconMenuId);
        assets.setItemValue(300, 304, difficulty2);
        assets.setItemValue(300, 305, iconSoundId);
        assets.setItemValue(300, 306, brightness);
        applySettings();
    }
    int kills;
    static long frameTime;
    int gameMode;
    int pathRemaining;
    public static byte extraSetting;
    public static byte musicSetting;
    public static byte volumeSetting;
    public static byte soundSetting;
    int totalKills;
    Image[] images;
    boolean audioStarted;
    int specialKillTimer;
    int killTimer;
    ScreenController settings;
    int[][] tileMap;
    int mapHeight;
    int mapWidth;
    /**
     * Holds (dx, dy) pairs indexed by direction * 2, matching the lookups in steerActor.
     */
    byte[] directionOffsets;
    int specialKills;
    int actionTimer;
    int targetTileX;
    int targetTileY;
    boolean scoreBonus;
    static boolean bonusQueued;
    static boolean hitQueued;
    static boolean effectQueued;
    static boolean alarmQueued;
    /**
     * Wanders actors of types 50-59. The actor is removed when it gets within 192 units (three
     * quarters of a tile) of the player or companion on both axes, or when it lines up with a
     * resting one within one tile, but only after its timer has gone negative.
     */
    private void steerActor(Actor actor) {
        if (actor.state == 3) {
            return;
        }
        int playerDx = player.posX - actor.posX;
        int playerDy = player.posY - actor.posY;
        if (Math.abs(playerDx) < 192 && Math.abs(playerDy) < 192 && actor.timer < 0) {
            collectItem(player, true);
            removeObject(actor);
            return;
        }
        int companionDx = opponent.posX - actor.posX;
        int companionDy = opponent.posY - actor.posY;
        if (Math.abs(companionDx) < 192 && Math.abs(companionDy) < 192 && actor.timer < 0) {
            collectItem(opponent, true);
            removeObject(actor);
            return;
        }
        int tileX = actor.posX >> 8;
        int tileY = actor.posY >> 8;
        // map cells hold (actor index << 8) | actor type
        int tile = tileMap[tileY][tileX] & 0xff;
        if (tile == 11) {
            int index = tileMap[tileY][tileX] >> 8;
            Actor other = actors[index];
            if (other.posY >> 8 == tileY && Math.abs(actor.posX - other.posX) <= 320) {
                removeObject(actor);
                return;
            }
        }
        // An idle actor with all four neighbour cells occupied gets its timer set to 1000.
        // updateActors subtracts frameTime each frame, so it stays idle until the timer drops
        // below zero.
        if (!actor.isMoving() && tileMap[tileY][tileX - 1] != 0 && tileMap[tileY][tileX + 1] != 0 && tileMap[tileY - 1][tileX] != 0 && tileMap[tileY + 1][tileX] != 0) {
            actor.timer = 1000;
        }
        if (!actor.isMoving() && actor.timer < 0) {
            if (!player.isMoving()) {
                int offsetX = actor.posX - player.posX;
                int offsetY = actor.posY - player.posY;
                if (offsetY == 0 && Math.abs(offsetX) <= 256) {
                    collectItem(player, true);
                    removeObject(actor);
                    return;
                }
                if (offsetX == 0 && Math.abs(offsetY) <= 256) {
                    collectItem(player, true);
                    removeObject(actor);
                    return;
                }
            }
            if (!opponent.isMoving()) {
                int offsetX = actor.posX - opponent.posX;
                int offsetY = actor.posY - opponent.posY;
                if (offsetY == 0 && Math.abs(offsetX) <= 256) {
                    collectItem(opponent, true);
                    removeObject(actor);
                    return;
                }
                if (offsetX == 0 && Math.abs(offsetY) <= 256) {
                    collectItem(opponent, true);
                    removeObject(actor);
                    return;
                }
            }
            boolean leftFree = canMoveTo(actor, tileX - 1, tileY);
            boolean upFree = canMoveTo(actor, tileX, tileY - 1);
            // Until flag 0x40 is set the actor only tries left, then up. The first time both are
            // blocked, the flag is set and never cleared here, so from then on it follows walls.
            if ((leftFree || upFree) && (actor.flags & 0x40) != 64) {
                if (leftFree) {
                    moveActor(actor, -1, 0, 64);
                } else if (upFree) {
                    moveActor(actor, 0, -1, 64);
                }
                actor.direction = 0;
                return;
            }
            actor.flags |= 0x40;
            // Tries the turned direction first, then straight on. If both are blocked it only
            // rotates the other way this frame and moves on a later one.
            byte turned = rotateDirection(actor.direction, true);
            byte stepX = directionOffsets[actor.direction << 1];
            byte stepY = directionOffsets[(actor.direction << 1) + 1];
            byte turnedX = directionOffsets[turned << 1];
            byte turnedY = directionOffsets[(turned << 1) + 1];
            if (canMoveTo(actor, tileX + turnedX, tileY + turnedY)) {
                actor.direction = turned;
                moveActor(actor, turnedX, turnedY, 64);
                return;
            }
            if (canMoveTo(actor, tileX + stepX, tileY + stepY)) {
                moveActor(actor, stepX, stepY, 64);
                return;
            }
            actor.direction = rotateDirection(actor.direction, false);
        }
    }
    /**
     * Looks at the cell under the actor. On the first pass it starts a fall into an empty cell; on
     * the second pass it only marks an item of type 11 as landed on.
     */
    private void checkAhead(Actor actor, boolean secondPass) {
        int tileX = actor.posX >> 8;
        int tileY = actor.posY >> 8;
        int belowY = tileY + 1;
        if (belowY >= mapHeight) {
            return;
        }
        // An empty cell decodes to index 0, so below and target are then actors[0]. They are used
        // only behind type checks that an empty cell fails.
        int index = tileMap[belowY][tileX] >> 8;
        int tile = tileMap[belowY][tileX] & 0xff;
        if (tile > 0 && tile < 10) {
            return;
        }
        if ((actor.flags & 0x20) > 0) {
            return;
        }
        Actor below = actors[index];
        if (!secondPass && (tile >= 90 && tile < 99 || tile >= 50 && tile < 60)) {
            // restY differing from y means the actor is still dropping. Passing over a 90-98 actor
            // collects it, and nothing under it is removed or killed.
            if (actor.restY != actor.posY) {
                if (tile >= 90 && tile < 99) {
                    collectItem(actors[index], false);
                }
                return;
            }
            if (Math.abs(actor.posX - below.posX) <= 320 && actor.isMoving()) {
                removeObject(actors[index]);
            } else if (Math.abs(actor.posY - below.posY) <= 320) {
                if (tile >= 50 && tile < 60) {
                    killActor(actor);
                    removeObject(actors[index]);
                }
                return;
            }
        }
        Actor target = actors[index];
        if (tile == 11 && (target.flags & 2) > 0 && actor.lastState == 4) {
            target.state = 5;
        }
        if (!secondPass) {
            if (tile != 0) {
                return;
            }
            moveActor(actor, 0, 1, 64);
            actor.state = 4;
        }
    }
    private void updateActors() {
        Actor[] actors = this.actors;
        int playerIndex = -1;
        int companionIndex = -1;
        for (int i = 0; i < this.actors.length; i++) {
            // Exceptions are swallowed per actor, so one failing actor does not stop the rest of
            // the frame's updates.
            try {
                if (actors[i] != null) {
                    Actor actor = actors[i];
                    if (actor == player) {
                        playerIndex = i;
                    }
                    if (actor == opponent) {
                        companionIndex = i;
                    }
                    if ((actor.flags & 8) <= 0) {
                        // State 6 waits for the death animation to end before it counts a kill.
                        // Flag 0x100 selects the special counter, and either timer is set to 23
                        // frames.
                        if (actor.state == 6) {
                            if (actor.animFrame >= actor.animTimer) {
                                if ((actor.flags & 0x100) > 0) {
                                    specialKills++;
                                    enemyHp = specialKills;
                                    specialKillTimer = 23;
                                } else {
                                    kills++;
                                    currentCount = collected = kills;
                                    killTimer = 23;
                                    totalKills++;
                                }
                                if (scoreBonus) {
                                    score += 10;
                                }
                                removeObjectAt(i);
                            }
                        } else {
                            if (actor.state == 7 && actor.animTimer == 0) {
                                actor.state = 0;
                            }
                            if (actor.lastState != 0) {
                                actor.lastState = 0;
                            }
                            if (actor.state == 5) {
                                actor.lastState = actor.state;
                                actor.state = 0;
                            }
                            if (actor.lastState == 4) {
                                actor.lastState = 0;
                            }
                            if (actor.type >= 90 && actor.type < 99) {
                                handleSpecialState(actor);
                            } else if (actor.type >= 50 && actor.type < 60) {
                                steerActor(actor);
                                storeActorTile(actor, i);
                                if (actor.timer >= 0) {
                                    actor.timer = (int) (actor.timer - frameTime);
                                }
                            } else {
                                if ((actor.flags & 2) > 0 && (actor.flags & 0x20) == 0) {
                                    checkAhead(actor, false);
                                    if (actor.state == 4) {
                                        if (!actor.isMoving()) {
                                            // lastState is 4 only for the rest of this call. The
                                            // second checkAhead uses it to tell that the actor has
                                            // just landed, and the reset at the top of the next
                                            // frame clears it.
                                            actor.lastState = actor.state;
                                            actor.state = -1;
                                            actor.state = 5;
                                            fallCount++;
                                        }
                                        checkAhead(actor, true);
                                    }
                                    if (actor.state == 2) {
                                        if (actor.posX == actor.targetX) {
                                            actor.state = -1;
                                        } else {
                                            actor.animFrame++;
                                            if (actor.animFrame > 1) {
                                                actor.animFrame = 0;
                                            }
                                        }
                                    }
                                }
                                storeActorTile(actor, i);
                            }
                        }
                    }
                }
            } catch (Exception e) {}
        }
        // The player and companion cells are written again after the loop, so they win over any
        // other actor stored into the same cell this frame.
        if (playerIndex >= 0) {
            storeActorTile(player, playerIndex);
        }
        if (companionIndex >= 0) {
            storeActorTile(opponent, companionIndex);
        }
        // Second pass, run after every actor has moved: resting actors that can fall may slide off
        // what they stand on. Dying and just-landed actors are skipped.
        for (int i = 0; i < actors.length; i++) {
            try {
                Actor actor;
                if (actors[i] != null && ((actor = actors[i]).flags & 8) <= 0) {
                    if ((actor.flags & 2) > 0 && (actor.flags & 0x20) == 0) {
                        if (actor.state == 6 || actor.state == 5) {
                            continue;
                        }
                        tryMoveAside(actor);
                        checkAhead(actor, true);
                    }
                    storeActorTile(actor, i);
                }
            } catch (Exception e) {}
        }
    }
    private void placeActors() {
        Actor[] actors = this.actors;
        int playerIndex = -1;
        int companionIndex = -1;
        for (int i = 0; i < actors.length; i++) {
            Actor actor;
            if ((actor = actors[i]) != null) {
                if (actor == player) {
                    playerIndex = i;
                }
                if (actor == opponent) {
                    companionIndex = i;
                }
                if ((actor.flags & 8) <= 0) {
                    actor.update();
                    if (actor == player && actor.animFrame >= actor.animTimer && !actor.isMoving() && actionTimer < 0) {
                        if (actor.state == 11) {
                            actor.frame = 62;
                            actor.state = 0;
                        }
                        if (actor.state == 10) {
                            actor.frame = 66;
                            actor.state = 0;
                        }
                        actor.animFrame = 0;
                        actor.animTimer = 0;
                    }
                    if (actor.state == 9 && actor.animFrame >= actor.animTimer) {
                        actor.state = 0;
                    }
                    // Types 90-98 are left out because handleSpecialState finishes their state 3.
                    if (actor.state == 3 && (actor.type < 90 || actor.type >= 99) && actor.animFrame >= actor.animTimer) {
                        removeObjectAt(i);
                    } else {
                        if ((actor.flags & 0x20) == 0) {
                            // The old cell is cleared only once the actor has stopped on a new
                            // position; prev then catches up to the current position.
                            if (!actor.isMoving() && (actor.prevX != actor.posX || actor.prevY != actor.posY)) {
                                int oldTileX = actor.prevX >> 8;
                                int oldTileY = actor.prevY >> 8;
                                tileMap[oldTileY][oldTileX] = 0;
                                actor.prevX = actor.posX;
                                actor.prevY = actor.posY;
                            }
                            // While moving, both the starting cell and the target cell carry the
                            // actor, so others treat both as occupied until the move ends.
                            int tileX = actor.prevX >> 8;
                            int tileY = actor.prevY >> 8;
                            tileMap[tileY][tileX] = i << 8 | actor.type;
                            int targetTileX = actor.targetX >> 8;
                            int targetTileY = actor.targetY >> 8;
                            tileMap[targetTileY][targetTileX] = i << 8 | actor.type;
                        }
                        // Actors with flag 0x20 are kept out of the map while they move. Syncing
                        // prev here stops the next frame from clearing a cell the actor never
                        // wrote.
                        if (!actor.isMoving() && (actor.flags & 0x20) > 0) {
                            actor.flags &= ~0x20;
                            actor.prevX = actor.posX;
                            actor.prevY = actor.posY;
                        }
                    }
                }
            }
        }
        if (playerIndex >= 0) {
            storeActorTile(player, playerIndex);
        }
        if (companionIndex >= 0) {
            storeActorTile(opponent, companionIndex);
        }
    }
    /**
     * Advances the player at most one tile per call, and only while the player is not moving. A
     * new path is searched only when the target differs from the end of the current path, or, with
     * no path, from the tile the player stands on.
     */
    private boolean followPath() {
        try {
            int tileX = player.posX >> 8;
            int tileY = player.posY >> 8;
            boolean targetChanged = false;
            if (pathRemaining > 0 && pathLength > 0) {
                int last = pathLength - 1;
                int endX = pathNodes[last << 1];
                int endY = pathNodes[(last << 1) + 1];
                if (endX != targetTileX || endY != targetTileY) {
                    targetChanged = true;
                }
            } else if (!player.isMoving() && (tileX != targetTileX || tileY != targetTileY)) {
                targetChanged = true;
            }
            if (targetChanged && !player.isMoving()) {
                // Camera position is in 1/256 tile units; a negative camera is clamped to tile 0
                // before the visible tiles are updated.
                int viewX = cameraX >> 8;
                int viewY = cameraY >> 8;
                if (viewX < 0) {
                    viewX = 0;
                }
                if (viewY < 0) {
                    viewY = 0;
                }
                updateVisibleTiles(viewX, viewY);
                if (findPath(player.posX >> 8, player.posY >> 8, targetTileX, targetTileY)) {
                    pathRemaining = pathLength;
                    computeTrailDirections();
                } else {
                    // On failure the target snaps back to the player's tile, so no new search
                    // happens every frame.
                    targetTileX = tileX;
                    targetTileY = tileY;
                }
            }
            if (pathRemaining <= 0 || player.isMoving() || pathLength <= 0) {
                return false;
            }
            // Example: pathLength 5 and pathRemaining 5 gives node 0. If the player stands on it,
            // pathRemaining becomes 4 and node 1 is the next step.
            int reached = pathLength - pathRemaining;
            if (tileX == pathNodes[reached << 1] && tileY == pathNodes[(reached << 1) + 1]) {
                pathRemaining--;
            }
            if (pathRemaining <= 0) {
                return false;
            }
            int next = pathLength - pathRemaining;
            int nextX = pathNodes[next << 1];
            int nextY = pathNodes[(next << 1) + 1];
            int stepX = nextX - tileX;
            int stepY = nextY - tileY;
            if (stepX == 0) {
                if (stepY != 0) {
                    if (stepY < 0) {
                        if (!moveActor(player, 0, -1, 64)) {
                            // A blocked step drops the rest of the path instead of retrying it.
                            pathRemaining = 0;
                        }
                        return false;
                    }
                    if (!moveActor(player, 0, 1, 64)) {
                        pathRemaining = 0;
                        return false;
                    }
                }
                return false;
            }
            if (stepX < 0) {
                if (!moveActor(player, -1, 0, 64)) {
                    pathRemaining = 0;
                }
            } else if (!moveActor(player, 1, 0, 64)) {
                pathRemaining = 0;
            }
            // Returns true after any horizontal step attempt, including a blocked one; vertical
            // steps return false.
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    private void handleSpecialState(Actor actor) {
        if (gameMode == 1) {
            return;
        }
        if (actor.state == 1) {
            Math.max(Math.abs(actor.targetX - actor.posX), Math.abs(actor.targetY - actor.posY));
            if (!actor.isMoving()) {
                actor.state = 0;
            }
            return;
        }
        // Switching to state 8 makes onSpecialFinished run only once per actor.
        if (actor.state == 3 && actor.animFrame >= actor.animTimer) {
            beginDelayedFade();
            actor.state = 8;
        }
    }
    /**
     * Slides a resting actor off another actor with flag 2, or off a type 2 cell, onto a free side
     * whose lower cell is also empty. Left is preferred over right. It refuses when the cell above
     * that side holds a type from 11 to 89. The step value of 128 is twice the one used for
     * ordinary moves.
     */
    private boolean tryMoveAside(Actor actor) {
        try {
            if ((actor.flags & 0x20) > 0) {
                return false;
            }
            if (actor.isMoving()) {
                return false;
            }
            int tileX = actor.posX >> 8;
            int tileY = actor.posY >> 8;
            int belowY = tileY + 1;
            // Never slides from the row just above the last map row.
            if (belowY >= mapHeight - 1) {
                return false;
            }
            if ((tileMap[belowY][tileX] & 0xff) <= 10 && (tileMap[belowY][tileX] & 0xff) != 2) {
                return false;
            }
            int index = tileMap[belowY][tileX] >> 8;
            Actor below;
            if (((below = actors[index]).flags & 2) <= 0 && (tileMap[belowY][tileX] & 0xff) != 2) {
                return false;
            }
            int leftX = tileX - 1;
            if (leftX >= 0 && tileMap[belowY][leftX] == 0 && tileMap[tileY][leftX] == 0) {
                int aboveY = tileY - 1;
                int aboveTile;
                if (aboveY >= 0 && (aboveTile = tileMap[aboveY][leftX] & 0xff) > 10 && aboveTile < 90) {
                    return false;
                }
                moveActor(actor, -1, 0, 128);
                return true;
            }
            int rightX = tileX + 1;
            if (rightX >= mapWidth || tileMap[belowY][rightX] != 0 || tileMap[tileY][rightX] != 0) {
                return false;
            }
            int aboveY = tileY - 1;
            int aboveTile;
            if (aboveY >= 0 && (aboveTile = tileMap[aboveY][rightX] & 0xff) > 10 && aboveTile < 90) {
                return false;
            }
            moveActor(actor, 1, 0, 128);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    public final void applySettings() {
        byte oldSound = GameCanvas.soundSetting;
        byte oldMusic = GameCanvas.musicSetting;
        byte oldVolume = GameCanvas.volumeSetting;
        GameCanvas.soundSetting = (byte) settings.getValue(300, 302);
        extraSetting = (byte) settings.getValue(300, 304);
        GameCanvas.musicSetting = (byte) settings.getValue(300, 305);
        soundOption = GameCanvas.musicSetting;
        GameCanvas.volumeSetting = (byte) settings.getValue(300, 306);
        if (GameCanvas.musicSetting != oldMusic && GameCanvas.musicSetting == 0) {
            stopAudio();
        }
        if (GameCanvas.volumeSetting != oldVolume) {
            // The setting is scaled by ten, so a setting of 5 gives a volume of 50.
            SoundManager.volume = GameCanvas.volumeSetting * 10;
            SoundManager.applyVolume();
        }
        // Turning music back on restarts audio that was already started and starts it otherwise.
        if (oldMusic != GameCanvas.musicSetting && GameCanvas.musicSetting > 0) {
            if (audioStarted) {
                restartAudio();
            } else if (GameCanvas.musicSetting != 0) {
                startAudio();
            }
        }
        // Sound only resumes when the setting changes to exactly 1.
        if (GameCanvas.soundSetting != oldSound && GameCanvas.soundSetting == 1) {
            resumeSound();
        }
        // the applied values are the ones the settings record keeps
        iconMenuId = GameCanvas.soundSetting;
        difficulty2 = extraSetting;
        iconSoundId = GameCanvas.musicSetting;
        brightness = GameCanvas.volumeSetting;
    }
    private static void resumeSound() {
        if (soundSetting != 0) {
            try {
                SoundManager.playMusic();
                return;
            } catch (Exception e) {
                return;
            }
        }
    }
    /**
     * Gives at most one vibration (ms) per call. An alarm (130) outranks a bonus (77), which outranks a
     * plain effect or hit (36).
     */
    private static void sendAlert() {
        if (effectQueued || hitQueued || bonusQueued || alarmQueued) {
            int tone = 36;
            if (bonusQueued) {
                tone = 77;
            }
            if (alarmQueued) {
                tone = 130;
            }
            if (soundSetting != 0) {
                try {
                    SoundManager.playSound(tone);
                } catch (Exception e) {}
            }
            // The queued flags are cleared even when sound is off, so muted events are dropped
            // rather than played later.
            alarmQueued = false;
            bonusQueued = false;
            hitQueued = false;
            effectQueued = false;
        }
    }
    static final void requestExit() {
        exitRequested = true;
    }
    // ListScreen's online table: 1-based row of its mode table
    static int modeIndex = 1;
    // One pass of the main loop on every screen: the queued key, then paint and frame wait, then queued alerts.
    private void tick() {
        handleQueuedKey();
        waitFrame();
        sendAlert();
    }
    private void updateGame() {
        movePlayer();
        tickGame();
    }
    // The level is lost: the lose sound plays and the loss fade starts.
    private void handleDeath() {
        gameOver = true;
        playLoseSfx();
        beginDelayedFade();
    }
    // The level is won: the profile with its counters is saved before the level-end screen.
    private void finishLevel() {
        playWinSfx();
        saveGame();
    }
    private void reloadLevel() {
        loadLevelAssets();
        loadGameImages();
    }
    // The loop asks for a level when none is loaded or another id is requested.
    private void loadCurrentLevel() {
        if (requestedLevelId != 0) {
            currentLevelId = requestedLevelId;
        } else {
            currentLevelId = 1;
        }
        requestedLevelId = 0;
    }
    private void cleanup() {
        closeLink();
        releaseAll(true);
    }
    private void setSuspended(boolean suspended) {
        wasPaused = suspended;
    }
    private void stopGame() {
        gameStarted = false;
        controlsEnabled = false;
        stopAudio();
    }
    // sound turned on: the level effects are loaded, so menu and level events can play them
    private void startAudio() {
        audioStarted = true;
        loadSounds();
    }
    private void restartAudio() {
        stopAudio();
        startAudio();
    }
    // the player was hit: one short vibration on the next pass
    private static void playAlert() {
        hitQueued = true;
    }
    // After the map or a save is read: the grids and counters go under the names the level code
    // reads, the cell grid gets its actor indices, then the level's images load.
    private void initLevelState() {
        cellGrid = tileMap = mapData = collisionGrid;
        itemMap = groundLayer = mapTiles;
        upperLayer = overlayTiles;
        mapCols = mapWidth = mapGridWidth;
        mapRows = mapHeight = mapGridHeight;
        lives = livesLeft = displayScore = playerLives;
        kills = currentCount = collected = playerTotal;
        required = maxHp;
        multiMode = playMode;
        rebuildCellGrid();
        loadGameImages();
        loadLevelAssets();
        tileData = effectData2;
        hudImages = barImages;
        hudFrames = barData2;
        digitImages = doorFrames;
        hudLayout = digitData = barLabelData;
        skyImage = background;
        // the HUD's goal hint (frame 0) and menu button (frame 1)
        if (hudButtons == null) {
            hudButtons = new Image[1];
            hudButtons[0] = loadImage("/mla.png");
            buttonFrames = ResourceLoader.loader.loadBytes("bar_s_c");
        }
        // the screen-edge arrows of touch scheme 2: frames 7-10 (right, left, down, up) on sheet 1
        if (arrowImages == null) {
            arrowImages = new Image[2];
            arrowImages[1] = loadImage("/arr.png");
            arrowFrames = ResourceLoader.loader.loadBytes("arr_c");
        }
    }
    // the HUD buttons; buttonImages is the link status button
    Image[] hudButtons;
    // (dx, dy) for headings 0-3: left, down, right, up
    {
        directionOffsets = new byte[] {-1, 0, 0, 1, 1, 0, 0, -1};
    }
    private void setupSingle() {
        playerSlot = 0;
        inputOrder = 0;
    }
    private void setupMulti() {
        canUseTouch = false;
        canUseKeys = false;
        remoteReady = false;
        inputChanged = false;
        // the host plays the start position, the joiner the one beside it
        playerSlot = inputOrder;
    }
    private void updateView() {
        int x = cameraX >> 8;
        int y = cameraY >> 8;
        gridCosts = viewTiles;
        updateVisibleTiles(x < 0 ? 0 : x, y < 0 ? 0 : y);
    }
    // The level's briefing, when story texts are on: drawBriefing shows the level's title and its
    // lvlin_s text over the first background while the game waits; '5' or '#' turns it over.
    private void showLevelIntro() {
        if (showHints && levelIntros != null && playingLevel < levelIntros.length) {
            backBuffer = copyImage(loadImage(backgroundPaths[0]));
            attractMode = true;
            paused = true;
            assets.setTextStyled(levelIntros[playingLevel][0], screenWidth - (screenWidth >> 3), screenHeight, 100, font, 1, 0);
        }
    }
    // A level started with its prologue shows it on screen 1800 first, when story texts are on.
    private boolean confirmRestart() {
        return difficulty2 == 1 && startTextLevel();
    }
    // The dialogue opens the text panel at its first page. Behind the briefing it waits instead:
    // the briefing keeps the text, and turning it over loads that first page again.
    private void showHint(String text, boolean resetText, boolean levelIntro, boolean continueText) {
        paused = true;
        showText(text, resetText, levelIntro, continueText);
        if (attractMode) {
            this.dialogueLine = dialogueStart - 1;
            textLength = 0;
            showLevelIntro();
        }
    }
    // An off-screen image of the map; OutOfMemoryError here makes startLevel draw the map directly.
    private void createBuffer() {
        if (levelImage == null) {
            levelImage = Image.createImage(screenWidth, screenHeight);
        }
    }
    private void freeBuffer() {
        levelImage = null;
    }
    private void renderMap(boolean buffered) {
        useBuffer = buffered && levelImage != null;
        redrawAll = true;
    }
    private void resetCamera() {
        lookingAround = mapOpen = false;
        dragOriginX = 0;
        dragDeltaX = 0;
        cameraTargetX = cameraX;
        cameraTargetY = cameraY;
    }
    // The level choice lists the levels reached: single-player levels up to the best one.
    private void prepareLevelList() {
        if (unlockedLevel > singleLevelCount) {
            unlockedLevel = singleLevelCount;
        }
    }
    // Frame tables hold 7 entries per frame; the drawing code reads them under these names.
    static final int frameValue(byte[] table, int row, int column) {
        return readByte(table, row, column);
    }
    static final int frameInfo(byte[] table, int row, int column) {
        return readByte(table, row, column);
    }
    static final int frameInfo(short[] table, int row, int column) {
        return readShort(table, row, column);
    }
    static final int frameField(byte[] table, int row, int column) {
        return readByte(table, row, column);
    }
    static final int readField(byte[] table, int row, int column) {
        return readByte(table, row, column);
    }
    static final int readField(short[] table, int row, int column) {
        return readShort(table, row, column);
    }
    static final void drawFrame(Graphics g, Image[] sheets, byte[] table, int x, int y, int frame, int anchor) {
        drawSpriteByte(g, sheets, table, x, y, frame, anchor);
    }
    private void drawLeftBar(Graphics graphics, int x, int y, int width, int fillWidth, int flash, int glow) {
        drawBarNormal(graphics, x, y, width, fillWidth, flash, glow);
    }
    private void drawRightBar(Graphics graphics, int x, int y, int width, int fillWidth, int flash, int glow) {
        drawBarAlt(graphics, x, y, width, fillWidth, flash, glow);
    }
    private int numberWidth(String text) {
        return textWidth(text);
    }
    static final boolean isTapAt(int x, int y, int width, int height) {
        return isTapIn(x, y, width, height);
    }
    // The HUD asks whether the pointer is held inside an area: a screen edge of touch scheme 2
    // steps the player on every frame it is held, a held corner button swallows the press.
    static final boolean isPointerIn(int x, int y, int width, int height) {
        return inTouchArea(x, y, width, height);
    }
    // a key pressed by a tap: the same path as performAction
    final void applyKey(int key) {
        performAction(key);
    }
    final void gotoState(int key) {
        performAction(key);
    }
    final void pressKey(int key) {
        performAction(key);
    }
    // a consumed touch clears the pointer state
    static void resetFlags2() {
        resetFlags();
    }
    static void clearPointer() {
        resetFlags();
    }
    static void clearTouch() {
        resetFlags();
    }
    // The level's paint code reads the pointer state under these names: contact (the pointer is
    // down), a fresh press, and a release in this frame.
    private static void sharePointerFlags() {
        pointerDown = SCREEN_EVENT = touchContact;
        pointerPressed = SCREEN_TOUCH_DOWN = touchPressed;
        SCREEN_TOUCH_UP = touchReleased;
    }
    // the time of the last tap on the player, for the double tap that opens the look-around map
    long lastTapMs;
    // the cell a tap or a drawn route left as the player's goal is where followPath walks
    private void setWalkTarget() {
        targetTileX = lastTileX;
        targetTileY = lastTileY;
    }
    // A key step ends a walk: the goal becomes the cell the step goes to (the player's own cell
    // when the step is refused), so followPath does not lead him back once the key is up.
    private void stopWalking() {
        targetTileX = player.targetX >> 8;
        targetTileY = player.targetY >> 8;
    }
    // A choice in the pause or level-end menu of a network game: a restart (702) goes at once and
    // takes the partner along (code 20); next level (811) and play again (812, 821) wait until the
    // partner chose the same (codes 50 and 60), showing the waiting label meanwhile.
    final void chooseLinked(int id) {
        if (id == 702) {
            syncFlag = restartRequested = true;
            enterMenu();
            return;
        }
        if (id == 811) {
            pauseFlag = boostFlag = true;
            nextLevel = levelIndex + 1;
            assets.selection = nextLevel;
        } else {
            resumeFlag = replayChosen = true;
        }
        selectButton(0);
    }
    final void beginLevel(boolean restore, int level) {
        startLevel(restore, level);
    }
    final void beginLevel(boolean restore, int level, byte[] saved, boolean allowHints, boolean retry) {
        startLevel(restore, level, saved, allowHints, retry);
    }
    private static byte encodeTile(byte tile) {
        return normalizeItem(tile);
    }
    private static byte updateTileFlag(byte tile) {
        return normalizeItem(tile);
    }
    // a moving or falling block hits a monster
    private void onBump(Actor actor) {
        killActor(actor);
    }
    // game events play effect n of the preloaded list
    static void playSound(int effect) {
        setVolume(effect);
    }
    static void triggerEvent(int effect) {
        setVolume(effect);
    }
}
