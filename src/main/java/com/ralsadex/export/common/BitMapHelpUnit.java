/*
 * Lazily builds one shared BitmapUtils from the first context passed in and returns that same
 * instance on later calls.
 */
package com.ralsadex.export.common;

import android.content.Context;

import com.lidroid.xutils.BitmapUtils;

/**
 * 加载图片单例
 */
public class BitMapHelpUnit {
	private static BitmapUtils bitmapUtils = null;

	private BitMapHelpUnit() {
	}

	public static BitmapUtils getBitmapUtils(Context applicationContext) {
		if(bitmapUtils == null){
			bitmapUtils = new BitmapUtils(applicationContext);
		}
		return bitmapUtils;
	}
}
