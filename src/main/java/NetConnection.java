import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;

/**
 * The two-player link over Bluetooth L2CAP: one packet per send, one per receive. One object serves
 * the whole run. The caller sets the flags of a step and calls start(), which runs the step on a
 * new thread: a search (running or connecting set) finds a host and leaves its URL in address; the
 * host (isServer) waits for one client; otherwise the joiner connects to address.
 */
final class NetConnection {
    // the service both sides use
    static final String SERVICE = "0b5e6a1c3d2f4e5a8b9c0d1e2f3a4b5c";
    // a host URL must state TransmitMTU, or sending fails on some stacks
    static final String HOST_URL = "btl2cap://localhost:" + SERVICE + ";TransmitMTU=672;ReceiveMTU=672";
    // ms a receive may wait before the link counts as lost; a level load on the other side takes
    // a few seconds
    static final long SUPERVISION = 12000L;

    boolean isServer;
    boolean searching;
    boolean stopped;
    boolean running;
    boolean done;
    Object request;
    Object response;
    // 0 while a connect is pending, 1 once connected, -1 when it failed
    volatile int status;
    volatile boolean connected;
    volatile boolean connecting;
    // the URL of the host found by the last search, or null
    volatile String address;
    // channel and link are the same connection
    L2CAPConnection channel;
    L2CAPConnection link;
    private L2CAPConnectionNotifier notifier;
    // counts the steps started; a step whose number is no longer current was cancelled and leaves
    // no result
    private int step;

    // packetData is the data size of a transfer packet (32); L2CAP keeps no buffer for it
    NetConnection(int packetData) {
    }

    void start() {
        final int mode;
        if (running || connecting) {
            // a search: there is no link while it runs
            running = false;
            connecting = true;
            address = null;
            mode = 0;
        } else {
            mode = isServer ? 1 : 2;
        }
        connected = false;
        final int current;
        synchronized (this) {
            current = ++step;
        }
        Thread t = new Thread() {
            public void run() {
                NetConnection.this.run(mode, current);
            }
        };
        t.setDaemon(true);
        t.start();
    }

    private void run(int mode, int current) {
        String found = null;
        try {
            if (mode == 0) {
                found = LocalDevice.getLocalDevice().getDiscoveryAgent()
                        .selectService(new javax.bluetooth.UUID(SERVICE, false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            } else if (mode == 1) {
                LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
                L2CAPConnectionNotifier n = (L2CAPConnectionNotifier) Connector.open(HOST_URL);
                synchronized (this) {
                    if (current != step) {
                        n.close();
                        return;
                    }
                    notifier = n;
                }
                L2CAPConnection c = n.acceptAndOpen();
                n.close();
                open(current, c);
            } else {
                open(current, (L2CAPConnection) Connector.open(address));
            }
        } catch (Throwable e) {
            synchronized (this) {
                if (mode != 0 && current == step) {
                    status = -1;
                }
            }
        }
        synchronized (this) {
            if (mode == 0 && current == step) {
                address = found;
                connecting = false;
            }
        }
    }

    // the link of step current, or closed at once when that step was cancelled meanwhile
    private synchronized void open(int current, L2CAPConnection c) throws java.io.IOException {
        if (current != step) {
            c.close();
            return;
        }
        final Supervised s = new Supervised(c);
        channel = s;
        link = s;
        connected = true;
        status = 1;
        // the radio's link supervision: a receive that waits longer than SUPERVISION ends the link,
        // as a real link that drops does (the emulated one waits forever for a partner that is gone)
        Thread t = new Thread() {
            public void run() {
                while (channel == s && connected) {
                    try {
                        Thread.sleep(250L);
                    } catch (InterruptedException e) {
                    }
                    long since = s.waiting;
                    if (channel == s && since != 0L && System.currentTimeMillis() - since > SUPERVISION) {
                        close();
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    // a link whose receive tells since when it waits
    static final class Supervised implements L2CAPConnection {
        final L2CAPConnection c;
        volatile long waiting;

        Supervised(L2CAPConnection c) {
            this.c = c;
        }

        public int receive(byte[] buffer) throws java.io.IOException {
            waiting = System.currentTimeMillis();
            try {
                return c.receive(buffer);
            } finally {
                waiting = 0L;
            }
        }

        public void send(byte[] data) throws java.io.IOException {
            c.send(data);
        }

        public boolean ready() throws java.io.IOException {
            return c.ready();
        }

        public int getReceiveMTU() throws java.io.IOException {
            return c.getReceiveMTU();
        }

        public int getTransmitMTU() throws java.io.IOException {
            return c.getTransmitMTU();
        }

        public void close() throws java.io.IOException {
            c.close();
        }
    }

    // ends the link or the step that is waiting; a host blocked in accept returns at once
    synchronized void close() {
        step++;
        stopped = true;
        connected = false;
        connecting = false;
        if (status == 0) {
            status = -1;
        }
        try {
            if (notifier != null) {
                notifier.close();
            }
        } catch (Exception e) {
        }
        notifier = null;
        try {
            if (channel != null) {
                channel.close();
            }
        } catch (Exception e) {
        }
    }

    void stop() {
        close();
    }
}
