/*
 * Pull-parses XMPP reply strings and Base64-encodes or decodes text. Each parse method builds a
 * fresh namespace-aware XmlPullParser over the string's bytes and walks events until END_DOCUMENT:
 * parse1 collects the text of elements with a given name, parseAtttibute collects the values of a
 * given attribute from every start tag, and parse2 only logs. No state is shared between calls,
 * and parse errors reach the caller as exceptions.
 */
package com.ralsadex.smart_home.communication_lib.common;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.Base64;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 该类用于处理xmpp返回值解析
 */
public class ParselUtil {

	private static final String TAG = "ParselUtil";

	/**
	 * 该方法用于处理xmpp返回值 parse1,本方法列出名为satt的元素下的文本
	 * 
	 * @param msgAttribute
	 *            xmpp返回值
	 * @param satt
	 *            元素名
	 * @return 列表
	 */
	public static List<String> parse1(String msgAttribute, String satt)
			throws XmlPullParserException, IOException {
		List<String> attrValueList = new ArrayList<String>();
		// A null input returns an empty list instead of throwing.
		if (msgAttribute != null) {

			// 创建对象
			XmlPullParser parser = XmlPullParserFactory.newInstance()
					.newPullParser();
			// 设置属性
			parser.setFeature(
					"http://xmlpull.org/v1/doc/features.html#process-namespaces",
					true);
			// 获取输入
			parser.setInput(
					new ByteArrayInputStream(msgAttribute.getBytes()), "UTF-8");

			// 获取事件
			int eventType = parser.next();
			// tmp holds the last opened element's name and is cleared at every end tag, so only
			// text before an element's first child counts. Example: for <a>x<b/>y</a> with satt
			// "a", START a sets tmp, "x" is added, </b> clears tmp, so "y" is skipped and the
			// result is ["x"].
			String tmp = "";
			while (true) {
				if (eventType == XmlPullParser.START_DOCUMENT) {
				} else if (eventType == XmlPullParser.START_TAG) {
					tmp = parser.getName();

					int attribCount = parser.getAttributeCount();

					for (int x = 0; x < attribCount; x++) {
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					tmp = "";
				} else if (eventType == XmlPullParser.TEXT) {
					// With namespace processing on, getName is the local name, so a prefixed
					// element matches by its local part; whitespace inside a matching element is
					// added too.
					if (tmp.equals(satt)) {

						attrValueList.add(parser.getText());
					}

				} else if (eventType == XmlPullParser.END_DOCUMENT) {
					// END_DOCUMENT is the only normal exit; malformed input leaves the loop
					// through an exception.
					break;
				}
				eventType = parser.next();
			}
		}
		return attrValueList;
	}

	/**
	 * 该方法用于处理xmpp返回值 parse2,本方法解析xml同时输出标签、属性及文本
	 * 
	 * @param msgAttribute
	 *            xmpp返回值
	 */
	public static void parse2(String msgAttribute) throws XmlPullParserException,
			IOException {
		// Walks the same events as parse1 but only logs each event, depth and attribute, returning
		// nothing.
		if (msgAttribute != null) {

			// 创建对象
			XmlPullParser parser = XmlPullParserFactory.newInstance()
					.newPullParser();
			// 设置
			parser.setFeature(
					"http://xmlpull.org/v1/doc/features.html#process-namespaces",
					true);
			// 获取输入
			parser.setInput(
					new ByteArrayInputStream(msgAttribute.getBytes()), "UTF-8");
			// 获取事件
			int eventType = parser.next();
			// tmp is only used to label text in the log and is never cleared, so text after a
			// closing tag is logged with the last opened element's name.
			String tmp = "";
			while (true) {
				if (eventType == XmlPullParser.START_DOCUMENT) {
					Log.i(TAG, "start_document");
				} else if (eventType == XmlPullParser.START_TAG) {
					tmp = parser.getName();
					Log.i(TAG, parser.getName() + " --start-- ");
					Log.i(TAG, parser.getName() + " depth: " + parser.getDepth());
					int attribCount = parser.getAttributeCount();
					for (int x = 0; x < attribCount; x++) {
						String attName = parser.getAttributeName(x);
						String attValue = parser.getAttributeValue(x);
						Log.i(TAG, attName + " : " + attValue);
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					Log.i(TAG, parser.getName() + " --end-- ");
				} else if (eventType == XmlPullParser.TEXT) {
					Log.i(TAG, "tmp = " + tmp + ", text = " + parser.getText());
				} else if (eventType == XmlPullParser.END_DOCUMENT) {
					Log.i(TAG, "end_document");
					break;
				}
				eventType = parser.next();
			}
		}
	}

	/**
	 * 该方法用于处理xmpp返回值,列出标签属性satt的值
	 * 
	 * @param msgAttribute
	 *            xmpp返回值
	 * @param satt
	 *            元素属性名
	 * @return 列表
	 */
	public static List<String> parseAtttibute(String msgAttribute, String satt)
			throws XmlPullParserException, IOException {

		List<String> attrValueList = new ArrayList<String>();
		if (msgAttribute != null) {
			// 创建对象
			XmlPullParser parser = XmlPullParserFactory.newInstance()
					.newPullParser();
			// 设置
			parser.setFeature(
					"http://xmlpull.org/v1/doc/features.html#process-namespaces",
					true);
			// 获取输入
			parser.setInput(
					new ByteArrayInputStream(msgAttribute.getBytes()), "UTF-8");
			// 获取事件
			int eventType = parser.next();
			// Values are gathered from all elements in document order, duplicates kept: <a
			// id="1"><b id="2"/></a> with satt "id" gives ["1", "2"].
			while (true) {

				if (eventType == XmlPullParser.START_TAG) {
					int attribCount = parser.getAttributeCount();
					for (int x = 0; x < attribCount; x++) {
						String attName = parser.getAttributeName(x);
						String attValue = parser.getAttributeValue(x);
						if (attName.equals(satt)) {
							attrValueList.add(attValue);
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {

				} else if (eventType == XmlPullParser.TEXT) {

				} else if (eventType == XmlPullParser.END_DOCUMENT) {
					break;
				}
				eventType = parser.next();

			}

		}
		return attrValueList;
	}

	/**
	 * 该方法用于将传输进来的String类型的参数进行BASE64编码
	 * 
	 * @param string
	 *            待编码字符串
	 * @return 返回编码后的字符串
	 */
	public static String getBASE64(String string) {
		// A null input gives null in both Base64 helpers.
		String result = null;
		if (string != null) {
			result = new String(Base64.encodeBytes(string.getBytes()));
		}
		return result;
	}

	/**
	 * 该方法用于将传输进来的String类型的参数进行BASE64解码
	 * 
	 * @param string
	 *            待解码字符串
	 * @return 返回解码后的字符串
	 */
	public static String getFromBASE64(String string) {
		String result = null;
		if (string != null) {
			// The decoded bytes become a String in the platform default charset, the same one
			// getBASE64 uses to get its bytes.
			result = new String(Base64.decode(string));
		}
		return result;
	}
}
