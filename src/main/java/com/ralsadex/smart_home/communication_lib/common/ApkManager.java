/*
 * Copies an APK bundled in the app's assets to external storage and hands it to the system
 * installer, and checks whether the package for a device type is installed. copyPackage does the
 * copy and calls installApk only after both streams are closed. doCheckApkInstall maps one of the
 * int type constants to a package name and scans the installed packages for it.
 */
package com.ralsadex.smart_home.communication_lib.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * 处理安装额余下的管理
 *
 */
public class ApkManager {
	/** 空调 */
	public static final int TI_AIR_COND = 1;
	/** 空调 */
	public static final int AIR_COND = 2;
	/** B系列洗衣机 */
	public static final int WASHER_B = 3;
	/** G系列洗衣机 */
	public static final int WASHER_G = 4;
	/** 冰箱 */
	public static final int FRIDGE = 5;
	
	private static final String TAG = "ApkManager";
	
	/**
	 * 读取属于当前应用的asset下的apk文件并安装
	 * 
	 * @param context
	 * @param fileName
	 */
	public static void copyPackage(Context context, String fileName){
		// The target sits directly in the external storage root; the asset is opened by the file's
		// last path component, so "x.apk" and "sub/x.apk" both read the asset "x.apk".
		String fPath = Environment.getExternalStorageDirectory() + File.separator + fileName;
		File file = null;
		InputStream is = null;
		FileOutputStream fos = null;
		file = new File(fPath);
		try {
			is = context.getAssets().open(file.getName());
			// The asset is opened before any old copy is deleted, so a missing asset returns
			// without touching an existing file.
			if(file.exists()){
				file.delete();
			}
			fos = new FileOutputStream(file);
			
			byte[] buffer = new byte[1024];
			int count = 0;
			// Copies in 1 KB chunks until read returns -1; only count bytes are written, so the
			// last, partial chunk adds no stale bytes.
			count = is.read(buffer);
			while(count != -1){
				fos.write(buffer, 0, count);
				count = is.read(buffer);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			// A failed copy never reaches installApk; the finally block still closes whichever
			// streams were opened.
			return;
		} finally{
			if(is != null){
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(fos != null){
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		Log.i(TAG, "File copy done! " + file.length());
		installApk(context, fPath);
	}

	/**
	 * 安装传入的安装包
	 * @param context 上下文
	 * @param fPath 安装包的路径
	 */
	private static void installApk(Context context, String fPath){
		File file = new File(fPath);
		if(!file.exists()){
			Log.i(TAG, "File not found!");
		}else{
			Log.i(TAG, "File size is : " + file.length());
			Intent intent = new Intent();
			// NEW_TASK lets startActivity work when the context is not an Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			context.startActivity(intent);
		}
	}
	/**
	 * 检测Apk是否安装的方便调用的方法
	 * @param context 上下文
	 * @param type 安装包的类型
	 * @return 结果
	 */
	public static boolean doCheckApkInstall(Context context,int type) {
		return checkApkInstall(context, type);
	}
	/**
	 * 查找本地已经安装的应用，判断是否安装了传入类型的应用
	 * @param context 上下文
	 * @param type 安装包的类型
	 * @return
	 */
	private static boolean checkApkInstall(Context context, int type) {
		boolean flag = false;
		String packageName = getPackageNameByType(type);
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> list = pm
				.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		for (PackageInfo pi : list) {
			if (pi.packageName.equals(packageName)) {
				flag = true;
				break;
			}
		}
		return flag;
	}
	/**
	 * 通过安装包的类型获取安装包的包名
	 * @param type 安装包的类型
	 * @return
	 */
	private static String getPackageNameByType(int type) {
		String ret = "";
		// Only WASHER_G is given a package name here; every other type, including AIR_COND and
		// FRIDGE through default, keeps the initial ret value.
		switch (type) {
		case TI_AIR_COND:
			ret = "";
			break;
		case WASHER_B:
			ret = "";
			break;
		case WASHER_G:
			ret = "com.ralsadex.smart_appliances.phone.g_washer";
			break;
		default:
			break;
		}
		return ret;
	}
}
