/*
 * Filled only by Gson through reflection, so it has getters but no setters. A key missing from the
 * reply leaves a String field null and an int field 0.
 */
package com.ralsadex.export.data;

/**
 * One device of a probe_list reply, read by Gson: the field names are the JSON keys.
 */
public class ScanDevice {
	private String mac;
	private String type;
	private String name;
	private int lock;
	private int password;
	private int id;
	private int subdevice;
	private String key;

	public String getMac() {
		return mac;
	}
	public String getType() {
		return type;
	}
	public String getName() {
		return name;
	}
	public int getLock() {
		return lock;
	}
	public int getPassword() {
		return password;
	}
	public int getId() {
		return id;
	}
	public int getSubdevice() {
		return subdevice;
	}
	public String getKey() {
		return key;
	}
}
