package com.ralsadex.export.timer;

import com.norvidor.parse.tclsplitac.TCLSplitAirconInfo;

public class SplitAirconTimerTool {
	
	// Packs the state into bit fields: power bit 0, mode bits 1-4, temp bits 5-8, wind bits 9-11, fahrenheit bit 12
	public static int setTimerDescribe(TCLSplitAirconInfo info)
	{
		int describe = 0;
		// Temp has only four bits here (0-15), unlike MoveAirconTimerTool's five. A larger value
		// spills into wind.
		describe += info.power;
		describe += (info.mode << 1);
		describe += (info.temp << 5);
		describe += (info.wind << 9);
		describe += (info.fahrenheit << 12);
		return describe;
	}
	/**
	 * For example, power 1 (1), mode 2 (4), temp 9 (288), wind 1 (512) and fahrenheit 1 (4096)
	 * give 4901, which decodes back to the same values.
	 */
	public static SplitAirconTimerInfo getTimerDescribe(int timerStatus)
	{
		SplitAirconTimerInfo splitairTimerInfo = new SplitAirconTimerInfo();
		splitairTimerInfo.power = timerStatus & 0x01;
		splitairTimerInfo.mode = (timerStatus >> 1) & 0x0f;
		splitairTimerInfo.temp = (timerStatus >> 5) & 0x0f;
		splitairTimerInfo.wind = (timerStatus >> 9) & 0x07;
		splitairTimerInfo.fahrenheit = (timerStatus >> 12) & 0x01;
		return splitairTimerInfo;
	}
	public static class SplitAirconTimerInfo
	{
		//Power
		public int power;
		//Mode
		public int mode;
		//Temperature
		public int temp;
		//Wind speed
		public int wind;

		/**
		 * Bit 12 of the packed value; only 0 or 1 fits.
		 */
		public int fahrenheit;
	}
}
