/*
 * Manages one USB CCID smart-card reader as a process-wide singleton. init finds a matching reader
 * among the attached USB devices, obtains permission, opens the hardware interface, wraps it in a
 * Reader and reports one or two slots. Each card operation (slot selection, power, ATR, protocol,
 * serial number, APDU exchange) first checks the static init flag, then delegates to that Reader
 * and turns nonzero reader status codes into SmartPosException. deinit closes the reader and
 * interface and clears the flag, so init must come before any card call and may run again after
 * deinit.
 */
package com.fenravel.smartpos.sdk.smartcard;

import brisato.ccid.Reader;
import brisato.hw.HWType;
import brisato.hw.HardwareInterface;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.fenravel.smartpos.sdk.AbstractDevice;
import com.fenravel.smartpos.sdk.SmartPosException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

/**
 * 智能卡接卡器管理类 <br>
 */
public class SmartCardManager extends AbstractDevice {
    /** 日志标签 */
    private static final String TAG = "SmartCardManager";
    /** USB权限操作 */
    private static final String ACTION_USB_PERMISSION = "com.fenravel.smartpos.sdk.smartcard.USB_PERMISSION";

    /**
     * Codes this class itself puts into SmartPosException for lifecycle and argument errors,
     * separate from the reader status values listed below.
     */
    public static final int SCR_ERR_INIT = 1;
    public static final int SCR_ERR_DEINIT = 2;
    public static final int SCR_ERR_NO_INIT = 3;
    public static final int SCR_ERR_ALREADY_INIT = 4;
    public static final int SCR_ERR_PARAM = 5;

    /** 错误码 */
    /** 命令执行成功 */
    public static final int SCR_ERR_CODE_SUCCESSFUL = 0x00;
    /** 传输错误 */
    public static final int SCR_ERR_CODE_TRANSMIT_ERROR = 0x01;
    /** 命令执行失败 */
    public static final int SCR_ERR_CODE_CMD_FAIL = 0x02;
    /** 命令正忙，请稍后重试 */
    public static final int SCR_ERR_CODE_CMD_BUSY = 0x03;
    /** 驱动程序没有实现次命令 */
    public static final int SCR_ERR_CODE_NOT_SUPPORT = 0x04;
    /** 没有插卡 */
    public static final int SCR_ERR_CODE_NO_CARD = 0x05;
    /** 内存错误 */
    public static final int SCR_ERR_CODE_MEM_ERROR = 0x06;
    /** 超时 */
    public static final int SCR_ERR_CODE_TIMEOUT = 0x07; 
    /** 非法参数 */
    public static final int SCR_ERR_CODE_INVALID_PARAMETER = 0x08;
    /** 设备未初始化 */
    public static final int SCR_ERR_CODE_NOT_INITIALIZED = 0x09;
    /** 插入了非PBOC卡 */
    public static final int SCR_ERR_CODE_PBOC_FAIL = 0x10;

    /** T=0协议 */
    public static final int PROTOCOL_T0 = 0;
    /** T=1协议 */
    public static final int PROTOCOL_T1 = 1;

    /** 保证初始化标志 */
    private static boolean initFlag = false;
    /** 当前设备属性 */
    private UsbDevice mUsbDev;
    /** USB设备服务 */
    private UsbManager mManager;
    /** 硬件接口 */
    private HardwareInterface mHwIf;
    /** ccid接卡器 */
    private Reader mReader;

    /**
     * Lazily created shared instance; initFlag is static as well, so the initialisation state
     * belongs to the class rather than to one object.
     */
    private static SmartCardManager sInstance = null;

    /**
     * Creates the instance on the first call while holding the class lock, so concurrent first
     * callers get the same object.
     */
    public static SmartCardManager getInstance() {
        synchronized(SmartCardManager.class) {
            if (sInstance == null) {
                sInstance = new SmartCardManager();
            }
            return sInstance;
        }
    }

    /**
     * 没有应用程序上下文无法初始化，与 init(null) 相同
     */
    @Override
    public void init() throws SmartPosException {
        // Without a context there is no UsbManager to query, so this always ends in
        // SmartPosException: SCR_ERR_ALREADY_INIT if already initialised, otherwise SCR_ERR_PARAM.
        init(null);
    }

