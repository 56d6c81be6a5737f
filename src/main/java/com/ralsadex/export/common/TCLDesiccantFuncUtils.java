package com.ralsadex.export.common;

import com.norvidor.parse.tcldesiccant.TCLDesiccantInfo;

public class TCLDesiccantFuncUtils {
	/**
	 * Changes the given info in place and returns that same instance.
	 */
	public static TCLDesiccantInfo powerOn(TCLDesiccantInfo info) {
		info.power = 1;
		info.mode = 5;
		info.humidity = 50;
		info.wind = 1;
		return info;
	}
}
