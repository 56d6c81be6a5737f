package com.ralsadex.export.data;

/**
 * 设备锁得状态
 */
public class DeviceLockState {

    /**设备解锁***/
    public static final int DEVICE_UNLOCK=0x00;
    /***设备锁定***/
    public static final int DEVICE_LOCK = 1;

}
