import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends BaseCanvas implements Runnable {
   static long frameCounter;
   int lastKey;
   int exitTimer;
   int spawnCount;
   int killCount;
   boolean attractMode;
   boolean wasPaused;
   static boolean active;
   int animFrame2;
   boolean needsRepaint;
   boolean skipFrame;
   boolean cursorActive;
   boolean introDone;
   int messageTimer;
   ScreenController assets;
   private Random random;
   int currentCount;
   int enemyHp;
   int maxHp;
   int score;
   boolean bonusActive;
   boolean dangerFlag;
   int layoutMode;
   Image hudImage;
   Image button1Image;
   Image button2Image;
   Image marrImage;
   Image bannerImage;
   Image backgroundImage2;
   Image[] bulletFrames;
   boolean controlsEnabled;
   int keyIndex;
   boolean keyLocked;
   static boolean musicOn;
   static final int[] cheatCodeA;
   static final int[] cheatCodeB;
   static final int[] cheatCodeC;
   static boolean debugMode = false;
   public static byte iconSoundId;
   static boolean gameActive;
   static int screenWidth;
   static int screenHeight;
   boolean connected;
   boolean bonusReady;
   boolean remoteReady;
   boolean hasKey;
   boolean exitOpen;
   int nextLevel;
   Image bufferImage;
   Graphics bufferGraphics;
   int bufferMode;
   int animTimerA;
   int animTimerB;
   boolean canUseKeys;
   byte[] dataBufA;
   byte playMode;
   NetConnection connection;
   boolean dirtyA;
   boolean dirtyB;
   Actor bottomPanel;
   boolean helpVisible;
   static boolean pointerRelease;
   Image backBuffer;
   boolean running = true;
   boolean lastIntroFlag;
   boolean firstFrame;
   static boolean backgrounded;
   static boolean paused2;
   byte inputOrder;
   int cooldown2;
   static int lockCount;
   boolean flagX;
   byte[][] mapTiles;
   int mapRows;
   int mapCols;
   /**
    * Each cell packs an actor index above bit 8 and a tile or actor type in the low 8 bits. For
    * example, actor 3 of type 52 is stored as 3<<8 | 52 = 820. Types must stay below 256 or they
    * spill into the index bits.
    */
   int cellGrid[][];
   Actor[] actors;
   int fadeTimer;
   int fadeState;
   int fadeDirection;
   static int[] keyBuffer;
   boolean destroyed;
   int facing;
   static boolean cleanupA;
   int controlCode;
   static boolean cleanupB;
   static boolean cleanupC;
   int bottomX;
   int cameraY;
   String[][] menuLabels;
   static boolean autoPlay;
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
         } catch (OutOfMemoryError var238) {
            return img;
         }

         return copy;
      } catch (Exception var244) {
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
                           musicOn = !musicOn;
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

   private boolean checkActorTile(Actor actor, int tileX, int tileY) {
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
    * 1 and 2 move left and right and pass param3 through as special. 3 and 4 move up and down with
    * special 0. Other values do nothing.
    */
   private void pushActor(Actor actor, int direction, int param3) {
      switch (direction) {
         case 1:
            this.moveActor(actor, -1, 0, 64, param3);
            return;
         case 2:
            this.moveActor(actor, 1, 0, 64, param3);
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
         if (actor.actorType >= 50 && actor.actorType < 60) {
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
         } else if (actor.actorType >= 90 && actor.actorType < 99) {
            if (!actor.isActive() && actor.lastX == actor.posX && actor.lastY == actor.posY && dy == 0) {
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
            if (actor.actorType == 92) {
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

                  // A push needs exitTimer back at 0 with the same facing, or a nonzero special. A
                  // press in a new direction, or with a negative timer, restarts the 500 wait. A
                  // repeat press while the timer is still positive is simply refused.
                  if ((this.exitTimer != 0 || this.facing != dx) && special == 0) {
                     if (this.exitTimer >= 0 && this.facing == dx) {
                        return false;
                     }

                     this.exitTimer = 500;
                     this.facing = dx;
                     return false;
                  }

                  foundSpace = true;
                  if (this.canSlideActor(actor, 64, other)) {
                     playerMoved = true;
                     ++this.killCount;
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
                  if (actor.actorType == 91) {
                     this.setDirection(dx, dy, (byte)0);
                  }

                  this.collectItem(actor, false);
                  return false;
               }

               if (other.state != 6) {
                  other.state = 6;
                  other.moveCounter = 0;
                  other.animId = 5;
                  if (actor == this.bottomPanel) {
                     other.flags |= 256;
                  }

                  triggerEvent(0);
               }
            } else if (type == 15) {
               if (actor.actorType == 91) {
                  this.flagX = true;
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

            // The score rises by one on every third move: animFrame2 steps 1, 2, 3, then resets.
            if (this.bonusActive) {
               ++this.animFrame2;
               if (this.animFrame2 > 2) {
                  this.animFrame2 = 0;
                  ++this.score;
               }
            }
         } else if (actor.actorType >= 50 && actor.actorType < 60) {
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
                  if (actor.actorType == 11) {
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
               } catch (Exception var158) {
               }

               if (dy == 0) {
                  actor.moveCounter = 1;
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

         if (actor.actorType >= 90 && actor.actorType < 99) {
            this.idleTicks = 0;
            actor.moveCounter = 0;
            actor.animId = 4;
            actor.frame = -1;
            if (actor.actorType == 91) {
               ++this.spawnCount;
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

               actor.animId = 0;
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

               actor.animId = 2;
            }
         } else if (actor.actorType >= 50 && actor.actorType < 60) {
            if (actor.actorType != 54 && actor.actorType != 55 && actor.actorType != 53) {
               actor.moveCounter = 0;
               actor.animId = 2;
               actor.frame = 48;

               if (actor.actorType == 51) {
                  actor.frame = 46;
               }

               if (actor.actorType == 52) {
                  actor.frame = 44;
               }
            } else {
               // Types 53, 54 and 55 share one frame layout, shifted by 16, 0 and 32. The byte
               // cast wraps values above 127, so 120+32=152 is stored as -104.
               int limit = 0;
               if (actor.actorType == 53) {
                  limit = 16;
               }

               if (actor.actorType == 55) {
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

               actor.moveCounter = 0;
               actor.animId = 4;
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

         if (actor.actorType == 91) {
            this.setDirection(dx, dy, (byte)(playerMoved ? 1 : 0));
         }

         return true;
      }
   }

   private boolean moveActorBy(Actor a, int d1, int d2, int dist) {
      return this.moveActor(a, d1, d2, dist, 0);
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
         this.cellGrid[tileY][tileX] = layer << 8 | actor.actorType;
         tileX = actor.targetX >> 8;
         tileY = actor.targetY >> 8;
         this.cellGrid[tileY][tileX] = layer << 8 | actor.actorType;
      }

   }

   private static void resetFrameFlags() {
      // cleanupC must be read before it is cleared, because it decides whether cleanupA is reset.
      if (cleanupC) {
         cleanupA = false;
      }

      cleanupB = false;
      cleanupC = false;
      paused2 = true;
      if (pointerRelease) {
         active = false;
      }

   }

   private void startLevel(int levelId) {
      this.exitOpen = false;
      this.assets.gotoScreenFlag(levelId, levelId == 200);
      if (iconSoundId != 0) {
         playRandomSfx();
      }

      this.needsRepaint = true;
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
            if (this.needsOwnBuffer() && !this.isDoubleBuffered()) {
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
      } catch (Exception var3) {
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
            this.drawResults(g);
            return;
         } catch (Exception var13) {
            return;
         }
      }

      try {
         g.setClip(0, 0, screenWidth, screenHeight);
         g.setColor(0);
         this.assets.charsDrawn = 0;
         if (this.cursorActive) {
            this.assets.paintAll(g);
         } else {
            this.paint2(g);
         }

         // The text reveal advances one character per frame and never runs more than one past what
         // was actually drawn.
         if (this.lastIntroFlag == this.cursorActive && this.assets.menuItems != null && (this.assets.textFlags & 8) > 0) {
            ++this.assets.charLimit;
            if (this.assets.charLimit - this.assets.charsDrawn > 1) {
               this.assets.charLimit = this.assets.charsDrawn + 1;
            }
         }

         g.setClip(0, 0, screenWidth, screenHeight);
         this.paintMessages(g);
         if (this.helpVisible) {
            g.drawImage(this.assets.listBg, screenWidth >> 1, screenHeight >> 1, 3);
            ScreenController.font.drawText(g, this.menuLabels[0][3], screenWidth >> 1, screenHeight >> 1, 3);
            this.assets.paintSideButtons(g, -1, 3);
            // The help box is one-shot: it shows for a single frame unless set again.
            this.helpVisible = false;
         }

         // Anchor 3 above is HCENTER|VCENTER. With musicOn, the frame counter is drawn in a white
         // bar one font line plus 2 pixels high.
         if (musicOn && ScreenController.font != null) {
            int hh = ScreenController.font.getHeight() + 2;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, hh);
            ScreenController.font.drawText(g, "" + frameCounter, 0, 1, 20);
         }
      } catch (Exception var12) {
      }

   }

   private void requestLevel(int levelId) {
      this.cursorActive = true;
      this.controlsEnabled = false;
      // A zero or negative id falls back to screen 700.
      if (levelId > 0) {
         this.assets.gotoScreen(levelId);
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

      loadImage("/i1.png");
   }

   private void updateFrame() {
      if (this.attractMode) {
         this.backBuffer = null;
         this.attractMode = false;
         this.assets.prepareScreen(-1, true);
         this.assets.progressTimer = -1;
         this.assets.progressKind = -1;
         this.resetInput();
         this.clearScene();
         resetFlags2();
      }

      // Going to screen 1200 passes noSave, so no progress is saved.
      if (this.introDone) {
         int nextScreenId = 1200;
         this.changeLevel(nextScreenId, true);
         this.assets.pendingSwitch = true;
         return;
      }

      this.showText(null, false, false, false);
   }

   final void updateLayout() {
      if (this.layoutMode != 0 && (this.dirtyA || this.dirtyB)) {
         this.redrawDirty();
         this.dirtyA = false;
      }

      if (this.layoutMode == 0 || this.controlCode != 0 && this.controlCode != this.layoutMode) {
         this.resetInput();
         this.messageTimer = 0;
      }

   }

   /**
    * The block is pushed one more tile along the same column difference. The next cell must hold a
    * 50-59 type or be entirely 0; a type-0 cell with a nonzero index counts as occupied.
    */
   private boolean canSlideActor(Actor actor, int offset, Actor other) {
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
                  } catch (Exception var24) {
                  }
               }

               this.moveActorBy(other, dx, 0, offset);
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

      this.running = false;
   }

   public final void changeLevel(int nextLevel, boolean noSave) {
      // Saving is skipped while connected or when noSave is set. Leaving a shared game stops the
      // link and forces single-player mode.
      if (!this.connected && !noSave) {
         this.saveProgress();
      }

      if (this.playMode != 0 && this.connection != null) {
         this.connection.stop();
         this.inputOrder = 0;
      }

      this.stopGame();
      this.wasPaused = false;
      this.exitOpen = false;
      this.playMode = 0;
      this.exitOpen = false;
      this.release(true);
      // Screens 810, 820 and 870 open without a sound.
      if (iconSoundId != 0 && nextLevel != 820 && nextLevel != 810 && nextLevel != 870) {
         playRandomSfx();
      }

      this.assets.gotoScreen(nextLevel);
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
               this.canUseKeys = this.dataBufA[11] == 1;
               this.dangerFlag = this.dataBufA[1] == 1;
               this.remoteReady = this.dataBufA[4] != 0;
               // Only the side with inputOrder 0 takes shared values from the partner.
               if (this.inputOrder == 0) {
                  this.nextLevel = this.dataBufA[8];
               }

               if (this.canUseKeys) {
                  this.bottomPanel.frame = this.dataBufA[5];
                  this.bottomPanel.moveCounter = this.dataBufA[6];
               }

               // Partner moves are ignored while a fade runs.
               if (this.fadeState == 0) {
                  byte moveType = this.dataBufA[2];
                  byte moveValue = this.dataBufA[3];
                  if (moveType > 0) {
                     this.pushActor(this.bottomPanel, moveType, moveValue);
                  }
               }
            }
        } catch (Exception var4) {
         return false;
        }
      return true;
   }

   private boolean readNetStatus() {
      try {
        this.connection.channel.receive(this.dataBufA);
        this.bonusReady = this.dataBufA[0] != 0;
        // Byte 0 is always taken. Bytes 1-3 are taken only on the inputOrder 0 side.
        if (this.inputOrder == 0) {
            this.assets.tabIndex = this.dataBufA[1];
        }

        if (this.inputOrder == 0) {
            this.hasKey = this.dataBufA[2] != 0;
        }

        if (this.inputOrder == 0) {
            this.assets.selectedPin = this.dataBufA[3];
        }
      } catch (Exception var4) {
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
            this.cellGrid[tileY][tileX] = i << 8 | actor.actorType;
         }
      }

   }

}
