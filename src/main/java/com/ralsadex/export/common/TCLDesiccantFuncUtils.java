/*
 * Switches a desiccant state object on in place and returns the same object, setting adjustable
 * mode, a humidity of 50 and low wind.
 */
package com.ralsadex.export.common;

import com.norvidor.parse.tcldesiccant.TCLDesiccantInfo;
import com.ralsadex.export.data.DesiccantConstant;

public class TCLDesiccantFuncUtils {
	public static TCLDesiccantInfo powerOn(TCLDesiccantInfo info) {
		info.power = 1;
		info.mode = DesiccantConstant.Mode.ADJUSTABLE;
		info.humidity = 50;
		info.wind = DesiccantConstant.Wind.LOW;
		return info;
	}
}
