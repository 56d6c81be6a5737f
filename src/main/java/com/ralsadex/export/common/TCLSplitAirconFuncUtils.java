/*
 * Sets a split air conditioner state object to a power-on default in place and returns the same
 * object. The display is turned on, the listed feature flags and sleep mode are cleared, and the
 * timers are cleared, while mode and temperature are left as they were.
 */
package com.ralsadex.export.common;

import com.norvidor.parse.tclsplitac.TCLSplitAirconInfo;
import com.ralsadex.export.data.AirConstant;

public class TCLSplitAirconFuncUtils {

	public static TCLSplitAirconInfo powerOn(TCLSplitAirconInfo info) {
		info.power = 1;
		info.digitalShow = 1;
		info.mouldProof = 0;
		info.fun3D = 0;
		info.powerful = 0;
		info.updownPan = 0;
		info.leftRightPan = 0;
		info.humanSensetivefun = 0;
		info.health = 0;
		info.econemy = 0;
		info.sleepMode = 0;
		// Heating is forced on only in HEAT or FELLSELF mode; other modes keep whatever
		// electricalHeating value the object already had.
		if (info.mode == AirConstant.Mode.HEAT || info.mode == AirConstant.Mode.FELLSELF) {
			info.electricalHeating = 1;
		}
		info.normalTimerSwitchFlag = 1;
		info.normalTimerOn = 0;
		info.normalTimerOff = 0;
		return info;
	}
}
