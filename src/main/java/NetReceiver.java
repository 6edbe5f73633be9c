// the thread of a network level, as releaseAll stops it
class NetReceiver extends Thread {
    volatile boolean running = true;
}
