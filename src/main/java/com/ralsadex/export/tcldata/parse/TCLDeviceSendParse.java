/*
 * Each subclass handles one device type T: getQueryStatus fills an info object from a status
 * reply, and parseToSendXml compares an old and a new info to build the XML to send. transXmlmeta
 * joins the tag and the value exactly as given.
 */
package com.ralsadex.export.tcldata.parse;

/**
 * Reads a device's status XML into its info object and builds the SetMessage XML of a change.
 */
public abstract class TCLDeviceSendParse<T> {

	public abstract T getQueryStatus(T info, String xmlStatus);

	public abstract String parseToSendXml(T oldInfo, T newInfo);

	/**
	 * One element, e.g. transXmlmeta("TurnOn", "on") gives "<TurnOn>on</TurnOn>".
	 */
	protected String transXmlmeta(String tag, String value) {
		return "<" + tag + ">" + value + "</" + tag + ">";
	}
}
