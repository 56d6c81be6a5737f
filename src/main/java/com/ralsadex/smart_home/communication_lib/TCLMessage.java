/*
 * Carries one device command between processes as a Parcelable, in two parallel forms: a UDP set
 * and an XMPP set of named request parameters. Each set is a Bundle of values plus a comma-joined
 * list of names kept in insertion order. Reply values go into a separate response bundle, and the
 * raw request and reply packet text are stored as strings. Every name list begins with a comma, so
 * its readers skip the first split element. The two byte-array packets are never written to the
 * parcel, so they come back null on the other side.
 */
package com.ralsadex.smart_home.communication_lib;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class TCLMessage implements Parcelable {
	/**
	 * 设备ID
	 */
	private String deviceID = "";
	/**
	 * 命令字
	 */
	private String command = "";
	/**
	 * xmpp调试命令字
	 */
	private String commandXmpp = "";
	/**
	 * 请求参数名
	 */
	private String paramName = "";
	/**
	 * xmpp请求参数名
	 */
	private String paramNameXmpp = "";
	/**
	 * 请求参数
	 */
	private Bundle paramBundle;
	/**
	 * xmpp请求参数
	 */
	private Bundle paramBundleXmpp;
	/**
	 * 返回参数名
	 */
	private String resParamName = "";
	/**
	 * 返回参数
	 */
	private Bundle resParamBundle;
	/**
	 * xmpp请求包
	 */
	private String xmppReqMessage = "";
	/**
	 * xmpp返回包
	 */
	private String xmppResMessage = "";
	/**
	 * UDP请求包
	 */
	private byte[] udpReqMessage;
	/**
	 * UDP返回包
	 */
	private byte[] udpResMessage;
	public Bundle getParamBundle() {
		return paramBundle;
	}

	public byte[] getUdpReqMessage() {
		return udpReqMessage;
	}

	public void setUdpReqMessage(byte[] udpReqMessage) {
		this.udpReqMessage = udpReqMessage;
	}

	public byte[] getUdpResMessage() {
		return udpResMessage;
	}

	public void setUdpResMessage(byte[] udpResMessage) {
		this.udpResMessage = udpResMessage;
	}

	public Bundle getResParamBundle() {
		return resParamBundle;
	}

	/**
	 * Creates the response bundle on first use but leaves resParamName alone, so toString lists
	 * only names added through putResParamName.
	 */
	public void putResParamBundle(String resName, String resValue) {
		if (resParamBundle == null) {
			resParamBundle = new Bundle();
		}
		resParamBundle.putString(resName, resValue);
	}

	public String getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getCommandXmpp() {
		return commandXmpp;
	}

	public void setCommandXmpp(String commandXmpp) {
		this.commandXmpp = commandXmpp;
	}

	public TCLMessage() {
		super();
	}

	public TCLMessage(Parcel source) {
		super();
		readFromParcel(source);
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them; adding or reordering a
	 * field in only one of the two methods shifts every later value.
	 */
	public void readFromParcel(Parcel source) {
		deviceID = source.readString();
		command = source.readString();
		commandXmpp = source.readString();
		paramName = source.readString();
		paramNameXmpp = source.readString();
		paramBundle = source.readBundle();
		paramBundleXmpp = source.readBundle();
		resParamName  = source.readString();
		resParamBundle = source.readBundle();
		xmppReqMessage = source.readString();
		xmppResMessage = source.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(deviceID);
		dest.writeString(command);
		dest.writeString(commandXmpp);
		dest.writeString(paramName);
		dest.writeString(paramNameXmpp);
		dest.writeBundle(paramBundle);
		dest.writeBundle(paramBundleXmpp);
		dest.writeString(resParamName);
		dest.writeBundle(resParamBundle);
		dest.writeString(xmppReqMessage);
		dest.writeString(xmppResMessage);
	}

	public static final Parcelable.Creator<TCLMessage> CREATOR = new Parcelable.Creator<TCLMessage>() {
		@Override
		public TCLMessage createFromParcel(Parcel source) {
			return new TCLMessage(source);
		}
	
		@Override
		public TCLMessage[] newArray(int size) {
			return new TCLMessage[size];
		}
	};


	/**
	 * 获取请求参数名(UDP)
	 * @return
	 */
	public List<String> getReqArgNames() {
		List<String> argList = new ArrayList<String>();
		// paramName starts empty and each put prepends a comma, so after putting a and then b it
		// is ",a,b". split gives ["", "a", "b"], and the loop starting at 1 keeps a and b.
		String[] args = this.paramName.split(",");
		for (int i = 1; i < args.length; i++) {
			argList.add(args[i]);
		}

		return argList;
	}

	/**
	 * 获取请求参数名(XMPP)
	 * @return
	 */
	public List<String> getReqXmppArgNames() {
		List<String> argList = new ArrayList<String>();
		String[] args = this.paramNameXmpp.split(",");
		for (int i = 1; i < args.length; i++) {
			argList.add(args[i]);
		}

		return argList;
	}

	/**
	 * 获取返回参数名(UDP)
	 * @return
	 */
	public List<String> getResArgNames() {
		List<String> argList = new ArrayList<String>();
		String[] args = this.resParamName.split(",");
		for (int i = 1; i < args.length; i++) {
			argList.add(args[i]);
		}

		return argList;
	}

	/**
	 * 写参数值(UDP)
	 * @param argName
	 * @param argValue
	 */
	public void putReqParamString(String argName, String argValue) {
		if (this.paramBundle == null) {
			this.paramBundle = new Bundle();
		}
		// Appends the name even when it is already present, so the list can repeat a name while
		// the bundle keeps only the last value stored under it.
		StringBuilder buf = new StringBuilder(paramName);
		buf.append(",");
		buf.append(argName);
		this.paramName = new String(buf);
		this.paramBundle.putString(argName, argValue);
	}

	/**
	 * 写参数值(XMPP)
	 * @param argName
	 * @param argValue
	 */
	public void putReqParamXmppString(String argName, String argValue) {
		if (this.paramBundleXmpp == null) {
			this.paramBundleXmpp = new Bundle();
		}
		StringBuilder buf = new StringBuilder(paramNameXmpp);
		buf.append(",");
		buf.append(argName);
		this.paramNameXmpp = new String(buf);
		this.paramBundleXmpp.putString(argName, argValue);
	}

	/**
	 * 获取参数值(UDP)
	 * @param argName
	 * @return
	 */
	public String getReqParamString(String argName) {
		// Throws NullPointerException if no UDP parameter was ever put, because the bundle is
		// created lazily; a key holding an int makes the cast throw ClassCastException.
		return (String)this.paramBundle.get(argName);
	}

	/**
	 * 获取参数值(XMPP)
	 * @param argName
	 * @return
	 */
	public String getReqParamXmppString(String argName) {
		return (String)this.paramBundleXmpp.get(argName);
	}

	/**
	 * 写参数值(UDP)
	 * @param argName
	 * @param argValue
	 */
	public void putReqParamInt(String argName, int argValue) {
		if (this.paramBundle == null) {
			this.paramBundle = new Bundle();
		}
		StringBuilder buf = new StringBuilder(paramName);
		buf.append(",");
		buf.append(argName);
		this.paramName = new String(buf);
		this.paramBundle.putInt(argName, argValue);
	}

	/**
	 * 写参数值(XMPP)
	 * @param argName
	 * @param argValue
	 */
	public void putReqParamXmppInt(String argName, int argValue) {
		if (this.paramBundleXmpp == null) {
			this.paramBundleXmpp = new Bundle();
		}
		StringBuilder buf = new StringBuilder(paramNameXmpp);
		buf.append(",");
		buf.append(argName);
		this.paramNameXmpp = new String(buf);
		this.paramBundleXmpp.putInt(argName, argValue);
	}

	/**
	 * 获取Integer类型参数值(UDP)
	 * @param argName
	 * @return
	 */
	public Integer getReqParamInt(String argName) {
		// Returns null for an absent key; a key stored through putReqParamString makes the cast
		// throw ClassCastException.
		return (Integer)this.paramBundle.get(argName);
	}

	/**
	 * 获取Integer类型参数值(XMPP)
	 * @param argName
	 * @return
	 */
	public Integer getReqParamXmppInt(String argName) {
		return (Integer)this.paramBundleXmpp.get(argName);
	}

	/**
	 * 写返回值名
	 * @param argName
	 */
	public void putResParamName(String argName) {
		// Uses the same leading-comma format as the request lists, so getResArgNames can skip the
		// first element.
		StringBuilder buf = new StringBuilder(resParamName);
		buf.append(",");
		buf.append(argName);
		this.resParamName = new String(buf);
	}

	/**
	 * 获取返回字符串值
	 * @param argName
	 * @return
	 */
	public String getResParamValueString(String argName) {
		// Unlike the request getters, this one tolerates a missing bundle and returns null.
		return resParamBundle == null ? null : resParamBundle.getString(argName);
	}

	/**
	 * 获取返回Integer值
	 * @param argName
	 * @return
	 */
	public int getResParamValueInt(String argName) {
		return 0;
	}

	/**
	 * 获得xmpp请求包
	 */
	public String getXmppReqMessage() {
		return xmppReqMessage;
	}

	/**
	 * 设置xmpp请求包
	 * @param xmppReqMessage
	 */
	public void setXmppReqMessage(String xmppReqMessage) {
		this.xmppReqMessage = xmppReqMessage;
	}

	/**
	 * get xmpp返回包
	 * @return
	 */
	public String getXmppResMessage() {
		return xmppResMessage;
	}

	/**
	 * 设置xmpp返回包
	 * @param xmppResMessage
	 */
	public void setXmppResMessage(String xmppResMessage) {
		this.xmppResMessage = xmppResMessage;
	}


	@Override
	public String toString() {
		// Builds a debug line with the sections UC, XC, UR (request name/value pairs), US
		// (response pairs), XRN (the raw XMPP name list), XRM and XSM. Each name and value is
		// followed by a comma, and the sections are separated by semicolons.
		StringBuilder buf = new StringBuilder();
		buf.append("UC:" + this.command);
		buf.append(",");
		buf.append("XC:" + this.commandXmpp);
		buf.append(",");
		buf.append("UR:");
		List<String> args = this.getReqArgNames();
		for (String argName : args) {
			buf.append(argName);
			buf.append(',');
			if (this.paramBundle != null) {
				// Bundle.get renders ints and strings alike; a listed name with no stored value
				// prints as null.
				buf.append(this.paramBundle.get(argName));
			} else {
				buf.append(" ");
			}
			buf.append(',');
		}
		buf.append(";");
		buf.append("US:");
		args = this.getResArgNames();
		for (String argName : args) {
			buf.append(argName);
			buf.append(',');
			if (this.resParamBundle != null) {
				buf.append(getResParamValueString(argName));
			} else {
				buf.append(" ");
			}
			buf.append(',');
		}
		buf.append(";");
		buf.append("XRN:");
		buf.append(this.paramNameXmpp);
		buf.append(";");
		buf.append("XRM:");
		buf.append(this.xmppReqMessage);
		buf.append(";");
		buf.append("XSM:");
		buf.append(this.xmppResMessage);

		return new String(buf);
	}
}
