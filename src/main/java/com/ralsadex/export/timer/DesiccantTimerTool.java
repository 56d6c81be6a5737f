package com.ralsadex.export.timer;

import com.norvidor.parse.tcldesiccant.TCLDesiccantInfo;

public class DesiccantTimerTool {

	// Packs the state into bit fields: power bit 0, mode bits 1-3, humidity bits 5-11, wind bits 12-13
	public static int setTimerDescribe(TCLDesiccantInfo info)
	{
		int describe = 0;
		// Fields are added without masks, so a value wider than its field carries into the next
		// one. Bit 4 is never set.
		describe += info.power;
		describe += (info.mode << 1);
		describe += (info.humidity << 5);
		describe += (info.wind << 12);
		return describe;
	}
	/**
	 * For example, power 1, mode 2, humidity 50 and wind 1 pack to 1+4+1600+4096 = 5701, which
	 * decodes back to the same values.
	 */
	public static DesiccantTimerInfo getTimerDescribe(int describe)
	{
		DesiccantTimerInfo dehumiTimerInfo = new DesiccantTimerInfo();
		dehumiTimerInfo.power = describe & 0x01;
		dehumiTimerInfo.mode = (describe >> 1) & 0x07;
		dehumiTimerInfo.humidity = (describe >> 5) & 0x7f;
		dehumiTimerInfo.wind = (describe >> 12) & 0x03;
		return dehumiTimerInfo;
	}
	public static class DesiccantTimerInfo
	{
		//Power
		public int power;
		//Humidity mode
		public int mode;
		//Target Humidity
		public int humidity;
		//Wind speed
		public int wind;
	}
}
