/*
 * Holds the network endpoint addresses; the company-info address can be replaced through a system
 * property.
 */
package com.ralsadex.export.net.data;

public class ApiUrls {

    public static final String GET_WEATHER =
            "http://weather.hao.360.cn/sed_api_weather_info.php";

    public static final String GET_WEATHER_BY_CODE =
            "http://cdn.weather.hao.360.cn/sed_api_weather_info.php";

    /**
     * Read once when the class loads; callers fill %s, for example with String.format.
     */
    public static final String DOWNLOAD_COMPANY_INFO = System.getProperty("companyinfo.url",
            "https://neutralapp.vendor.example/neutralapp/companyinfo?code=%s");

}
