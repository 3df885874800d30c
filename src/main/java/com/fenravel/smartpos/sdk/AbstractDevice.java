package com.fenravel.smartpos.sdk;

/**
 * Device 分发的设备管理类的基类
 */
public abstract class AbstractDevice
{
    /**
     * 设备初始化
     * @exception SmartPosException if the device is already init or init failed
     */
    public abstract void init() throws SmartPosException;

    /**
     * 反初始化
     */
    public abstract void deinit();
}
