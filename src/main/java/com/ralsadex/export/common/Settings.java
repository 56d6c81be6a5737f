/*
 * App-wide static values: screen width, screen height and status bar height, plus path and info
 * strings that start as empty strings.
 */
package com.ralsadex.export.common;

public class Settings {
	/** 程序屏幕宽度 **/
	public static int P_WIDTH;

	/** 程序屏幕高度 **/
	public static int P_HEIGHT;

	/** 状态栏高度 **/
	public static int STATUS_HEIGHT;

	public static String BASE_PATH = "";

	public static String TEMP_PATH = "";

	public static String CACHE_PATH = "";

	public static String DEVICE_ICON_PATH = "";

	public static String DEVICE_ALL_ICON_PATH = "";

	public static String COMPANY_INFO = "";

	public static String SHARED_PATH = "";
}
