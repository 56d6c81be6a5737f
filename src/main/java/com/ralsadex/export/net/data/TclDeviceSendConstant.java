/*
 * Groups string constants for the XML status and control messages exchanged with a device: reply
 * markers, element names, and the allowed text values of those elements, nested by element.
 * Parsers compare received text to these with case-sensitive equals and write them out when
 * building control messages, so each string must match the device's spelling exactly.
 */
package com.ralsadex.export.net.data;

public class TclDeviceSendConstant {


    /**
     * Marker for a reply element, with its success and failure values.
     */
    public static class Return {
        public static final String RETURN = "Return";
        public static final String OK = "ok";
        public static final String ERROR = "error";

    }

    /**
     * Element tag names as they appear in status and control messages; the desiccant parser uses
     * TurnOn, WaterPump, RunMode, SetHumidity, FanSpeed, Beep, InroomHumidity and ErrorCode.
     */
    public static class XmlInfo {

        public static final String TurnOn = "TurnOn";
        public static final String ErrorCode = "ErrorCode";
        public static final String InroomHumidity = "InroomHumidity";
        public static final String RunMode = "RunMode";
        public static final String FanSpeed = "FanSpeed";
        public static final String SetHumidity = "SetHumidity";
        public static final String WaterPump = "WaterPump";
        public static final String Beep = "Beep";
        public static final String BaseMode = "BaseMode";
        public static final String BeepEnable = "BeepEnable";
        public static final String Cleanness = "Cleanness";
        public static final String CleannessEnable = "CleannessEnable";
        public static final String Countdown_Timer_Off = "Countdown_Timer_Off";
        public static final String Countdown_Timer_On = "Countdown_Timer_On";
        public static final String Degree_Half = "Degree_Half";
        public static final String Humidity = "Humidity";
        public static final String HumidityEnable = "HumidityEnable";
        public static final String IndoorTemp = "IndoorTemp";
        public static final String Infrared_Direct = "Infrared_Direct";
        public static final String Infrared_TurnOn = "Infrared_TurnOn";
        public static final String Opt_ECO = "Opt_ECO";
        public static final String Opt_StereoWind = "Opt_StereoWind";
        public static final String Opt_antiMildew = "Opt_antiMildew";
        public static final String Opt_display = "Opt_display";
        public static final String Opt_healthy = "Opt_healthy";
        public static final String Opt_heating = "Opt_heating";
        public static final String Opt_sleepMode = "Opt_sleepMode";
        public static final String Opt_super = "Opt_super";
        public static final String OutdoorTemp = "OutdoorTemp";
        public static final String SetTemp = "SetTemp";
        public static final String TempUint = "TempUint";
        public static final String WifiVer = "WifiVer";
        public static final String WindDirection_H = "WindDirection_H";
        public static final String WindDirection_V = "WindDirection_V";
        public static final String WindSpeed = "WindSpeed";

        /**
         * Element text values; ON and OFF serve two-state elements such as TurnOn, WaterPump and
         * Beep.
         */
        public static class Value {
            public static final String ON = "on";
            public static final String OFF = "off";

            /**
             * Error code texts for the ErrorCode element; the desiccant parser maps E1, E2, E3,
             * E5, E6 and EH to one sensor flag each, and leaves all flags clear for E0, E7 or any
             * other text.
             */
            public static class ErrorCode {
                public static final String E0 = "E0";
                public static final String E1 = "E1";
                public static final String E2 = "E2";
                public static final String E3 = "E3";
                public static final String E5 = "E5";
                public static final String E6 = "E6";
                public static final String E7 = "E7";
                public static final String EH = "EH";

            }

            public static class RunMode {
                public static final String CONTINUOUS = "continuous";
                public static final String BASEMENT = "basement";
                public static final String LIVINGROOM = "livingroom";
                public static final String BEDROOM = "bedroom";
                /**
                 * Sent for the adjustable mode; on receipt the parser never tests for it, because
                 * any text outside the other four already maps to adjustable.
                 */
                public static final String AJUSTBABLE = "ajustbable";
            }

            /**
             * FanSpeed texts in lower case; UNKNOWN is written only when the outgoing wind value
             * matches none of the three speeds, and unrecognised received text is read as low.
             */
            public static class FanSpeed {
                public static final String HIGH = "high";
                public static final String MID = "mid";
                public static final String LOW = "low";
                public static final String UNKNOWN = "unknown";
            }

            /**
             * BaseMode texts; selfFeel uses mixed case, and equals comparisons will not match any
             * other casing.
             */
            public static class BaseMode {
                public static final String COOL = "cool";
                public static final String DEHUMI = "dehumi";
                public static final String FAN = "fan";
                public static final String HEAT = "heat";
                public static final String SELFFEEL = "selfFeel";
            }

            /**
             * InfraredDirect values; OFF here has the same text as Value.OFF.
             */
            public static class InfraredDirect {
                public static final String AVOIDMAN = "avoidMan";
                public static final String FOLLOWMAN = "followMan";
                public static final String OFF = "off";
            }

            /**
             * SleepMode values: off or one of four numbered modes.
             */
            public static class SleepMode {
                public static final String OFF = "off";
                public static final String SLEEPMODE1 = "sleepMode1";
                public static final String SLEEPMODE2 = "sleepMode2";
                public static final String SLEEPMODE3 = "sleepMode3";
                public static final String SLEEPMODE4 = "sleepMode4";
            }

            /**
             * Temperature unit letters for the TempUint element.
             */
            public static class TempUint {
                public static final String C = "C";
                public static final String F = "F";
            }

            /**
             * WindSpeed values start with a capital letter, unlike the lower-case FanSpeed values,
             * so the two sets cannot be swapped.
             */
            public static class WindSpeed {
                public static final String AUTO = "Auto";
                public static final String HIGH = "High";
                public static final String LOW = "Low";
                public static final String MIDDLE = "Middle";
            }

        }
    }
}
