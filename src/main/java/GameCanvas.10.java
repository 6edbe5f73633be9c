import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Game canvas that updates the actors on the tile map, follows the player's path and applies settings.
 */
public final class GameCanvas extends BaseCanvas implements Runnable
{
    int cameraX;
    int cameraY;
    int kills;
    static long frameTime;
    int gameMode;
    /**
     * Holds (x, y) tile pairs, so node n sits at [n*2] and [n*2+1]; pathRemaining counts the nodes
     * not yet reached.
     */
    int[] pathNodes;
    int pathRemaining;
    public static byte extraSetting;
    public static byte musicSetting;
    public static byte volumeSetting;
    public static byte soundSetting;
    int totalKills;
    int fallCount;
    Image[] images;
    boolean audioStarted;
    int specialKillTimer;
    int killTimer;
    int score;
    ScreenController settings;
    int[][] tileMap;
    int mapHeight;
    int mapWidth;
    /**
     * Holds (dx, dy) pairs indexed by direction * 2, matching the lookups in steerActor.
     */
    byte[] directionOffsets;
    private Random random;
    Actor[] actors;
    int pathLength;
    Actor player;
    Actor companion;
    int specialKills;
    int actionTimer;
    int targetTileX;
    int targetTileY;
    boolean scoreBonus;
    static boolean exitRequested;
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
        int playerDx = player.x - actor.x;
        int playerDy = player.y - actor.y;
        if (Math.abs(playerDx) < 192 && Math.abs(playerDy) < 192 && actor.timer < 0) {
            collectItem(player, true);
            removeObject(actor);
        }
        int companionDx = companion.x - actor.x;
        int companionDy = companion.y - actor.y;
        if (Math.abs(companionDx) < 192 && Math.abs(companionDy) < 192 && actor.timer < 0) {
            collectItem(companion, true);
            removeObject(actor);
        }
        int tileX = actor.x >> 8;
        int tileY = actor.y >> 8;
        // map cells hold (actor index << 8) | actor type
        int tile = tileMap[tileY][tileX] & 0xff;
        if (tile == 11) {
            int index = tileMap[tileY][tileX] >> 8;
            Actor other = actors[index];
            if (other.y >> 8 == tileY && Math.abs(actor.x - other.x) <= 320) {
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
                int offsetX = actor.x - player.x;
                int offsetY = actor.y - player.y;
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
            if (!companion.isMoving()) {
                int offsetX = actor.x - companion.x;
                int offsetY = actor.y - companion.y;
                if (offsetY == 0 && Math.abs(offsetX) <= 256) {
                    collectItem(companion, true);
                    removeObject(actor);
                    return;
                }
                if (offsetX == 0 && Math.abs(offsetY) <= 256) {
                    collectItem(companion, true);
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
        int tileX = actor.x >> 8;
        int tileY = actor.y >> 8;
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
            if (actor.restY != actor.y) {
                if (tile >= 90 && tile < 99) {
                    collectItem(actors[index], false);
                }
                return;
            }
            if (Math.abs(actor.x - below.x) <= 320 && actor.isMoving()) {
                removeObject(actors[index]);
            } else if (Math.abs(actor.y - below.y) <= 320) {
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
                    if (actor == companion) {
                        companionIndex = i;
                    }
                    if ((actor.flags & 8) <= 0) {
                        // State 6 waits for the death animation to end before it counts a kill.
                        // Flag 0x100 selects the special counter, and either timer is set to 23
                        // frames.
                        if (actor.state == 6) {
                            if (actor.frame >= actor.frameCount) {
                                if ((actor.flags & 0x100) > 0) {
                                    specialKills++;
                                    specialKillTimer = 23;
                                } else {
                                    kills++;
                                    killTimer = 23;
                                    totalKills++;
                                }
                                if (scoreBonus) {
                                    score += 10;
                                }
                                removeObjectAt(i);
                            }
                        } else {
                            if (actor.state == 7 && actor.frameCount == 0) {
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
                                        if (actor.x == actor.targetX) {
                                            actor.state = -1;
                                        } else {
                                            actor.frame++;
                                            if (actor.frame > 1) {
                                                actor.frame = 0;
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
            storeActorTile(companion, companionIndex);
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
                if (actor == companion) {
                    companionIndex = i;
                }
                if ((actor.flags & 8) <= 0) {
                    actor.update();
                    if (actor == player && actor.frame >= actor.frameCount && !actor.isMoving() && actionTimer < 0) {
                        if (actor.state == 11) {
                            actor.animation = 62;
                            actor.state = 0;
                        }
                        if (actor.state == 10) {
                            actor.animation = 66;
                            actor.state = 0;
                        }
                        actor.frame = 0;
                        actor.frameCount = 0;
                    }
                    if (actor.state == 9 && actor.frame >= actor.frameCount) {
                        actor.state = 0;
                    }
                    // Types 90-98 are left out because handleSpecialState finishes their state 3.
                    if (actor.state == 3 && (actor.type < 90 || actor.type >= 99) && actor.frame >= actor.frameCount) {
                        removeObjectAt(i);
                    } else {
                        if ((actor.flags & 0x20) == 0) {
                            // The old cell is cleared only once the actor has stopped on a new
                            // position; prev then catches up to the current position.
                            if (!actor.isMoving() && (actor.prevX != actor.x || actor.prevY != actor.y)) {
                                int oldTileX = actor.prevX >> 8;
                                int oldTileY = actor.prevY >> 8;
                                tileMap[oldTileY][oldTileX] = 0;
                                actor.prevX = actor.x;
                                actor.prevY = actor.y;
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
                            actor.prevX = actor.x;
                            actor.prevY = actor.y;
                        }
                    }
                }
            }
        }
        if (playerIndex >= 0) {
            storeActorTile(player, playerIndex);
        }
        if (companionIndex >= 0) {
            storeActorTile(companion, companionIndex);
        }
    }

    /**
     * Advances the player at most one tile per call, and only while the player is not moving. A
     * new path is searched only when the target differs from the end of the current path, or, with
     * no path, from the tile the player stands on.
     */
    private boolean followPath() {
        try {
            int tileX = player.x >> 8;
            int tileY = player.y >> 8;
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
                if (findPath(player.x >> 8, player.y >> 8, targetTileX, targetTileY)) {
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
            Math.max(Math.abs(actor.targetX - actor.x), Math.abs(actor.targetY - actor.y));
            if (!actor.isMoving()) {
                actor.state = 0;
            }
            return;
        }
        // Switching to state 8 makes onSpecialFinished run only once per actor.
        if (actor.state == 3 && actor.frame >= actor.frameCount) {
            onSpecialFinished();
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
            int tileX = actor.x >> 8;
            int tileY = actor.y >> 8;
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
     * Plays at most one tone per call. An alarm (130) outranks a bonus (77), which outranks a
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

}
