/*
 * Sets up process-wide state when the app starts: screen sizes and storage folders go into
 * Settings, then a crash handler is installed. Static fields hold the device maps, database helper
 * and BLNetwork instance that other code shares. A background thread polls BLNetwork every three
 * seconds for scanned devices and merges them into mMapManageDevice and the database. It needs
 * initBLNetWork, initDataBaseDao and the map to be set first. UpdateTask downloads a new APK with
 * a progress notification, keeps it only if it is signed like the installed app, then opens the
 * installer and exits.
 */
package com.ralsadex.export;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RemoteViews;

import cn.com.broadlink.blnetwork.BLNetwork;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.ralsadex.export.activity.DeviceListActivity;
import com.ralsadex.export.common.CrashHandler;
import com.ralsadex.export.common.FileUtils;
import com.ralsadex.export.common.Settings;
import com.ralsadex.export.data.ScanDevice;
import com.ralsadex.export.data.http.ApkAccessor;
import com.ralsadex.export.data.http.DownloadAccessor;
import com.ralsadex.export.data.http.DownloadParameter;
import com.ralsadex.export.db.data.ManageDevice;
import com.ralsadex.export.db.data.TclOwnDevice;
import com.ralsadex.export.db.data.dao.DatabaseHelper;
import com.ralsadex.export.net.BLNetworkParser;
import com.ralsadex.export.net.NetUnit;
import com.ralsadex.export.preference.SettingsPreference;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseApplication extends Application{
//	APPLICATION FINISH
	public List<Activity> mActivityList = new ArrayList<Activity>();
	
//	REFRESH DEVICE THREAD
	public DeviceRefreshThread mDeviceRefreshThread = null;
	
//	DOWNLOAD TASK
	public UpdateTask mUpdateTask;
//	DEVICE LIST
	public static Map<String, ManageDevice>  mMapManageDevice = null;
	public static Map<String, TclOwnDevice>  mMapTclOwnDevice = null;
//	GET DEVICE PARAMETER
	public static Object mControlInfo;
	public static Object mControlDevice;
	public static NetUnit mNetUnit;
//	SHARED PREFERENCE
	public static SettingsPreference mSettingPreference;
//	DATABASE
	public static DatabaseHelper mDatabaseHelper;
//	NETWORK
	public static BLNetwork mBlNetwork;
	@Override
	public void onCreate() {
		super.onCreate();
		// Paths and screen sizes are stored in Settings before the crash handler is set up.
		start();
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(this);
	}
	/**
	 * INIT SETTINGS STATE
	 */
	public void start() {
		Settings.P_HEIGHT = getResources().getDisplayMetrics().heightPixels;
		Settings.P_WIDTH = getResources().getDisplayMetrics().widthPixels;
		// getStatusBarHeight returns 0 when its lookup fails, so STATUS_HEIGHT can be 0.
		Settings.STATUS_HEIGHT = getStatusBarHeight();
		// This relative folder is appended to whichever storage root is chosen below.
		String filePath = "TCL/export";
		String basePath;
		// Files go under external storage when it is mounted, and under the app's files folder
		// otherwise.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			basePath = Environment.getExternalStorageDirectory().getPath() + File.separator + filePath;
		} else{
			basePath = getFilesDir().getPath() + File.separator + filePath;
		}
		// Every other path is derived from BASE_PATH, for example SHARED_PATH is
		// BASE_PATH/SharedData and COMPANY_INFO is BASE_PATH/SharedData/CompanyInfo.
		Settings.BASE_PATH = basePath;
		Settings.SHARED_PATH = Settings.BASE_PATH + File.separator + "SharedData";
		Settings.TEMP_PATH = basePath + "/temp";
		Settings.CACHE_PATH = basePath + "/cache";
		Settings.DEVICE_ICON_PATH = Settings.BASE_PATH + File.separator + "DeviceIcon";
		Settings.DEVICE_ALL_ICON_PATH = Settings.BASE_PATH + File.separator + "AllDeviceIcon";
		Settings.COMPANY_INFO = Settings.SHARED_PATH + File.separator + "CompanyInfo";
		// mkdirs also creates missing parent folders, and its result is ignored, so a folder that
		// cannot be created gives no error here.
		new File(Settings.BASE_PATH).mkdirs();
		new File(Settings.TEMP_PATH).mkdirs();
		new File(Settings.CACHE_PATH).mkdirs();
		new File(Settings.DEVICE_ICON_PATH).mkdirs();
		new File(Settings.DEVICE_ALL_ICON_PATH).mkdirs();
		// mkdirs makes .nomedia a directory inside the icon folder, not a plain file.
		new File(Settings.DEVICE_ICON_PATH,".nomedia").mkdirs();
		new File(Settings.DEVICE_ALL_ICON_PATH,".nomedia").mkdirs();
		new File(Settings.SHARED_PATH).mkdirs();
		new File(Settings.COMPANY_INFO).mkdirs();
		new File(Settings.COMPANY_INFO,".nomedia").mkdirs();
	}
	/**
	 * CLEAR UP ALL ACTIVITY
	 */
	public void clearActivityList() {
		// Each registered activity is finished, then the list is cleared so it no longer holds
		// references to them.
		for (int i = 0; i < mActivityList.size(); i ++) {
			Activity activity = mActivityList.get(i);
			activity.finish();
		}
		mActivityList.clear();
	}
	/**
	 * APPLICATION EXIT
	 */
	public void finish() {
		// The cache folder is deleted after the activities close.
		clearActivityList();
		FileUtils.deleteFile(new File(Settings.CACHE_PATH));
		Log.d("_broadlink", "Application_Finish");
		// startRefreshDevice must have run before this, because the thread field is dereferenced
		// here. The refresh loop actually ends because the field becomes null; SystemClock.sleep
		// does not stop on interrupt.
		mDeviceRefreshThread.interrupt();
		mDeviceRefreshThread = null;
		// Once these statics are null, initBLNetWork and initDataBaseDao must run again before the
		// network or database is used.
		mBlNetwork = null;
		mDatabaseHelper = null;
		System.gc();
	}
	/**
	 * DATABASE DAO INITIALITION
	 */
	public void initDataBaseDao() {
		// The refresh thread saves device rows through this helper.
		mDatabaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
	}
	
	/**
	 * Reads the hidden status_bar_height resource id by reflection and turns it into pixels. Any
	 * failure is swallowed and leaves the height at 0.
	 */
	private int getStatusBarHeight() {
		Class<?> c = null;
		Object obj = null;
		Field field = null;
		int height = 0;
		try {
			c = Class.forName("com.android.internal.R$dimen");
			obj = c.newInstance();
			field = c.getField("status_bar_height");
			// The field holds a resource id, which is read back from its string form.
			int temp = Integer.parseInt(field.get(obj).toString());
			height = getResources().getDimensionPixelSize(temp);
		} catch (Exception e) {
			
		}
		return height;
	}
	public void initBLNetWork() {
		// The BLNetwork instance is created only once, but the init request is sent on every call.
		if(mBlNetwork == null) {
			mBlNetwork = BLNetwork.getInstanceBLNetwork(this);
		}
		String result = mBlNetwork.requestDispatch(BLNetworkParser.init());
		JSONObject resultObject;
		try {
			// The reply is JSON with code and msg, which are only logged. A reply that cannot be
			// parsed is printed and otherwise ignored.
			resultObject = new JSONObject(result);
			Log.d("_broadlink", "==========code:" + resultObject.getInt("code")
					+ ";msg:" + resultObject.getString("msg") + "==========");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * REFRESH DEVICE AND RECTIFICATION DEVICE IN SPARE TIMES
	 */
	public void startRefreshDevice() {
		// At most one refresh thread runs. After finish sets the field to null, a later call
		// starts a new thread.
		if(mDeviceRefreshThread == null) {
			mDeviceRefreshThread = new DeviceRefreshThread();
			mDeviceRefreshThread.start();
		}
	}
	/**
	 * DOWNLOAD NEW SOFTWARE
	 * @param url
	 */
	public void updateApk(String url) {
	    // A second call is ignored while a download is running. The field is cleared again in
	    // onPostExecute or stopUpdate.
	    if (mUpdateTask == null) {
	    	mUpdateTask = new UpdateTask();
	    	mUpdateTask.execute(url);
	    }
	}
	
	public void stopUpdate() {
		// Clearing the field lets updateApk start a fresh task afterwards.
		if (mUpdateTask != null) {
			mUpdateTask.stop();
			mUpdateTask = null;
		}
	}
	/**
	 * Takes the download URL and reports whole-number percent progress. It returns the checked APK
	 * file, or null when the download or the check fails.
	 */
	public class UpdateTask extends AsyncTask<String, Integer, File> {
		private ApkAccessor mApkAccessor;
		NotificationManager mNotificationManager = null;
		private Notification mNotification;
		public UpdateTask () {
			mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		}
		public Notification getNotification () {
			return mNotification;
		}
		@SuppressWarnings("deprecation")
		protected void onPreExecute() {
			mNotification = new Notification(R.drawable.icon, 
				getString(R.string.update_title, 0), 
				System.currentTimeMillis());
			// The ongoing flag keeps the user from dismissing the notification. Id 1 is used for
			// every notify and cancel.
			mNotification.flags = Notification.FLAG_ONGOING_EVENT;
			mNotification.contentView = new RemoteViews(getPackageName(), R.layout.notification_layout);
			mNotification.contentView.setTextViewText(R.id.notify_text, getString(R.string.update_content, 0));
			mNotification.contentView.setProgressBar(R.id.notify_pb, 100, 0, false);
			Intent notificationIntent = new Intent(BaseApplication.this, DeviceListActivity.class);
			// The new-task flag is needed because the activity is started from the application,
			// not from an activity.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mNotification.contentIntent = PendingIntent.getActivity(BaseApplication.this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			mNotificationManager.notify(1, mNotification);
		}
		protected void onProgressUpdate(Integer... values) {
			// values[0] is a percent from 0 to 100, shown both as text and on the bar.
			mNotification.contentView.setTextViewText(R.id.notify_text, getString(R.string.update_content, values[0]));
			mNotification.contentView.setProgressBar(R.id.notify_pb, 100, values[0], false);
			mNotificationManager.notify(1, mNotification);
		}

		protected void onPostExecute(File result) {
			// The notification is removed and the field cleared before the success check, so a
			// failed download also frees the slot.
			mNotificationManager.cancel(1);
			mUpdateTask = null;
			if (result != null) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(result), "application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				// After the installer opens, the activities are finished and the process exits.
				finish();
				System.exit(0);
			}
		}
		protected File doInBackground(String... params) {
			DownloadParameter downloadParam = new DownloadParameter();
			// The download is written to the .tmp path; the check below reads the saved
			// update.apk.
			downloadParam.setTempFilePath(Settings.TEMP_PATH + File.separator + "update.apk.tmp");
			downloadParam.setSaveFilePath(Settings.TEMP_PATH + File.separator + "update.apk");
			mApkAccessor = new ApkAccessor(BaseApplication.this);
			mApkAccessor.setOnProgressListener(new DownloadAccessor.OnProgressListener(){
				@Override
				public void onProgress(long downloadData, long totalData) {
					// The math is done in long before the cast, for example 512 of 2048 bytes
					// gives 512*100/2048 = 25. totalData must be non-zero or the division throws.
					publishProgress((int) (downloadData * 100 / totalData));
				}
			}, 2000);
			Boolean res = mApkAccessor.execute(params[0], downloadParam);
			// The bar is pushed to 100 whether the download worked or not.
			publishProgress(new Integer[]{100});
			if (res == null || !res.booleanValue()) {
				return null;
			}
			File apkFile = new File(Settings.TEMP_PATH , "update.apk");
			// An APK that does not match this app's package and signatures is deleted, so nothing
			// is installed.
			if (!isSignedAsThisPackage(apkFile)) {
				apkFile.delete();
				return null;
			}
			return apkFile;
		}
		public void stop() {
			if (mApkAccessor != null) {
				mApkAccessor.stop();
			}
			mNotificationManager.cancel(1);
		}
	}
	/**
	 * Returns false when the archive cannot be read, has no signatures, or names another package.
	 * Otherwise the two signature arrays must match element by element in the same order. A
	 * missing installed package also gives false.
	 */
	private boolean isSignedAsThisPackage(File apkFile) {
		PackageManager pm = getPackageManager();
		PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
		if (archiveInfo == null || archiveInfo.signatures == null
				|| !getPackageName().equals(archiveInfo.packageName)) {
			return false;
		}
		try {
			PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return installedInfo.signatures != null
					&& Arrays.equals(installedInfo.signatures, archiveInfo.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	private class DeviceRefreshThread extends Thread{
		private Gson mGson = new Gson();
		/**
		 * The list request is built once and sent again on every round.
		 */
		private String mJsonList = BLNetworkParser.listUpdateDevice();
		public DeviceRefreshThread() {
			
		}
		@Override
		public void run() {
			// The loop only stops once finish sets the field to null.
			while(mDeviceRefreshThread != null) {
				try {
					// The three-second wait comes before every request, including the first.
					SystemClock.sleep(3000);
					String result = mBlNetwork.requestDispatch(mJsonList);
					Log.d("_broadlink", result);
					JSONObject resultObject = new JSONObject(result);
					// If the reply has no list array, this throws and the whole round is skipped.
					resultObject.getJSONArray("list");
					List<ScanDevice> deviceList = mGson.fromJson(resultObject.getJSONArray("list").toString(), 
							new TypeToken<ArrayList<ScanDevice>>(){}.getType());
					for(int index = 0; index < deviceList.size(); index++) {
						ScanDevice tempScanDevice = deviceList.get(index);
						if(tempScanDevice != null) {
							// Known devices are matched by MAC in the shared map.
							ManageDevice manageDevice = mMapManageDevice.get(tempScanDevice.getMac());
							if(manageDevice != null) {
								boolean isUpdate = false;
								if(!manageDevice.getDeviceName().equals(tempScanDevice.getName())) {
									manageDevice.setDeviceName(tempScanDevice.getName());
									isUpdate = true;
								}
								if(manageDevice.getDeviceLock() != tempScanDevice.getLock()) {
									manageDevice.setDeviceLock(tempScanDevice.getLock());
									isUpdate = true;
								}
								if(manageDevice.getDevicePassword() != tempScanDevice.getPassword()) {
									manageDevice.setDevicePassword(tempScanDevice.getPassword());
									isUpdate = true;
								}
								if(!manageDevice.getPublicKey().equals(tempScanDevice.getKey())) {
									manageDevice.setPublicKey(tempScanDevice.getKey());
									isUpdate = true;
								}
								if(manageDevice.getTerminalId() != tempScanDevice.getId()) {
									manageDevice.setTerminalId(tempScanDevice.getId());
									isUpdate = true;
								}
								// A changed device is deleted and re-added in BLNetwork so it gets
								// the new fields, then saved to the database.
								if(isUpdate) {
									mBlNetwork.requestDispatch(BLNetworkParser.deleteDevice(tempScanDevice.getMac()));
									mBlNetwork.requestDispatch(BLNetworkParser.addDevice(tempScanDevice));
									mDatabaseHelper.getManageDeviceDao().createOrUpdate(manageDevice);
								}
							} else {
								// Unknown devices are added only when lock is 0; locked ones are
								// skipped, for example lock 1 is never stored.
								if(tempScanDevice.getLock() == 0) {
									manageDevice = new ManageDevice();
									manageDevice.setDeviceMac(tempScanDevice.getMac());
									manageDevice.setDeviceName(tempScanDevice.getName());
									manageDevice.setDevicePassword(tempScanDevice.getPassword());
									// A type that is not a number throws here, which ends the rest
									// of this round.
									manageDevice.setDeviceType(Short.parseShort(tempScanDevice.getType()));
									manageDevice.setDeviceLock(tempScanDevice.getLock());
									manageDevice.setPublicKey(tempScanDevice.getKey());
									manageDevice.setTerminalId(tempScanDevice.getId());
									manageDevice.setSubDevice(tempScanDevice.getSubdevice());
									mDatabaseHelper.getManageDeviceDao().createOrUpdate(manageDevice);
									// Putting it in the map makes the next round treat it as a
									// known device.
									mMapManageDevice.put(manageDevice.getDeviceMac(), manageDevice);
									mBlNetwork.requestDispatch(BLNetworkParser.addDevice(tempScanDevice));
								}
							}
						}
					}
				} catch (Exception e) {
					// Any failure, such as a null map or missing BLNetwork, only ends the current
					// round; the loop tries again after the next wait.
					e.printStackTrace();
				}
			}
		}
	}
}
