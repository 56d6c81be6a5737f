/*
 * SQLite open helper for the app's ORMLite database. It creates the three entity tables and hands
 * out one cached DAO per entity. onCreate creates the ManageDevice, TclOwnDevice and CompanyInfo
 * tables when they are missing, and onUpgrade runs the same step again. The synchronized getters
 * build each DAO on first use through getDao and return the same instance afterwards, so all
 * callers of one helper share those DAO objects.
 */
package com.ralsadex.export.db.data.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.ralsadex.export.db.data.CompanyInfo;
import com.ralsadex.export.db.data.ManageDevice;
import com.ralsadex.export.db.data.TclOwnDevice;

import java.sql.SQLException;

/**
 * 数据库管理类，配置数据库的生成和更新
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    /**
     * 数据库名称
     */
    private static final String DATABASE_NAME = "oemac.db";
    /**
     * 数据库版本
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * DEVICE信息状态数据库操作对象
     */
    private ManageDeviceDao mManageDeviceDao = null;
    /**
     * DEVICE信息设置数据库操作对象
     */
    private TclOwnDeviceDao mTclOwnDeviceDao = null;
    /**
     * 公司信息数据库操作对象.
     */
    private CompanyInfoDao mCompanyInfoDao = null;

    /**
     * 传递Context参数
     *
     * @param context 所需要的Context对象
     */
    public DatabaseHelper(Context context) {
        // The null argument means the platform's default cursor factory. Raising DATABASE_VERSION
        // is what triggers onUpgrade.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * 创建数据表
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // Creation failures are printed and swallowed, so the database still opens even if a table
        // is missing.
        try {
            TableUtils.createTableIfNotExists(connectionSource, ManageDevice.class);
            TableUtils.createTableIfNotExists(connectionSource, TclOwnDevice.class);
            TableUtils.createTableIfNotExists(connectionSource, CompanyInfo.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新数据表
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Existing tables are left as they are, and only missing ones are created. A changed
        // column in an existing table is therefore not applied by an upgrade.
        onCreate(sqLiteDatabase, connectionSource);
    }

    /**
     * 获取mManageDeviceDao
     */
    public synchronized ManageDeviceDao getManageDeviceDao() throws SQLException {
        // synchronized stops two threads from both seeing null and building separate DAOs. The
        // assignment depends on ManageDevice's daoClass returning a ManageDeviceDao.
        if (mManageDeviceDao == null) {
            mManageDeviceDao = getDao(ManageDevice.class);
        }
        return mManageDeviceDao;
    }

    /**
     * 获取mTclOwnDeviceDao
     */
    public synchronized TclOwnDeviceDao getTclOwnDeviceDao() throws SQLException {
        if (mTclOwnDeviceDao == null) {
            mTclOwnDeviceDao = getDao(TclOwnDevice.class);
        }
        return mTclOwnDeviceDao;
    }


    /**
     * 获取公司数据库操作句柄
     */
    public synchronized CompanyInfoDao getCompanyInfoDao() throws SQLException {
        // The typed result comes from CompanyInfo's @DatabaseTable daoClass, which names
        // CompanyInfoDao.
        if (mCompanyInfoDao == null) {
            mCompanyInfoDao = getDao(CompanyInfo.class);
        }
        return mCompanyInfoDao;
    }

}
