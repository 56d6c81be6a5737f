/*
 * Shows the about screen: a title, the app's version name read from the package manager, and a
 * logo loaded from aboutIcon.png in the company-info folder when that file exists.
 */
package com.ralsadex.export.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsadex.export.R;
import com.ralsadex.export.common.Settings;

import java.io.File;

public class AboutActivity extends TitleDeviceActivity {

	private TextView mTvVersion;
	private ImageView mIvLogo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);
		
		findView();
		init();
		setListener();
	}
	

	private void findView() {
		mIvLogo = (ImageView) findViewById(R.id.iv_logo);
		mTvVersion = (TextView) findViewById(R.id.tv_version);
	}

	private void init() {
		setTitle(R.string.about);
		PackageManager pm = this.getPackageManager();
		PackageInfo pinfo = null;
		try {
			pinfo = pm.getPackageInfo(getPackageName(), 0);
			// If the package lookup throws, the version text keeps whatever the layout gave it.
			mTvVersion.setText("version :" + pinfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		File logofile = new File(Settings.COMPANY_INFO + File.separator
				+ "aboutIcon.png");

		// The file is checked first, so a missing logo leaves the image view as the layout defines
		// it instead of setting a null bitmap.
		if (logofile.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(Settings.COMPANY_INFO + File.separator + "aboutIcon.png");
			mIvLogo.setImageBitmap(bitmap);
		}
		
		setBackVisible();
	}

	/**
	 * Called last in onCreate, but it registers no listeners.
	 */
	private void setListener() {
	}

}
