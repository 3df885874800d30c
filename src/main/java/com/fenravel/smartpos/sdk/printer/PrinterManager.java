/*
 * Keeps one process-wide printer manager whose init opens the native driver once and whose deinit
 * closes it. A static flag holds the open state, so a second init without a deinit between them is
 * refused before the driver is touched, and init works again after deinit.
 */
package com.fenravel.smartpos.sdk.printer;

import com.fenravel.smartpos.sdk.AbstractDevice;
import com.fenravel.smartpos.sdk.DeviceNative;
import com.fenravel.smartpos.sdk.SmartPosException;

/**
 * 打印机驱动管理类
 */
public class PrinterManager extends AbstractDevice
{
    /** Shared by every caller in the process; true only after the native init succeeds. */
    private static boolean initFlag = false;

    /** 打印机初始化错误 */
    public static final int PRINTER_ERR_INIT = 2;
    /** 打印机已初始化过 */
    public static final int PRINTER_ERR_ALREADY_INIT = 4;

    /**
     * Created lazily inside getInstance under the class lock, so concurrent first calls get the
     * same object.
     */
    private static PrinterManager sInstance = null;

    private PrinterManager() {
    }

    public static PrinterManager getInstance() {
        synchronized(PrinterManager.class) {
            if (sInstance == null) {
                sInstance = new PrinterManager();
            }
            return sInstance;
        }
    }

    /**
     * 打印机初始化
     * @exception SmartPosException if printer is already init or init failed
     */
    @Override
    public void init() throws SmartPosException {
        // Rejected without calling the driver, so the open session is left as it is.
        if (initFlag) {
            throw new SmartPosException(PRINTER_ERR_ALREADY_INIT);
        }
        if (DeviceNative.nativePrinterInit() < 0) {
            throw new SmartPosException(PRINTER_ERR_INIT);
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
        DeviceNative.nativePrinterDeInit();
        initFlag = false;
    }
}
