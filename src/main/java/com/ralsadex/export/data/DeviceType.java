/*
 * Device type identifiers: int codes for each model, plus string type names in TCLType.
 */
package com.ralsadex.export.data;

public class DeviceType {
    public static final int TCL_AIR = 14;
    public static final int TCL_AIRV2 = 20014;
    public static final int TCL_MOVE_AIRCON = 20166;

    public static final int TCL_DESICCANT = 20167;


    /**
     * String names kept apart from the int codes above; callers compare type strings against
     * these.
     */
    public static class TCLType {
        public static final String DESICCANT = "dehumidifier";
        public static final String MOVE_AIRCON = "mobileaircond";
        public static final String SPLIT_AIRCON = "aircond";
    }
}
