/*
 * Turns a device id into a colon-separated string from its first 12 characters, or returns an
 * empty string when the id is shorter; a null id throws.
 */
package com.ralsadex.export.common;

public class TCLDeviceCommonUnit {
	
	public static String getMacFromDeviceId(String deviceid){
		if (deviceid.length() >= 12) {
			StringBuffer buff = new StringBuffer(deviceid);
			// keep only the first 12 characters of deviceid
			buff.delete(12, buff.length());
			// Inserting from right to left at 10, 8, 6, 4 and 2 keeps the lower indexes valid
			// after each insert; for example "A1B2C3D4E5F6" becomes "A1:B2:C3:D4:E5:F6".
			for (int i = 10; i >= 2; i -= 2) {
				buff.insert(i, ':');
			}
			return buff.toString();
		}
		return "";
	}
}
