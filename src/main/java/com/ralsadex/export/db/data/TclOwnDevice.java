/*
 * Stored form of a user's device, kept in tclOwnDeviceTable through TclOwnDeviceDao and
 * Serializable so it can be passed whole. parseFromUDPDevice copies the comm type, lock flag, name
 * and type from a TCLDevice and normalises its id with transId. The hidden flag is not copied, so
 * it stays false until set. deviceId is the primary key, so the normalised id decides which row a
 * device maps to.
 */
package com.ralsadex.export.db.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralsadex.export.db.data.dao.TclOwnDeviceDao;
import com.ralsadex.smart_home.communication_lib.interfaces.TCLDevice;

import java.io.Serializable;

@DatabaseTable(daoClass = TclOwnDeviceDao.class, tableName = "tclOwnDeviceTable")
public class TclOwnDevice implements Serializable {

    /**
     * A fixed id keeps serialized copies readable while the class's fields stay compatible.
     */
    private static final long serialVersionUID = 4391860011044988877L;

    /**
     * Primary key, and the column that TclOwnDeviceDao.getDeviceByMac matches on.
     */
    @DatabaseField(id = true)
    //设备Id
    private String deviceId;

    @DatabaseField
    //通信方式
    private int commType;


    @DatabaseField
    //是否被隐藏
    private boolean devHidden;

    @DatabaseField
    //是否锁定
    private boolean deviceLock;

    @DatabaseField
    //设备名称
    private String deviceName;

    @DatabaseField
    //设备类型
    private String deviceType;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getCommType() {
        return commType;
    }

    public void setCommType(int commType) {
        this.commType = commType;
    }

    public boolean isDevHidden() {
        return devHidden;
    }

    public void setDevHidden(boolean devHidden) {
        this.devHidden = devHidden;
    }

    public boolean isDeviceLock() {
        return deviceLock;
    }

    public void setDeviceLock(boolean deviceLock) {
        this.deviceLock = deviceLock;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * The source id goes through transId, so ids that differ only in case or after "@" map to the
     * same row. A null id throws from toLowerCase.
     */
    public static TclOwnDevice parseFromUDPDevice(TCLDevice device){
        TclOwnDevice ownDevice = new TclOwnDevice();
        ownDevice.setCommType(device.getCommType());
        ownDevice.setDeviceId(transId(device.getDeviceId()));
        ownDevice.setDeviceLock(device.isDeviceLock());
        ownDevice.setDeviceName(device.getDeviceName());

        ownDevice.setDeviceType(device.getDeviceType());

        return ownDevice;
    }


    /**
     * 转为小写并去掉"@"之后的部分
     */
    public static String transId(String deviceId){
        // split takes a regex, and "@" is literal in it. Example: "AB12@host" becomes "ab12", and
        // an id with no "@" is only lowercased.
        return  deviceId.toLowerCase().split("@")[0];
    }
}
