/*
 * A plain holder that the parser fills through setters; only description and downloadURL can be
 * read back. needUpdate is a primitive boolean, so it stays false until it is set.
 */
package com.ralsadex.smart_home.communication_lib.common;

/**
 * A version answer of the cloud, as UpgradeUtil.parseResXml reads it.
 */
public class UpgradeInfo {
	private String softwareType;
	private boolean needUpdate;
	private String version;
	private String compactVersion;
	private String description;
	private String downloadURL;
	private String date;

	public void setSoftwareType(String softwareType) {
		this.softwareType = softwareType;
	}
	public void setNeedUpdate(boolean needUpdate) {
		this.needUpdate = needUpdate;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public void setCompactVersion(String compactVersion) {
		this.compactVersion = compactVersion;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getDownloadURL() {
		return downloadURL;
	}
	public void setDownloadURL(String downloadURL) {
		this.downloadURL = downloadURL;
	}
	public void setDate(String date) {
		this.date = date;
	}
}
