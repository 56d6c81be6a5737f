/*
 * Gson sets the fields by reflection, so there are no setters; a missing data key leaves getData
 * null.
 */
package com.ralsadex.export.net;

/**
 * A passthrough reply read by Gson: the result code, its message and the device's bytes.
 */
public class ByteResult {
	private int code;
	private String msg;
	private byte[] data;

	public int getCode() {
		return code;
	}
	public byte[] getData() {
		return data;
	}
}
