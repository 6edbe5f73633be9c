import java.util.Random;

public final class GameCanvas extends BaseCanvas implements Runnable {
    NetConnection connection;
    static int screenHeight;
    static boolean active;
    int scrollRate;
    int dragOriginX;
    int dragDeltaX;
    int cooldown;
    int viewHalfH;
    int viewHalfW;
    int cameraX;
    int cameraY;
    static boolean musicOn;
    static boolean gameActive;
    int currentCount;
    int maxHp;
    static int levelIndex;
    byte[] dataBufA;
    byte[] sendBuffer;
    static long frameMillis;
    static boolean debugMode = false;
    boolean replayFlag;
    int countdownTicks;
    int blinkTimer;
    int blinkTimer2;
    int hpFlashB;
    int fadeDirection;
    int fadeState;
    int fadeTimer;
    boolean introDone;
    int idleSteps;
    int cameraTargetX;
    int cameraTargetY;
    boolean actionPending;
    boolean skipProgress;
    public static byte difficulty2;
    boolean controlsEnabled;
    byte inputOrder;
    public static byte iconSoundId;
    public static byte brightness;
    public static byte iconMenuId;
    boolean gameStarted;
    static int lastFrameTicks;
    boolean paused;
    byte[] enemyData;
    int animFrameA;
    int spawnIndex;
    int frameTick;
    int spawnTimer;
    int animFrameB;
    int pulseIndex;
    int pulseCount;
    int pulseTimer;
    int comboCount;
    int idleTime;
    boolean hasKey;
    boolean exitOpen;
    int animTimerA;
    int animTimerB;
    int layoutMode;
    boolean[] keyDown;
    int collectedB;
    int collectedA;
    int score;
    int elapsedTicks;
    int difficulty3;
    static int[] counters;
    int hitTimer;
    int stunTimer;
    static byte difficulty4;
    ScreenController assets;
    int unlockedLevel;
    boolean cursorActive;
    byte dirFlagX;
    byte playMode;
    private Random random;
    static int effectCount;
    int displayScore;
    static boolean paused2;
    boolean bossSpawned;
    boolean finishing;
    Actor player;
    int runTick;
    int enemyHp;
    int bottomX;
    int walkTick;
    long idleMillis;
    static int[] effects;
    int cooldown2;
    boolean hoverFlag;
    boolean wasMoving;
    int drawSteps;
    int fallCount;
    int lastTileX;
    int lastTileY;
    int animTimer;
    static boolean cleanupA;
    static boolean cleanupB;
    static boolean cleanupC;
    int facing;
    byte dirCode;
    boolean canUseTouch;
    boolean canUseKeys;
    boolean hasWeapon;
    boolean trapOpen;
    boolean boostFlag;
    boolean exitReached;
    boolean shieldFlag2;
    boolean hazardHit;
    boolean fireFlag;
    boolean bonusReady;
    static boolean pointerRelease;
    boolean bonusActive;
    boolean arrowShown;
    boolean jumpFlag;
    int nextLevel;
    static int pointerOffset;
    static long frameStart;
    boolean crateSpawned;
    boolean dangerFlag;
    boolean comboActive;
    int[] comboCounts;
    boolean needsRedraw;
    int hours;
    int minutes;
    static long pressTime;
    static long releaseTime;
    int seconds;
    static boolean alertSmall;
    boolean helpVisible;
    static int pointerX;
    static int downX;
    static int pointerY;
    static int downY;

    // a short tap: pressed and released inside the area, little movement, quick release
    static final boolean isTapped(int x, int y, int width, int height) {
        // Both the press point and the current point must lie in the half-open rectangle. Movement
        // must be at most 10 px on each axis, with release within 410 ms.
        if (cleanupC && downX >= x && downX < x + width && downY >= y && downY < y + height && pointerX >= x
                && pointerX < x + width && pointerY >= y && pointerY < y + height && Math.abs(pointerX - downX) <= 10
                && Math.abs(pointerY - downY) <= 10 && releaseTime - pressTime <= 410L) {
            return true;
        }
        return false;
    }

