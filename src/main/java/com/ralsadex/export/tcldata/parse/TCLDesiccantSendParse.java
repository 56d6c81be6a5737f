/*
 * Converts between a desiccant device's XML messages and a TCLDesiccantInfo object, through one
 * shared instance. getQueryStatus parses a status-update message and copies the elements it
 * recognises into the info object it is given. parseToSendXml compares an old and a new info
 * object and builds a SetMessage control document that holds only what changed. Element names and
 * texts come from TclDeviceSendConstant, and the numeric mode and wind codes come from
 * DesiccantConstant.
 */
package com.ralsadex.export.tcldata.parse;

import com.norvidor.parse.tcldesiccant.TCLDesiccantInfo;
import com.ralsadex.export.data.DesiccantConstant;
import com.ralsadex.export.net.data.TclDeviceSendConstant.XmlInfo;
import com.ralsadex.export.net.data.TclDeviceSendConstant.XmlInfo.Value;
import com.ralsadex.export.net.data.TclDeviceSendConstant.XmlInfo.Value.ErrorCode;
import com.ralsadex.export.net.data.TclDeviceSendConstant.XmlInfo.Value.FanSpeed;
import com.ralsadex.export.net.data.TclDeviceSendConstant.XmlInfo.Value.RunMode;
import com.ralsadex.export.net.data.XmppMsg;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class TCLDesiccantSendParse extends TCLDeviceSendParse<TCLDesiccantInfo> {

    /**
     * The single shared instance, created lazily by getInstance.
     */
    private static TCLDesiccantSendParse mParse;

    private TCLDesiccantSendParse() {
    }

    /**
     * synchronized so that two threads calling this at the same time cannot each create an
     * instance.
     */
    public static synchronized TCLDesiccantSendParse getInstance() {
        if (mParse == null) {
            mParse = new TCLDesiccantSendParse();
        }
        return mParse;
    }

    @Override
    public TCLDesiccantInfo getQueryStatus(TCLDesiccantInfo desiccantInfo, String xmlStatus) {

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Never load external entities referenced by the received XML
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // Returning an empty source instead of null makes the parser read nothing for
                    // each external entity, rather than opening its system ID.
                    return new InputSource(new StringReader(""));
                }
            });
            // The XML arrives as a String, so it is wrapped in a character stream rather than read
            // from bytes.
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xmlStatus));
            Document doc = builder.parse(is);

            // getElementsByTagName searches every descendant of the root, not only its direct
            // children.
            NodeList root = doc.getDocumentElement()
                    .getElementsByTagName(XmppMsg.Msgid.STATUSUPDATEMSG);
            // Zero matches or more than one skip the loop and fall through to the null return.
            if (root.getLength() == 1) {
                Element ele = (Element) root.item(0);
                NodeList items = ele.getChildNodes();
                // Child nodes include whitespace text nodes named #text, which match no branch and
                // are skipped.
                for (int position = 0; position < items.getLength(); position++) {
                    Node item = items.item(position);
                    String nodeNmae = item.getNodeName();
                    if (XmlInfo.TurnOn.equals(nodeNmae)) {
                        // Any text other than exactly "on", such as "ON" or "off", gives 0. An
                        // element with no text has no first child, so getNodeValue is called on
                        // null and throws NullPointerException, which none of the catch blocks
                        // handle.
                        desiccantInfo.power = Value.ON.equals(item.getFirstChild()
                                .getNodeValue()) ? 1 : 0;
                    } else if (XmlInfo.WaterPump.equals(nodeNmae)) {
                        desiccantInfo.waterpump = Value.ON.equals(item.getFirstChild()
                                .getNodeValue()) ? 1 : 0;
                    } else if (XmlInfo.RunMode.equals(nodeNmae)) {
                        if (RunMode.CONTINUOUS.equals(item.getFirstChild()
                                .getNodeValue())) {
                            desiccantInfo.mode = DesiccantConstant.Mode.CONTINUOUS;
                        } else if (RunMode.BASEMENT.equals(item.getFirstChild()
                                .getNodeValue())) {
                            desiccantInfo.mode = DesiccantConstant.Mode.BASEMENT;
                        } else if (RunMode.LIVINGROOM.equals(item.getFirstChild()
                                .getNodeValue())) {
                            desiccantInfo.mode = DesiccantConstant.Mode.LIVE;
                        } else if (RunMode.BEDROOM.equals(item.getFirstChild()
                                .getNodeValue())) {
                            desiccantInfo.mode = DesiccantConstant.Mode.BEDROOM;
                        } else {
                            // Any text other than the four above, including the adjustable text,
                            // selects ADJUSTABLE.
                            desiccantInfo.mode = DesiccantConstant.Mode.ADJUSTABLE;
                        }
                    } else if (XmlInfo.SetHumidity.equals(nodeNmae)) {
                        // A non-numeric value throws NumberFormatException out of this method.
                        desiccantInfo.humidity = Integer.parseInt(item.getFirstChild()
                                .getNodeValue());
                    } else if (XmlInfo.FanSpeed.equals(nodeNmae)) {
                        if (FanSpeed.HIGH.equals(item.getFirstChild()
                                .getNodeValue())) {
                            desiccantInfo.wind = DesiccantConstant.Wind.HIGH;
                        } else if (FanSpeed.MID.equals(item.getFirstChild()
                                .getNodeValue())) {
                            desiccantInfo.wind = DesiccantConstant.Wind.MID;
                        } else if (FanSpeed.LOW.equals(item.getFirstChild()
                                .getNodeValue())) {
                            desiccantInfo.wind = DesiccantConstant.Wind.LOW;
                        } else {
                            // Unrecognised speed text, including unknown, falls back to LOW.
                            desiccantInfo.wind = DesiccantConstant.Wind.LOW;
                        }
                    } else if (XmlInfo.Beep.equals(nodeNmae)) {
                        desiccantInfo.buzzing = Value.ON.equals(item.getFirstChild()
                                .getNodeValue()) ? 1 : 0;
                    } else if (XmlInfo.InroomHumidity.equals(nodeNmae)) {
                        desiccantInfo.ambientHumidity = Integer.parseInt(item.getFirstChild()
                                .getNodeValue());
                    } else if (XmlInfo.ErrorCode.equals(nodeNmae)) {
                        // Every flag is cleared first, so after each ErrorCode element at most one
                        // flag is set; for example, E0 leaves all six at 0.
                        desiccantInfo.errExhaustSensor = 0;
                        desiccantInfo.errFluorideSensor = 0;
                        desiccantInfo.errFullOfWaterSensor = 0;
                        desiccantInfo.errHumiditySensor = 0;
                        desiccantInfo.errInnerTubeSensor = 0;
                        desiccantInfo.errWaterPumpSensor = 0;

                        if (ErrorCode.E1.equals(item.getFirstChild()
                                .getNodeValue())) {
                            desiccantInfo.errInnerTubeSensor = 1;
                        } else if (ErrorCode.E2.equals(item.getFirstChild()
                                .getNodeValue())) {
                            desiccantInfo.errExhaustSensor = 1;
                        } else if (ErrorCode.E3.equals(item.getFirstChild()
                                .getNodeValue())) {
                            desiccantInfo.errFluorideSensor = 1;
                        } else if (ErrorCode.E5.equals(item.getFirstChild()
                                .getNodeValue())) {
                            desiccantInfo.errWaterPumpSensor = 1;
                        } else if (ErrorCode.EH.equals(item.getFirstChild()
                                .getNodeValue())) {
                            desiccantInfo.errHumiditySensor = 1;
                        } else if (ErrorCode.E6.equals(item.getFirstChild()
                                .getNodeValue())) {
                            desiccantInfo.errFullOfWaterSensor = 1;
                        }
                    }
                }
                // Returns the same object that was passed in.
                return desiccantInfo;
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Parse failures are only printed; the caller sees null.
        return null;
    }

    @Override
    public String parseToSendXml(TCLDesiccantInfo oldInfo, TCLDesiccantInfo newInfo) {

        // The header attributes are fixed literal text; seq is not filled in from a counter here.
        StringBuffer sbSendXml = new StringBuffer(
                "<msg  msgid=\"SetMessage\" type=\" Control\" seq=\":::\"><SetMessage>");

        // A change in power takes priority over separate humidity, wind and mode changes.
        if (newInfo.power != oldInfo.power) {
            if (newInfo.power == 1) {
                    // Turning on sends humidity, fan speed and run mode as well, whether or not
                    // they changed, so the device gets the full setting with the power-on.
                    sbSendXml.append(transXmlmeta(XmlInfo.TurnOn, XmlInfo.Value.ON));
                    sbSendXml.append(transXmlmeta(XmlInfo.SetHumidity, String.valueOf(newInfo.humidity)));

                    String value;
                    if (newInfo.wind == DesiccantConstant.Wind.HIGH) {
                        value = XmlInfo.Value.FanSpeed.HIGH;
                    } else if (newInfo.wind == DesiccantConstant.Wind.MID) {
                        value = XmlInfo.Value.FanSpeed.MID;
                    } else if (newInfo.wind == DesiccantConstant.Wind.LOW) {
                        value = XmlInfo.Value.FanSpeed.LOW;
                    } else {
                        // A wind value outside the three known speeds is sent as unknown.
                        value = XmlInfo.Value.FanSpeed.UNKNOWN;
                    }
                    sbSendXml.append(transXmlmeta(XmlInfo.FanSpeed, value));

                    if (newInfo.mode == DesiccantConstant.Mode.CONTINUOUS) {
                        value = XmlInfo.Value.RunMode.CONTINUOUS;
                    } else if (newInfo.mode == DesiccantConstant.Mode.BASEMENT) {
                        value = XmlInfo.Value.RunMode.BASEMENT;
                    } else if (newInfo.mode == DesiccantConstant.Mode.LIVE) {
                        value = XmlInfo.Value.RunMode.LIVINGROOM;
                    } else if (newInfo.mode == DesiccantConstant.Mode.BEDROOM) {
                        value = XmlInfo.Value.RunMode.BEDROOM;
                    } else {
                        value = XmlInfo.Value.RunMode.AJUSTBABLE;
                    }
                    sbSendXml.append(transXmlmeta(XmlInfo.RunMode, value));
            } else {
                // Turning off sends only TurnOn off; humidity, wind or mode changes made at the
                // same time are not sent.
                sbSendXml.append(transXmlmeta(XmlInfo.TurnOn, XmlInfo.Value.OFF));
            }
        } else {
            // With power unchanged, each of humidity, wind and mode is added only if it differs.
            // For example, old humidity 50 and new 60 with everything else equal adds just the
            // SetHumidity element with text 60.
            if (newInfo.humidity != oldInfo.humidity) {
                sbSendXml.append(transXmlmeta(XmlInfo.SetHumidity, String.valueOf(newInfo.humidity)));
            }
            if (newInfo.wind != oldInfo.wind) {
                String value;
                if (newInfo.wind == DesiccantConstant.Wind.HIGH) {
                    value = XmlInfo.Value.FanSpeed.HIGH;
                } else if (newInfo.wind == DesiccantConstant.Wind.MID) {
                    value = XmlInfo.Value.FanSpeed.MID;
                } else if (newInfo.wind == DesiccantConstant.Wind.LOW) {
                    value = XmlInfo.Value.FanSpeed.LOW;
                } else {
                    value = XmlInfo.Value.FanSpeed.UNKNOWN;
                }
                sbSendXml.append(transXmlmeta(XmlInfo.FanSpeed, value));
            }


            if (newInfo.mode != oldInfo.mode) {
                String value;
                if (newInfo.mode == DesiccantConstant.Mode.CONTINUOUS) {
                    value = XmlInfo.Value.RunMode.CONTINUOUS;
                } else if (newInfo.mode == DesiccantConstant.Mode.BASEMENT) {
                    value = XmlInfo.Value.RunMode.BASEMENT;
                } else if (newInfo.mode == DesiccantConstant.Mode.LIVE) {
                    value = XmlInfo.Value.RunMode.LIVINGROOM;
                } else if (newInfo.mode == DesiccantConstant.Mode.BEDROOM) {
                    value = XmlInfo.Value.RunMode.BEDROOM;
                } else {
                    value = XmlInfo.Value.RunMode.AJUSTBABLE;
                }
                sbSendXml.append(transXmlmeta(XmlInfo.RunMode, value));
            }
        }

        // Beep is compared separately from the power branch, so a beep change is sent with a power
        // change as well.
        if (newInfo.buzzing != oldInfo.buzzing) {
            sbSendXml.append(transXmlmeta(XmlInfo.Beep, newInfo.buzzing == 1 ? Value.ON : Value.OFF));
        }

        // If nothing differs, the result is the header followed straight away by the closing tags,
        // with an empty SetMessage element.
        sbSendXml.append("</SetMessage></msg>");
        return sbSendXml.toString();
    }

}
