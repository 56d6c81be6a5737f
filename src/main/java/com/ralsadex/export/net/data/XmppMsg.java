/*
 * Holds the seq, type and msgid attributes of a message, with constants for known msgid and type
 * values.
 */
package com.ralsadex.export.net.data;

public class XmppMsg {

    public int seq;
    public String type;
    public String msgid;

    public static class Msgid{
        public static final String STATUSUPDATEMSG = "statusUpdateMsg";
        public static final String ACKSETMESSAGE = "ACKSetMessage";
    }

    public static class Type{
        public static final String CONTROL = "Control";
        public static final String NOTIFY = "Notify";
    }
}
