/*
 * ORMLite DAO for CompanyInfo, keyed by the String company code, with only the inherited queries.
 */
package com.ralsadex.export.db.data.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.ralsadex.export.db.data.CompanyInfo;

import java.sql.SQLException;

/**
 * The Class CompanyInfoDao.
 * 公司信息相关数据库操作
 */
public class CompanyInfoDao extends BaseDaoImpl<CompanyInfo, String> {

    /**
     * Convenience constructor that takes its connection from the helper.
     */
    public CompanyInfoDao(DatabaseHelper helper) throws SQLException {
        super(helper.getConnectionSource(), CompanyInfo.class);
    }


    public CompanyInfoDao(ConnectionSource connectionSource, Class<CompanyInfo> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

}
