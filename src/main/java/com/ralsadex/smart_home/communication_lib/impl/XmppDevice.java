/*
 * Represents one Smack roster contact as a TCLDevice reached over XMPP. Name and id are read live
 * from the roster entry, and the type comes from a vCard loaded once in the constructor. Commands
 * replace each ":::" with a new sequence number and go through the shared XmppComm instance:
 * asynchronously in send, blocking in send1. Online state comes from the connection's roster
 * presence first.
 */
package com.ralsadex.smart_home.communication_lib.impl;

import android.util.Log;

import com.ralsadex.smart_home.communication_lib.interfaces.CommFac;
import com.ralsadex.smart_home.communication_lib.interfaces.TCLDevice;

import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.TCLVCard;

/*****
 * 
 *        功能描述：继承 TCLDevice 实现 jabber 通讯协议的 设备
 *  
 *******/
public class XmppDevice extends TCLDevice {
	private final String TAG="XmppDevice";
	private static final long serialVersionUID = -1041397166101299095L;
	private RosterEntry rosterEntry;
	private XMPPConnection xmpp;
	/**
	 * If load throws, the error is printed and the unloaded instance is kept, so getDeviceType
	 * reads from it anyway.
	 */
	private TCLVCard vCard;
	public XmppDevice(XMPPConnection xmpp,RosterEntry rosterEntry) {
		super(rosterEntry.getUser().toString(), rosterEntry.getName(), rosterEntry.getType().toString(), CommFac.CONN_TYPE_XMPP);
		this.rosterEntry=rosterEntry;
		// The type is passed to super and then set again here.
		setCommType(CommFac.CONN_TYPE_XMPP);
		RosterPacket.ItemStatus itemStatus = rosterEntry.getStatus();
		if(itemStatus!=null){
			setDeviceLock(itemStatus.toString().equals("on"));
		}
		this.xmpp=xmpp;
		// Must follow the xmpp assignment, because load uses the connection.
		setTCLVcard();
	}
	private void setTCLVcard(){
		vCard = new TCLVCard();
		try {
			vCard.load(xmpp, rosterEntry.getUser());
		} catch (XMPPException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public RosterEntry getRosterEntry() {
		return rosterEntry;
	}

	@Override
	public String getDeviceType() {
		return vCard.getDevicetype();
	}

	@Override
	public String getDeviceName() {
		return rosterEntry.getName();
	}

	@Override
	public String getDeviceId() {
		return rosterEntry.getUser();
	}

	

	public void setRosterEntry(RosterEntry rosterEntry) {
		this.rosterEntry = rosterEntry;
	}


	@Override
	public String send(String msg) {
		// One seq is used for the log, the message and the return value, so a later reply can be
		// matched to it; with seq 42, "seq=\":::\"" becomes "seq=\"42\"" and send returns "42".
		final int seq = UdpComm.getSeqPlus();
		Log.i(TAG, "send XMPP消息："+msg.replace(":::", Integer.toString(seq)));
		final Timer timer =new Timer();
		TimerTask timeTask = new TimerTask() {
			public void run() {
				XmppComm.getInstance().sendMessageForResult(msg.replace(":::", Integer.toString(seq)), XmppDevice.this);
				// The timer's thread ends with its one task.
				timer.cancel();
			}
		};
		// Fires after 1 ms on the timer's thread, so send returns before the message goes out and
		// the reply is dropped.
		timer.schedule(timeTask, 1);
		return seq + "";
	}

	
	public synchronized String send1(String msg) {
		int seq = UdpComm.getSeqPlus();
		// Blocks until sendMessageForResult returns; synchronized lets only one send1 per device
		// run at a time.
		String resMsg = XmppComm.getInstance().sendMessageForResult(msg.replace(":::", Integer.toString(seq)),this);
		if (resMsg == null || resMsg.length() < 10) {
			Log.i(TAG, "msgErrorSeq= " + seq+" , resMsg : "+resMsg );
			return resMsg;
		}
		return resMsg;
	}
	
	@Override
	public void setDeviceLock(boolean deviceLock) {
		super.setDeviceLock(deviceLock);
	}
	@Override
	public boolean isDeviceLock() {
		// Reads the entry's current status rather than the stored flag, and is true only for
		// SUBSCRIPTION_PENDING.
		RosterPacket.ItemStatus itemStatus = rosterEntry.getStatus();
		return (itemStatus != null) 
				? itemStatus.equals(RosterPacket.ItemStatus.SUBSCRIPTION_PENDING)
						: false;
	}
	
	@Override
	public boolean isOnline() {
		try {
			if (xmpp != null) {
				Roster rosterDevicelist = xmpp.getRoster();
				// A null presence throws on getType and is caught, giving false.
				Presence deviceStatus = rosterDevicelist.getPresence(rosterEntry.getUser());
				if (deviceStatus.getType() == Presence.Type.available)
					return true;
			}

		} catch (Exception e) {
			return false;
		}
		// Reached when xmpp is null or the presence isn't available; returns the flag set through
		// setOnline.
		return super.isOnline();
	}
	
}
