/*
 * Mutable parameters for a weather request by IP address, with preset app and format values that
 * the setters can replace.
 */
package com.ralsadex.export.net.data;

public class GetWeatherParamByNetIp {

    /**
     * Stays null until setIp is called.
     */
    private String ip;
    private String app = "aircleaner";
    private String fmt = "json";

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getFmt() {
        return fmt;
    }

    public void setFmt(String fmt) {
        this.fmt = fmt;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }
}
