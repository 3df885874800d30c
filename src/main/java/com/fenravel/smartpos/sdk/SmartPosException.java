/*
 * Wraps one int whose meaning depends on the manager that threw it; callers compare getErrorCode
 * with that manager's constants.
 */
package com.fenravel.smartpos.sdk;

/**
 * SDK 异常，携带各设备管理类定义的错误码
 */
public class SmartPosException extends Exception
{
    private final int errorCode;

    public SmartPosException(int errorCode) {
        super("SmartPos error " + errorCode);
        this.errorCode = errorCode;
    }

    /**
     * @return 错误码
     */
    public int getErrorCode() {
        return errorCode;
    }
}
