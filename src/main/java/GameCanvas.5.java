import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable
{
   NetConnection connection;
   static int screenHeight;
   int softKeyCode;
   static boolean autoStart;
   static int screenWidth;
   int glitterDirY;
   int glitterDirX;
   boolean visible = true;
   int cameraX;
   int cameraY;
   byte[][] itemMap;
   int cooldown;
   int multiLevelCount;
   byte[] multiLevels;
   boolean levelFinished;
   int viewRows;
   int rowScale;
   int viewColumns;
   int columnScale;
   int tileHeight;
   int tileWidth;
   int levelSkip;
   int score;
   int levelTime;
   static int currentLevel;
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
   int spawnTimer;
   int spawnIndex;
   int frameTick;
   int pulseTimer;
   boolean levelCompleted;
   int messageTimer;
   int messageIndex;
   int messageId;
   int animOffset;
   boolean skipLoading;
   boolean introDone;
   byte[][] viewTiles;
   int[] pathBuffer;
   int[] pathFrames;
   boolean actionPending;
   boolean practiceMode;
   public static byte hintsOption;
   Theme theme;
   boolean keysEnabled;
   byte playerSlot;
   public static byte soundOption;
   String[][] gameStrings;
   static int backgroundCount;
   static String[] backgroundNames;
   boolean scoringEnabled;
   int comboCount;
   boolean confirmStart;
   byte recordHour;
   byte unlockedLevel;
   byte recordMinute;
   byte recordDay;
   byte recordMonth;
   int recordYear;
   boolean showHints;
   Image loadingImage;
   byte[] tileData;
   byte[] playerData;
   byte[] digitData;
   int bonusTimer;
   int bonusX;
   int bonusY;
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
   boolean dirtyatos;
   boolean dirty;
   int layoutMode;
   int lastKey;
   boolean[] keyDown;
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
   String[][] levelTexts;
   static int[] levelScores;
   int dragX;
   int dragY;
   static boolean glitterOn;
   byte[] glitterData;
   int glitterFrame;
   Image[] glitterImages;
   int[] glitterY;
   int[] glitterX;
   int[] glitterSpeed;
   static int glitterCount;
   int glitterTime;
   Image logoImage;
   Image panelImageTop;
   Image panelImageBottom;
   int dialogTimer;
   boolean networkActive;
   ScreenConfig assets;
   int[][] cellGrid;
   int pathLength;
   int maxLevel;
   boolean cursorActive;
   static String[] keyImages;
   static final String[] keyImageNames;
   static final String[] keyImageAltNames;
   static boolean wasHidden;
   byte messageState;
   byte playMode;
   int lives;
   Actor[] actors;
   int actorCount;
   boolean paused;
   boolean firstFrame;
   Actor player;
   int playerSide;
   Actor opponent;
   int coins;
   int selectedItem;
   int opponentLives;
   int opponentSide;
   int pathTarget;
   static int[] touchSlots;
   int selectedActor;
   int turnCount;
   int pathStep;
   int startTileX;
   int startTileY;
   static boolean restoredGame;
   int levelStartScore;
   int levelStartCoins;
   int controlCode;
   byte warningState;
   int energy;
   int maxEnergy;
   boolean moving;
   boolean jumping;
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
   int scrollX;
   int scrollY;
   boolean shieldActive;
   boolean shieldUsed;
   static int resumeState;
   Image levelImage;
   static long syncTime;
   boolean shieldPending;
   boolean gameOver;
   boolean victory;
   NetThread netThread;
   public static boolean continuing;
   boolean helpVisible;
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

   private int levelInfoValue(String key){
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
      return formatDate(recordDay, recordMonth, recordYear, recordHour, recordMinute, -1);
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
      // Exceptions are swallowed so the hide always completes. wasHidden and resumeState stay set
      // for the later resume.
      try {
         visible = false;
         wasHidden = true;
         resumeState = 1;
         stopSounds();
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
      Resources.init();
      theme = ScreenConfig.defaultTheme;
      gameStrings = Resources.loadTable("game_s");
      assets = new ScreenConfig();
      assets.load("menu");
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
      initPlayer();
      cursorActive = true;
      keysEnabled = false;
      theme = ScreenConfig.defaultTheme;
      ListScreen.setup(this, theme);
      resetAutoStart();
      scanLevels();
      levelInfo = Resources.loadTable("lvli_s");
      levelTexts = Resources.loadTable("lvl_s");
      levelIntros = Resources.loadTable("lvlin_s");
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
               data = Resources.loadBytes("buratino_sp");
            } else {
               data = Resources.loadBytes("buratino_mp");
            }
         }
         if (data != null) {
            playingLevel = data[0];
         }
      }
      GameCanvas.restoredGame = restore;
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
      networkActive = false;
      if (playMode != 0) {
         moving = false;
         jumping = false;
         pushing = false;
         falling = false;
         opponentMoving = false;
         opponentJumping = false;
      }
      stopSounds();
      assets.setPage(-1, true);
      selectedItem = -1;
      selectedActor = -1;
      itemsTaken = 0;
      collectedB = 0;
      cursorActive = false;
      inLevel = true;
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
      updateHud(false);
      createActors(128);
      messageId = -1;
      messageIndex = 0;
      messageTimer = 0;
      moveCount = 0;
      turnCount = 0;
      this.player = newActor();
      opponent = newActor();
      // Positions are 8.8 fixed point with 256 per tile, so (768, 1280) is tile (3, 5). The
      // opponent starts one tile to the right.
      this.player.place(768, 1280, 91, 0);
      this.player.action = 70;
      playerSide = 0;
      opponentSide = 0;
      if (playMode != 0) {
         opponent.place(this.player.posX + 256, this.player.posY, 92, 0);
         opponent.action = 70;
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
         restoreLevel(data);
      } else {
         score = 0;
         coins = 0;
         levelTime = 0;
         loadMap(mapName, map, null);
         lives = 3;
         opponentLives = 3;
         levelPoints = 0;
      }
      levelImage = null;
      shieldUsed = false;
      useBuffer = true;
      initLevelState();
      assets.prepare();
      tileWidth = readByte(tileData, 0, 2);
      tileHeight = readByte(tileData, 0, 3);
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
      viewTiles = new byte[viewRows][viewColumns];
      pathLength = viewColumns + viewRows;
      // pathBuffer holds two ints per path step, and pathFrames holds one more entry than the path
      // length.
      pathBuffer = new int[pathLength << 1];
      pathFrames = new int[pathLength + 1];
      cameraY = 0;
      cameraX = screenWidth >> 1;
      pathTarget = -1;
      selectedActor = -1;
      selectedItem = -1;
      pathStep = 0;
      centerOn(this.player, true);
      updateView();
      if (!practiceMode && !restore) {
         showLevelIntro();
      }
      opponent.action = 70;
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
         opponent.destX = opponent.posX;
         opponent.destY = opponent.posY;
         opponent.prevX = opponent.posX;
         opponent.prevY = opponent.posY;
      }
      if (playMode != 0) {
         syncTime = -1L;
         // With slot 0 the two actors swap roles. Sprite ids are reassigned so 91 stays with
         // player and 92 with opponent.
         if (playerSlot == 0) {
            Actor first = this.player;
            this.player = opponent;
            opponent = first;
            this.player.spriteId = 91;
            opponent.spriteId = 92;
         }
         netThread = new NetThread(this);
         netThread.start();
      }
      resetEffects();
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
         freeImages();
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
      selectItem(-1);
      networkActive = playMode != 0;
      // A lost connection in multiplayer requests screen 200, but the rest of the setup still
      // runs.
      if (playMode != 0 && !connection.connected) {
         changeLevel(200, true);
      }
      levelStarted = true;
      skipLoading = false;
      loadingImage = null;
      if (showHints) {
         showHint(null, true, false, false);
      }
   }

   private static void loadSounds(){
      if (soundOption != 0) {
         Sound.preload(new String[]{"item", "hit", "hit2", "allitems", "msnd"});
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
         if (Resources.store.exists(Resources.fileName(name))) {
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
         if (Resources.store.exists(Resources.fileName(name))) {
            multiLevels[multiLevelCount++] = (byte) i;
         }
      }
   }

   private void initGlitter(){
      glitterCount = 0;
      glitterOn = true;
      keysEnabled = false;
      cursorActive = false;
      assets.setMode(-1, true);
      glitterImages = new Image[1];
      glitterImages[0] = loadImage("/gld.png");
      // Glitter is set up only when both the image and the gld_c data load.
      if (glitterImages[0] == null) {
         glitterImages = null;
      }
      glitterData = Resources.store.read("gld_c");
      if (glitterData != null && glitterImages != null) {
         glitterFrame = 0;
         glitterTime = 0;
         glitterDirX = Resources.nextInt(2);
         glitterDirY = Resources.nextInt(2);
         glitterX = new int[3];
         glitterSpeed = new int[3];
         glitterY = new int[3];
         int range = 0;
         int first;
         if ((first = readByte(glitterData, 6, 3)) > 0) {
            range = first;
         }
         int second;
         if ((second = readByte(glitterData, 6, 3)) > range) {
            range = second;
         }
         // Start offsets are centred on 0 across range and spread, and each speed is a quarter of
         // range.
         int spread = readByte(glitterData, 2, 2) >> 1;
         for (int i = 0; i < 3; i++) {
            glitterX[i] = Resources.nextInt(range) - (range >> 1);
            glitterSpeed[i] = range >> 2;
            glitterY[i] = Resources.nextInt(spread) - (spread >> 1);
         }
      }
   }

   private void createActors(int count){
      actors = new Actor[count];
      actorCount = 0;
   }

   private static void resetAutoStart(){autoStart = false;}
   
   private void resetKeys(){layoutMode = 0;lastKey = 0;keyHandled = true;releasePending = false;}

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
      
      // '*' (42), '0' (48) and the soft key set dirtyatos. Every other key sets dirty.
      if (keyCode != 42 && keyCode != softKeyCode && keyCode != 48){
         dirty=true;
         dirtyatos=false;
      }
      else{
         dirtyatos=true;
         dirty=false;
      }

      keyHandled=false;
      // controlCode keeps the previous key, and layoutMode holds the new one until processKey
      // handles it.
      controlCode = layoutMode;
      layoutMode = keyCode;
   
      try {
         // keyDown is indexed from 35, the '#' code. Codes outside the array are silently ignored.
         keyDown[keyCode-35] = true;
      }catch (Exception ex){}
   }

   /**
    * Unlike keyPressed, this skips mapKey, Engine and ListScreen. actionPending makes processKey
    * release the key right after handling it.
    */
   final void simulateKeyPress(int i){
      this.lastKey=i;
      
      switch (i){
         case -1:
            i=50;
            break;
         case -2:
            i=56;
            break;
         case -3:
            i=52;
            break;
         case -4:
            i=54;
            break;
         case -6:
         case -5:
            i=53;
            break;
         case -7:
            i=softKeyCode;
            break;
      }
      
      if(i!=42 && i!=softKeyCode && i!=48){
         dirty=true;
         dirtyatos=false;
      }
      else{
         dirtyatos=true;
         dirty=false;
      }

      keyHandled=false;
      controlCode = layoutMode;
      layoutMode = i;
      
      try {
         keyDown[i-35]=true;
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

      // If the press has not been processed yet, clearing layoutMode waits so that a quick tap is
      // still seen once.
      if(keyHandled)
         layoutMode = 0;
      else releasePending = true;
   }

   private void simulateKeyRelease(int i){
      switch (i){
         case -1:
            i=50;
            break;
         case -2:
            i=56;
            break;
         case -3:
            i=52;
            break;
         case -4:
            i=54;
            break;
         case -6:
         case -5:
            i=53;
            break;
         case -7:
            i=softKeyCode;
            break;
      }

      try {
         keyDown[i-35] = false;
      }catch (Exception ex){}

      if(keyHandled)
         layoutMode = 0;
      else releasePending = true;
   }

   private final void processKey()
   {
      keyHandled = true;

      // The splash screen ends only on key 53, and only after dialogTimer is non-negative and
      // animOffset is 0.
      if (firstFrame)
      {
         if (layoutMode == 53)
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
         if (layoutMode == 35)
         {
            connection.close();
            
            if(!introDone)
               changeLevel(200,false);
         }
      }
      else if (cooldown > 0)
      {
         onKey(layoutMode);
      }
      else if(cursorActive)
      {
         handleKey(layoutMode);
      }
      else
      {
         handleKey(layoutMode, false);
      }
      controlCode=layoutMode;
      if(actionPending){simulateKeyRelease(lastKey);actionPending=false;}
   }

   /**
    * A release that arrived before processing clears layoutMode only after the key has been
    * handled.
    */
   private final void processInput(){processKey();if (releasePending){layoutMode = 0;releasePending=false;}}

   private void killActor(Actor actor)
   {
      // State 3 makes a repeat call do nothing, so collectedB drops only once per actor.
      if(actor.state==3)return;
      
      actor.state=3;actor.action=57;actor.frame=0;actor.timer=10;
      // The cells at the previous, current and destination positions are all freed. After this the
      // three positions collapse onto the current one.
      int tx=actor.prevX>>8,ty=actor.prevY>>8;
      cellGrid[ty][tx]=0;
      tx=actor.posX>>8;ty=actor.posY>>8;
      cellGrid[ty][tx]=0;
      tx=actor.destX>>8;ty=actor.destY>>8;
      cellGrid[ty][tx]=0;
      actor.destX=actor.posX;actor.destY=actor.posY;
      actor.prevX=actor.posX;actor.prevY=actor.posY;
      collectedB--;
      setVolume(1);
   }

}
