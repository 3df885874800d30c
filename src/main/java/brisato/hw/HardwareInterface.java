/*
 * Opens a USB device, finds its first smart-card class interface that has both a bulk IN and a
 * bulk OUT endpoint, claims it, and then moves raw bytes through those endpoints. Reader builds
 * CCID messages on top of write and read. Init must return true before write or read are called,
 * since both use the connection it stores; Close releases the interface and closes the device.
 */
package brisato.hw;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * A card reader's CCID interface and its bulk endpoints
 */
public class HardwareInterface {

    /**
     * 0x0B is the USB interface class code for smart-card (CCID) devices.
     */
    private static final int USB_CLASS_CCID = 0x0B;
    /**
     * Each bulk transfer waits at most 5 seconds before returning a negative count.
     */
    private static final int TIMEOUT_MS = 5000;

    private UsbDeviceConnection connection;
    private UsbInterface ccidInterface;
    private UsbEndpoint bulkIn;
    private UsbEndpoint bulkOut;

    /**
     * Create a hardware interface
     * @param type the bus; USB is the one there is
     */
    public HardwareInterface(HWType type) {
    }

    /**
     * Open the device and claim its CCID interface
     * @return false if the device can't be opened or has no CCID interface with bulk IN and OUT endpoints
     */
    public boolean Init(UsbManager manager, UsbDevice device) {
        // openDevice gives null when the device can't be opened, e.g. without USB permission.
        UsbDeviceConnection conn = manager.openDevice(device);
        if (conn == null) {
            return false;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() != USB_CLASS_CCID) {
                continue;
            }
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint ep = intf.getEndpoint(e);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                // If an interface has several bulk endpoints in one direction, the last one found
                // is kept.
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = ep;
                } else {
                    out = ep;
                }
            }
            // With force true the claim detaches any kernel driver; if the claim fails the search
            // moves on to the next interface.
            if (in != null && out != null && conn.claimInterface(intf, true)) {
                connection = conn;
                ccidInterface = intf;
                bulkIn = in;
                bulkOut = out;
                return true;
            }
        }
        // When no interface qualifies the connection is closed, so a false result leaves nothing
        // open.
        conn.close();
        return false;
    }

    /**
     * Release the interface and close the device
     */
    public void Close() {
        // Before a successful Init, or on a second call, Close does nothing.
        if (connection != null) {
            connection.releaseInterface(ccidInterface);
            connection.close();
            connection = null;
        }
    }

    /**
     * Write length bytes of data to the bulk OUT endpoint
     * @return the number of bytes written, negative on failure
     */
    public int write(byte[] data, int length) {
        // Throws NullPointerException if Init has not succeeded, since connection is still null.
        return connection.bulkTransfer(bulkOut, data, length, TIMEOUT_MS);
    }

    /**
     * Read from the bulk IN endpoint into buffer
     * @return the number of bytes read, negative on failure
     */
    public int read(byte[] buffer) {
        // Reads at most buffer.length bytes; the returned count tells how many are valid.
        return connection.bulkTransfer(bulkIn, buffer, buffer.length, TIMEOUT_MS);
    }
}
