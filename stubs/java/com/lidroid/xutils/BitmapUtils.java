// Stand-in for the image-loading library's BitmapUtils (com.lidroid.xutils): only the constructor,
// which BitMapHelpUnit calls.
package com.lidroid.xutils;

import android.content.Context;

public class BitmapUtils {
	private final Context context;

	public BitmapUtils(Context context) {
		this.context = context;
	}
}
