/**
 * Stand-in for Engine, an outside overlay service (interruptions, adverts, billing) that the game
 * only hooks into. This stand-in behaves as if the service were absent: it shows no overlay,
 * forces no pause, never asks the game to exit, and takes no frame, paint or key.
 */
class Engine {
    static void init(GameCanvas canvas, Object config) {
    }

    static boolean checkInterrupt(boolean pending) {
        return pending;
    }

    static boolean shouldExit() {
        return false;
    }

    static String getInfo() {
        return "";
    }

    static boolean getOption() {
        return false;
    }

    static boolean needsPause(boolean notInGame) {
        return false;
    }

    static boolean isOverlayShown() {
        return false;
    }

    static boolean consumeFrame() {
        return false;
    }

    static boolean handleKeyPress(int key) {
        return false;
    }

    static boolean handleKeyRelease() {
        return false;
    }

    static boolean paintOverlay(javax.microedition.lcdui.Graphics g) {
        return false;
    }
}
