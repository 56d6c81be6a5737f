/*
 * Builds the XML notification and control strings for binding, unbinding, renaming and locking
 * devices and for status queries. It also reads back two kinds of reply: the msgid, type and seq
 * of any message, and the Return value of a SetMessage acknowledgement. User names, MACs and
 * device names are passed through escapeXml before insertion. Both readers parse through a factory
 * prepared by disallowDoctype. Every method is static and keeps no state between calls.
 */
package com.ralsadex.export.tcldata.parse;

import android.text.TextUtils;

import com.ralsadex.export.net.data.XmppMsg;
import com.ralsadex.smart_home.communication_lib.impl.UDPDevice;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class TclDeviceSendTool {

    // 绑定设备
    public static String bindDevice(String userName, List<UDPDevice> listDevice) {
        StringBuffer sb = new StringBuffer();
        sb.append("<msg msgid=\"reportDeviceTab\" type=\"Notify\" seq=\"1\">")
          .append("<reportDeviceTab>")
           .append("<UserMAC>").append(escapeXml(userName)).append("</UserMAC>")
           .append("<DeviceTab>");
        
        // Writes one DevMAC element per device, with its id, type and escaped name as attributes.
        // Null entries are skipped, and an empty list gives an empty DeviceTab.
        for (UDPDevice device : listDevice) {
            if (device != null) {
                sb.append("<DevMAC idx=\"").append(device.getDeviceId()).append("\" type=\"")
                .append(device.getDeviceType()).append("\" nickname=\"")
                .append(escapeXml(String.valueOf(device.getDeviceName()))).append("\">")
                .append("</DevMAC>");
            }
        }
        
        sb.append("</DeviceTab>")
        .append("</reportDeviceTab>")
        .append("</msg>");
        
        return sb.toString();
    }
    
    // 解绑设备
    public static String unbindDevice(String userName, String deviceMac) {
        // Sends one escaped device MAC inside the same DeviceTab layout that bindDevice uses,
        // under delGBDeviceUser.
        StringBuffer sb = new StringBuffer();
        sb.append("<msg  msgid=\"delGBDeviceUser\" type=\"Notify\" seq=\"1\">")
          .append("<delGBDeviceUser>")
          .append("<UserMAC>").append(escapeXml(userName)).append("</UserMAC>")
          .append("<DeviceTab>")
          .append("<DevMAC>").append(escapeXml(deviceMac)).append("</DevMAC>")
          .append("</DeviceTab>")
          .append("</delGBDeviceUser>")
          .append("</msg>");
        return sb.toString();
    }
    
    //修改设备名
    public static String editDeviceName(String deviceName) {
        StringBuffer sb = new StringBuffer();
        // Uses the same SetMessage envelope and fixed seq 1 as editDeviceLock; only the child
        // element differs.
        sb.append("<msg  msgid=\"SetMessage\" type=\"Control\" seq=\"1\">")
          .append("<SetMessage>")
          .append("<DeviceName>").append(escapeXml(deviceName)).append("</DeviceName>")
          .append("</SetMessage>")
          .append("</msg>");
        return sb.toString();
    }
    
    // 修改锁定状态
    public static String editDeviceLock(boolean val) {
        StringBuffer sb = new StringBuffer();
        // The boolean is sent as on or off, the same switch text the air conditioner messages use.
        sb.append("<msg  msgid=\"SetMessage\" type=\"Control\" seq=\"1\">")
        .append("<SetMessage>")
        .append("<LockDevice>").append(val ? "on" : "off").append("</LockDevice>")
        .append("</SetMessage>")
        .append("</msg>");
        return sb.toString();
    }
    
    /**
     * seq is written into the header as given, and getMsg reads a seq like this back as an int.
     */
    public static String queryStatus(int seq){
        StringBuffer sb = new StringBuffer();
        sb.append("<msg msgid=\"SyncStatusReq\" type=\"Control\" seq=\"").append(seq).append("\">")
        .append("<SyncStatusReq>")
        .append("</SyncStatusReq>")
        .append("</msg>");
        return sb.toString();
    }
    
    /**
     * Returns the root element's msgid, type and seq. Because every exception is caught, it
     * returns null when the text cannot be parsed or when seq is missing or not an integer. A
     * missing seq attribute comes back from getAttribute as an empty string, which
     * Integer.parseInt rejects. A missing msgid or type becomes an empty string instead.
     */
    public static XmppMsg getMsg(String xmlMsg){
        XmppMsg xmppMsg = null;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        disallowDoctype(factory);
        try{
            xmppMsg = new XmppMsg();
            DocumentBuilder builder = factory.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xmlMsg));
            Document document = builder.parse(is);
            Element msgNode = document.getDocumentElement();
            xmppMsg.msgid = msgNode.getAttribute("msgid");
            xmppMsg.type = msgNode.getAttribute("type");
            xmppMsg.seq = Integer.parseInt(msgNode.getAttribute("seq"));
        }catch (Exception e) {
            return null;
        }
        return xmppMsg;
    }
    
    /**
     * 获取设备返回的SetMessage结果。
     * @return  ACKSetMessage下Return节点的值；无法解析时返回null。
     */
    public static String getSetMessageResult(String ackSetMessage){
        // A null or empty string returns null before any parsing.
        if(TextUtils.isEmpty(ackSetMessage)){
            return null;
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        disallowDoctype(factory);
        DocumentBuilder builder;
        try{
            builder = factory.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(ackSetMessage));
            Document document = builder.parse(is);
            Element msgNode = document.getDocumentElement();
          
            Element ackNode = (Element)msgNode.getElementsByTagName("ACKSetMessage").item(0);
            // Only the first child node is checked. Return must come directly after the
            // ACKSetMessage start tag, since whitespace there would become the first child and
            // give null. No ACKSetMessage, or an empty one or an empty Return, gives null too.
            Node returnNode = ackNode == null ? null : ackNode.getChildNodes().item(0);
            
            if (returnNode != null && "Return".equals(returnNode.getNodeName()) && returnNode.getFirstChild() != null) {
                // Only the first child of Return is read, so any text after a nested element
                // inside Return is not included.
                return returnNode.getFirstChild().getNodeValue();
            } else {
                return null;
            }
        }catch (ParserConfigurationException e) {
            // Each parse failure is printed and then falls through to the null return below.
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    // 禁止DOCTYPE，防止外部实体注入；解析器不支持时沿用默认设置
    private static void disallowDoctype(DocumentBuilderFactory factory) {
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // 不支持该特性
        }
    }

    // 转义XML特殊字符
    private static String escapeXml(String text) {
        // A null input is returned as null. Quotes and apostrophes are escaped too, so the result
        // can also sit inside attribute values such as nickname.
        if (text == null) {
            return null;
        }
        // & is replaced first so that the entities added by the later replacements are not escaped
        // a second time. For example, "<" becomes "&lt;" and not "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