    /**
     * 初始化所有资源
     * 
     * @param context
     *            应用程序上下文
     * @return 卡槽个数
     */
    public int init(Context context) throws SmartPosException {
        // Checks run in order: already initialised gives SCR_ERR_ALREADY_INIT, a null context
        // gives SCR_ERR_PARAM, and any failure while finding or opening the reader gives
        // SCR_ERR_INIT; initFlag is set only after every step succeeds.
        boolean bFound = false;
        int slotCount = 1;// 启用卡槽个数

        if (!initFlag) {
            if (context != null) {
                UsbDevice udev = null;
                Iterator<UsbDevice> iterator;

                try {
                    // 创建USB类型的硬件接口对象
                    mHwIf = new HardwareInterface(HWType.eUSB);
                    // 初始化UsbManager
                    mManager = (UsbManager) (context.getSystemService(Context.USB_SERVICE));
                    // 查找正确的设备
                    HashMap<String, UsbDevice> deviceList = mManager.getDeviceList();
                    // Takes the first attached device that isAlcorReader accepts; if several
                    // match, the map's iteration order decides which one is used.
                    iterator = deviceList.values().iterator();
                    while (iterator.hasNext()) {
                        udev = iterator.next();
                        if (isAlcorReader(udev)) {// 找到支持的设备
                            // 请求使用设备权限
                            PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
                            // requestPermission returns at once, and the user's answer arrives
                            // later as an ACTION_USB_PERMISSION broadcast. Without the permission,
                            // Init waits for that broadcast, taken on a thread of its own so that
                            // init may be called on the main thread.
                            final CountDownLatch answer = new CountDownLatch(1);
                            // Counts down on any ACTION_USB_PERMISSION broadcast, whether the user
                            // granted or denied access, so the wait below ends either way.
                            BroadcastReceiver receiver = new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context c, Intent intent) {
                                    answer.countDown();
                                }
                            };
                            HandlerThread answerThread = null;
                            // The receiver is registered before requestPermission so the answer
                            // broadcast cannot arrive unseen; when permission is already held, no
                            // thread or receiver is created and there is nothing to wait for.
                            if (!mManager.hasPermission(udev)) {
                                answerThread = new HandlerThread(TAG);
                                answerThread.start();
                                context.registerReceiver(receiver, new IntentFilter(ACTION_USB_PERMISSION), null,
                                        new Handler(answerThread.getLooper()));
                            }
                            mManager.requestPermission(udev, pi);
                            if (answerThread != null) {
                                // Blocks the calling thread until the answer arrives; an interrupt
                                // throws, and the catch below turns it into SCR_ERR_INIT.
                                answer.await();
                                context.unregisterReceiver(receiver);
                                answerThread.quit();
                            }
                            mUsbDev = udev;
                            bFound = true;
                            break;
                        }
                    }
                    // No matching device means there is no reader to open.
                    if (!bFound) {
                        throw new SmartPosException(SCR_ERR_INIT);

                    } else {
                        // 初始化USB硬件接口
                        if (!mHwIf.Init(mManager, mUsbDev)) {
                            // Releases the interface, and any Reader left from an earlier run,
                            // before failing, so a later init starts from null fields.
                            if (mHwIf != null) {
                                mHwIf.Close();
                                if (mReader != null) {
                                    mReader.destroy();
                                    mReader = null;
                                }
                                mHwIf = null;
                            }

                            throw new SmartPosException(SCR_ERR_INIT);
                        }
                        // 创建ccid接卡器对象
                        mReader = new Reader(mHwIf);
                        // 判断支持的卡槽数
                        if (mUsbDev.getProductId() == 0x9522 || mUsbDev.getProductId() == 0x9525
                                || mUsbDev.getProductId() == 0x9526) {
                            // Products 0x9522, 0x9525 and 0x9526 report two slots; for example,
                            // 0x9540 or 0x9520 takes the else branch and reports 1.
                            slotCount = 2;
                        } else {
                            slotCount = 1;
                        }
                    }
                } catch (Exception e) {
                    // Every exception raised during setup, including the permission wait and the
                    // HardwareInterface calls, reaches the caller as SCR_ERR_INIT; only its
                    // message is logged.
                    Log.d(TAG, "init err:" + e.getMessage());
                    throw new SmartPosException(SCR_ERR_INIT);
                }
            } else {
                throw new SmartPosException(SCR_ERR_PARAM);
            }
        } else {
            throw new SmartPosException(SCR_ERR_ALREADY_INIT);
        }
        initFlag = true;

        return slotCount;
    }

    /**
     * 反初始化
     */
    @Override
    public void deinit() {
        int ret = 0;

        try {
            if (mReader != null) {
                // close is retried for as long as the reader answers SCR_ERR_CODE_CMD_BUSY; any
                // other result, success or failure, ends the loop.
                do {
                    ret = mReader.close();
                } while (ret == SCR_ERR_CODE_CMD_BUSY);
            }
            // The interface is closed after the reader; the Reader object is destroyed only on
            // this path, when an interface exists.
            if (mHwIf != null) {
                mHwIf.Close();
                if (mReader != null) {
                    mReader.destroy();
                    mReader = null;
                }
                mHwIf = null;
            }
        } catch (Exception e) {
            Log.d(TAG, "deinit err:" + e.getMessage());
        }

        // The flag is cleared even if closing threw, so init can be attempted again.
        initFlag = false;
    }

    /**
     * 选择卡槽
     * 
     * @param nIndex
     *            卡槽序号
     */
    public void selectSlot(int nIndex) throws SmartPosException {
        if (!initFlag) {
            throw new SmartPosException(SCR_ERR_NO_INIT);
        }
        // Accepts only 0 or 1, whatever slot count init returned; when mReader is null the call
        // does nothing.
        if (nIndex < 0 || nIndex > 1) {
            throw new SmartPosException(SCR_ERR_PARAM);
        }
        if (mReader != null) {
            mReader.setSlot((byte) nIndex);
        }
    }

    /**
     * 对智能卡进行上电复位
     * 
     */
    public void powerOn() throws SmartPosException {
        if (!initFlag) {
            throw new SmartPosException(SCR_ERR_NO_INIT);
        }
        int ret = SCR_ERR_CODE_SUCCESSFUL;

        // A missing card is reported as SCR_ERR_PARAM, not SCR_ERR_CODE_NO_CARD; getSlotStatus
        // also reports no card when the status query itself fails.
        if (getSlotStatus() == SCR_ERR_CODE_NO_CARD) {
            throw new SmartPosException(SCR_ERR_PARAM);
        } else if (mReader != null) {
            // Power value 1 switches the card on; a nonzero reader status becomes the exception
            // code, e.g. SCR_ERR_CODE_TIMEOUT (0x07).
            ret = mReader.setPower(1);
            if(ret != SCR_ERR_CODE_SUCCESSFUL){
                throw new SmartPosException(ret);
            }
        }
    }

    /**
     * 对智能卡进行断电操作
     */
    public void powerOff() throws SmartPosException {
        if (!initFlag) {
            throw new SmartPosException(SCR_ERR_NO_INIT);
        }
        int ret = SCR_ERR_CODE_SUCCESSFUL;

        if (getSlotStatus() == SCR_ERR_CODE_NO_CARD) {
            throw new SmartPosException(SCR_ERR_PARAM);
        } else if (mReader != null) {
            // Power value 0 switches the card off, mirroring powerOn, including its no-card check.
            ret = mReader.setPower(0);
            if(ret != SCR_ERR_CODE_SUCCESSFUL){
                throw new SmartPosException(ret);
            }
        }
    }

    /**
     * 获取ATR信号
     * 
     * @return ATR信号
     * @return 
     *         null - 获取失败，调用者可以调用powerOn/powerOff重新复位卡片获取，也可能是无卡或非法参数 <br>
     *  other - ATR数据
     */
    public byte[] getATR() throws SmartPosException {
        byte[] atr = null;

        if (!initFlag) {
            throw new SmartPosException(SCR_ERR_NO_INIT);
        }
        try {
            if (mReader != null) {
                // Exceptions from the reader are logged and swallowed, so callers get null instead
                // of an exception; null also comes back when mReader is null.
                atr = mReader.getAtr();
            }
        } catch (Exception e) {
            Log.d(TAG, "getATR err:" + e.getMessage());
        }

        return atr;
    }

    /**
     * 获取当前传输协议
     * 
     * @return 协议值<br>
     *         -1 - - - 出错<br>
     *         0  - - - T0<br>
     *         1  - - - T1
     */
    public int getProtocol() throws SmartPosException {
        int protocol = -1;
        byte[] pProtocol = new byte[1];
        int ret = 0;

        if (!initFlag) {
            throw new SmartPosException(SCR_ERR_NO_INIT);
        }
        if (mReader != null) {
            ret = mReader.getProtocol(pProtocol);
            // On success, any protocol byte other than 1 or 2 returns -1 without throwing; a
            // failed status is logged with the reader's fail code and thrown with the status as
            // the code.
            if (ret == SCR_ERR_CODE_SUCCESSFUL) {
                // 读卡器返回 1 表示T=0，2 表示T=1
                if (pProtocol[0] == 1) {
                    protocol = PROTOCOL_T0;
                } else if (pProtocol[0] == 2) {
                    protocol = PROTOCOL_T1;
                } else {
                    protocol = -1;
                }
            } else {
                Log.e(TAG, "getProtocol fail: " + Integer.toString(ret) + "("
                        + Integer.toHexString(mReader.getCmdFailCode()) + ")");
                throw new SmartPosException(ret);
            }
        }

        // -1 is also returned when mReader is null.
        return protocol;
    }

    /**
     * 获取智能卡序列号
     * 
     * @return 智能卡序列号数据
     */
    public byte[] getSN() throws SmartPosException {
        byte[] sn = null;
        int ret = 0;
        byte[] pLen = new byte[1];

        if (!initFlag) {
            throw new SmartPosException(SCR_ERR_NO_INIT);
        }
        if (mReader != null) {
            // 最大序列号长度是32字节
            pLen[0] = 32;
            // pLen carries the buffer capacity in and the actual serial length out; e.g. if the
            // reader writes 8, only the first 8 of the 32 bytes are copied into the result.
            byte[] pSN = new byte[pLen[0]];
            ret = mReader.getSN(pSN, pLen);
            if (ret != SCR_ERR_CODE_SUCCESSFUL) {
                Log.d(TAG, "getSN fail: ("
                        + Integer.toHexString(mReader.getCmdFailCode()) + ")");
                throw new SmartPosException(ret);
            }
            sn = new byte[pLen[0]];
            System.arraycopy(pSN, 0, sn, 0, sn.length);
        }

        // null is returned, not thrown, when mReader is null.
        return sn;
    }

    /**
     * 发送APDU命令
     * 
     * @param cmd
     *            发送给智能卡的APDU数据
     * @return APDU指令执行结果
     */
    public byte[] sendAPDU(byte[] cmd) throws SmartPosException {
        // Responses are read into a fixed 300-byte buffer and trimmed to the length the reader
        // writes into pRespL[0]; e.g. a reply of only the two status-word bytes gives pRespL[0] =
        // 2 and a 2-byte result.
        final int MAX_BUFFER_SIZE = 300;
        byte[] rspF = null;
        byte[] rsp = null;
        int ret = 0;
        int[] pRespL = new int[1];

        if (!initFlag) {
            throw new SmartPosException(SCR_ERR_NO_INIT);
        }
        if (mReader != null) {
            rsp = new byte[MAX_BUFFER_SIZE];
            // cmd.length is passed as the command length, so the whole array is sent as one
            // command.
            ret = mReader.transmit(cmd, cmd.length, rsp, pRespL);
            if (ret != SCR_ERR_CODE_SUCCESSFUL) {
                Log.e(TAG, "sendAPDU fail: " + Integer.toString(ret) + "("
                        + Integer.toHexString(mReader.getCmdFailCode()) + ")");
                throw new SmartPosException(ret);
            }
            rspF = new byte[pRespL[0]];
            System.arraycopy(rsp, 0, rspF, 0, rspF.length);
        }

        return rspF;
    }

    /**
     * 判断是否为支持的ALCOR读卡器
     * 
     * @return 是 true；否 false
     */
    private boolean isAlcorReader(UsbDevice udev) {
        boolean ok = false;
        // Matches vendor ID 0x058F together with one of six product IDs; three of these are the
        // two-slot products that init checks for.
        if (udev.getVendorId() == 0x058F) {
            if (udev.getProductId() == 0x9540 || udev.getProductId() == 0x9560 // 支持的ALCOR读卡器
                    || udev.getProductId() == 0x9520 || udev.getProductId() == 0x9522 || udev.getProductId() == 0x9525 || udev.getProductId() == 0x9526) {
                ok = true;
            }
        }
        return ok;
    }
    
    /**
     * 获取卡槽状态
     * 
     * @return 卡槽状态
     *      SCR_ERR_CODE_NO_CARD
     *      SCR_ERR_CODE_SUCCESSFUL
     *      
     */
    private int getSlotStatus() {
        // Starts as no-card so that a failed status query, a thrown exception or a null mReader
        // all report that no card is present.
        int ret = SCR_ERR_CODE_NO_CARD;
        byte[] pCardStatus = new byte[1];

        try {
            if (mReader.getCardStatus(pCardStatus) == SCR_ERR_CODE_SUCCESSFUL) {
                // 状态值 2 表示未插卡
                if (pCardStatus[0] == 2) {
                    ret = SCR_ERR_CODE_NO_CARD;
                } else {
                    // Every status value other than 2 counts as a card being present.
                    ret = SCR_ERR_CODE_SUCCESSFUL;
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "getSlotStatus err:" + e.getMessage());
        }
        return ret;
    }

}
