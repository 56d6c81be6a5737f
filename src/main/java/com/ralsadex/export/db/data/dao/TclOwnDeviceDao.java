/*
 * ORMLite DAO for TclOwnDevice rows, keyed by the normalised device id. Deleting a row also
 * removes that device's icon file. deleteDevice deletes the row and then the PNG named after the
 * device id under Settings.DEVICE_ICON_PATH, inside one transaction. clearTable runs that same
 * routine for every stored device. getDeviceByMac looks a device up by id.
 */
package com.ralsadex.export.db.data.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.ralsadex.export.common.FileUtils;
import com.ralsadex.export.common.Settings;
import com.ralsadex.export.db.data.TclOwnDevice;

import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The Class TclOwnDeviceDao.
 * DEVICE信息设置相关数据库操作
 */

public class TclOwnDeviceDao extends BaseDaoImpl<TclOwnDevice, String> {

    public TclOwnDeviceDao(DatabaseHelper helper) throws SQLException {
        super(helper.getConnectionSource(), TclOwnDevice.class);
    }


    public TclOwnDeviceDao(ConnectionSource connectionSource, Class<TclOwnDevice> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }


    public TclOwnDevice getDeviceByMac(String deviceMac) throws SQLException{
        QueryBuilder<TclOwnDevice,String> qb = this.queryBuilder();
        // This is an exact match on deviceId. Rows saved through parseFromUDPDevice hold
        // lowercased ids cut at "@", so pass the argument through TclOwnDevice.transId first.
        qb.where().eq("deviceId",deviceMac);
        List<TclOwnDevice> devices = this.query(qb.prepare());
        return devices.isEmpty() ? null : devices.get(0);
    }
    /**
     * 删除device对象及其图标文件
     *
     * @param device
     * @throws SQLException
     */
    public void deleteDevice(final TclOwnDevice device) throws SQLException {
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // The row delete comes first. A database rollback cannot restore the icon file
                // once it has been deleted.
                delete(device);
                File file = new File(Settings.DEVICE_ICON_PATH + File.separator + device.getDeviceId() + ".png");
                FileUtils.deleteFile(file);
                return null;
            }
        });
    }

    /**
     * 清空表
     *
     * @throws SQLException
     */
    public void clearTable() throws SQLException {
        // Goes through deleteDevice so that each removed row also loses its icon file. A failure
        // part way through rolls back the row deletes made in this transaction.
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                List<TclOwnDevice> devices = queryForAll();
                for (TclOwnDevice device : devices) {
                    deleteDevice(device);
                }
                return null;
            }
        });
    }
}
