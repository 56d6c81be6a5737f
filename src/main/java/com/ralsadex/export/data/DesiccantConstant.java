/*
 * Integer codes for a desiccant device's power, operating mode and fan speed, grouped into static
 * nested classes. There is no state, only constants.
 */
package com.ralsadex.export.data;

public class DesiccantConstant {
    public static final int OFF = 0;
    public static final int ON = 1;

    public static class Mode {
        public static final int CONTINUOUS = 1;
        public static final int BASEMENT = 2;
        public static final int LIVE = 3;
        public static final int BEDROOM = 4;
        public static final int ADJUSTABLE = 5;
    }

    public static class Wind {
        public static final int LOW = 1;
        public static final int MID = 2;
        public static final int HIGH = 3;
    }

}
