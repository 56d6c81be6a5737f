/*
 * Integer codes that an air conditioner's commands use for power, mode, HumenSensetive, sleep,
 * temperature unit and FunDerection settings, grouped into static nested classes so callers
 * compare and send plain ints. There are no instances and no state.
 */
package com.ralsadex.export.data;

public class AirConstant {
    public static final int OFF = 0;
    public static final int ON = 1;

    public static class Mode {
        public static final int HEAT = 1;
        public static final int COOL = 3;
        public static final int DEHUMI = 2;
        public static final int FAN = 7;
        public static final int FELLSELF = 8;
    }

    public static class HumenSensetive {
        public static final int OFF = 0;
        public static final int FACE = 1;
        public static final int AVOID = 2;
    }

    public static class Sleep {
        public static final int OFF = 0;
        public static final int NORMAL = 1;
        public static final int OLDMAN = 2;
        public static final int CHILD = 3;
        public static final int CUSTOM = 4;
    }

    public static class TempUnit {
        public static final int CELCIUS = 0;
        public static final int FAHRENHEIT = 1;
    }

    /**
     * ON here is 7 rather than the top-level ON of 1, so FunDerection values cannot be swapped
     * with the outer OFF/ON pair.
     */
    public static class FunDerection {
        public static final int OFF = 0;
        public static final int ON = 7;
    }

}
