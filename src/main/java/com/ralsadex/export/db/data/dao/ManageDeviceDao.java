/*
 * ORMLite DAO for ManageDevice rows, with String ids. It adds ordered and filtered lookups and
 * transactional deletes. queryAllDevices and getDeviceList build queries with the inherited
 * queryBuilder. getDeviceByMac returns the first match or null. clearTable deletes row by row
 * through deleteDevice, which removes each row by its MAC value, all inside one outer transaction.
 */
package com.ralsadex.export.db.data.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.ralsadex.export.db.data.ManageDevice;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The Class ManageDeviceDao.
 * DEVICE信息相关数据库操作
 */
public class ManageDeviceDao extends BaseDaoImpl<ManageDevice, String> {

    public ManageDeviceDao(DatabaseHelper helper) throws SQLException {
        super(helper.getConnectionSource(), ManageDevice.class);
    }


    public ManageDeviceDao(ConnectionSource connectionSource, Class<ManageDevice> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }


    /**
     * @return 返回所有设备信息
     * @throws SQLException
     */
    public List<ManageDevice> queryAllDevices() throws SQLException {
        // Column names are passed as strings, so renaming a ManageDevice field breaks these
        // queries at run time only.
        QueryBuilder<ManageDevice, String> qb = this.queryBuilder();
        //按order字段做升序排序
        qb.orderBy("order", true);
        return this.query(qb.prepare());
    }

    /**
     * 获取指定类型设备列表
     *
     * @param type 设备类型
     */
    public List<ManageDevice> getDeviceList(int type) throws SQLException {
        // Filters on the deviceType column with an int. An empty list comes back when nothing
        // matches.
        QueryBuilder<ManageDevice, String> qb = this.queryBuilder();
        Where<ManageDevice, String> where = qb.where();
        where.eq("deviceType", type);
        return this.query(qb.prepare());
    }


    public ManageDevice getDeviceByMac(String deviceMac) throws SQLException{
        QueryBuilder<ManageDevice,String> qb = this.queryBuilder();
        qb.where().eq("deviceMac",deviceMac);
        List<ManageDevice> devices = this.query(qb.prepare());
        // An unknown MAC returns null rather than throwing. If several rows match, only the first
        // is returned.
        return devices.isEmpty() ? null : devices.get(0);
    }


    /**
     * 删除device对象
     *
     * @param device
     * @throws SQLException
     */
    public void deleteDevice(final ManageDevice device) throws SQLException {
        // getDeviceMac() is passed to deleteById as the row id, so a device without a MAC deletes
        // nothing.
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                deleteById(device.getDeviceMac());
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
        // Every row is loaded and then deleted one at a time, and each deleteDevice opens its own
        // callInTransaction inside this one. An exception from any delete propagates out, and the
        // outer transaction is rolled back.
        TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                List<ManageDevice> devices = queryForAll();
                for (ManageDevice device : devices) {
                    deleteDevice(device);
                }
                return null;
            }
        });
    }
}
