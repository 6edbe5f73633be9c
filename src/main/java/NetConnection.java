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
final class NetConnection implements Runnable {
    // the service both sides use
    static final String SERVICE = "0b5e6a1c3d2f4e5a8b9c0d1e2f3a4b5c";
    // a host URL must state TransmitMTU, or sending fails on some stacks
    static final String HOST_URL = "btl2cap://localhost:" + SERVICE + ";TransmitMTU=672;ReceiveMTU=672";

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
    private int step;

    // packetData is the data size of a transfer packet (32); L2CAP keeps no buffer for it
    NetConnection(int packetData) {
    }

    void start() {
        if (running || connecting) {
            // a search: there is no link while it runs
            running = false;
            connecting = true;
            connected = false;
            address = null;
            step = 0;
        } else {
            step = isServer ? 1 : 2;
        }
        new Thread(this).start();
    }

    public void run() {
        int s = step;
        try {
            if (s == 0) {
                address = LocalDevice.getLocalDevice().getDiscoveryAgent()
                        .selectService(new javax.bluetooth.UUID(SERVICE, false), ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
            } else if (s == 1) {
                LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
                notifier = (L2CAPConnectionNotifier) Connector.open(HOST_URL);
                L2CAPConnection c = notifier.acceptAndOpen();
                notifier.close();
                open(c);
            } else {
                open((L2CAPConnection) Connector.open(address));
            }
        } catch (Exception e) {
            if (s != 0) {
                status = -1;
            }
        }
        if (s == 0) {
            connecting = false;
        }
    }

    private void open(L2CAPConnection c) {
        channel = c;
        link = c;
        connected = true;
        status = 1;
    }

    // ends the link or the step that is waiting; a host blocked in accept returns at once
    void close() {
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
