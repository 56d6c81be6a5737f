/*
 * Converts between a portable air conditioner's XML status messages and the fields of
 * TCLMoveAirconInfo, in both directions. getQueryStatus reads the children of a single
 * statusUpdateMsg element into the info object it is given. parseToSendXml compares an old and a
 * new info and writes a SetMessage document that carries only the fields that differ. The two
 * directions use matching tag names and value strings, so a value sent out is read back to the
 * same field value. One shared instance is handed out by getInstance.
 */
package com.ralsadex.export.tcldata.parse;

import com.norvidor.parse.tclmoveac.TCLMoveAirconInfo;
import com.ralsadex.export.data.AirConstant;
import com.ralsadex.export.data.MoveAirconConstant;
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

public class TCLMoveAirconSendParse extends TCLDeviceSendParse<TCLMoveAirconInfo>{

	/**
	 * Created lazily on the first getInstance call and reused after that.
	 */
	private static TCLMoveAirconSendParse mParse = null;
	
	private TCLMoveAirconSendParse(){}
	
	/**
	 * Synchronized so that concurrent first calls cannot create two instances.
	 */
	public static synchronized TCLMoveAirconSendParse getInstance(){
		if(mParse == null){
			mParse = new TCLMoveAirconSendParse();
		}
		return mParse;
	}
	
