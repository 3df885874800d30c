/*
 * Declares the static native entry points: an init and deinit pair per peripheral, plus LED set
 * and get by number. The manager classes call these and turn a failing init into a
 * SmartPosException; a call made before the library is loaded throws UnsatisfiedLinkError.
 */
package com.fenravel.smartpos.sdk;

/**
 * JNI bridge to the terminal's driver library fenravel-smartpos, which Device loads. Each call
 * returns a negative value on failure.
 */
public class DeviceNative
{
    public static native int nativeLedInit();
    public static native int nativeLedDeInit();
    public static native int nativeLedSet(int number, int status);
    public static native int nativeLedGet(int number);

    public static native int nativePrinterInit();
    public static native int nativePrinterDeInit();

    public static native int nativeMagneticCardInit();
    public static native int nativeMagneticCardDeInit();

    public static native int nativeFingerPrintInit();
    public static native int nativeFingerPrintDeInit();
}
