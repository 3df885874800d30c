/*
 * Keeps one process-wide fingerprint manager whose init opens the native driver once and whose
 * deinit closes it. A static flag holds the open state, so a second init without a deinit between
 * them is refused before the driver is touched, and init works again after deinit.
 */
package com.fenravel.smartpos.sdk.fingerprint;

import com.fenravel.smartpos.sdk.AbstractDevice;
import com.fenravel.smartpos.sdk.DeviceNative;
import com.fenravel.smartpos.sdk.SmartPosException;

/**
 * 指纹仪驱动管理类
 */
public class FingerPrintManager extends AbstractDevice
{
    /** Shared by every caller in the process; true only after the native init succeeds. */
    private static boolean initFlag = false;

    /** 指纹仪初始化错误 */
    public static final int FP_ERR_INIT = 2;
    /** 指纹仪已初始化过 */
    public static final int FP_ERR_ALREADY_INIT = 4;

    /**
     * Created lazily inside getInstance under the class lock, so concurrent first calls get the
     * same object.
     */
    private static FingerPrintManager sInstance = null;

    private FingerPrintManager() {
    }

    public static FingerPrintManager getInstance() {
        synchronized(FingerPrintManager.class) {
            if (sInstance == null) {
                sInstance = new FingerPrintManager();
            }
            return sInstance;
        }
    }

    /**
     * 指纹仪初始化
     * @exception SmartPosException if fingerprint is already init or init failed
     */
    @Override
    public void init() throws SmartPosException {
        // Rejected without calling the driver, so the open session is left as it is.
        if (initFlag) {
            throw new SmartPosException(FP_ERR_ALREADY_INIT);
        }
        if (DeviceNative.nativeFingerPrintInit() < 0) {
            throw new SmartPosException(FP_ERR_INIT);
        }
        // Set only after the driver succeeds, so a failed init can simply be retried.
        initFlag = true;
    }

    /**
     * 反初始化
     */
    @Override
    public void deinit() {
        // The driver's result is ignored and the flag is cleared even if init never ran, so deinit
        // can always be called.
        DeviceNative.nativeFingerPrintDeInit();
        initFlag = false;
    }
}
