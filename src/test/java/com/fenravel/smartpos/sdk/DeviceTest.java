/*
 * Checks that Device hands out one cached manager per device type and that each manager enforces
 * its init order. Manager init flags are static, so closeAll deinits every type after each test to
 * keep one test's state from failing the next. The LED tests trace both the success path and each
 * error code, and a separate test defines a second copy of Device in its own class loader to show
 * getInstance still returns an instance when the driver library can't be loaded.
 */
package com.fenravel.smartpos.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.fenravel.smartpos.sdk.fingerprint.FingerPrintManager;
import com.fenravel.smartpos.sdk.led.LedManager;
import com.fenravel.smartpos.sdk.magneticcard.MagneticCardManager;
import com.fenravel.smartpos.sdk.printer.PrinterManager;
import com.fenravel.smartpos.sdk.smartcard.SmartCardManager;

import java.io.IOException;
import java.io.InputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    private final Device device = Device.getInstance();
    private final LedManager led = (LedManager) device.getDeviceInstance(Device.DEV_TYPE_LED);

    @After
    public void closeAll() {
        // Deinits every type from printer to fingerprint; the managers' deinit runs whether or not
        // init was called.
        for (int type = Device.DEV_TYPE_PRINTER; type <= Device.DEV_TYPE_FINGERPRINTER; type++) {
            device.getDeviceInstance(type).deinit();
        }
    }

    private static int errorOf(ThrowingRunnable call) {
        // Fails unless the call throws SmartPosException, then gives its code for comparison.
        return assertThrows(SmartPosException.class, call).getErrorCode();
    }

    @Test
    public void handsOutOneManagerPerDeviceType() {
        int[] types = {Device.DEV_TYPE_PRINTER, Device.DEV_TYPE_LED, Device.DEV_TYPE_SMARTCARD,
                Device.DEV_TYPE_MAGNETICCARD, Device.DEV_TYPE_FINGERPRINTER};
        Class<?>[] managers = {PrinterManager.class, LedManager.class, SmartCardManager.class,
                MagneticCardManager.class, FingerPrintManager.class};
        for (int i = 0; i < types.length; i++) {
            AbstractDevice manager = device.getDeviceInstance(types[i]);
            assertSame(managers[i], manager.getClass());
            // A second lookup must return the same object, not a new manager.
            assertSame(manager, device.getDeviceInstance(types[i]));
        }
        // Type 5 has no manager and gives null.
        assertNull(device.getDeviceInstance(5));
    }

    @Test
    public void startsWhenTheDriverLibraryFailsToLoad() throws Exception {
        // The library is bound to this test's class loader, so a Device of another loader can't
        // load it.
        ClassLoader other = new ClassLoader(Device.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals(Device.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                try (InputStream in = Device.class.getResourceAsStream("Device.class")) {
                    byte[] b = in.readAllBytes();
                    return defineClass(name, b, 0, b.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        };
        // getInstance on the copy must still return an instance, so a failed library load must not
        // stop Device from starting.
        assertNotNull(other.loadClass(Device.class.getName()).getMethod("getInstance").invoke(null));
    }

    @Test
    public void setsEachLedAndReadsItBack() throws Exception {
        led.init();
        for (int round = 0; round < 2; round++) {
            for (int n = LedManager.LED_1; n <= LedManager.LED_4; n++) {
                // Each round gives every LED the opposite value of the round before, so a read
                // that returns a stale value fails.
                led.setStatus(n, (n + round) % 2);
            }
            for (int n = LedManager.LED_1; n <= LedManager.LED_4; n++) {
                assertEquals((n + round) % 2, led.getStatus(n));
            }
        }
    }

    @Test
    public void refusesLedCallsOutOfOrderOrOutOfRange() throws Exception {
        // Calls before init fail with LED_ERR_NO_INIT.
        assertEquals(LedManager.LED_ERR_NO_INIT, errorOf(() -> led.setStatus(LedManager.LED_1, LedManager.LED_ON)));
        led.init();
        assertEquals(LedManager.LED_ERR_ALREADY_INIT, errorOf(led::init));
        assertEquals(LedManager.LED_ERR_PARAM, errorOf(() -> led.setStatus(0, LedManager.LED_ON)));
        assertEquals(LedManager.LED_ERR_PARAM, errorOf(() -> led.getStatus(5)));
        // Status 2 passes the number check but fails when it is set, with LED_ERR_SET.
        assertEquals(LedManager.LED_ERR_SET, errorOf(() -> led.setStatus(LedManager.LED_1, 2)));
        led.deinit();
        // After deinit the calls are refused again.
        assertEquals(LedManager.LED_ERR_NO_INIT, errorOf(() -> led.getStatus(LedManager.LED_1)));
    }

    @Test
    public void opensAndClosesPrinterMagneticCardAndFingerprint() throws Exception {
        int[] types = {Device.DEV_TYPE_PRINTER, Device.DEV_TYPE_MAGNETICCARD, Device.DEV_TYPE_FINGERPRINTER};
        int[] alreadyInit = {PrinterManager.PRINTER_ERR_ALREADY_INIT, MagneticCardManager.MC_ERR_ALREADY_INIT,
                FingerPrintManager.FP_ERR_ALREADY_INIT};
        for (int i = 0; i < types.length; i++) {
            AbstractDevice manager = device.getDeviceInstance(types[i]);
            // Init, a refused second init, deinit, then init again; the last init is left for
            // closeAll to undo.
            manager.init();
            assertEquals(alreadyInit[i], errorOf(manager::init));
            manager.deinit();
            manager.init();
        }
    }
}
