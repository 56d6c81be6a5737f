package com.ralsadex.export.data;

public class SplitAirconConstant {
    
    /**
     * Same codes as MoveAirconConstant.Wind, but without MUTE.
     */
    public static class Wind {
        public static final int AUTO = 0;
        public static final int LOW = 2;
        public static final int MID = 3;
        public static final int HIGH = 5;
    }

}
