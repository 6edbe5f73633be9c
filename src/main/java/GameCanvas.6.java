import javax.microedition.lcdui.Image;

/**
 * Game screen state: the tile grids, the actor list, per-level counters and the cached sprite
 * sheets. Sheets stay loaded between levels, and each loader only fills slots that are still null.
 */
public final class GameCanvas extends BaseCanvas implements Runnable
{
    static boolean active;
    byte[][] mapTiles;
    byte[][] overlayTiles;
    Image backgroundImage;
    int playerTotal;
    int maxHp;
    static int levelIndex;
    int[] levelTextStarts;
    int globalState;
    public static GameCanvas instance;
    boolean controlsEnabled;
    byte inputOrder;
    Image background;
    static int     backgroundCount;
    static String[] backgroundNames;
    int collectedCount;
    Image[]        effectImages;       //explode
    byte[]          effectData;         //explode
    Image[][]       dustImages;         //tiles smoke
    byte[]          dustData;          //tiles smoke
    Image[]				effectImages2;
    byte[]        effectData2;
    Image[]   gamePartImages;
    short[]         gamePartData;
    Image[]     gaImages;
    byte[]      gaData;
    Image[]    bulletFrames;
    byte[]   bulletFrameBytes;
    Image[]      coinFrames;
    byte[]    coinFrameBytes;
    Image[]        blockFrames;
    short[]         blockFrameShorts;
    Image[]     osImages;
    byte[]      enemyData;
    Image[]   bonusFrames;
    byte[]   bonusFrameBytes;
    Image[]      decorImages;
    byte[]        barData;
    Image[]       barImages;
    byte[]      barData2;
    Image[]       doorFrames;
    byte[]       barLabelData;
    int collectedB;
    int collectedA;
    int             score;
    int             elapsedTicks;
    int difficulty3;
    int hitTimer;
    int stunTime;
    static boolean               autoPlay;
    byte[] cacheData;
    Image[] cacheImages;
    int[] cacheOffsets;
    int[] cacheIndex;
    int[] cacheFlags;
    static int                   progress;
    Assets assets;
    /**
     * Indexed [y][x]. Cell types seen here are 0 (free), 1, 2 (also forced on the map border), 11
     * and 13. For cells above 10, the bits above the low byte are read as an index into actors.
     */
    int[][] collisionGrid;
    int y_fld;
    int x_fld;
    boolean cursorActive;
    byte playMode;
    int amountOfSomeBitches;
    Actor[] actors;
    int objectCount;
    Actor agent;
    int keyPriority;
    Actor globalCooldown;
    int rivalTotal;
    int commonCondition2;
    int stage;
    int rivalKeyPriority;
    int condition2;
    String[][] levelTexts;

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
            int cellType;
        	// A type 13 object only clears its cells while its current cell still carries type 13
        	// in the low byte; otherwise the grid is left untouched.
        	if ((cellType = collisionGrid[bombY][bombX] & 0xff) == object.type) {
        		collisionGrid[bombY][bombX] = 0;

        		int oldX = object.oldX >> 8;
        		int oldY = object.oldY >> 8;
        		collisionGrid[oldY][oldX] = 0;

        		int destX = object.destX >> 8;
        		int destY = object.destY >> 8;
        		collisionGrid[destY][destX] = 0;
        	}
        } else {
        	int oldX = object.oldX >> 8;
        	int oldY = object.oldY >> 8;
        	collisionGrid[oldY][oldX] = 0;

        	int x = object.posX >> 8;
        	int y = object.posY >> 8;
        	collisionGrid[y][x] = 0;

        	int destX = object.destX >> 8;
        	int destY = object.destY >> 8;
        	collisionGrid[destY][destX] = 0;
        }
        object.state = 8;
        object.flags |= 8;
        actors[index] = null;
        
       objectCount--;
    }
    
    private void removeObject(Actor object) {
    	
        for (int i = 0; i < objectCount; ++i) {
            if (actors[i] == object) {
                removeObjectAt(i);
                
                return;
            }
        }
    }
    
    /**
     * Collection is refused while globalState is set, while the object is already finished (state
     * 3 or flag 8), or during the 4000 cooldown of the matching counter. In playMode 0, condition2
     * blocks every type.
     */
    private void collectItem(Actor object, boolean silent) {
    	if (playMode == 0)
    	{
	    	if ((globalState != 0) || 
	    		(object.state == 3) || 
	    		((object.flags & 8) > 0) ||
	    		(condition2 >= 0) ) return;
    	} else
    	{
	    	if ((globalState != 0) || 
	    		(object.state == 3) || 
	    		((object.flags & 8) > 0) ) return;
	    	if ((object.type == 91 && condition2 >= 0) ||
	    		(object.type == 92 && commonCondition2 >= 0) ) return;
    	}
    	
    	// Type 92 counts down stage; every other type counts down amountOfSomeBitches and bumps
    	// collectedCount. The sound plays only while something is still left.
    	if (object.type == 92)
    	{
    		stage--;
    		if (stage > 0)		if (!silent) playSound(2);
    	} else
    	{
    		amountOfSomeBitches--;
    		collectedCount++;
    		if (amountOfSomeBitches > 0)	if (!silent) playSound(2);
    	}
    	
    	// While items remain, the cooldown restarts at 4000 with a 23-tick stun. In playMode 0
    	// either counter is enough; otherwise each type uses its own cooldown and timer.
    	if (amountOfSomeBitches > 0 || stage > 0)
    	{
	    	if (playMode == 0)
    		{
	    		condition2 = 4000;
	    		playAlert();
	    		stunTime = 23;
	
	    	} else
	    	{
	    		if (object.type == 91 && amountOfSomeBitches > 0)
	    		{
		    		condition2 = 4000;
		    		playAlert();
					stunTime = 23;
	    		} else 
	    		if (object.type == 92 && stage > 0)
	    		{
	    			commonCondition2 = 4000;
	    			playAlert();
	    			hitTimer = 23;
	    		}
	    	}
    	}
    	// The last item of its kind switches the object to state 3, which also makes later calls
    	// return early.
    	if (object.type == 91     &&   amountOfSomeBitches < 1 ||
    			object.type == 92   &&     stage < 1)
    		{
    			object.state = 3;
    			object.animation = 78;
    			object.animDelay = 4;
    			object.animStep = 0;
    			playAlert();
    		}
    }
    
    /**
     * Layout: width and height bytes plus one unused byte, then 3-byte records (x, y, code). The
     * header counts as record 0, so 30 bytes give 9 records, and bytes past a multiple of 3 are
     * ignored. Grids get one spare row and column. Returns the offset just after the last record.
     */
    private int loadMap(String fileName, int id_tbl, byte[] out) {
        byte[] data = out;
        if (out == null)
            data = ResourceLoader.loader.loadBytes(fileName);
        int i = 0;
        
        final byte w = data[0];
        final byte h = data[1];
        i += 3;
        x_fld = w + 1;
        y_fld = h + 1;
        collisionGrid = new int[y_fld][x_fld];
        mapTiles = new byte[y_fld][x_fld];
        overlayTiles = new byte[y_fld][x_fld];
        for (int y = 0; y < y_fld; ++y) {
            for (int x = 0; x < x_fld; ++x) {
                collisionGrid[y][x] = 0;
                mapTiles[y][x] = (byte)0;
                overlayTiles[y][x] = (byte)0;
            }
        }
        final int len = data.length / 3;
        
        for (int j = 1; j < len; ++j) {
            final int x = data[i++] & 0xff;
            final int y = data[i++] & 0xff;
            final int a = data[i++] & 0xff;
            // Codes 7 to 74 are drawn as base tiles. Codes 0 to 6 and 75 and above get their tile
            // value from the encoding below.
            if (a < 75 && a >= 7)
        		mapTiles[y][x] = (byte)a;
            
            if (a == 0) continue;
            
            // Anything on the outer frame becomes solid type 2, whatever its code.
            if (y == 0 || x == 0 || y >= h - 1 || x >= w - 1)
            {
            	collisionGrid[y][x] = 2;
            } else
            if (a < 7)
            {
            	// A cell already holding type 2 or higher keeps it, so a second code 1 to 6 record
            	// on the same cell spawns no extra actor.
            	if (collisionGrid[y][x] > 1) continue;
                
                Actor o = allocUnit();
                o.init(x << 8, y << 8, 11, 2);
        		o.animation = (byte)(a - 1);
                mapTiles[y][x] = encodeTile(mapTiles[y][x]);
                collisionGrid[y][x] = 11;
            }
            else if (a < 23)
            {
            	collisionGrid[y][x] = 2;
            }
            else if (a < 69)
            {
            	collisionGrid[y][x] = 1;
            }
            else if (a < 75)
            {
            	collisionGrid[y][x] = 0;
            }
            else if (a < 90)
            {
            	collisionGrid[y][x] = 0;
                overlayTiles[y][x] = (byte)a;
                mapTiles[y][x] = encodeTile(mapTiles[y][x]);

                // Only overlay codes 76 to 87 also spawn an actor; 75, 88 and 89 are overlay only.
                if (a >= 76 && a < 88)
                {
	                Actor o = allocUnit();
	                o.init(x << 8, y << 8, 15, 0);
	                o.animation = (byte)a;
	            }
            }
        }
        
        // second pass over the same records: actors and start positions
        int pos = 3;
        for (int j = 1; j < len; ++j) {
            final int x = data[pos++] & 0xff;
            final int y = data[pos++] & 0xff;
            final int a = data[pos++] & 0xff;
            
            // Codes 100 to 149 give type 13 blocks with even animations, for example code 103
            // gives 6. This matches the frame pair taken in loadTileImages. Each block raises
            // maxHp once per cell.
            if (a >= 100 && a < 150) {
                if (collisionGrid[y][x] != 13) {
                    Actor o = allocUnit();
                    o.init(x << 8, y << 8, 13, 2);
                    o.animation = (byte)((a - 100) << 1);
                    mapTiles[y][x] = encodeTile(mapTiles[y][x]);
                    maxHp++;
                    collisionGrid[y][x] = 13;
                }
                continue;
            }
        
            // Tile-unit coordinates for init, 256 per cell.
            final int wk = x << 8, hk = y << 8;
            switch (a) {
                case 150: {
                    agent.posX = (short) (x << 8);
                    agent.posY = (short) (y << 8);
                    agent.destX = agent.posX;
                    agent.destY = agent.posY;
                    agent.oldX = agent.posX;
                    agent.oldY = agent.posY;
                } break;
                case 151: {
                    Actor o = allocUnit();
                    o.init(wk, hk, 52, 0);
                    o.animation = 44;
                    o.animTimer = 0;
                    o.animFrame = 0;
                    collectedA++;
                } break;
                case 152: {
                    Actor o = allocUnit();
                    o.init(wk, hk, 51, 0);
                    o.animation = 46;
                    o.animTimer = 0;
                    o.animFrame = 0;
                    collectedA++;
                } break;
                case 153: {
                    Actor o = allocUnit();
                    o.init(wk, hk, 50, 0);
                    o.animation = 48;
                    o.animTimer = 0;
                    o.animFrame = 0;
                    collectedA++;
                } break;
                case 154: {
                    Actor o = allocUnit();
                    o.init(wk, hk, 18, 0);
                } break;
                case 155: {
                    Actor o = allocUnit();
                    o.init(wk, hk, 53, 0);
                    o.animation = 124;
                    o.animTimer = 0;
                    o.animFrame = 0;
                    collectedA++;
                } break;
                case 156: {
                    Actor o = allocUnit();
                    o.init(wk, hk, 20, 0);
                } break;
                case 157: {
                    Actor o = allocUnit();
                    o.init(wk, hk, 54, 0);
                    o.animation = 108;
                    o.animTimer = 0;
                    o.animFrame = 0;
                    collectedA++;
                } break;
                case 158: {
                    Actor o = allocUnit();
                    o.init(wk, hk, 19, 0);
                } break;
                case 159: {
                    Actor o = allocUnit();
                    o.init(wk, hk, 55, 0);
                    o.animation = -116;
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
		                o.init(wk, hk, 20, 128);
                	}
                } break;
                // Skips the tile encoding below, so unknown codes leave the tile unchanged.
                default:
                	continue;
            }

            mapTiles[y][x] = encodeTile(mapTiles[y][x]);
        }
        
        // Only on a fresh load of table 22: the top row from column 1 to w-2 repeats the tile at
        // column 1.
        if (id_tbl == 22 && out == null) {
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
                        blockAnimation = actor.animation;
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
        for (int y = 0; y < y_fld; y++) {
            for (int x = 0; x < x_fld; x++) {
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
        // The whole set, including the record patch below, runs only while effectImages2 is null,
        // so the cached effectData2 is patched once.
        if (effectImages2 == null) {
            effectImages2 = new Image[8];
            for (int i = 0; i < 7; i++) {
                if (needed[i] != 0) {
                    effectImages2[i] = loadImage("/gfx_e" + i + ".png");
                    if (i == 0) {
                        byte[] frame = new byte[7];
                        // Frame 74 is cut from sheet 0 before sheet 0 is replaced by its copy, and
                        // is stored as sheet 7.
                        Image image = extractFrame(effectImages2, effectData2, 74, frame, 0);
                        effectImages2[7] = image;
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
    private void loadLevel(byte[] loadlevel) {
        byte[] data = loadlevel;
        if (loadlevel == null) {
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
       
        x_fld = sx + 1;
        y_fld = sy + 1;
        collisionGrid = null;
       mapTiles = null;
       overlayTiles = null;

      collisionGrid = new int[y_fld][x_fld];
       mapTiles = new byte[y_fld][x_fld];
       overlayTiles = new byte[y_fld][x_fld];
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
            		o.animation = data[idx++];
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
            		o.animation = data[idx++];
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
    initUnit(agent, data[idx++], data[idx++], data[idx++] & 0xff | (data[idx++]& 0xff) << 8);
    initUnit(globalCooldown, data[idx++], data[idx++], data[idx++] & 0xff | (data[idx++]& 0xff) << 8);


    if (playMode != 0)
    {
    	// With inputOrder 0 the same byte positions go to the opposite fields: keyPriority is
    	// swapped with rivalKeyPriority, and amountOfSomeBitches/playerTotal are swapped with
    	// stage/rivalTotal.
    	if (inputOrder != 0)
    	{
            keyPriority = data[idx++];
            rivalKeyPriority = data[idx++];
            amountOfSomeBitches = data[idx++];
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
            amountOfSomeBitches = data[idx++];
            playerTotal = ResourceLoader.readInt(data, idx);
            idx += 4;
    	}
    } else
    {
        keyPriority = data[idx++];
        rivalKeyPriority = data[idx++];
        amountOfSomeBitches = data[idx++];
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
            for (int i = 0; i<decorImages.length; i++)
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
                    if (bgid>=backgroundCount) bgid = levelIndex% backgroundCount + 1;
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
    private static void advanceProgress(int step, long delay) {
        if (!autoPlay) {
            return;
        }
        progress += step;
        if (progress > 100) {
            progress = 100;
        }
        instance.redraw();
        try {
            Thread.sleep(delay + 1L);
        } catch (Exception e) {
        }
    }
}
