/*
 * Stand-in glue, not game code: MicroEmulator's Connector opens a "btl2cap:" URL through a class of
 * this name. This one hands the URL to BlueCove's connector, so the JSR-82 link runs on BlueCove's
 * emulator stack (net.sf.bluecove:bluecove and bluecove-emu). A device's own Connector needs no such class.
 */
package org.microemu.cldc.btl2cap;

public class Connection implements org.microemu.microedition.io.ConnectionImplementation {
    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws java.io.IOException {
        return com.intel.bluetooth.MicroeditionConnector.open(name, mode, timeouts);
    }
}
