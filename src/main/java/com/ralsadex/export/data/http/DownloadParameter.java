/*
 * Plain holder for the two paths a download uses: the final save path and a temporary path. Both
 * start as null until their setters are called.
 */
package com.ralsadex.export.data.http;

public class DownloadParameter {
    private String saveFilePath;
    private String tempFilePath;

    public String getSaveFilePath() {
        return saveFilePath;
    }

    public void setSaveFilePath(String saveFilePath) {
        this.saveFilePath = saveFilePath;
    }

    public String getTempFilePath() {
        return tempFilePath;
    }

    public void setTempFilePath(String tempFilePath) {
        this.tempFilePath = tempFilePath;
    }
}
