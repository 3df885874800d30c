/*
 * Stand-in for the system's USB permission rule, which Robolectric's UsbManager leaves out: a
 * Robolectric shadow of UsbManager, registered in robolectric.properties. openDevice refuses a
 * device the app has no permission for, and requestPermission for such a device plays a user who
 * allows it a moment later, answering through the app's PendingIntent as the system does.
 */
package standin;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class StandInUsbManager extends ShadowUsbManager {

    /** How long the user takes to answer the permission dialog */
    private static final long ANSWER_MS = 200;

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        if (!hasPermission(device)) {
            throw new SecurityException("no permission for " + device.getDeviceName());
        }
        return super.openDevice(device);
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        if (hasPermission(device)) {
            return;
        }
        // Permission is always granted after a fixed delay, where the system shows a dialog the
        // user can deny, which then sends EXTRA_PERMISSION_GRANTED as false.
        new Thread(() -> {
            try {
                Thread.sleep(ANSWER_MS);
                grantPermission(device);
                pi.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                        .putExtra(UsbManager.EXTRA_DEVICE, device)
                        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
            } catch (InterruptedException | PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        }).start();
    }
}