	/**
	 * Writes into the passed info and returns that same object, so tags missing from data leave
	 * the fields as they were. Returns null when the document does not hold exactly one
	 * statusUpdateMsg, or when it fails to parse.
	 */
	@Override
	public TCLMoveAirconInfo getQueryStatus(TCLMoveAirconInfo info, String data) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();  
		// Keep entity declarations in device data from being resolved
		factory.setExpandEntityReferences(false);
		try {
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// Feature not supported by this parser implementation
		}
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(data));
			Document doc = builder.parse(is); 
			// getElementsByTagName searches every descendant of the root, so statusUpdateMsg may
			// sit at any depth, and two or more matches count as a failure.
			NodeList nodes = doc.getDocumentElement().getElementsByTagName("statusUpdateMsg");			
			if (nodes.getLength() == 1) {
				// Only direct children are read; whitespace text nodes are named "#text" and match
				// no branch.
				nodes = ((Element)nodes.item(0)).getChildNodes();
				for (int i = 0; i < nodes.getLength(); i++) {
					Node node = nodes.item(i);
					String nmae = node.getNodeName();
					if("TurnOn".equals(nmae)){
						// Every recognized element must have a text child, since getFirstChild()
						// is dereferenced without a check; "on" maps to 1 and any other text to 0.
						info.power = "on".equals(node.getFirstChild().getNodeValue()) ? 1 :0 ;
					}else if("SetTemp".equals(nmae)){
						// Element 0 of the converted pair is stored as 32 minus itself.
						// parseToSendXml computes 32 - temp again, which undoes the offset: if
						// element 0 is 20, temp becomes 12, and sending computes 32 - 12 = 20.
						int[] temp = TemperatureTranser.
								fahrenheit2sendFormat(Integer.
										parseInt(node.getFirstChild().getNodeValue()));
						info.temp = 32 - temp[0];
						info.fahrenheit = temp[1];
					}else if("WindSpeed".equals(nmae)){
						// Any text other than the three named speeds, "Auto" included, falls back
						// to AUTO.
						if("High".equals(node.getFirstChild().getNodeValue())){
							info.wind = MoveAirconConstant.Wind.HIGH;
						}else if("Middle".equals(node.getFirstChild().getNodeValue())){
							info.wind = MoveAirconConstant.Wind.MID;
						}else if("Low".equals(node.getFirstChild().getNodeValue())){
							info.wind = MoveAirconConstant.Wind.LOW;
						}else{
							info.wind = MoveAirconConstant.Wind.AUTO;
						}
					}else if("WindDirection_H".equals(nmae)){
						info.leftRightPan = "on".equals(node.getFirstChild().getNodeValue()) ? 1 :0;
					}else if("WindDirection_V".equals(nmae)){
						// Vertical swing stores AirConstant.FunDerection.ON rather than 1, and
						// parseToSendXml compares against that same constant.
						info.updownPan = "on".equals(node.getFirstChild().getNodeValue()) ? AirConstant.FunDerection.ON :0;
					}else if("BaseMode".equals(nmae)){
						if("cool".equals(node.getFirstChild().getNodeValue())){
							info.mode = AirConstant.Mode.COOL;
						}else if("dehumi".equals(node.getFirstChild().getNodeValue())){
							info.mode = AirConstant.Mode.DEHUMI;
						}else if("fan".equals(node.getFirstChild().getNodeValue())){
							info.mode = AirConstant.Mode.FAN;
						}else if("heat".equals(node.getFirstChild().getNodeValue())){
							info.mode = AirConstant.Mode.HEAT;
						}else {
							// Any text other than the four named modes becomes FELLSELF, which the
							// send side writes as "selfFeel".
							info.mode = AirConstant.Mode.FELLSELF;
						}
					}else if("Opt_ECO".equals(nmae)){
						info.econemy = "on".equals(node.getFirstChild().getNodeValue()) ? 1 :0;
					}else if("Opt_healthy".equals(nmae)){
						info.health = "on".equals(node.getFirstChild().getNodeValue()) ? 1 :0;
					}else if("Opt_antiMildew".equals(nmae)){
						info.mouldProof = "on".equals(node.getFirstChild().getNodeValue()) ? 1 :0;
					}else if("Opt_super".equals(nmae)){
						info.powerful = "on".equals(node.getFirstChild().getNodeValue()) ? 1 :0;
					}else if("Opt_display".equals(nmae)){
						info.digitalShow = "on".equals(node.getFirstChild().getNodeValue()) ? 1 :0;
					}else if("Opt_StereoWind".equals(nmae)){
						info.fun3D = "on".equals(node.getFirstChild().getNodeValue()) ? 1 :0;
					}else if("Opt_heating".equals(nmae)){
						info.electricalHeating = "on".equals(node.getFirstChild().getNodeValue()) ? 1 :0;
					}else if("TempUint".equals(nmae)){
						// Only "F" gives 1; parseToSendXml writes "C" for any value other than 1.
						info.tempUit= "F".equals(node.getFirstChild().getNodeValue()) ? 1 :0;
					}else if("Opt_sleepMode".equals(nmae)){
						// The value must have at least eleven colon-separated parts: a mode name,
						// then ten integers for sleepTemp1 to sleepTemp10. For example,
						// "sleepMode2:26:26:..." gives sleepMode 2, and "off:..." gives 0.
						String [] vals = node.getFirstChild().getNodeValue().split(":");
						if("sleepMode1".equals(vals[0])){
							info.sleepMode = 1;
						}else if ("sleepMode2".equals(vals[0])){
							info.sleepMode = 2;
						}else if("sleepMode3".equals(vals[0])){
							info.sleepMode = 3;
						}else if("sleepMode4".equals(vals[0])){
							info.sleepMode = 4;
						}else{
							info.sleepMode = 0;
						}
						info.sleepTemp1 = Integer.parseInt(vals[1]);
						info.sleepTemp2 = Integer.parseInt(vals[2]);
						info.sleepTemp3 = Integer.parseInt(vals[3]);
						info.sleepTemp4 = Integer.parseInt(vals[4]);
						info.sleepTemp5 = Integer.parseInt(vals[5]);
						info.sleepTemp6 = Integer.parseInt(vals[6]);
						info.sleepTemp7 = Integer.parseInt(vals[7]);
						info.sleepTemp8 = Integer.parseInt(vals[8]);
						info.sleepTemp9 = Integer.parseInt(vals[9]);
						info.sleepTemp10 = Integer.parseInt(vals[10]);
					}else if("HumidityEnable".equals(nmae)){
					}else if ("CleannessEnable".equals(nmae)){
					}else if("Infrared_TurnOn".equals(nmae)){
					}else if("Infrared_Direct".equals(nmae)){
						// "avoidMan" maps to AVOID, "followMan" maps to FACE, and anything else
						// maps to OFF.
						if("avoidMan".equals(node.getFirstChild().getNodeValue())){
							info.humanSensetivefun = AirConstant.HumenSensetive.AVOID;
						}else if("followMan".equals(node.getFirstChild().getNodeValue())){
							info.humanSensetivefun = AirConstant.HumenSensetive.FACE;
						}else{
							info.humanSensetivefun = AirConstant.HumenSensetive.OFF;
						}
					}else if("Degree_Half".equals(nmae)){
						info.celsiusHalf = "on".equals(node.getFirstChild().getNodeValue()) ? 1 :0;
					}else if("BeepEnable".equals(nmae)){
						info.buzzing = "on".equals(node.getFirstChild().getNodeValue()) ? 1 :0;
					}else if("Countdown_Timer_On".equals(nmae)){
						// The value is "H:M". Both parts zero means the timer is disabled, and any
						// nonzero part enables it; for example, "01:30" gives hour 1, minute 30
						// and the flag 1.
						String[] vals = node.getFirstChild().getNodeValue().split(":");
						info.normalTimerOnHour = Integer.parseInt(vals[0]);
						info.normalTimerOnMin = Integer.parseInt(vals[1]);
						if(info.normalTimerOnHour == 0 && info.normalTimerOnMin ==0){
							info.normalTimerOn = 0;
						}else{
							info.normalTimerOn = 1;
						}
					}else if("Countdown_Timer_Off".equals(nmae)){
						String[] vals = node.getFirstChild().getNodeValue().split(":");
						info.normalTimerOffHour = Integer.parseInt(vals[0]);
						info.normalTimerOffMin = Integer.parseInt(vals[1]);
						if(info.normalTimerOffHour == 0 && info.normalTimerOffMin ==0){
							info.normalTimerOff = 0;
						}else{
							info.normalTimerOff = 1;
						}
					}else if("IndoorTemp".equals(nmae)){
						int[] temp = TemperatureTranser.
								fahrenheit2sendFormat(Integer.
										parseInt(node.getFirstChild().getNodeValue()));
						// Only element 0 of the conversion is kept here, with no 32 offset as in
						// SetTemp and no unit flag.
						info.indoorTemp = temp[0];
					}else if("OutdoorTemp".equals(nmae)){
					}else if("Humidity".equals(nmae)){
					}else if("Cleanness".equals(nmae)){
						
					}
				}
			}else {
				// Callers must check for null before using the result.
				info = null;
			}
		} catch (ParserConfigurationException e) {
			// Every exception caught here is thrown before the loop runs, so no field of info has
			// changed yet when null is returned.
			e.printStackTrace();
			info = null;
		} catch (SAXException e) {
			e.printStackTrace();
			info = null;
		} catch (IOException e) {
			e.printStackTrace();
			info = null;
		}
		return info;
	}

	/**
	 * Each field that differs between the two infos is appended through transXmlmeta with its tag
	 * and value string. If nothing differs, the result is the envelope with an empty SetMessage.
	 * Neither argument may be null.
	 */
	@Override
	public String parseToSendXml(TCLMoveAirconInfo oldInfo,
			TCLMoveAirconInfo newInfo) {
		StringBuffer sbSendXml = new StringBuffer("<msg  msgid=\"SetMessage\" type=\" Control\" seq=\":::\"><SetMessage>");
		if(newInfo.power != oldInfo.power){
			sbSendXml.append(transXmlmeta("TurnOn", newInfo.power ==1? "on":"off"));
		}
		
		// A change to either the temperature or the unit flag resends SetTemp, because the device
		// value is built from both.
		if(newInfo.temp != oldInfo.temp ||
				newInfo.fahrenheit != oldInfo.fahrenheit){
			sbSendXml.append(
					transXmlmeta("SetTemp", 
							String.valueOf(TemperatureTranser.sendFormat2fahrenheit(32 - newInfo.temp, newInfo.fahrenheit))));
			
		}
		
		if(newInfo.tempUit != oldInfo.tempUit){
			// Only 1 is sent as "F"; every other value is sent as "C".
			sbSendXml.append(transXmlmeta("TempUint", newInfo.tempUit ==1? "F":"C"));
		}
		
		if(newInfo.wind != oldInfo.wind){
			String value = null;
			if(newInfo.wind == MoveAirconConstant.Wind.HIGH){
				value = "High";
			}else if(newInfo.wind == MoveAirconConstant.Wind.MID){
				value = "Middle";
			}else if(newInfo.wind == MoveAirconConstant.Wind.LOW){
				value = "Low";
			}else{
				// Any wind value other than HIGH, MID or LOW is sent as "Auto", which
				// getQueryStatus reads back as AUTO.
				value = "Auto";
			}
			sbSendXml.append(transXmlmeta("WindSpeed",value));
		}
		
		if(newInfo.leftRightPan != oldInfo.leftRightPan){
			sbSendXml.append(transXmlmeta("WindDirection_H", newInfo.leftRightPan == 1? "on":"off"));
		}
		
		if(newInfo.updownPan != oldInfo.updownPan){
			sbSendXml.append(transXmlmeta("WindDirection_V", newInfo.updownPan == AirConstant.FunDerection.ON? "on":"off"));
		}
		
		if(newInfo.mode != oldInfo.mode){
			String value = null;
			if(newInfo.mode == AirConstant.Mode.COOL){
				value = "cool";
			}else if(newInfo.mode == AirConstant.Mode.DEHUMI){
				value = "dehumi";
			}else if(newInfo.mode == AirConstant.Mode.FAN){
				value = "fan";
			}else if(newInfo.mode == AirConstant.Mode.HEAT){
				value = "heat";
			}else{
				// FELLSELF and any other unmatched mode go out as "selfFeel".
				value = "selfFeel";
			}
			sbSendXml.append(transXmlmeta("BaseMode", value));
		}
		if(newInfo.econemy != oldInfo.econemy){
			// For each on/off option, only exactly 1 is sent as "on"; any other value is sent as
			// "off".
			sbSendXml.append(transXmlmeta("Opt_ECO", newInfo.econemy == 1? "on":"off"));
		}
		if(newInfo.health != oldInfo.health){
			sbSendXml.append(transXmlmeta("Opt_healthy", newInfo.health == 1? "on":"off"));
		}
		if(newInfo.mouldProof != oldInfo.mouldProof){
			sbSendXml.append(transXmlmeta("Opt_antiMildew", newInfo.mouldProof == 1? "on":"off"));
		}
		if(newInfo.powerful != oldInfo.powerful){
			sbSendXml.append(transXmlmeta("Opt_super", newInfo.powerful == 1? "on":"off"));
		}
		if(newInfo.digitalShow != oldInfo.digitalShow){
			sbSendXml.append(transXmlmeta("Opt_display", newInfo.digitalShow == 1? "on":"off"));
		}
		if(newInfo.fun3D != oldInfo.fun3D){
			sbSendXml.append(transXmlmeta("Opt_StereoWind", newInfo.fun3D == 1? "on":"off"));
		}
		if(newInfo.electricalHeating != oldInfo.electricalHeating){
			sbSendXml.append(transXmlmeta("Opt_heating", newInfo.electricalHeating == 1? "on":"off"));
		}
		// A change in the mode or in any of the ten temperatures resends the whole string, since
		// all eleven parts travel in one value.
		if(newInfo.sleepMode != oldInfo.sleepMode ||
				newInfo.sleepTemp1 != oldInfo.sleepTemp1 ||
		   newInfo.sleepTemp2 != oldInfo.sleepTemp2 ||
		   newInfo.sleepTemp3 != oldInfo.sleepTemp3 ||
		   newInfo.sleepTemp4 != oldInfo.sleepTemp4 ||
		   newInfo.sleepTemp5 != oldInfo.sleepTemp5 ||
		   newInfo.sleepTemp6 != oldInfo.sleepTemp6 ||
		   newInfo.sleepTemp7 != oldInfo.sleepTemp7 ||
		   newInfo.sleepTemp8 != oldInfo.sleepTemp8 ||
		   newInfo.sleepTemp9 != oldInfo.sleepTemp9 ||
		   newInfo.sleepTemp10 != oldInfo.sleepTemp10){
			String value = null;
			if(newInfo.sleepMode == 1){
				value = "sleepMode1";
			}else if(newInfo.sleepMode == 2){
				value = "sleepMode2";
			}else if(newInfo.sleepMode == 3){
				value = "sleepMode3";
			}else if(newInfo.sleepMode ==4){
				value = "sleepMode4";
			}else{
				// A sleepMode outside 1 to 4 is sent as "off", which getQueryStatus reads back as
				// 0.
				value = "off";
			}
			value = value + ":" + newInfo.sleepTemp1
					 + ":" + newInfo.sleepTemp2
					 + ":" + newInfo.sleepTemp3
					 + ":" + newInfo.sleepTemp4
					 + ":" + newInfo.sleepTemp5
					 + ":" + newInfo.sleepTemp6
					 + ":" + newInfo.sleepTemp7
					 + ":" + newInfo.sleepTemp8
					 + ":" + newInfo.sleepTemp9
					 + ":" + newInfo.sleepTemp10;
			sbSendXml.append(transXmlmeta("Opt_sleepMode",value));
		}
		if(newInfo.humanSensetivefun != oldInfo.humanSensetivefun){
			String value = null;
			if(newInfo.humanSensetivefun == AirConstant.HumenSensetive.AVOID){
				value = "avoidMan";
			}else if(newInfo.humanSensetivefun == AirConstant.HumenSensetive.FACE){
				value = "followMan";
			}else {
				value = "off";
			}
			sbSendXml.append(transXmlmeta("Infrared_Direct",value));
		}
		if(newInfo.celsiusHalf != oldInfo.celsiusHalf){
			sbSendXml.append(transXmlmeta("Degree_Half", newInfo.celsiusHalf == 1? "on":"off"));
		}
		if(newInfo.buzzing != oldInfo.buzzing){
			sbSendXml.append(transXmlmeta("BeepEnable", newInfo.buzzing == 1? "on":"off"));
		}
		
		// When normalTimerOn is 0, the hour and minute are ignored and "00:00" is sent, which
		// getQueryStatus reads back as disabled. Otherwise both are zero-padded, so hour 1 and
		// minute 5 give "01:05". A change in hour alone still triggers a send while the timer is
		// off.
		if(newInfo.normalTimerOn != oldInfo.normalTimerOn || 
		   newInfo.normalTimerOnHour != oldInfo.normalTimerOnHour ||
		   newInfo.normalTimerOnMin != oldInfo.normalTimerOnMin){
			String value = null;
			if(newInfo.normalTimerOn == 0){
				value = "00:00";
			}else{
				value = String.format("%02d:%02d", newInfo.normalTimerOnHour,newInfo.normalTimerOnMin);
			}
			
			sbSendXml.append(transXmlmeta("Countdown_Timer_On", value));
		}
		
		// Follows the same rules as the on-timer above, using the off-timer fields and tag.
		if(newInfo.normalTimerOff != oldInfo.normalTimerOff || 
				   newInfo.normalTimerOffHour != oldInfo.normalTimerOffHour ||
				   newInfo.normalTimerOffMin != oldInfo.normalTimerOffMin){
					String value = null;
					if(newInfo.normalTimerOff == 0){
						value = "00:00";
					}else{
						value = String.format("%02d:%02d", newInfo.normalTimerOffHour,newInfo.normalTimerOffMin);
					}
					
					sbSendXml.append(transXmlmeta("Countdown_Timer_Off", value));
				}
		
		// Closes the SetMessage and msg elements opened in the header string.
		sbSendXml.append("</SetMessage></msg>");
		return sbSendXml.toString();
	}

}
