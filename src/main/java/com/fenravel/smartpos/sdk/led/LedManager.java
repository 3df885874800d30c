package com.fenravel.smartpos.sdk.led;

import com.fenravel.smartpos.sdk.AbstractDevice;
import com.fenravel.smartpos.sdk.DeviceNative;
import com.fenravel.smartpos.sdk.SmartPosException;

/**
 * LED 驱动管理类
 */
public class LedManager extends AbstractDevice
{

    private static final String TAG = "LedManager";
    /**
     * This flag is static, so it is shared by every caller in the process. It becomes true only
     * after the native init succeeds, and setStatus and getStatus refuse to run without it.
     */
    private static boolean initFlag = false;

    /**
     * 设置LED 参数，必选为 LED_1-4指定一个
     */
    public static final int LED_1 = 1;
    public static final int LED_2 = 2;
    public static final int LED_3 = 3;
    public static final int LED_4 = 4;

    /**
     * LED 开关状态
     */
    public static final int LED_ON = 1;
    public static final int LED_OFF = 0;

    /**
     * 错误码
     */
    /** LED 未初始化 */
    public static final int LED_ERR_NO_INIT = 1;
    /** LED 初始化错误 */
    public static final int LED_ERR_INIT = 2;
    /** LED 反初始化错误 */
    public static final int LED_ERR_DEINIT = 3;
    /** LED 已初始化过 */
    public static final int LED_ERR_ALREADY_INIT = 4;
    /** LED 设置参数错误 */
    public static final int LED_ERR_PARAM = 5;
    /** LED 设置状态错误 */
    public static final int LED_ERR_SET = 6;
    /** LED 获取状态错误 */
    public static final int LED_ERR_GET = 7;

    private static LedManager sInstance = null;

    private LedManager() {
    }

    /**
     * The class lock ensures concurrent first calls create only one instance.
     */
    public static LedManager getInstance() {
        synchronized(LedManager.class) {
            if (sInstance == null) {
                sInstance = new LedManager();
            }
            return sInstance;
        }
    }

    /**
     * LED 初始化
     * @exception SmartPosException if LED is already init or init failed
     */
    @Override
    public void init() throws SmartPosException {
        // A second init without deinit throws LED_ERR_ALREADY_INIT. A failed native init leaves
        // the flag false, so init can be retried.
        if (!initFlag) {
            if (DeviceNative.nativeLedInit() < 0) {
                throw new SmartPosException(LED_ERR_INIT);
            }
            initFlag = true;
            return;
        }
        throw new SmartPosException(LED_ERR_ALREADY_INIT);
    }

    /**
     * 反初始化
     */
    @Override
    public void deinit() {
        // This never throws, and it clears the flag whatever the native result, so init may be
        // called again afterwards.
        DeviceNative.nativeLedDeInit();
        initFlag = false;
    }

    /**
     * LED 设置状态
     * @param number    LED_1 ~ LED_4
     * @param status    LED_ON or LED_OFF
     * @exception SmartPosException if led set failed
     */
    public void setStatus(int number, int status) throws SmartPosException {
        if (!initFlag) throw new SmartPosException(LED_ERR_NO_INIT);
        // Only LED_1 to LED_4 are accepted. For example, 0 or 5 fails with LED_ERR_PARAM before
        // any native call.
        if (number < LED_1 || number > LED_4) {
            throw new SmartPosException(LED_ERR_PARAM);
        }
        if (DeviceNative.nativeLedSet(number, status) < 0) {
            throw new SmartPosException(LED_ERR_SET);
        }
    }

    /**
     * 获取LED 指定灯的状态
     * @param number   LED_1 ~ LED_4
     * @return 0 -- LED_OFF
     *         1 -- LED_ON
     * @exception SmartPosException if led get failed
     */
    public int getStatus(int number) throws SmartPosException {
        int ret = 0;
        if (!initFlag) throw new SmartPosException(LED_ERR_NO_INIT);
        if (number < LED_1 || number > LED_4) {
            throw new SmartPosException(LED_ERR_PARAM);
        }
        ret = DeviceNative.nativeLedGet(number);
        // A negative native result means failure. Any other value is returned unchanged as the
        // status.
        if (ret < 0) {
            throw new SmartPosException(LED_ERR_GET);
        }
        return ret;
    }

}
