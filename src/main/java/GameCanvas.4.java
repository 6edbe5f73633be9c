import java.util.Calendar;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
  extends BaseCanvas implements Runnable
{
  boolean alphaOk;
  NetConnection connection;
  static int screenHeight;
  static int screenWidth;
  int[] hitFlags;
  int scrollRate;
  int dragOriginX;
  int dragDeltaX;
  int networkState;
  Image backgroundImage;
  int cameraX;
  int cameraY;
  int tileHeight;
  int tileWidth;
  static final String settingsKey;
  static final String saveKey;
  static boolean gameActive;
  int pendingAction;
  int currentCount;
  int maxHp;
  static int currentLevel;
  static int levelIndex;
  int barX;
  int barHeight;
  int barUnit;
  int hp;
  int maxHp2;
  int textLength;
  int hpOffset;
  int animOffset;
  int gridRows;
  byte[][] gridCosts;
  int gridOriginX;
  int gridOriginY;
  int[] pathBuffer;
  int[] pathFrames;
  int gridCols;
  int drawSteps;
  boolean actionPending;
  public static byte difficulty;
  public static byte difficulty2;
  static byte stage;
  SpriteSheet cursorSprite;
  public static byte iconSoundId;
  public static byte brightness;
  public static byte iconMenuId;
  Image background;
  boolean needsRepaint;
  int level;
  byte saveHour;
  int bestTime;
  int bestScore;
  byte saveFlag;
  int collectedCount;
  byte saveMinute;
  int bonusCount;
  int killCount;
  byte saveSecond;
  byte saveDay;
  byte saveMonth;
  int saveYear;
  int spawnCount;
  int elapsedMs;
  boolean paused;
  Image[] effectImages;
  byte[] effectData;
  Image marrImage;
  Image backgroundImage2;
  int groundOffset;
  Image button1Image;
  Image button2Image;
  Image bannerImage;
  Image[][] dustImages;
  byte[] dustData;
  Image[] effectImages2;
  byte[] effectData2;
  Image[] gamePartImages;
  short[] gamePartData;
  Image[] gaImages;
  byte[] gaData;
  Image[] bulletFrames;
  byte[] bulletFrameBytes;
  Image[] coinFrames;
  byte[] coinFrameBytes;
  Image[] blockFrames;
  short[] blockFrameShorts;
  Image[] osImages;
  byte[] enemyData;
  Image[] bonusFrames;
  byte[] bonusFrameBytes;
  Image hudImage;
  Image[] decorImages;
  byte[] barData;
  Image[] barImages;
  byte[] barData2;
  Image[] doorFrames;
  byte[] barLabelData;
  int lastKey;
  static int[] counters;
  Image logoImage;
  int loadProgress;
  int loadTarget;
  Image loadBarImage;
  String musicName;
  Image panelImageTop;
  Image panelImageBottom;
  int panelPhaseBottom;
  int panelBottomMin;
  int panelBottomMax;
  int panelBottomY;
  int panelPhaseTop;
  int panelTopMin;
  int panelTopMax;
  int panelTopY;
  int dialogTimer;
  int introPhase;
  int loadTimer;
  int fadeStep;
  ScreenController assets;
  int[][] mapData;
  int maxPathLength;
  int selectedItem;
  boolean cursorActive;
  byte playMode;
  static boolean menuOpen;
  GameObject[] objects;
  boolean bossSpawned;
  int pathLength;
  boolean firstFrame;
  int cooldownB;
  int enemyHp;
  static char[] nameChars;
  byte nameLength;
  int rank;
  boolean dragging;
  boolean flagX;
  boolean boostFlag;
  int offsetX;
  int offsetY;
  int nextLevel;
  boolean attractMode;
  Image overlayImage;
  Thread gameThread;
  NetReceiver receiver;
  int scrollPos;
  public static boolean bonusEnabled;
  int hintIndex;
  int hintIndex2;
  boolean networkActive;
  int baseX;
  int baseY;

	private void drawBackground(Graphics gl) {
		if (gaImages == null) {
			return;
		}
		if ((!dragging) && ((drawSteps < 1) || (pathLength < 1))) {
			return;
		}
		gl.setClip(0, 0, screenWidth, screenHeight);
		// Camera values are in 1/256 of a tile. With tileWidth 16 and cameraX 512, 512 * 4096 >>
		// 16 = 32 px, which is two tiles. The 192 steps in handleKey therefore move the view three
		// quarters of a tile.
		int x0 = ((-(cameraX * (tileWidth << 8)) >> 16) + baseX + offsetX);
		int y0 = ((-(cameraY * (tileHeight << 8)) >> 16) + baseY + offsetY);

		// Only the last drawSteps path cells are drawn, so the trail grows as drawSteps rises.
		// While dragging, the whole path is shown.
		int end = pathLength;
		int begin = end - drawSteps;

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

	private void drawHud(Graphics gl) {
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

		int marrW = 0;
		int marrH = 0;
		if (bannerImage != null) {
			marrW = bannerImage.getWidth();
			marrH = bannerImage.getHeight();
		}

		// The banner marks the selected button. The other button gets a faded overlay, and only
		// where alpha blending is available.
		if (hintIndex == 0) {
			if (bannerImage != null)
				gl.drawImage(bannerImage, 0 + (leftW - marrW >> 1), y1 - leftH + (leftH - marrH >> 1) + pad, 20);
		}
		else if (alphaOk) {
			drawFaded(gl, 0 + (leftW - marrW >> 1), y1 - leftH + (leftH - marrH >> 1) + pad, marrW, marrH, 0, 96);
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

			marrW = 0;
			marrH = 0;
			if (bannerImage != null) {
				marrW = bannerImage.getWidth();
				marrH = bannerImage.getHeight();
			}

			if (hintIndex == hintIndex2) {
				if (bannerImage != null)
					gl.drawImage(bannerImage, x2 + (rightW - marrW >> 1), y1 - rightH + (rightH - marrH >> 1) + y2, 20);
			}
			else if (alphaOk) {
				drawFaded(gl, x2 + (rightW - marrW >> 1), y1 - rightH + (rightH - marrH >> 1) + y2, marrW, marrH, 0, 96);
			}

		}

		x1 = (screenWidth - assets.panelWidth - (secondBarW >> 1) >> 1);
		h = barUnit * assets.rowHeight;
		y1 = y0 + (screenHeight - y0 - h >> 1);

		int hh = barUnit;
		// hh is clamped to the rows left after barX, so painting never runs past the last row.
		if (textLength - barX < hh) {
			hh = textLength - barX;
		}

		assets.paintRows(gl, x1, y1, screenWidth, h, x1, barX, hh, true);

		// Example: y3 = 100, hp - hpOffset = 5 and maxHp2 = 13 give max 10 and a fill of 50. A
		// zero max shows the bar full instead of dividing by zero.
		int value = (hp - hpOffset < 0 ? 0 : hp - hpOffset);
		int max = maxHp2 - 3;

		y2 = y0 + (cursorSprite.getHeight() >> 1);
		int y3 = y4 - y2;

		int hFill = max == 0 ? y3 : y3 * value / max;

		drawTiledPanel(gl, hudImage, x10 + (screenWidth - x10 >> 1), y0 + (cursorSprite.getHeight() >> 1), y3, hFill);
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
						int stepValue = k;
						if (stepValue != dist[i][j]) {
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
		catch (Exception localException) {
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
		objects = null;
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

	private void closeTextPanel()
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
		Calendar instance = Calendar.getInstance();
		// These are the Calendar fields DAY_OF_MONTH, MONTH (counted from 0), YEAR, HOUR_OF_DAY,
		// MINUTE and SECOND.
		int date = instance.get(5);
		int month = instance.get(2);
		int year = instance.get(1);
		int hour = instance.get(11);
		int minute = instance.get(12);
		int seconds = instance.get(13);

		saveDay = (byte)date;
		saveMonth = (byte)month;
		saveYear = year;
		saveHour = (byte)hour;
		saveMinute = (byte)minute;
		saveSecond = (byte)seconds;
		saveFlag = 0;
		bestTime = 0;
		spawnCount = 0;
		bonusCount = 0;
		killCount = 0;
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
		catch (Exception localException)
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
		// '#'. Until needsRepaint is cleared, only repeat events get through.
		if ((needsRepaint) && (!isRepeat)) {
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
				needsRepaint = true;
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
		if (bossSpawned) {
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
				hitFlags[0] = 1;

				cameraY -= 192;

				break;
			case 52:
				hitFlags[1] = 1;

				cameraX -= 192;

				break;
			case 54:
				hitFlags[2] = 1;

				cameraX += 192;

				break;
			case 56:
				hitFlags[3] = 1;

				cameraY += 192;

				break;
			case 53:
			case 42:
				bossSpawned = (!bossSpawned);
				// At difficulty 0 or 1, entering this mode records scrollRate as the drag origin,
				// and leaving it stores scrollRate as the delta.
				if (difficulty <= 1) {
					if (bossSpawned) {
						dragOriginX = scrollRate;

						dragDeltaX = 0;
					} else {
						dragDeltaX = scrollRate;
					}
				}
				needsRepaint = true;
			}

			return;
		}

		switch (key)
		{
		case 42:
			bossSpawned = (!bossSpawned);
			if (difficulty <= 1) {
				if (bossSpawned) {
					dragOriginX = scrollRate;

					dragDeltaX = 0;
				}
			}

			needsRepaint = true;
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

			needsRepaint = true;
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

					assets.selectedPin = (levelIndex + 1);

					nextLevel = assets.selectedPin;
				}
			}

			needsRepaint = true;
			break;
		case 48:
			needsRepaint = true;
			break;
		case 49:
			needsRepaint = true;
			break;
		case 51:
			needsRepaint = true;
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

		data[(idx++)] = stage;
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
		ResourceLoader.writeInt(spawnCount, data, idx);
		idx += 4;
		ResourceLoader.writeInt(bonusCount, data, idx);
		idx += 4;
		ResourceLoader.writeInt(killCount, data, idx);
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
          int n = screenWidth;
          
          try
          {
            logoImage = ImageFactory.scaleImage(logoImage, 0, 0, logoImage.getWidth(), logoImage.getHeight(), n, logoImage.getHeight() * n / logoImage.getWidth(), 0, false, true);
          }
          catch (OutOfMemoryError localOutOfMemoryError1) {}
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
        
        resetStatics();
        
        try
        {
          Thread.sleep(2500L);
        }
        catch (Exception localException1) {}
        
        int m = screenHeight;
        logoImage = loadImageOrJpg("/or.png");
        try
        {
          if ((logoImage != null) && ((logoImage.getWidth() != screenWidth) || (logoImage.getHeight() != screenHeight)))
          {
            logoImage = ImageFactory.scaleImage(logoImage, 0, 0, logoImage.getWidth(), logoImage.getHeight(), screenWidth, m, 0, false, true);
          }
        }
        catch (OutOfMemoryError localOutOfMemoryError2) {}
        
        if (logoImage != null)
        {
          panelImageTop = loadImage("/or_f0.png");
          panelImageBottom = loadImage("/or_f1.png");
          
          if (panelImageTop != null)
          {
            if (panelImageBottom == null)
            {
              // Panels start one pixel below the screen and stop m/32 above its bottom edge. With
              // only the top panel present, the bottom one is marked finished (phase 2).
              panelTopY = (m + 1);
              panelTopMax = (m - (m >> 5) - panelImageTop.getHeight());
              panelTopMin = panelTopMax;
              panelPhaseTop = 0;
              panelBottomY = 0;
              panelBottomMax = 0;
              panelPhaseBottom = 2;
            }
            else
            {
              panelTopY = (m + 1);
              panelTopMax = (m - (m >> 5) - panelImageBottom.getHeight() - panelImageTop.getHeight());
              panelTopMin = panelTopMax;
              panelPhaseTop = 0;
            }
            
            if (panelImageBottom != null)
            {
              panelBottomY = (m + 1);
              panelBottomMax = (m - (m >> 5) - panelImageBottom.getHeight() + (m >> 6));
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
          
          finishLoading();
          firstFrame = false;
          
          break;
        }
        
        loadTimer = 0;
        animOffset = (m >> 4);
        introPhase = 4;
        
        boolean bool = bonusEnabled;
        if (bool) {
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
        
        finishLoading();
        
        firstFrame = false;
        
        try
        {
          Thread.sleep(100L);
        }
        catch (Exception localException3)
        {
          return;
        }
        break;
      default: 
        return;
      }
    } catch (Exception localException2) {}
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
}
