/*
 * Reads the device type from the vCard's generic field table under the DEVICETYPE key.
 */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smackx.packet.VCard;

/**
 * A device's vCard: its device type is kept in the DEVICETYPE field.
 */
public class TCLVCard extends VCard {

	public String getDevicetype() {
		return getField("DEVICETYPE");
	}
}
