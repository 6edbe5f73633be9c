/**
 * Watches the link during a network level. An exchange that hangs longer than TIMEOUT closes the
 * connection, so the blocked read fails and the game leaves the level instead of waiting forever.
 */
class NetThread extends NetReceiver {
    static final long TIMEOUT = 5000L;
    final GameCanvas canvas;

    NetThread(GameCanvas canvas) {
        this.canvas = canvas;
        // releaseAll stops the thread through this field
        canvas.receiver = this;
    }

    public void run() {
        while (running) {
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
