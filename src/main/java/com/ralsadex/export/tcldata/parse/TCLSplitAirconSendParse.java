/*
 * Converts between the XML status and control messages exchanged with a split air conditioner and
 * the fields of a TCLSplitAirconInfo. getQueryStatus reads the children of a single
 * statusUpdateMsg element and writes each recognised property into the caller's info object, which
 * it then returns. parseToSendXml goes the other way: it compares an old and a new info and emits
 * a SetMessage holding only the properties whose values differ, using the same tag names and text
 * values the reader accepts. Both directions convert temperatures through TemperatureTranser and
 * apply the 31 minus value step to the set temperature.
 */
package com.ralsadex.export.tcldata.parse;

import com.norvidor.parse.tclsplitac.TCLSplitAirconInfo;
import com.ralsadex.export.data.AirConstant;
import com.ralsadex.export.data.SplitAirconConstant;
import com.ralsadex.export.tool.TemperatureTranser;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class TCLSplitAirconSendParse extends TCLDeviceSendParse<TCLSplitAirconInfo>{

    /**
     * Lazily created single instance. It is written only inside the synchronized getInstance, so
     * concurrent first calls cannot create two.
     */
    private static TCLSplitAirconSendParse mParse;

    /**
     * Private so that getInstance is the only way to obtain a parser.
     */
    private TCLSplitAirconSendParse() {

    }

    /**
     * Synchronized on the class so the null check and the assignment happen as one step. Every
     * later call returns the same object.
     */
    public static synchronized TCLSplitAirconSendParse getInstance() {
        if (mParse == null) {
            mParse = new TCLSplitAirconSendParse();
        }
        return mParse;
    }

    /**
     * Fills info in place from a status message and returns it. It returns null when the XML
     * cannot be parsed or does not contain exactly one statusUpdateMsg element, and in those cases
     * info is left unchanged because both failures happen before the property loop starts.
     * Properties absent from the message keep whatever values info already held, so the caller's
     * previous state acts as the default. Only parser, SAX and IO exceptions become null. Any
     * other exception, such as from a value that does not parse as a number, reaches the caller
     * after earlier fields were already written.
     */
    @Override
    public TCLSplitAirconInfo getQueryStatus(TCLSplitAirconInfo info, String xmlStatus) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // 禁止DOCTYPE，防止外部实体注入
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // 解析器不支持该特性时沿用默认设置
        }
        NodeList propertyNodeList;
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xmlStatus));
            Document document = builder.parse(is);
            Element msgNode = document.getDocumentElement();
            // getElementsByTagName searches every descendant of the root, not only its direct
            // children, so the element may be nested at any depth.
            propertyNodeList = msgNode.getElementsByTagName("statusUpdateMsg");
            // Zero matches and several matches are both treated as an unusable message.
            if (propertyNodeList.getLength() == 1) {
                Element childNode = (Element)propertyNodeList.item(0);
                // The child list also holds text nodes, such as whitespace between tags. Their
                // node name is #text, which matches no branch below, so they are skipped.
                propertyNodeList = childNode.getChildNodes();
                for (int i = 0; i < propertyNodeList.getLength(); ++i) {
                    Node propertyNode = propertyNodeList.item(i);
                    String propertyName = propertyNode.getNodeName();

                    // Each child is matched by its tag name. Unlisted tags, and the listed ones
                    // marked as not handled, leave info untouched. For switch properties the text
                    // "on" maps to 1, and any other text, including "off", maps to 0.
                    if ("TurnOn".equals(propertyName)) {
                        info.power = "on".equals(propertyNode.getFirstChild().getNodeValue())?1:0;//电源
                    } else if ("SetTemp".equals(propertyName)) {
                        // Index 0 of the converted value is stored as 31 minus that value, and
                        // index 1 is stored as the unit flag. Because 31 - x undoes itself,
                        // parseToSendXml applies 31 - temp again before converting back. For
                        // example, sendFormat[0] = 5 gives temp 26, and 31 - 26 gives 5 again.
                        int[] sendFormat = TemperatureTranser.fahrenheit2sendFormat(Integer.parseInt(propertyNode.getFirstChild().getNodeValue()));
                        info.temp = 31-sendFormat[0];
                        info.fahrenheit = sendFormat[1];
                    } else if ("WindSpeed".equals(propertyName)) {
                        // Matching is exact and case-sensitive. Any text other than High, Middle
                        // or Low, including Auto, falls through to AUTO.
                        if ("High".equals(propertyNode.getFirstChild().getNodeValue())) {
                            info.wind = SplitAirconConstant.Wind.HIGH; //高风
                        } else if ("Middle".equals(propertyNode.getFirstChild().getNodeValue())) {
                            info.wind = SplitAirconConstant.Wind.MID;//中风
                        } else if ("Low".equals(propertyNode.getFirstChild().getNodeValue())) {
                            info.wind = SplitAirconConstant.Wind.LOW;//低风
                        } else {
                            info.wind = SplitAirconConstant.Wind.AUTO;// 自动风
                        }
                    } else if ("WindDirection_H".equals(propertyName)) { // 水平方向扫风
                        info.leftRightPan = "on".equals(propertyNode.getFirstChild().getNodeValue())?1:0;
                    } else if ("WindDirection_V".equals(propertyName)) { // 垂直方向扫风
                        // Unlike the other switches, the on value here is the FunDerection.ON
                        // constant. parseToSendXml compares against that same constant when it
                        // writes WindDirection_V back.
                        info.updownPan = "on".equals(propertyNode.getFirstChild().getNodeValue())?AirConstant.FunDerection.ON:0;
                    } else if ("BaseMode".equals(propertyName)) { // 工作模式
                        // Any unrecognised mode text falls through to FELLSELF, which
                        // parseToSendXml writes back as selfFeel.
                        if ("cool".equals(propertyNode.getFirstChild().getNodeValue())) {
                            info.mode = AirConstant.Mode.COOL; //制冷模式
                        } else if ("dehumi".equals(propertyNode.getFirstChild().getNodeValue())) {
                            info.mode = AirConstant.Mode.DEHUMI;// 抽湿模式
                        } else if ("fan".equals(propertyNode.getFirstChild().getNodeValue())) {
                            info.mode = AirConstant.Mode.FAN;// 送风模式
                        } else if ("heat".equals(propertyNode.getFirstChild().getNodeValue())) {
                            info.mode = AirConstant.Mode.HEAT; // 制热模式
                        } else {
                            info.mode = AirConstant.Mode.FELLSELF; // 自感知模式
                        }
                    } else if ("Opt_ECO".equals(propertyName)) {  // ECO
                        info.econemy = "on".equals(propertyNode.getFirstChild().getNodeValue())?1:0;
                    } else if ("Opt_healthy".equals(propertyName)) { // 健康模式
                        info.health = "on".equals(propertyNode.getFirstChild().getNodeValue())?1:0;
                    } else if ("Opt_antiMildew".equals(propertyName)) { // 防霉
                        info.mouldProof= "on".equals(propertyNode.getFirstChild().getNodeValue())?1:0;
                    } else if ("Opt_super".equals(propertyName)) {   //超强
                        info.powerful = "on".equals(propertyNode.getFirstChild().getNodeValue())?1:0;
                    } else if ("Opt_display".equals(propertyName)) { // 数码管显示
                        info.digitalShow = "on".equals(propertyNode.getFirstChild().getNodeValue())?1:0;
                    } else if ("Opt_StereoWind".equals(propertyName)) {  // 3D送风
                        info.fun3D = "on".equals(propertyNode.getFirstChild().getNodeValue()) ? 1 : 0;
                    } else if ("Opt_heating".equals(propertyName)) {   // 电辅热
                        info.electricalHeating = "on".equals(propertyNode.getFirstChild().getNodeValue())?1:0;
                    } else if ("Opt_sleepMode".equals(propertyName)) { // 睡眠模式、
                        // The value needs at least eleven colon-separated parts: a mode name
                        // followed by ten integer temperatures. For example,
                        // sleepMode2:26:26:27:27:28:28:28:28:28:28 gives sleepMode 2 and sets
                        // sleepTemp1 to sleepTemp10 from the ten numbers in order. With fewer
                        // parts, the indexing below throws.
                        String[] sleepTemps = propertyNode.getFirstChild().getNodeValue().split(":");
                        if ("sleepMode1".equals(sleepTemps[0])) {
                           info.sleepMode = 1;
                        } else if ("sleepMode2".equals(sleepTemps[0])) {
                            info.sleepMode = 2;
                        } else if ("sleepMode3".equals(sleepTemps[0])) {
                            info.sleepMode = 3;
                        } else if ("sleepMode4".equals(sleepTemps[0])) {
                            info.sleepMode = 4;
                        } else {
                            // Any other first part, such as off, sets the mode to 0, but the ten
                            // temperatures are still read.
                            info.sleepMode = 0;
                        }
                        info.sleepTemp1 = Integer.parseInt(sleepTemps[1]);
                        info.sleepTemp2 = Integer.parseInt(sleepTemps[2]);
                        info.sleepTemp3 = Integer.parseInt(sleepTemps[3]);
                        info.sleepTemp4 = Integer.parseInt(sleepTemps[4]);
                        info.sleepTemp5 = Integer.parseInt(sleepTemps[5]);
                        info.sleepTemp6 = Integer.parseInt(sleepTemps[6]);
                        info.sleepTemp7 = Integer.parseInt(sleepTemps[7]);
                        info.sleepTemp8 = Integer.parseInt(sleepTemps[8]);
                        info.sleepTemp9 = Integer.parseInt(sleepTemps[9]);
                        info.sleepTemp10 = Integer.parseInt(sleepTemps[10]);
                    } else if ("HumidityEnable".equals(propertyName)) { //加湿，不处理
                    } else if ("CleannessEnable".equals(propertyName)) { //净化，不处理
                    } else if ("Infrared_TurnOn".equals(propertyName)) { // 人体感应，不处理
                    } else if ("Infrared_Direct".equals(propertyName)) { // 人感模式
                        if ("avoidMan".equals(propertyNode.getFirstChild().getNodeValue())) {
                            info.humanSensetivefun = AirConstant.HumenSensetive.AVOID;
                        } else if ("followMan".equals(propertyNode.getFirstChild().getNodeValue())) {
                            info.humanSensetivefun = AirConstant.HumenSensetive.FACE;
                        } else {
                            info.humanSensetivefun = AirConstant.HumenSensetive.OFF;
                        }
                    } else if ("Degree_Half".equals(propertyName)) { // 摄氏度半度
                        info.celsiusHalf = "on".equals(propertyNode.getFirstChild().getNodeValue())?1:0;
                    } else if ("BeepEnable".equals(propertyName)) { // 蜂鸣器
                        info.buzzing = "on".equals(propertyNode.getFirstChild().getNodeValue())?1:0;
                    } else if ("Countdown_Timer_On".equals(propertyName)) { // 倒计时开机
                        // The text is hours:minutes. For example, 01:30 gives hour 1 and minute 30
                        // with the timer flag set, while 00:00 gives flag 0. Integer.parseInt
                        // accepts the leading zeros.
                        String[] timer = propertyNode.getFirstChild().getNodeValue().split(":");
                        info.normalTimerOnHour = Integer.parseInt(timer[0]);
                        info.normalTimerOnMin = Integer.parseInt(timer[1]);
                        // The on flag is derived here rather than read from the message: only a
                        // zero duration means the timer is off.
                        if (info.normalTimerOnHour == 0 && info.normalTimerOnMin == 0) {
                            info.normalTimerOn = 0;
                        } else {
                            info.normalTimerOn = 1;
                        }
                    } else if ("Countdown_Timer_Off".equals(propertyName)) { // 倒计时关机
                        String[] timer = propertyNode.getFirstChild().getNodeValue().split(":");
                        info.normalTimerOffHour = Integer.parseInt(timer[0]);
                        info.normalTimerOffMin = Integer.parseInt(timer[1]);
                        if (info.normalTimerOffHour == 0 && info.normalTimerOffMin == 0) {
                            info.normalTimerOff = 0;
                        } else {
                            info.normalTimerOff = 1;
                        }
                    } else if ("IndoorTemp".equals(propertyName)) {  // 室内实际温度
                        // Takes index 0 of the converted reading directly, without the 31 minus
                        // step that SetTemp uses, and ignores the unit flag at index 1.
                        info.indoorTemp = TemperatureTranser.fahrenheit2sendFormat(Integer.parseInt(propertyNode.getFirstChild().getNodeValue()))[0];
                    } else if ("OutdoorTemp".equals(propertyName)) {  // 室外温度，不处理
                    } else if ("Cleanness".equals(propertyName)) {  // 洁净度，不处理
                    } else if ("Humidity".equals(propertyName)) {  // 室内湿度，不处理
                    }
                }
            } else {
                // Returning before the loop leaves info unchanged.
                return null;
            }
        } catch (ParserConfigurationException e) {
            // Parse failures are printed and turned into null instead of being thrown to the
            // caller.
            e.printStackTrace();
            return null;
        } catch (SAXException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // This is the same object that was passed in, now updated.
        return info;
    }

    /**
     * Builds a control message from the fields that differ between oldInfo and newInfo. Unchanged
     * fields produce no element, so two equal objects give a SetMessage with no children. Neither
     * argument is modified. Properties always appear in the fixed order of the checks below, not
     * in the order the changes were made.
     */
    @Override
    public String parseToSendXml(TCLSplitAirconInfo oldInfo, TCLSplitAirconInfo newInfo) {
        // The header text, including its seq attribute, is the same for every message built here.
        StringBuffer sbSendXml = new StringBuffer("<msg  msgid=\"SetMessage\" type=\" Control\" seq=\":::\">");
        sbSendXml.append("<SetMessage>");
        if (newInfo.power != oldInfo.power) {
            sbSendXml.append(transXmlmeta("TurnOn", (newInfo.power == 1?"on" : "off")));
        }
        // Temperature and unit feed one converted value, so a change to either one re-sends
        // SetTemp. Applying 31 - newInfo.temp restores the index 0 value that getQueryStatus
        // stored, and that value is converted back together with the unit flag.
        if (newInfo.temp != oldInfo.temp||newInfo.fahrenheit != oldInfo.fahrenheit) {
            sbSendXml.append(transXmlmeta("SetTemp", String.valueOf(TemperatureTranser.sendFormat2fahrenheit(31-newInfo.temp,newInfo.fahrenheit))));
        }
        // Any wind value other than HIGH, MID or LOW is sent as Auto, matching the fall-through in
        // getQueryStatus.
        if (newInfo.wind != oldInfo.wind) {
            String value;
            if (newInfo.wind == SplitAirconConstant.Wind.HIGH) {
                value = "High";        
            } else  if (newInfo.wind == SplitAirconConstant.Wind.MID) {
                value = "Middle";
            } else  if (newInfo.wind == SplitAirconConstant.Wind.LOW) {
                value = "Low";          
            } else {
                value = "Auto";           
            }          
            sbSendXml.append(transXmlmeta("WindSpeed", value));   
        }
        // Switch fields are sent as on only when they equal exactly 1. Any other value, not just
        // 0, is sent as off.
        if (newInfo.leftRightPan != oldInfo.leftRightPan) {
            sbSendXml.append(transXmlmeta("WindDirection_H", (newInfo.leftRightPan== 1 ? "on" : "off")));
        }
        if (newInfo.updownPan != oldInfo.updownPan) {
            sbSendXml.append(transXmlmeta("WindDirection_V", (newInfo.updownPan == AirConstant.FunDerection.ON? "on" : "off")));
        }
        if (newInfo.mode != oldInfo.mode) {
            String value;
            if (newInfo.mode == AirConstant.Mode.COOL) {
                value = "cool";        
            } else  if (newInfo.mode == AirConstant.Mode.DEHUMI) {
                value = "dehumi";
            } else  if (newInfo.mode == AirConstant.Mode.FAN) {
                value = "fan";          
            } else  if (newInfo.mode == AirConstant.Mode.HEAT) {
                value = "heat";         
            } else {
                value = "selfFeel";
            }          
            sbSendXml.append(transXmlmeta("BaseMode", value));   
        }
        if (newInfo.econemy != oldInfo.econemy) {
            sbSendXml.append(transXmlmeta("Opt_ECO", (newInfo.econemy == 1 ? "on" : "off")));
        }
        if (newInfo.health != oldInfo.health) {
            sbSendXml.append(transXmlmeta("Opt_healthy", (newInfo.health == 1? "on" : "off")));
        }
        if (newInfo.mouldProof != oldInfo.mouldProof) {
            sbSendXml.append(transXmlmeta("Opt_antiMildew", (newInfo.mouldProof == 1 ? "on" : "off")));
        }
        if (newInfo.powerful != oldInfo.powerful) {
            sbSendXml.append(transXmlmeta("Opt_super", (newInfo.powerful == 1 ? "on" : "off")));
        }
        if (newInfo.digitalShow != oldInfo.digitalShow) {
            sbSendXml.append(transXmlmeta("Opt_display", (newInfo.digitalShow == 1 ? "on" : "off")));
        }
        if (newInfo.fun3D != oldInfo.fun3D) {
            sbSendXml.append(transXmlmeta("Opt_StereoWind", (newInfo.fun3D == 1 ? "on" : "off")));
        }
        if (newInfo.electricalHeating != oldInfo.electricalHeating) {
            sbSendXml.append(transXmlmeta("Opt_heating", (newInfo.electricalHeating == 1 ? "on" : "off")));
        }
        // The mode and all ten sleep temperatures travel in one value, so a change to any one of
        // them re-sends the whole set.
        if (newInfo.sleepMode != oldInfo.sleepMode||newInfo.sleepTemp1 != oldInfo.sleepTemp1
                ||newInfo.sleepTemp2 != oldInfo.sleepTemp2||newInfo.sleepTemp3 != oldInfo.sleepTemp3
                ||newInfo.sleepTemp4 != oldInfo.sleepTemp4||newInfo.sleepTemp5 != oldInfo.sleepTemp5
                ||newInfo.sleepTemp6 != oldInfo.sleepTemp6||newInfo.sleepTemp7 != oldInfo.sleepTemp7
                ||newInfo.sleepTemp8!= oldInfo.sleepTemp8||newInfo.sleepTemp9 != oldInfo.sleepTemp9
                ||newInfo.sleepTemp10 != oldInfo.sleepTemp10) {
            String value;
            if (newInfo.sleepMode == 1) {
                value = "sleepMode1";        
            } else  if (newInfo.sleepMode == 2) {
                value = "sleepMode2";
            } else  if (newInfo.sleepMode == 3) {
                value = "sleepMode3";          
            } else  if (newInfo.sleepMode == 4) {
                value = "sleepMode4";         
            } else {
                // Mode values outside 1 to 4 are sent as off, which getQueryStatus reads back as
                // 0.
                value = "off";
            }          
            // Produces the same eleven-part layout that getQueryStatus splits, for example
            // sleepMode1:26:..., with the temperatures in order 1 to 10. The unary plus in front
            // of some fields leaves the int unchanged, so string concatenation still applies.
            sbSendXml.append(transXmlmeta("Opt_sleepMode", value+":"+newInfo.sleepTemp1+":"+newInfo.sleepTemp2+":"
                    +newInfo.sleepTemp3+":"+ newInfo.sleepTemp4+":" +
                    +newInfo.sleepTemp5+
                    ":"+ newInfo.sleepTemp6+":" +
                    +newInfo.sleepTemp7+
                    ":"+ newInfo.sleepTemp8+":" +
                    +newInfo.sleepTemp9+
                    ":"+ newInfo.sleepTemp10));
        }
        // Any value other than AVOID or FACE is sent as off.
        if (newInfo.humanSensetivefun != oldInfo.humanSensetivefun) {
            String mainControlValue;
            if (newInfo.humanSensetivefun  == AirConstant.HumenSensetive.AVOID) {
                mainControlValue="avoidMan";
            } else if (newInfo.humanSensetivefun == AirConstant.HumenSensetive.FACE) {
                mainControlValue = "followMan";
            } else {
                mainControlValue = "off";
            }
            sbSendXml.append(transXmlmeta("Infrared_Direct",mainControlValue));
        }
        if (newInfo.celsiusHalf != oldInfo.celsiusHalf) {
            sbSendXml.append(transXmlmeta("Degree_Half", (newInfo.celsiusHalf == 1 ? "on" : "off")));
        }
        if (newInfo.buzzing != oldInfo.buzzing) {
            sbSendXml.append(transXmlmeta("BeepEnable", (newInfo.buzzing == 1 ? "on" : "off")));
        }
        // The flag, hour and minute are compared together because all three shape the single
        // countdown value.
        if (newInfo.normalTimerOn != oldInfo.normalTimerOn
                ||newInfo.normalTimerOnHour != oldInfo.normalTimerOnHour
                ||newInfo.normalTimerOnMin != oldInfo.normalTimerOnMin) {
            String mainControlValue ;
            // A cleared flag sends 00:00 whatever the hour and minute hold. getQueryStatus reads
            // that value back as off.
            if (newInfo.normalTimerOn == 0) {
                mainControlValue = "00:00";
            } else {
                // Each part is zero-padded to two digits. For example, hour 2 and minute 5 give
                // 02:05.
                mainControlValue = String.format("%02d:%02d", newInfo.normalTimerOnHour,newInfo.normalTimerOnMin);
            }
            sbSendXml.append(transXmlmeta("Countdown_Timer_On",mainControlValue));
        }
        if (newInfo.normalTimerOff != oldInfo.normalTimerOff
                ||newInfo.normalTimerOffHour != oldInfo.normalTimerOffHour
                ||newInfo.normalTimerOffMin != oldInfo.normalTimerOffMin) {
            String mainControlValue ;
            if (newInfo.normalTimerOff == 0) {
                mainControlValue = "00:00";
            } else {
                mainControlValue = String.format("%02d:%02d", newInfo.normalTimerOffHour,newInfo.normalTimerOffMin);
            }
            sbSendXml.append(transXmlmeta("Countdown_Timer_Off",mainControlValue));
        }
        // Closes the two elements opened in the header.
        sbSendXml.append("</SetMessage>").append("</msg>");
        return sbSendXml.toString();
    }
}