    static final boolean isPressedIn(int x, int y, int width, int height) {
        // Only the press point is tested, and only while the press is still active.
        if (active && cleanupB && downX >= x && downX < x + width && downY >= y && downY < y + height) {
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
        paused2 = false;
        pointerRelease = false;
        cleanupB = false;
        cleanupC = false;
        cleanupA = false;
    }

    private static final void handlePointer(int x, int y, boolean pressed, boolean up, boolean dragged) {
        if (pressed || dragged) {
            // The first contact after the flags were cleared counts as a press, even if it arrives
            // as a drag.
            if (!cleanupA) {
                pressed = true;
            }
            cleanupA = true;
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
                paused2 = false;
                pointerRelease = false;
                cleanupB = true;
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
            cleanupC = true;
            releaseTime = System.currentTimeMillis();
            // If the pause flag was raised during this press, the release ends the press.
            // Otherwise it is reported as a release.
            if (paused2) {
                active = false;
            } else {
                pointerRelease = true;
            }
        }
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
        // needsRedraw is true only when the previous call saw no contact. It lets the first call
        // with contact run the grid even without a fresh press.
        if (cleanupA && (cleanupB || needsRedraw)) {
            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < 3; col++) {
                    if (inTouchArea(col * colWidth, row * rowHeight, colWidth, rowHeight)) {
                        try {
                            if (cleanupB) {
                                alertSmall = true;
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
                                    // The third counted press toggles music. Disarming here does
                                    // not stop the count, since a non-zero counter keeps it going.
                                    if ((comboActive || comboCounts[7] > 0) && ++comboCounts[7] == 3) {
                                        musicOn = !musicOn;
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
        if (cleanupA) {
            needsRedraw = false;
            return;
        }
        needsRedraw = true;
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
                        if (difficulty4 == 0) {
                            assets.gotoScreen(450);
                            return;
                        }
                        byte[] bArr;
                        if ((bArr = ResourceLoader.loadBytes("buratino_mp")) != null) {
                            // 2-byte length header followed by chunks of up to 32 bytes
                            byte[] hbuf = new byte[34];
                            int off = 0;
                            hbuf[0] = (byte) (bArr.length & 0xff);
                            hbuf[1] = (byte) (bArr.length >> 8 & 0xff);
                            // Example: a 70-byte resource goes out as chunks of 32, 32 and 6
                            // bytes, each with header bytes 70, 0. An empty resource sends
                            // nothing, but beginLevel is still called.
                            while (off < bArr.length) {
                                try {
                                    int snd = 32;
                                    if (off + 32 >= bArr.length) {
                                        snd = bArr.length - off;
                                    }
                                    System.arraycopy(bArr, off, hbuf, 2, snd);
                                    connection.link.send(hbuf);
                                    off += snd;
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
        }
    }

    private void updateCamera(Actor fb, boolean there) {
        // Positions carry 8 fractional bits, as the >> 8 tile conversions show. The target is
        // offset by half of viewHalfW/viewHalfH plus 128.
        int trgX = fb.centerX - (viewHalfW >> 1) + 128;
        int trgY = fb.centerY - (viewHalfH >> 1) + 128;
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
        if (there) {
            cameraTargetX = trgX;
            cameraTargetY = trgY;
        } else {
            cameraTargetX += dx;
            cameraTargetY += dy;
        }
        if (there) {
            cameraX = trgX;
            cameraY = trgY;
        } else {
            // The camera eases halfway each tick toward a point 8 steps ahead of the target, so it
            // leads the player's motion. Passing there = true snaps it instead.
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
        if (paused) {
            return;
        }
        if (fadeState == 0 && player.state != 3 && (player.flags & 8) <= 0) {
            if (drawSteps > 0) {
                drawSteps = (int) (drawSteps - frameMillis);
                if (drawSteps < 0) {
                    drawSteps = 0;
                }
            }
            // drawSteps is -1 only after a frame with no key and no path. The facing is then reset
            // on the next frame.
            if (drawSteps < 0) {
                facing = 0;
            }
            // Only one direction is taken per frame: left over right over up over down.
            if (keyDown[17]) {
                facing = -1;
                moveActor(player, -1, 0, 64);
                lastTileX = player.posX >> 8;
                lastTileY = player.posY >> 8;
                idleSteps = 0;
                return;
            }
            if (keyDown[19]) {
                facing = 1;
                moveActor(player, 1, 0, 64);
                lastTileX = player.posX >> 8;
                lastTileY = player.posY >> 8;
                idleSteps = 0;
                return;
            }
            if (keyDown[15]) {
                moveActor(player, 0, -1, 64);
                lastTileX = player.posX >> 8;
                lastTileY = player.posY >> 8;
                idleSteps = 0;
                return;
            }
            if (keyDown[21]) {
                moveActor(player, 0, 1, 64);
                lastTileX = player.posX >> 8;
                lastTileY = player.posY >> 8;
                idleSteps = 0;
                return;
            }
            if (followPath()) {
                return;
            }
            drawSteps = -1;
        }
    }

    // effects are stored as 4 ints each: frame at +2, last frame at +3
    private static void tickEffects() {
        // An effect with frame -1 is inactive. Its frame advances each tick and turns -1 once it
        // passes the last frame.
        for (int i = 0; i < effectCount; i++) {
            int idx = i << 2;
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
        if (!bossSpawned) {
            // idleMillis grows only while hoverFlag is set. Key 42 is sent once, when hovering
            // ends after more than one second in total. Shorter hovers add to the same total.
            if (!hoverFlag && wasMoving && idleMillis > 1000L) {
                handleKey(42, false);
                idleMillis = 0L;
                hoverFlag = false;
                wasMoving = false;
            }
            if (hoverFlag) {
                idleMillis += frameMillis;
            }
            wasMoving = hoverFlag;
            if (bossSpawned) {
                dragDeltaX = 0;
            } else if (idleTime > 10000 && comboCount > 10) {
                dragDeltaX = scrollRate;
            }
        }
        if (cooldown2 >= 0) {
            walkTick++;
            cooldown2 -= 77;
        }
        if (bottomX >= 0) {
            runTick++;
            bottomX -= 77;
        }
        // idle animation after the player stood still for a while
        if (fallCount > 5000) {
            animTimer = (int) (animTimer + frameMillis);
            if (animTimer > 500) {
                int m = 70;
                if (player.animId == 70) {
                    m = 71;
                } else if (player.animId == 71) {
                    m = 73;
                } else if (player.animId == 73) {
                    m = 71;
                }
                player.animId = (byte) m;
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
                        String[][] strs;
                        if ((strs = ResourceLoader.loadStringTable("lvlw_s")) == null) {
                            showText(null, false, true, false);
                            return;
                        }
                        int pick = ResourceLoader.nextInt(strs[levelIndex].length);
                        showText(strs[levelIndex][pick], false, true, true);
                    } else if (fadeState == 1) {
                        String[][] strs2;
                        if ((strs2 = ResourceLoader.loadStringTable("lvll_s")) != null) {
                            int pick = ResourceLoader.nextInt(strs2[levelIndex].length);
                            showText(strs2[levelIndex][pick], false, true, false);
                            return;
                        }
                        showText(null, false, true, true);
                    }
                    return;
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
                } else if (bossSpawned) {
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
                    jumpFlag = false;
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
                    exitReached = true;
                }
                if (inputOrder == 0) {
                    nextLevel = dataBufA[8];
                }
                if (dataBufA[0] == 60) {
                    hazardHit = true;
                }
                if (dataBufA[0] == 100) {
                    trapOpen = true;
                }
            }
        }
        // Advancing to the next level is checked before a restart of the current one. Each returns
        // so that only one level change happens per call.
        if (boostFlag && exitReached && currentCount + enemyHp >= maxHp) {
            beginLevel(false, nextLevel, null, true, false);
            return;
        }
        if (jumpFlag || (shieldFlag2 && hazardHit)) {
            jumpFlag = false;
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
                layoutMode = 53;
                pressKey(53);
                actionPending = true;
                return;
            }
            if (assets.progressKind == 2) {
                layoutMode = 35;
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
        }

        if (bonusActive) {
            if (score < 0) {
                score = 0;
            }
            try {
                int maxTicks = 960000;
                int remaining;
                if ((remaining = 960000 - elapsedTicks) < 0) {
                    remaining = 0;
                }
                int addScore = 0;
                // Computed in long to avoid overflow. This reduces to remaining / 1000. Example:
                // elapsedTicks 460000 gives remaining 500000 and a bonus of 500.
                if (remaining > 0 && (addScore = (int) ((long) (maxTicks * 1) * remaining / maxTicks / 1000L)) < 0) {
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
                if (hasKey && assets.wrappedText == null) {
                    assets.showMessage(assets.menuStrings[21][1]);
                }
                // On the side without inputOrder, the first call that sees bonusReady only sets
                // fireFlag. The level starts on a later call.
                if (inputOrder == 0 && bonusReady && !fireFlag) {
                    fireFlag = true;
                    return;
                } else if (fireFlag && bonusReady) {
                    cursorActive = false;
                    beginLevel(false, assets.selectedPin);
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
}
