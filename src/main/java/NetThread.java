/**
 * Watches the link during a network level. An exchange that hangs longer than TIMEOUT closes the
 * connection, so the blocked read fails and the game leaves the level instead of waiting forever.
 * Each level start makes a new one; an older one ends once it is no longer the canvas's receiver.
 */
class NetThread extends Thread {
    static final long TIMEOUT = 5000L;
    volatile boolean running = true;
    final GameCanvas canvas;

    NetThread(GameCanvas canvas) {
        this.canvas = canvas;
        // releaseAll stops the thread through this field
        canvas.receiver = this;
        setDaemon(true);
    }

    public void run() {
        while (running && canvas.receiver == this) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
            long start = GameCanvas.frameStart;
            if (running && start != -1L && System.currentTimeMillis() - start > TIMEOUT) {
                canvas.connection.close();
            }
        }
    }
}
