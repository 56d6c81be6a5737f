package com.ralsadex.export.timer;

import com.norvidor.parse.tclmoveac.TCLMoveAirconInfo;

public class MoveAirconTimerTool {

	// Packs the state into bit fields: power bit 0, mode bits 1-4, temp bits 5-9, wind bits 10-12, fahrenheit bit 13
	public static int setTimerDescribe(TCLMoveAirconInfo info)
	{
		int describe = 0;
		// Values are added without masks, so each must fit its width (mode 0-15, temp 0-31, wind
		// 0-7) or it corrupts the next field.
		describe += info.power;
		describe += (info.mode << 1);
		describe += (info.temp << 5);
		describe += (info.wind << 10);
		describe += (info.fahrenheit << 13);
		return describe;
	}
	/**
	 * For example, 1 + (3<<1=6) + (26<<5=832) + (2<<10=2048) = 2887 decodes to power 1, mode 3,
	 * temp 26, wind 2.
	 */
	public static MoveAirconTimerInfo getTimerDescribe(int timerStatus)
	{
		MoveAirconTimerInfo moveairTimerInfo = new MoveAirconTimerInfo();
		moveairTimerInfo.power = timerStatus & 0x01;
		moveairTimerInfo.mode = (timerStatus >> 1) & 0x0f;
		moveairTimerInfo.temp = (timerStatus >> 5) & 0x1f;
		moveairTimerInfo.wind = (timerStatus >> 10) & 0x07;
		moveairTimerInfo.fahrenheit = (timerStatus >> 13) & 0x01;
		return moveairTimerInfo;
	}
	public static class MoveAirconTimerInfo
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
		 * Bit 13 of the packed value; only 0 or 1 round-trips.
		 */
		public int fahrenheit;
	}
}
