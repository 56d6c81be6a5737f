/*
 * Holds the device zone's offset from GMT as a sign, whole hours and minutes, and converts hours
 * and weekdays between that zone and the fixed +8 zone. getCurrentTimeZone reads the default
 * TimeZone's raw offset and builds an instance, or returns null when the zone already is +08:00.
 * Callers must therefore handle null before calling any conversion. Each conversion derives diff =
 * 8 - isAdd * hour, the hours to add to local time to reach the +8 zone. The minute field is
 * stored but not read by the conversions, which work in whole hours.
 */
package com.ralsadex.export.data;

import java.util.TimeZone;

public class MyTimeInfo {
    // 判断时间的正负
    int isAdd;

    // 获取对应时区的时间. 加上对应时区与北京时间时间差之后,和北京时间之间的差值.
    int hour;

    // 获取时区的分钟量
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
     * Example at GMT-05:00 (isAdd -1, hour 5): diff is 13, so local 20 becomes 33 and then 9. diff
     * lies between -6 and 20, so a single +24 is enough to fix a negative result.
     */
    public int getChinaTime(int localHour){
        // 获取本地时区对应北京时间的时间差真实值(加上北京时间后的时间差)与0的差距
        int diff = 8 - isAdd * hour;
        int china = localHour + diff;
        if (china < 0) china += 24;
        return china % 24;
    }

    public int getLocalTime(int chinaHour){
        // 获取本地时区对应北京时间的时间差真实值(加上北京时间后的时间差)与0的差距
        int diff = 8 - isAdd * hour;
        // Subtracts the same diff. For diff 20 and chinaHour 0 this gives -20, which becomes 4.
        int local = chinaHour - diff;
        if (local < 0) local += 24;
        return local % 24;
    }

    /**
     * Moves the weekday when the shifted hour crosses midnight. With diff 13, localHour 20 and
     * localWeek 6, ret is 33, so the week becomes 7 and the modulo wraps it to 0. A negative ret
     * from week 0 wraps to 6.
     */
    public int getChinaWeek(int localHour,int localWeek){
        // 获取本地时区对应北京时间的时间差真实值(加上北京时间后的时间差)与0的差距
        int diff = 8 - isAdd * hour;
        int ret = localHour + diff;
        if (ret >= 24){
            localWeek +=1;
        }else if (ret < 0){
            localWeek -=1;
            if (localWeek < 0) localWeek +=7;
        }
        return localWeek%7;
    }

    /**
     * Mirror of getChinaWeek that uses chinaHour - diff. A result of 24 or more moves to the next
     * day, and a negative one moves to the previous day.
     */
    public int getLocalWeek(int chinaHour,int chinaWeek){
        // 获取本地时区对应北京时间的时间差真实值(加上北京时间后的时间差)与0的差距
        int diff = 8 - isAdd * hour;
        int ret = chinaHour - diff;
        if (ret >= 24){
            chinaWeek +=1;
        }else if (ret < 0){
            chinaWeek -=1;
            if (chinaWeek < 0) chinaWeek +=7;
        }
        return chinaWeek%7;
    }


    /**
     * getRawOffset leaves out daylight saving, so during summer time the stored offset differs
     * from the wall-clock offset.
     */
    public static MyTimeInfo getCurrentTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        return createGmtOffsetString(true, true,tz.getRawOffset());
    }

    private static MyTimeInfo  createGmtOffsetString(boolean includeGmt,
                                                       boolean includeMinuteSeparator, int offsetMillis) {
        // Example: -18000000 ms is -300 minutes. The sign gives isAdd -1, and 300 gives hour 5 and
        // minus 0.
        int offsetMinutes = offsetMillis / 60000;
        int isAdd = 1;
        char sign = '+';
        // Formatting for GMT-00:00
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
        String hourStr= appendNumber(builder, 2, offsetMinutes / 60);
        // The hour is parsed back from the unpadded digits that appendNumber returns, not from the
        // padded text in the builder.
        int hour = Integer.parseInt(hourStr);
        if (includeMinuteSeparator) {
            builder.append(':');
        }
        String minusStr = appendNumber(builder, 2, offsetMinutes % 60);
        int minus = Integer.parseInt(minusStr);

        MyTimeInfo timeInfo = new MyTimeInfo(isAdd,hour,minus);
        // A zone at exactly +08:00 needs no conversion, so null is returned in place of an
        // instance.
        if (isAdd == 1 && hour == 8 && minus == 0) {
            timeInfo = null;
        }
        return timeInfo;
    }

    /**
     * Writes count - length zeros and then the digits. For value 5 and count 2 it writes "05" but
     * returns "5".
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
