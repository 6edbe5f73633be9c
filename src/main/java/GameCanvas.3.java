import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {

    static int screenHeight;
    static int screenWidth;
    static boolean active;
    public static byte difficulty;
    static boolean SCREEN_EVENT;
    static boolean SCREEN_TOUCH_DOWN;
    static boolean SCREEN_TOUCH_UP;

    int frameTick;

    int baseY;
    int baseX;

    int offsetX;
    int offsetY;

    int tileWidth;
    int tileHeight;

    int viewTilesW;
    int viewHalfH;
    int viewTilesH;
    int viewHalfW;

    int cameraX;
    int cameraY;

    static int pointerX;
    static int pointerY;
    boolean dragging;
    int fadeTimer;
    int drawSteps;

    int currentCount;
    Image logoImage;
    boolean alphaOk;
    int introPhase;
    int maxHp;
    int loadTimer;
    Image loadBarImage;
    int loadProgress;
    int loadTarget;
    int animOffset;
    String musicName;

    Image panelImageTop;
    Image panelImageBottom;
    int panelTopY;
    int panelPhaseTop;
    int panelBottomY;
    int panelPhaseBottom;

    int panelTopMin;
    int panelTopMax;
    int panelBottomMin;
    int panelBottomMax;
    int dialogTimer;
    int fadeStep;
    int mapRows;
    int mapCols;

    Actor player;
    boolean hoverFlag;
    boolean cursorActive;
    boolean actionPending;
    Actor[] actors;
    boolean bossSpawned;
    int pathLength;
    int maxPathLength;
    int lastTileX;
    int lastTileY;
    TextFont cursorSprite;

    int enemyHpDisplay;
    int enemyHp;
    int bottomX;
    int dragStartX;
    int dragStartY;
    int dragOffsetX;
    int dragOffsetY;
    int dragTileX;
    int dragTileY;
    boolean paused;
    int[] pathBuffer;
    int barType;
    int bottomY;
    int displayScore;

    int lastCount;
    int cooldown2;
    int blinkTimer;
    int lastEnemyHp;
    int blinkTimer2;
    int countdownTicks;
    int hpFlashB;

    long frameStartMs;
    long idleMillis;
    Image[] gamePartImages;
    short[] gamePartData;

    byte[] enemyData;
    Image[] coinFrames;
    byte[] coinFrameBytes;
    Image[] osImages;

    Image[] blockFrames;
    short[] blockFrameShorts;
    Image[] bonusFrames;
    byte[] bonusFrameBytes;

    byte playMode;
    int animFrame3;
    Image[] bulletFrames;
    Image[] effectImages;
    byte[] effectData;
    Image[] effectImages2;
    byte[] effectData2;
    boolean canUseTouch;
    boolean canUseKeys;

    Image[] barImages;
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
                    int z = 0x0;
                    if (this.introPhase == 2) {
                        // The tint alpha follows the remaining slide distance, scaled to 255 over
                        // screenHeight / 16. This needs screenHeight >= 16 to avoid dividing by
                        // zero.
                        z = 255 * this.loadTimer / (screenHeight >> 4);
                    }
                    if (this.introPhase == 4) {
                        z = 255 * this.animOffset / (screenHeight >> 4);
                    }
                    if (this.alphaOk) {
                        drawTinted(g, (screenWidth >> 1) - (this.logoImage.getWidth() >> 1), ((screenHeight >> 1) - (this.logoImage.getHeight() >> 1)) + this.loadTimer, this.logoImage.getWidth(), this.logoImage.getHeight(), 0, z);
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
                    int hundreing = this.cursorSprite.getHeight() + (this.cursorSprite.getHeight() >> 1);
                    if (this.alphaOk) {
                        drawTinted(g, 0, (screenHeight >> 1) - (hundreing >> 1), screenWidth, hundreing, 0xeeeeeeee, 192);
                    } else {
                        g.setColor(0x999999);
                        g.fillRect(0, (screenHeight >> 1) - (hundreing >> 1), screenWidth, hundreing);
                    }

                    this.cursorSprite.drawString(g, this.musicName, screenWidth >> 1, screenHeight >> 1, 3);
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

    private void drawMap(Graphics g, byte[][] src, int limit1, int limit2) {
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
                // Tile bytes are read unsigned (0..255). 0 is empty, and only values in [limit1,
                // limit2) are drawn, so one map can be drawn in separate layers. Value n uses
                // effect frame n - 1.
                if ((frame = src[row][col] & 0xff) > 0 && frame >= limit1 && frame < limit2) {
                    drawSpriteByte(g, this.effectImages2, this.effectData2, col * tileWidth + cx, row * tileHeight + cy, frame - 1, 20);
                }
            }
        }
    }

    private void drawEntities(Graphics g) {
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
                int frame = ent.baseFrame & 255;
                int setX = cx + x;
                int setY = cy + y;
                int ofs;
                switch (ent.type) {
                    case 11:
                        ofs = 0;
                        if (ent.variant == 4) {
                            ofs = 2;
                        }
                        if (ent.variant == 5) {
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
                            ent.animTicks = (byte) frameTick;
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
                                f3 = frame + ent.animFrame * 5 / ent.animTicks;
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

    private void drawEntity(Graphics g, Actor actor, boolean drawX, int color, int style) {
        if (actor == null) {
            return;
        }
        if ((actor.flags & 8) > 0) {
            return;
        }
        // When playMode is non-zero and touch or keys are unavailable, blinking and the marker
        // above the actor are switched off.
        if (this.playMode != 0 && (!this.canUseTouch || !this.canUseKeys)) {
            color = -1;
        }
        int baseX = ((-(cameraX * (tileWidth << 8)) >> 16) + this.baseX) + offsetX;
        int baseY = ((-(cameraY * (tileHeight << 8)) >> 16) + this.baseY) + offsetY;
        int x = actor.posX;
        int y = actor.posY;
        x = ((x + (1 << 7)) * (tileWidth << 8)) >> 16;
        y = ((y + (1 << 7)) * (tileHeight << 8)) >> 16;
        boolean showSprite = true;
        // color acts as a blink timer with a 500-unit period: the sprite is hidden when color %
        // 500 is 251..499, e.g. 300 hidden, 200 shown. State 8 is never hidden. A negative color
        // disables blinking and the marker.
        if (color >= 0) {
            if (actor.state != 8 && color % 500 > 250) {
                showSprite = false;
            }
        }
        if (showSprite) {
            int frame = actor.baseFrame + actor.animFrame;
            // In state 3 the shown frame lags animFrame by one.
            if (actor.state == 3 && actor.animFrame > 0) {
                frame = actor.baseFrame + (actor.animFrame - 1);
            }
            if (actor.state == 8) {
                frame = 80;
            }
            int ofs = 0;
            if (style > 0) {
                // style > 0 moves to a second sprite set 94 frames further on.
                ofs = 94;
            }
            drawSpriteShort(g, this.gamePartImages, this.gamePartData, x + baseX, y + baseY, frame + ofs, 3);
            if (color >= 0) {
                int ox = x;
                int oy = y;
                int h1 = readField(this.gamePartData, frame, 3);
                int pointerH = 0;
                drawSpriteByte(g, this.coinFrames, this.coinFrameBytes, ox + baseX, (oy + baseY) - (h1 >> 1), this.animFrame3, 3);
            }
        }
        if (color >= 0) {
            // animFrame3 alternates 0, 1 on each call that draws the marker.
            this.animFrame3++;
            if (this.animFrame3 > 1) {
                this.animFrame3 = 0;
            }
        }
        if ((this.canUseTouch && this.canUseKeys) || this.playMode == 0) {
            if (!drawX) {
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

            if (!this.bossSpawned && inTouchArea(ox - (size >> 1), oy - (size >> 1), size, size)) {
                hoverFlag = true;
            }
            if ((isTapAt(ox - (size >> 1), oy - (size >> 1), size, size) && !this.bossSpawned)
                    || (isTapAt(0, 0, screenWidth, screenHeight) && this.bossSpawned)) {
                // a second tap within 500 ms triggers the action
                if (frameStartMs - idleMillis > 500) {
                    idleMillis = frameStartMs;
                } else {
                    handleKey(42, true);
                    idleMillis = 0x0;
                }
                requestExit();
            }

            if (!this.bossSpawned && this.fadeTimer < 0 && (difficulty <= 1)) {
                if (this.dragging && SCREEN_TOUCH_UP && this.pathLength > 0) {
                    /* finish drag */
                    this.dragging = false;
                    this.drawSteps = this.pathLength;
                    computeTrailDirections();
                    // Because - binds tighter than <<, this indexes (pathLength - 1) * 2, the last
                    // stored (x, y) pair.
                    this.lastTileX = this.pathBuffer[(this.pathLength - 1 << 1)];
                    this.lastTileY = this.pathBuffer[(this.pathLength - 1 << 1) + 1];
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
            if (this.bossSpawned || this.fadeTimer >= 0) {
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
            }
        }
    }

    private void drawHpBar(Graphics g, int x, int w, int p) {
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

    private static void drawSpriteShort(Graphics g, Image[] spImg, short[] spData, int x, int y, int oId, int anch) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Sprite tables hold 7 entries per frame, indexed by oId * 7: [0],[1] source x/y inside
        // the atlas image, [2],[3] width and height, [4],[5] signed draw offsets, [6] index into
        // spImg. Widths and heights are read as unsigned 16-bit values here.
        int sp = oId * 7;
        int w = spData[sp + 2] & 0xffff;
        int h = spData[sp + 3] & 0xffff;
        int w1 = w;
        int h1 = h;
        int ax = 0;
        int ay = 0;
        // The anchor bits match the Graphics constants: 0x20 BOTTOM, 0x2 VCENTER, 0x8 RIGHT, 0x1
        // HCENTER. Anchor 3 centres the frame on (x, y); 20 (TOP|LEFT) leaves it at its top-left
        // corner.
        if ((anch & 0x20) > 0) {
            ay = 0 - h1;
        }
        if ((anch & 0x2) > 0) {
            ay -= h1 >> 1;
        }
        if ((anch & 0x8) > 0) {
            ax = 0 - w1;
        }
        if ((anch & 0x1) > 0) {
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

    static final void drawSpriteByte(Graphics g, Image[] spImg, byte[] spData, int x, int y, int oId, int anch) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Same layout as drawSpriteShort, but width, height and source x/y are unsigned bytes, so
        // frames and atlas positions are limited to 0..255. Offsets [4],[5] stay signed.
        int sp = oId * 7;
        int w = spData[sp + 2] & 0xff;
        int h = spData[sp + 3] & 0xff;
        int w1 = w;
        int h1 = h;
        int ax = 0;
        int ay = 0;
        if ((anch & 0x20) > 0) {
            ay = 0 - h1;
        }
        if ((anch & 0x2) > 0) {
            ay -= h1 >> 1;
        }
        if ((anch & 0x8) > 0) {
            ax = 0 - w1;
        }
        if ((anch & 0x1) > 0) {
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
}
