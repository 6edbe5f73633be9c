/**
 * One entity on the tile map: a block, an item, an enemy or one of the two players. Positions are
 * 8.8 fixed point, 256 to a tile, so posX >> 8 is the tile column.
 */
final class Actor {
    short posX;
    short posY;
    // End of the running step; equal to the position at rest.
    short targetX;
    short targetY;
    // Position held before the step. GameCanvas.placeActors moves it up once the step has ended.
    short prevX;
    short prevY;
    // Y held at rest before the current step or fall; update() moves it up once a tick begins at
    // rest, so on the tick a fall ends it still differs from posY.
    short restY;
    // Units per update along each axis.
    int speed;
    int type;
    short flags;
    int state;
    int lastState;
    // The sprite drawn is frame + animFrame. The animation has ended once animFrame reaches
    // animTimer.
    byte frame;
    byte animFrame;
    byte animTimer;
    // Enemy wait in milliseconds; the enemy acts again once it is negative.
    int timer;
    // Heading 0-3 for wall following.
    byte direction;

    // Start, target and previous positions begin equal.
    void init(int x, int y, int type, int flags) {
        posX = targetX = prevX = (short) x;
        posY = targetY = prevY = restY = (short) y;
        this.type = type;
        this.flags = (short) flags;
    }

    void place(int x, int y, int type, int flags) {
        init(x, y, type, flags);
    }

    /**
     * Starts a step by (dx, dy), which are offsets from the current position, not a place.
     */
    void setPosition(int dx, int dy, int speed) {
        targetX = (short) (posX + dx);
        targetY = (short) (posY + dy);
        this.speed = speed;
    }

    boolean isMoving() {
        return posX != targetX || posY != targetY;
    }

    boolean isActive() {
        return isMoving();
    }

    // While moving an actor covers two cells.
    boolean isMultiCell() {
        return isMoving();
    }

    /**
     * One tick: moves by speed towards the target without passing it, and advances the animation.
     * An animation ends on its last value at rest; during a step it repeats.
     */
    void update() {
        boolean moving = isMoving();
        if (!moving) {
            restY = posY;
        }
        if (posX < targetX) {
            posX += speed;
            if (posX > targetX) {
                posX = targetX;
            }
        } else if (posX > targetX) {
            posX -= speed;
            if (posX < targetX) {
                posX = targetX;
            }
        }
        if (posY < targetY) {
            posY += speed;
            if (posY > targetY) {
                posY = targetY;
            }
        } else if (posY > targetY) {
            posY -= speed;
            if (posY < targetY) {
                posY = targetY;
            }
        }
        if (animFrame < animTimer) {
            animFrame++;
        }
        // a walk cycle starts again while the step goes on
        if (moving && animTimer > 0 && animFrame >= animTimer) {
            animFrame = 0;
        }
    }
}
