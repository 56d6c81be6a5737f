/*
 * Fan-speed codes and set-point limits for the moving air conditioner, as static constants with no
 * state.
 */
package com.ralsadex.export.data;

public class MoveAirconConstant {


    public static class Wind {
        public static final int AUTO = 0;
        public static final int LOW = 2;
        public static final int MID = 3;
        /**
         * The codes are not contiguous: 1 and 4 are unused, so a speed cannot be found by adding
         * one to a neighbour.
         */
        public static final int HIGH = 5;
        public static final int MUTE=6;
    }

    /**
     * Each mode gives a min and max per unit, and the Fahrenheit pair tracks the Celsius pair: 13
     * °C ≈ 55 °F, 27 °C ≈ 81 °F, 18 °C ≈ 64 °F, 32 °C ≈ 90 °F.
     */
    public static class TempThreshold {
        public static final int HEAT_C_MIN = 13;
        public static final int HEAT_C_MAX = 27;
        public static final int HEAT_F_MIN = 55;
        public static final int HEAT_F_MAX = 81;
        public static final int COOL_C_MIN = 18;
        public static final int COOL_C_MAX = 32;
        public static final int COOL_F_MIN = 64;
        public static final int COOL_F_MAX = 90;
    }

}
