/*
 * Gives callers one shared entry point to the point-of-sale hardware. Loading the class logs the
 * SDK version and tries to load the native library. The single Device instance hands out the
 * printer, LED, smart card, magnetic card or fingerprint manager for an integer type code, and
 * each manager is created lazily and then reused.
 */
package com.fenravel.smartpos.sdk;

import android.util.Log;

import com.fenravel.smartpos.sdk.fingerprint.FingerPrintManager;
import com.fenravel.smartpos.sdk.led.LedManager;
import com.fenravel.smartpos.sdk.magneticcard.MagneticCardManager;
import com.fenravel.smartpos.sdk.printer.PrinterManager;
import com.fenravel.smartpos.sdk.smartcard.SmartCardManager;

public class Device
{
    static {
        // SDK_VERSION is a compile-time constant, so it is inlined and can be read here even
        // though it is declared below.
        Log.d("SmartPosSDK", Device.SDK_VERSION);
        try {
            // Load errors are caught and dropped, so class initialization still completes when the
            // library cannot be loaded.
            System.loadLibrary("fenravel-smartpos");
        }
        catch (UnsatisfiedLinkError | NoClassDefFoundError error) {
        }
    }

    private static final String SDK_VERSION = "SmartPos SDK V1.1.1";

    /**
     * These are the only codes getDeviceInstance maps to a manager.
     */
    public static final int DEV_TYPE_PRINTER = 0;
    public static final int DEV_TYPE_LED = 1;
    public static final int DEV_TYPE_SMARTCARD = 2;
    public static final int DEV_TYPE_MAGNETICCARD = 3;
    public static final int DEV_TYPE_FINGERPRINTER = 4;

    private FingerPrintManager mFingerPrintManager = null;
    private PrinterManager mPrinterManager = null;
    private LedManager mLedManager = null;
    private MagneticCardManager mMcManager = null;
    private SmartCardManager mScManager = null;

    private static Device sInstance = null;

    private Device() {

    }

    public static Device getInstance() {
        // Locking on the class object means concurrent first calls still create only one Device.
        synchronized(Device.class) {
            if (sInstance == null) {
                sInstance = new Device();
            }
            return sInstance;
        }
    }

    /**
     * The first request for a type fetches that manager's own singleton and caches it in a field,
     * and later calls return the cached object. For example, dev 1 returns the LedManager.
     */
    public AbstractDevice getDeviceInstance(int dev)
    {
        switch(dev) {
            case DEV_TYPE_FINGERPRINTER:
                if (mFingerPrintManager == null)
                    mFingerPrintManager = FingerPrintManager.getInstance();
                return mFingerPrintManager;
            case DEV_TYPE_PRINTER:
                if (mPrinterManager == null) {
                    mPrinterManager = PrinterManager.getInstance();
                }
                return mPrinterManager;
            case DEV_TYPE_LED:
                if (mLedManager == null) {
                    mLedManager = LedManager.getInstance();
                }
                return mLedManager;
            case DEV_TYPE_MAGNETICCARD:
                if (mMcManager == null) {
                    mMcManager = MagneticCardManager.getInstance();
                }
                return mMcManager;
            case DEV_TYPE_SMARTCARD:
                if (mScManager == null) {
                    mScManager = SmartCardManager.getInstance();
                }
                return mScManager;
            // Codes outside 0 to 4 fall through here, and the method returns null.
            default:
        }
        return null;
    }

}
