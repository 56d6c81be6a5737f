/*
 * An ORMLite entity: each annotated field is a column, and rows are read and written through
 * ManageDeviceDao. The launcher loads every row into a map keyed by deviceMac. Because it is
 * Serializable, a whole device can be carried in an Intent or Bundle.
 */
package com.ralsadex.export.db.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ralsadex.export.db.data.dao.ManageDeviceDao;

import java.io.Serializable;

/**
 * A device of the device network that the app manages, keyed by its MAC.
 */
@DatabaseTable(daoClass = ManageDeviceDao.class)
public class ManageDevice implements Serializable {
	private static final long serialVersionUID = -6318283916426152085L;

	/**
	 * The primary key: one row per MAC, matching the launcher's map, which is keyed by the same
	 * value, so two devices with the same MAC cannot both be stored.
	 */
	@DatabaseField(id = true)
	private String deviceMac;

	@DatabaseField
	private short deviceType;

	@DatabaseField
	private int order;

	@DatabaseField
	private String deviceName;

	@DatabaseField
	private int deviceLock;

	@DatabaseField
	private int devicePassword;

	@DatabaseField
	private String publicKey;

	@DatabaseField
	private int terminalId;

	@DatabaseField
	private int subDevice;

	public String getDeviceMac() {
		return deviceMac;
	}
	public void setDeviceMac(String deviceMac) {
		this.deviceMac = deviceMac;
	}
	public short getDeviceType() {
		return deviceType;
	}
	public void setDeviceType(short deviceType) {
		this.deviceType = deviceType;
	}
	public String getDeviceName() {
		return deviceName;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	public int getDeviceLock() {
		return deviceLock;
	}
	public void setDeviceLock(int deviceLock) {
		this.deviceLock = deviceLock;
	}
	public int getDevicePassword() {
		return devicePassword;
	}
	public void setDevicePassword(int devicePassword) {
		this.devicePassword = devicePassword;
	}
	public String getPublicKey() {
		return publicKey;
	}
	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}
	public int getTerminalId() {
		return terminalId;
	}
	public void setTerminalId(int terminalId) {
		this.terminalId = terminalId;
	}
	public void setSubDevice(int subDevice) {
		this.subDevice = subDevice;
	}
}
