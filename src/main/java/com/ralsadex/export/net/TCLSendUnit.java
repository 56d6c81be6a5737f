/*
 * Sends a raw command string to a TCL device over the transport that matches its runtime class.
 */
package com.ralsadex.export.net;

import com.ralsadex.smart_home.communication_lib.impl.UDPDevice;
import com.ralsadex.smart_home.communication_lib.impl.XmppDevice;
import com.ralsadex.smart_home.communication_lib.interfaces.TCLDevice;

public class TCLSendUnit {

    /**
     * UDPDevice uses send and XmppDevice uses send1. Any other TCLDevice, or null, gets null back
     * and nothing is sent.
     */
    public static String send(TCLDevice device, String data) {
        String returnMSG = null;
        if (device instanceof UDPDevice) {
            UDPDevice localDevice = (UDPDevice) device;
            returnMSG = localDevice.send(data);
        } else if (device instanceof XmppDevice) {
            XmppDevice remoteDevice = (XmppDevice) device;
            returnMSG = remoteDevice.send1(data);
        }

        return returnMSG;

    }
}
