/*
 * ORMLite entity for one company's record, stored in companyInfoTable and accessed through
 * CompanyInfoDao. It has a code, a name and three more text fields. The getters and setters only
 * read and write the fields, and ORMLite fills and persists them by field name.
 */
package com.ralsadex.export.db.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralsadex.export.db.data.dao.CompanyInfoDao;

/**
 * 公司信息类
 * 封装公司信息
 */
@DatabaseTable(daoClass = CompanyInfoDao.class, tableName = "companyInfoTable")
public class CompanyInfo {
    /**
     * The code is the primary key. CompanyInfoDao's id type is String to match, and saving a
     * second record with the same code targets the same row.
     */
    @DatabaseField(id = true)
    private String companyCode;
    @DatabaseField
    private String companyName;
    @DatabaseField
    private String net;
    @DatabaseField
    private String address;
    @DatabaseField
    private String buynet;

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getNet() {
        return net;
    }

    public void setNet(String net) {
        this.net = net;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getBuynet() {
        return buynet;
    }

    public void setBuynet(String buynet) {
        this.buynet = buynet;
    }

    public String getCompanyCode() {
        return companyCode;
    }

    public void setCompanyCode(String companyCode) {
        this.companyCode = companyCode;
    }
}
