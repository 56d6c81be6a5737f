/*
 * Converts hours and weekdays between the phone's time zone and UTC+8 by using a sign, an hour
 * count and a minute count read from the default TimeZone. getCurrentTimeZone builds the instance
 * and returns null when the zone is already +8:00, so callers must check for null first. The
 * conversions use whole hours only.
 */
package com.ralsadex.export.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * 当前手机所在时区
 */
public class MyTimeInfo {
    /** 北京时间比GMT多几个小时
    -12=西-12时区，即GMT -12:00        
    -11=西-11时区，即GMT -11:00        
    -10=西-10时区，即GMT -10:00        
    -9=西-9时区，即GMT -9:00    
    -8=西-8时区，即GMT -8:00        
    -7=西-7时区，即GMT -7:00        
    -6=西-6时区，即GMT -6:00        
    -5=西-5时区，即GMT -5:00 纽约的时区为西-5
    -4=西-4时区，即GMT -4:00        
    -3=西-3时区，即GMT -3:00 巴西的时区为西-3
    -2=西-2时区，即GMT -2:00        
    -1=西-1时区，即GMT -1:00        
     0=零时区，       英国伦敦的时区为零
     1=东1时区，即GMT +1:00      德国柏林的时区为东1
     2=东2时区，即GMT +2:00        
     3=东3时区，即GMT +3:00      
     4=东4时区，即GMT +4:00      
     5=东5时区，即GMT +5:00      
     6=东6时区，即GMT +6:00        
     7=东7时区，即GMT +7:00        
     8=东8时区，即GMT +8:00       中国北京的时区为东8

    那么先换算到北京时间再考虑当地夏令时改变                
    
    如果北京在伦敦后面几个小时则在原时间基础上减，否则加上
     **/
    int isAdd;
    /**
     * Absolute whole hours of the current offset, daylight saving included.
     */
    int hour;
    int minus;
    public int isAdd() {
		return isAdd;
	}
	public void setAdd(int isAdd) {
		this.isAdd = isAdd;
	}

	public int getHour() {
		return hour;
	}
	public void setHour(int hour) {
		this.hour = hour;
	}
	public int getMinus() {
		return minus;
	}
	public void setMinus(int minus) {
		this.minus = minus;
	}
	
	public MyTimeInfo(int isAdd, int hour, int minus) {
		this.isAdd = isAdd;
		this.hour = hour;
		this.minus = minus;
	}
	/**
	 * 获取北京时间
	 */
	public int getChinaTime(int input){		
		// diff is how far UTC+8 is ahead of local time: at UTC-5 (isAdd -1, hour 5) it is 13, so
		// input 20 gives 33 % 24 = 9.
		int diff = (8 - isAdd*hour);
		int time = input+diff;
		// For inputs 0 to 23, diff never drops below -6, so one +24 is enough: at UTC+10 input 1
		// gives -1, then 23.
		if(time < 0){
			time+=24;
		}
		time=time%24;
		return time;
	}
	/**
	 * 获取本地时间
	 */
	public int getLocalTime(int input){	
		int diff = (8 - isAdd*hour);
		// The reverse step: at UTC-5 input 9 gives 9 - 13 = -4, wrapped to 20.
		int time = input-diff;
		if(time < 0){
			time+=24;
		}
		time=time%24;
		return time;
	}
	/**
	 * 获取北京时间的星期
	 */
	public int getChinaWeek(int input,int week){	
		int diff = (8 - isAdd*hour);
		// Only crossing midnight matters: at UTC-5 input 20 gives 33, so week moves on a day, and
		// % 7 turns 7 back into 0.
		int time = input+diff;
		if(time >= 24){
			++week;
		}else if(time < 0){
			--week;
			if(week < 0){
				week += 7;
			}
		}
		week %= 7;
		return week;
	}
	/**
	 * 获取本地时间的星期
	 */
	public int getLocalWeek(int input,int week){	
		int diff = (8 - isAdd*hour);
		int time = input-diff;
		if(time >= 24){
			++week;
		}else if(time < 0){
			--week;
			if(week < 0){
				week += 7;
			}
		}
		
		week %= 7;
		return week;
	}
	
	public static MyTimeInfo getCurrentTimeZone() {
		TimeZone tz = TimeZone.getDefault();
		return createGmtOffsetString(true, true, tz.getRawOffset());
	}

	private static MyTimeInfo createGmtOffsetString(boolean includeGmt,
			boolean includeMinuteSeparator, int offsetMillis) {
		int rawOffsetTime = 0;//原始时区偏移的小时数
		int offsetMinutes = offsetMillis / 60000;
		char sign = '+';
		int isAdd = 1;
		String time = "";
		TimeZone tz = TimeZone.getDefault(); 
		int curRawTime = tz.getRawOffset();
		int curDayLightSavingTime = tz.getDSTSavings();
		
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar c = Calendar.getInstance();
		time=String.valueOf(c.getTime());
		
		
		// A negative offset sets isAdd to -1 and makes the minutes positive, so the division and
		// modulo below yield positive parts.
		if (offsetMinutes < 0) {
			sign = '-';
			offsetMinutes = -offsetMinutes;
			isAdd = -1;
		}
		StringBuilder builder = new StringBuilder(9);
		
		if (includeGmt) {
			builder.append("GMT");
		}
		builder.append(sign);
		// appendNumber returns the unpadded digits, so parseInt reads 5, not 05.
		rawOffsetTime = Integer.parseInt(appendNumber(builder, 2, offsetMinutes / 60));
		int hour = Math.abs(tz.getOffset(c.getTimeInMillis())) / 3600000; //当前时区的小时数（含夏令时）
		if (includeMinuteSeparator) {
			builder.append(':');
		}
		// For +5:30 the offset is 330 minutes, so minus is 30.
		int minus = Integer.parseInt(appendNumber(builder, 2, offsetMinutes % 60));
		
		MyTimeInfo sysTime = new MyTimeInfo(isAdd,hour,minus);
		
		// At exactly +8:00 diff would be 0, and null is returned.
		if(isAdd == 1 && hour == 8 && minus == 0){
			sysTime = null;
		}
		return sysTime;	
	}

	/**
	 * Pads value with leading zeros to count digits in builder, e.g. 5 becomes 05, but returns the
	 * digits alone.
	 */
	private static String appendNumber(StringBuilder builder, int count, int value) {
		String string = Integer.toString(value);
		for (int i = 0; i < count - string.length(); i++) {
			builder.append('0');
		}
		builder.append(string);
		return string;
	}
}
