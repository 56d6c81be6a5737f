/*
 * Keeps the offset between the network server clock and the phone clock, and converts timer
 * entries (PeriodInfo hour, minute, second and seven weekday flags) between the two clocks.
 * calTimeDiff polls the server time every 30 seconds on a Timer until one parse succeeds, and
 * stores server minus local milliseconds in mTimeDiff. setServiceTimeDiff shifts a timer from
 * device time to server time, and parseToLocalTimerList shifts it back. Both take the seconds
 * between the timer and one clock's current time of day, add them to the other clock's time of
 * day, and rotate the weekday flags by the weekday difference plus any day crossed. The list form
 * also records one-shot timers in the shared mLocalPeriodInfo, which localHasSameTimer searches.
 */
package com.ralsadex.export.common;

import android.util.Log;

import com.norvidor.sdk.timerparse.AllTimerListResult;
import com.norvidor.sdk.timerparse.PeriodInfo;
import com.ralsadex.export.BaseApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class ServerTimeUtils {
	/**
	 * Pattern used only by setTimeDiff for its logged start and end strings; an underscore
	 * separates date and time.
	 */
	private static final String DATA_FROMAT = "yyyy-MM-dd_HH:mm:ss";

	private static int TIME_HOUR = 0;
	private static int TIME_MINS = 1;
	private static int TIME_WEEK = 2;

	/**
	 * Non-null only while a polling task from calTimeDiff is scheduled; it is reset to null after
	 * a successful parse, so a later call can start polling again.
	 */
	private static Timer mTimerGetServerTime;
	private static int WRONG_TIME = -1000;
	/**
	 * Hour and minute of each one-shot timer from the last list conversion, in device time;
	 * cleared and refilled by parseToLocalTimerList(AllTimerListResult) and read by
	 * localHasSameTimer.
	 */
	static List<PeriodInfo> mLocalPeriodInfo = new ArrayList<PeriodInfo>();

	public static void calTimeDiff() {
		// The null check keeps a single polling task; a call while one is pending does nothing and
		// leaves mTimeDiff as it is.
		if (mTimerGetServerTime == null) {
			mTimeDiff = 0;
			mTimerGetServerTime = new Timer();
			// Runs at once, then every 30000 ms; if the network layer returns null or an
			// unparseable string, the task just waits for the next run.
			mTimerGetServerTime.schedule(new TimerTask() {

				@Override
				public void run() {
					long curTime = System.currentTimeMillis();
					SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					GregorianCalendar     gc   =   new   GregorianCalendar();
					gc.setTimeInMillis(curTime);
					String curTimeStr = dateformat.format(gc.getTime());
					String serverTime = BaseApplication.mBlNetwork.getServerTime();
					if (serverTime != null) {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						try {
							Date date = sdf.parse(serverTime);

							// Positive when the server is ahead: server 12:00:05 against local
							// 12:00:00.300 gives 4700, since the server string has whole seconds
							// while curTime keeps its milliseconds.
							mTimeDiff = date.getTime() - curTime;
							Log.e("ServerTimeUtils ", "服务器的时间 = " + serverTime
									+ " 当前的时间 = " + curTimeStr + "时间差= " + mTimeDiff);

							// Cancelling here ends polling after the first good reading.
							mTimerGetServerTime.cancel();
							mTimerGetServerTime = null;

						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				}
			}, 0, 30000);
		}

	}

	/**
	 * Server time minus local time in milliseconds, written by calTimeDiff and setTimeDiff.
	 */
	private static long mTimeDiff; // 服务器和本地的差值

	/**
	 * Takes one reading at once on the calling thread, stores it in mTimeDiff, and logs the
	 * difference split into days, hours, minutes and seconds plus formatted times.
	 */
	public static void setTimeDiff() {
		long curTime = System.currentTimeMillis();
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(curTime);
		String curTimeStr = dateformat.format(gc.getTime());
		String serverTime = BaseApplication.mBlNetwork.getServerTime();
		if (serverTime != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				Date curDate = sdf.parse(curTimeStr);
				Date date = sdf.parse(serverTime);
				mTimeDiff = date.getTime() - curTime;
				Log.e("ServerTimeUtils ", "服务器的时间 = " + serverTime
						+ " 当前的时间 = " + curTimeStr + "时间差= " + mTimeDiff);
				// Each unit takes what is left after the larger ones: 90061000 ms gives 1 day, 1
				// hour, 1 minute, 1 second; for a negative difference, integer division truncates
				// toward zero, so every part comes out zero or negative.
				long days = mTimeDiff / (60 * 60 * 1000 * 24);
				long hours = (mTimeDiff - days * (60 * 60 * 1000 * 24)) / (60 * 60 * 1000);
				long minutes = (mTimeDiff - days * (60 * 60 * 1000 * 24) - hours * (60 * 60 * 1000))
						/ (60 * 1000);
				long seconds = (mTimeDiff - days * (60 * 60 * 1000 * 24) - hours * (60 * 60 * 1000) - minutes
						* (60 * 1000)) / 1000;
				Log.w("BLEnergy days", String.valueOf(days));
				Log.w("BLEnergy hours", String.valueOf(hours));
				Log.w("BLEnergy minutes", String.valueOf(minutes));
				Log.w("BLEnergy seconds", String.valueOf(seconds));
				long endtime = System.currentTimeMillis() + mTimeDiff;
				long startime = endtime - 24 * 60 * 60 * 1000;
				String startTime = getStringByFormat(System.currentTimeMillis(), DATA_FROMAT);
				String endTime = getStringByFormat(endtime, DATA_FROMAT);
				getStringByFormat(mTimeDiff, DATA_FROMAT);

				Log.w("BLEnergy startTime", startTime);
				Log.w("BLEnergy endTime", endTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 设置定时到服务器
	 * 
	 * @param info
	 */
	public static void setServiceTimeDiff(PeriodInfo info) {
		// A null timer is ignored; otherwise its hour, minute and second are overwritten in place
		// with the same moment on the server clock, then its weekday flags are rotated.
		if (info!=null) {
		int deviceHour = 0;
		int deviceMinute = 0;
		int deviceWeek = 0;
		/*获得设备目前时间并解析*/
		Log.w("ServerTimeUtils ", "提交到服务器上的时间.......start");
		// If the device time can't be read, the device clock counts as 00:00:00 on weekday 0.
		TimeInfo deviceInfo = getDeviceTime();
		int deviceSeconds = 0;	
			if (deviceInfo != null) {
				deviceHour = deviceInfo.getHour();
				deviceMinute = deviceInfo.getMinute();
				deviceSeconds=deviceInfo.getSeconds();
				deviceWeek = deviceInfo.getWeek();
			}
			Log.w("ServerTimeUtils ", " 设备的小时= " + deviceHour + " 设备的分钟= " + deviceMinute+" 设备的秒= "+deviceSeconds+" 设备的星期="+deviceWeek);	
			Log.w("ServerTimeUtils ", " 定时的小时= " + info.getHour() + " 定时的分钟= " + info.getMinute()+" 定时的秒= "+info.getSecond());
			/*解析的时间=服务器的时间+定时的时间-开发版本的时间*/
			int miniteVerify = info.getHour() * 60 + info.getMinute() - (deviceHour * 60 + deviceMinute);
			// Signed seconds from the device's current time of day to the timer's, within one day:
			// timer 08:00:00 with device 07:30:15 gives 28800 - 27015 = 1785; miniteVerify and
			// verifyFinal feed only the log.
			int secondVetify=info.getHour()*60*60+info.getMinute()*60+info.getSecond()-(deviceHour*60*60+deviceMinute*60+deviceSeconds);
			
			int verifyFinal=secondVetify%60;
			Log.w("ServerTimeUtils ", " 分钟差值= " + miniteVerify + " 秒的差值= "+secondVetify+" 秒的差值求模= "+verifyFinal);
			
			/*获得服务器上的时间*/			
			TimeInfo serverTimeInfo = getServerTime();
			// Without a server time the server clock falls back to the device clock, so the shift
			// leaves time and weekdays as they were.
			int serverHour = deviceHour;
			int serverMinute = deviceMinute;
			int serverSeconds = deviceSeconds;
			int serverWeek = deviceWeek;
			if (serverTimeInfo != null) {
				serverHour = serverTimeInfo.getHour();
				serverMinute = serverTimeInfo.getMinute();
				serverSeconds=serverTimeInfo.getSeconds();
				serverWeek = serverTimeInfo.getWeek();
			}	
			Log.w("ServerTimeUtils ", " 服务的小时= " + serverHour + " 服务的分钟= " + serverMinute+" 服务的星期="+serverWeek);
			
			// The day the timer's time falls on, counted from the server's current day.
			int dayShift = 0;
			// Split the positive difference into hours, minutes and seconds and add them with
			// carries: server 10:59:50 plus 1785 s (0 h 29 min 45 s) gives 95 s, so 35 s and a
			// carried minute, then 59+29+1 = 89 min pushes the hour to 11, and the final modulo
			// leaves 11:29:35.
			if (secondVetify>0) {
				int addHour=secondVetify/(60*60);
				int addMinute=((secondVetify-addHour*60*60)/60)%60;//去掉小时之后剩下的分钟
				int addSeconds=(secondVetify-addHour*60*60-addMinute*60)%60;//去掉小时全部分钟之后剩下的秒
				
				//最终的秒
				serverSeconds=serverSeconds+addSeconds;
				if (serverSeconds<60) {
					//小的时间没有变化
					//最终的分钟
					serverMinute=serverMinute+addMinute;
					if (serverMinute<60) {
						serverHour=serverHour+addHour;//小时没有改变						
					}else {
						serverMinute=serverMinute%60;
						serverHour=serverHour+addHour+1;//小时需要加1
					}					
				}else {
					//小的时间改变了,满60秒不能要了
					serverSeconds=serverSeconds%60;
					//最终的分钟
					serverMinute=serverMinute+addMinute+1;
					if (serverMinute<60) {
						serverHour=serverHour+addHour;//小时没有改变						
					}else {
						serverHour=serverHour+addHour+1;//小时需要加1
					}
				}			
				//最后检测一下分钟和秒是否超出60
				serverSeconds=serverSeconds%60;
				serverMinute=serverMinute%60;
				// The difference is under a day, so the hour is at most 47 and dayShift is 0 or 1;
				// hour 25 gives dayShift 1 and hour 1.
				dayShift = serverHour / 24;
				serverHour=serverHour%24;
			}else if (secondVetify<0) {
				int addHour=-secondVetify/(60*60);
				int addMinute=-((secondVetify-addHour*60*60)/60)%60;//去掉小时之后剩下的分钟
				int addSeconds=-(secondVetify-addHour*60*60-addMinute*60)%60;//去掉小时全部分钟之后剩下的秒
				//先减去秒，然后分钟，然后小时							
				if (serverSeconds>=addSeconds) {
					//不需要借60秒
					serverSeconds=serverSeconds-(addSeconds);
					if (serverMinute>=addMinute) {
						//不需要借分钟
						serverMinute=serverMinute-addMinute;
						//小时也不需要借24
						serverHour=serverHour-addHour;						
					}else {
						//不够减,需要借小时和分钟
						serverMinute=serverMinute+60-addMinute;//分钟借了60
						serverHour=serverHour-addHour-1;//时间借1小时
					}
				}else {
					//不够减,需要借了60秒
					serverSeconds=serverSeconds+60-addSeconds;
					serverMinute=serverMinute-1;
					//再看分钟		
					if (serverMinute>=addMinute) {
						//分钟够减					
						serverMinute=serverMinute-addMinute;
						//小时也够减24
						serverHour=serverHour-addHour;						
					}else {
						//不够减,需要借小时分钟
						serverMinute=serverMinute+60-addMinute;//分钟借了60
						serverHour=serverHour-addHour-1;//时间借1小时
					}
				}
				
				//最后检测一下分钟和秒是否超出60
				serverSeconds=serverSeconds%60;
				serverMinute=serverMinute%60;
				// A negative hour after borrowing means the previous server day; adding 24 wraps
				// it, so -1 becomes 23 with dayShift -1.
				dayShift = serverHour < 0 ? -1 : 0;
				serverHour=(serverHour+24)%24;	
			}
			
			Log.w("ServerTimeUtils ", " 提交的小时= " + serverHour + " 提交的分钟= " + serverMinute+" 提交的秒= "+serverSeconds);
			info.setHour(serverHour);
			info.setMinute(serverMinute);
			info.setSecond(serverSeconds);
			Log.w("ServerTimeUtils ", "提交到服务器上的时间.......end");
			// Weekday flags move by the difference of the current weekdays and the day crossed.
			setWeek(info, serverWeek - deviceWeek + dayShift);

		}

	}
	
	/*将服务器的列表时间转换为本地手机的列表*/
	
	public static void parseToLocalTimerList(PeriodInfo info) {
		/*获得设备目前时间并解析*/
		if (info!=null) {
			
		// Reverse of setServiceTimeDiff: device clock plus (timer minus server clock). Hour, minute
		// and second are written back.
		Log.e("ServerTimeUtils ", "解析到本地的时间.......start");
		int deviceHour = 0;
		int deviceMinute = 0;
		int deviceWeek = 0;
		int deviceSeconds = 0;
		TimeInfo deviceInfo = getDeviceTime();
		if (deviceInfo != null) {
			deviceHour = deviceInfo.getHour();
			deviceMinute = deviceInfo.getMinute();
			deviceSeconds = deviceInfo.getSeconds();
			deviceWeek = deviceInfo.getWeek();
		}
		TimeInfo serverTimeInfo = getServerTime();
		// Same fallback as in setServiceTimeDiff: a missing server time makes both clocks equal
		// and the conversion changes nothing.
		int serverHour = deviceHour;
		int serverMinute = deviceMinute;
		int serverSeconds = deviceSeconds;
		int serverWeek = deviceWeek;
		if (serverTimeInfo != null) {
			serverHour = serverTimeInfo.getHour();
			serverMinute = serverTimeInfo.getMinute();
			serverSeconds = serverTimeInfo.getSeconds();
			serverWeek = serverTimeInfo.getWeek();
		}
		Log.e("ServerTimeUtils ", " 设备的小时= " + deviceHour + " 设备的分钟= " + deviceMinute+" 设备的秒= "+deviceSeconds+" 设备的星期="+deviceWeek);			
		Log.e("ServerTimeUtils ", " 服务的小时= " + serverHour + " 服务的分钟= " + serverMinute+" 服务的秒= "+serverSeconds+" 服务的星期="+serverWeek);
		

		Log.e("ServerTimeUtils ", "\t定时的小时=" + info.getHour()  + " 定时的分钟=  " + info.getMinute()+" 定时的秒= "+info.getSecond());
		/*解析的时间=服务器的时间+定时的时间-开发版本的时间*/
		int miniteVerify = info.getHour() * 60 + info.getMinute() - (serverHour * 60 + serverMinute);
		// Seconds from the server's time of day to the timer's: timer 11:29:35 with server
		// 10:59:50 gives 1785, which added to device time 07:30:15 recovers 08:00:00.
		int secondVetify = info.getHour() * 60 * 60 + info.getMinute() * 60 + info.getSecond() - (serverHour * 60 * 60 + serverMinute * 60 + serverSeconds);
		int verifyFinal = secondVetify % 60;
		Log.e("ServerTimeUtils ", " 分钟差值= " + miniteVerify + " 秒的差值= " + secondVetify + "秒的差值求模= " + verifyFinal);

		
		int dayShift = 0;
		if (secondVetify > 0) {
			int addHour = secondVetify / (60 * 60);
			int addMinute = ((secondVetify - addHour * 60 * 60) / 60) % 60;// 去掉小时之后剩下的分钟
			int addSeconds = (secondVetify - addHour * 60 * 60 - addMinute * 60) % 60;// 去掉小时全部分钟之后剩下的秒

			// 最终的秒
			deviceSeconds = deviceSeconds + addSeconds;
			if (deviceSeconds < 60) {
				// 小的时间没有变化
				// 最终的分钟
				deviceMinute = deviceMinute + addMinute;
				if (deviceMinute < 60) {
					deviceHour = deviceHour + addHour;// 小时没有改变
				} else {
					deviceMinute = deviceMinute % 60;
					deviceHour = deviceHour + addHour + 1;// 小时需要加1
				}
			} else {
				// 小的时间改变了,满60秒不能要了
				deviceSeconds = deviceSeconds % 60;
				// 最终的分钟
				deviceMinute = deviceMinute + addMinute + 1;
				if (deviceMinute < 60) {
					deviceHour = deviceHour + addHour;// 小时没有改变
				} else {
					deviceHour = deviceHour + addHour + 1;// 小时需要加1
				}
			}
			// 最后检测一下分钟和秒是否超出60
			deviceSeconds = deviceSeconds % 60;
			deviceMinute = deviceMinute % 60;
			// Same carry rule as in setServiceTimeDiff, so dayShift is 0 or 1 here.
			dayShift = deviceHour / 24;
			deviceHour = deviceHour % 24;
		} else if (secondVetify < 0) {
			int addHour = -secondVetify / (60 * 60);
			int addMinute = -((secondVetify - addHour * 60 * 60) / 60) % 60;// 去掉小时之后剩下的分钟
			int addSeconds = -(secondVetify - addHour * 60 * 60 - addMinute * 60) % 60;// 去掉小时全部分钟之后剩下的秒
			// 先减去秒，然后分钟，然后小时
			if (deviceSeconds >= addSeconds) {
				// 不需要借60秒
				deviceSeconds = deviceSeconds - (addSeconds);
				if (deviceMinute >= addMinute) {
					// 不需要借分钟
					deviceMinute = deviceMinute - addMinute;
					// 小时也不需要借24
					deviceHour = deviceHour - addHour;
				} else {
					// 不够减,需要借小时和分钟
					deviceMinute = deviceMinute + 60 - addMinute;// 分钟借了60
					deviceHour = deviceHour - addHour - 1;// 时间借1小时
				}
			} else {
				// 不够减,需要借了60秒
				deviceSeconds = deviceSeconds + 60 - addSeconds;
				deviceMinute = deviceMinute - 1;
				// 再看分钟
				if (deviceMinute >= addMinute) {
					// 分钟够减
					deviceMinute = deviceMinute - addMinute;
					// 小时也够减24
					deviceHour = deviceHour - addHour;
				} else {
					// 不够减,需要借小时分钟
					deviceMinute = deviceMinute + 60 - addMinute;// 分钟借了60
					deviceHour = deviceHour - addHour - 1;// 时间借1小时
				}
			}

			// 最后检测一下分钟和秒是否超出60
			deviceSeconds = deviceSeconds % 60;
			deviceMinute = deviceMinute % 60;
			dayShift = deviceHour < 0 ? -1 : 0;
			deviceHour = (deviceHour + 24) % 24;
		}

		Log.e("ServerTimeUtils ", "\t显示的小时=" + deviceHour  + " 显示的分钟=  " + deviceMinute);
		Log.e("ServerTimeUtils ", "解析到本地的时间.......end");
		info.setHour(deviceHour);
		info.setMinute(deviceMinute);
		info.setSecond(deviceSeconds);
		// Rotates the opposite way to setServiceTimeDiff: device weekday minus server weekday,
		// plus the day crossed.
		setWeek(info, deviceWeek - serverWeek + dayShift);
		}
	}
	
	

	/**
	 * 获取设备的当前时间 小时:分钟:星期
	 * 
	 * @return
	 */
	public static TimeInfo getDeviceTime() {
		long curTime = System.currentTimeMillis();
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(curTime);
		String curTimeStr = dateformat.format(gc.getTime());
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		TimeInfo timeInfo = null;
		try {
			Date date = format.parse(curTimeStr);

			timeInfo = new TimeInfo();
			// Hour, minute and second are cut from fixed positions of the 24-hour string, indexes
			// 11-12, 14-15 and 17-18; the weekday comes from Date.getDay, where 0 is Sunday.
			timeInfo.setHour(Integer.valueOf(curTimeStr.substring(11, 13)));
			timeInfo.setMinute(Integer.valueOf(curTimeStr.substring(14, 16)));
			timeInfo.setSeconds(Integer.valueOf(curTimeStr.substring(17, 19)));
			timeInfo.setWeek(date.getDay());
		} catch (ParseException e) {
			e.printStackTrace();

		}
		// Null only when parsing throws.
		return timeInfo;

	}

	/** 以设备作为基准，获取服务器的时间 **/
	@SuppressWarnings("deprecation")
	public static TimeInfo getServerTime() {
		// Null when the network layer gives no time or the string doesn't parse as yyyy-MM-dd
		// HH:mm:ss; fields come from the deprecated Date getters in the default time zone, weekday
		// 0 being Sunday.
		String serverTime = BaseApplication.mBlNetwork.getServerTime();
		TimeInfo timeInfo = null;
		if (serverTime != null) {
			timeInfo = new TimeInfo();
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				Date date2 = sdf2.parse(serverTime);
				timeInfo.setHour(date2.getHours());
				timeInfo.setMinute(date2.getMinutes());
				timeInfo.setSeconds(date2.getSeconds());
				timeInfo.setWeek(date2.getDay());
			} catch (ParseException e) {
				e.printStackTrace();
				timeInfo = null;
			}
		}
		return timeInfo;
	}

	/**
	 * Moves each flag equal to 1 forward by diffweek indexes, wrapping round the week: with
	 * diffweek 1, index 6 goes to 0; the +7 keeps the index non-negative down to -7. The array is
	 * replaced only when some flag was set, so a timer with no flags keeps its array.
	 */
	public static void setWeek(PeriodInfo info, int diffweek) {
		/** 从服务器的星期计算到本地的星期 **/
		boolean isupdate = false;
		if (diffweek != 0) {
			int week[] = info.getWeek();
			int newweek[] = new int[7];
			for (int i = 0; i < week.length; i++) {
				int index = (i + diffweek + 7) % 7;
				if (week[i] == 1) {
					newweek[index] = 1;
					isupdate = true;
				}
			}
			if (isupdate) {
				info.setWeek(newweek);
			}
		}
	}

	// 将系统的服务器时间转换成当前系统的时间
	public static AllTimerListResult parseToLocalTimerList(AllTimerListResult allTimerListResult) {
		MyTimeInfo.getCurrentTimeZone();
		// A null result or null list is handed back unchanged, and mLocalPeriodInfo keeps its
		// previous entries.
		if (allTimerListResult==null||allTimerListResult.getPeriodList()==null) {
			return allTimerListResult;
		}
		List<PeriodInfo> listPeriod = allTimerListResult.getPeriodList();
		// Rebuilt from scratch on each call, so it reflects only the latest server list.
		mLocalPeriodInfo.clear();
		for (PeriodInfo info : listPeriod) {
			if (info != null) {
				// Converts each entry in place, so the returned result holds the same objects now
				// in device time.
				parseToLocalTimerList(info);
				// A timer with no weekday flag set counts as one-shot; only its converted hour and
				// minute are kept.
				boolean isOnceTimer = true;
				int week[] = info.getWeek();
				for (int i = 0; i < week.length; i++) {
					if (week[i] == 1) {
						isOnceTimer = false;
					}
				}
				if (isOnceTimer) {//单次时间的定时列表，可能和本地的列表有冲突
					PeriodInfo newperiodinfo = new PeriodInfo();
					newperiodinfo.setHour(info.getHour());
					newperiodinfo.setMinute(info.getMinute());
					mLocalPeriodInfo.add(newperiodinfo);
				}
			}
		}
		return allTimerListResult;
	}

	// 判断本地有没有相同的时间
	public static boolean localHasSameTimer(int hour, int minute) {
		// Matches on hour and minute only; seconds and weekdays are not compared, and the list is
		// empty until a list conversion has filled it.
		for (int i = 0; i < mLocalPeriodInfo.size(); i++) {
			PeriodInfo newperiodinfo = mLocalPeriodInfo.get(i);
			if (newperiodinfo != null) {
				if (newperiodinfo.getHour() == hour && newperiodinfo.getMinute() == minute)
					return true;
			}
		}

		return false;
	}

	// 将当前系统的时间转成服务器的时间，然后用来添加数据
	public static PeriodInfo parseToServerPeriodInfo(PeriodInfo info) {
		// Converts in place and returns the same object; null comes back as null.
		setServiceTimeDiff(info);
		return info;
	}

	public static String getStringByFormat(long milliseconds, String format) {
		String thisDateTime = null;
		try {
			// An invalid pattern makes the constructor throw; it is caught and logged, and null is
			// returned.
			SimpleDateFormat dateFormat = new SimpleDateFormat(format);
			thisDateTime = dateFormat.format(milliseconds);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return thisDateTime;
	}

	
	/**
	 * Prints the default time zone, its raw offset and DST savings in milliseconds, and a fixed
	 * slice of the Date.toString text for the current time.
	 */
	public static void test() {
		/*获得的是当前的时区*/
		TimeZone tz = TimeZone.getDefault();  
		System.out.println( "tz: " + tz);  
		  int n = tz.getRawOffset();  
		   System.out.println( "raw offset: " + n);  
		   n = tz.getDSTSavings();  
		  System.out.println( "dstSavings: " + n);  
		   SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    
		   Calendar cal=Calendar.getInstance();
		   String time=String.valueOf(cal.getTime());
		   String mmm=time.substring(23,24)+"-- "+ time.substring(24,26);
		   System.out.println(mmm);
		}
}
