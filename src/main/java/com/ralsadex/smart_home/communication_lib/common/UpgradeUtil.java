/*
 * Checks a server for newer versions of installed washer apps, downloads the new APK and opens the
 * system installer on it. doUpgrade builds AppInfo records for the installed packages it knows,
 * then checkUpgrade sends a QueryVersionInfo message over the XMPP connection from CommFac, parses
 * the reply into an UpgradeInfo and hands it to the caller's UpgradeCallBack. The caller may then
 * call download, which queues the file with DownloadManager in the upgrade folder of the app's
 * external files directory; downloadReceiver opens each finished file with an install intent. One
 * lazily created instance keeps the context, the DownloadManager and the pending download ids.
 */
package com.ralsadex.smart_home.communication_lib.common;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.ralsadex.smart_home.communication_lib.impl.XmppComm;
import com.ralsadex.smart_home.communication_lib.interfaces.CommFac;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

@SuppressLint("InlinedApi")
public class UpgradeUtil {
	private final String TAG = "UpgradeUtil";
	/**
	 * Created once by getInstance; the Context from that first call is used for every later call.
	 */
	private static UpgradeUtil upgrade;
	private DownloadManager downloadManager;
	/**
	 * Ids enqueued by download and not yet seen finished; whether it is empty decides when
	 * downloadReceiver is registered and unregistered.
	 */
	private HashSet<Long> downloadIds;
	private Context context;
	/**
	 * The LibConsts.UPGRADE_DIR subfolder of the app's external files directory; both download
	 * methods write here.
	 */
	private File downloadDir;
	private List<UpgradeInfo> infoList;

	public static interface  UpgradeCallBack {
		public void onNeedUpgrade(UpgradeInfo info);
	}

	public static UpgradeUtil getInstance(Context context) {
		if (upgrade == null) {
			upgrade = new UpgradeUtil(context);
		}
		return upgrade;
	}

	private UpgradeUtil(Context context) {

		Log.i(TAG,"UpgradeUtil");
		this.context = context;
		downloadIds = new HashSet<Long>();
		downloadManager = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);
		infoList = new ArrayList<UpgradeInfo>();
		File mainDir = context.getExternalFilesDir(null);
		downloadDir = new File(mainDir, LibConsts.UPGRADE_DIR);
		if (!downloadDir.exists()) {
			downloadDir.mkdir();
		}
		Log.i(TAG,"downloadDir : "+downloadDir.getAbsolutePath());
	}

	/**
	 * Queues an asynchronous download of the info's URL; the finished file is installed by
	 * downloadReceiver, not here.
	 */
	public void download(UpgradeInfo info) {
		DownloadManager.Request request = new DownloadManager.Request(
				Uri.parse(info.getDownloadURL()));
		request.setTitle(info.getDescription());
		request.setDescription(info.getDescription());

		String[] temp = info.getDownloadURL().split("/");
		// Relative to the external files root: a URL ending in /a/app.apk gives
		// "<UPGRADE_DIR>/app.apk", which resolves inside downloadDir.
		String path = downloadDir.getName()+File.separator+temp[temp.length - 1];
		request.setDestinationInExternalFilesDir(context, null,path);
		request.setVisibleInDownloadsUi(true);

		IntentFilter filter = new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// One registration serves every pending download; the last one completed ends it.
		if (downloadIds.isEmpty()) {
			context.registerReceiver(downloadReceiver, filter);
		}

		// The id is added after the registration check, so the set is empty exactly when the
		// receiver is not registered.
		long id = downloadManager.enqueue(request);
		downloadIds.add(id);
	}

	/**
	 * Blocking alternative to download: streams the URL into downloadDir on the calling thread and
	 * returns the absolute path, or null for null info or any I/O failure; it never opens the
	 * installer. Android refuses network access on the main thread, so call this from another
	 * thread.
	 */
	public String download1(UpgradeInfo info) {

		if (info == null) {
			return null;
		}
		String downloadURL = info.getDownloadURL();
		String[] temp = downloadURL.split("/");
		// Same naming as download, so an existing file with that name is overwritten.
		String path = downloadDir.getAbsolutePath()+File.separator+temp[temp.length - 1];
		File file = new File(path);

		InputStream is = null;
		FileOutputStream fos = null;

		try {
			URL url = new URL(downloadURL);
			is = url.openConnection().getInputStream();
			fos = new FileOutputStream(file);

			byte[] buffer = new byte[1024];
			int count = 0;
			count = is.read(buffer);
			while (count != -1) {
				fos.write(buffer, 0, count);
				count = is.read(buffer);
			}

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return path;
	}

	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			long downloadId = intent.getLongExtra(
					DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			// Completions whose id is not in downloadIds are ignored.
			if (downloadIds.contains(downloadId)) {
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(downloadId);
				// Filtering on STATUS_SUCCESSFUL gives an empty cursor for a failed download, so
				// its id stays in downloadIds and the receiver stays registered.
				query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);

				Cursor c = downloadManager.query(query);
				if (c.moveToFirst()) {
					// 下载文件路径
					String fileName = c
							.getString(c
									.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
					openFile(new File(fileName));
					downloadIds.remove(downloadId);
					// Unregisters only when the last pending id is gone, matching the single
					// registration in download.
					if (downloadIds.isEmpty()) {
						UpgradeUtil.this.context.unregisterReceiver(this);
					}
				}
				c.close();
			}
		}
	};

	private void deleteFile(File file) {
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (File temp : files) {
				deleteFile(temp);
			}
		}
		file.delete();
	}

	/**
	 * Does nothing if the file is missing; NEW_TASK is needed because context need not be an
	 * Activity.
	 */
	public void openFile(File file) {
		if (file.exists()) {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			context.startActivity(intent);
		}
	}

	@SuppressWarnings("unused")
	private AppInfo getPackageInfo(String path) {
		AppInfo app = null;
		PackageManager pm = context.getPackageManager();
		PackageInfo info = pm.getPackageArchiveInfo(path,
				PackageManager.GET_ACTIVITIES);
		if (info != null) {
			ApplicationInfo appInfo = info.applicationInfo;
			app = new AppInfo();
			app.appName = pm.getApplicationLabel(appInfo).toString();
			app.packName = appInfo.packageName;
			app.versionName = info.versionName;
			app.icon = pm.getApplicationIcon(appInfo);
		}
		return app;
	}

	private BroadcastReceiver installReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String packageName = intent.getData().getSchemeSpecificPart();
			Log.i(TAG, "packageName : " + packageName + " , has installed!");
		}
	};

	/**
	 * 使用PackageManager查询从而得到应用信息列表 infos
	 * 
	 * @param packNameList
	 * @return List<AppInfo>
	 */
	public List<UpgradeUtil.AppInfo> getAppInfo(List<String> packNameList) {
		// Builds an AppInfo for every installed package, then keeps only those that are both in
		// packNameList and known to getSoftwareTypeByPName; an installed g_washer package in the
		// list yields an entry with deviceType Washer_G.
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> packlist = pm
				.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		List<AppInfo> appinfos = new ArrayList<UpgradeUtil.AppInfo>();
		for (PackageInfo packinfo : packlist) {
			AppInfo app = new AppInfo();
			app.packName = packinfo.packageName;
			app.appName = packinfo.applicationInfo.loadLabel(pm).toString();
			app.icon = packinfo.applicationInfo.loadIcon(pm);
			app.versionName = packinfo.versionName;
			app.version = packinfo.versionCode;
			if (packNameList.contains(app.packName) && getSoftwareTypeByPName(app.packName) != null) {
				app.deviceType = getSoftwareTypeByPName(app.packName);
				appinfos.add(app);
				Log.i(TAG, app.toString());
			}
		}
		return appinfos;
	}

	/**
	 * deviceType holds the software type from getSoftwareTypeByPName and is sent as SoftwareType
	 * by checkUpgrade.
	 */
	public class AppInfo {
		public String appName;
		public String packName;
		public String versionName;
		public int version;
		public String deviceType;
		public Drawable icon;

		public String toString() {
			return "appName : " + appName + " , packName : " + packName
					+ " , versionName : " + versionName + " , version : "
					+ version;
		}
	}

	/**
	 * 
	 * do the upgrading for the app identify by the appInfo
	 * 
	 * @param appInfo
	 */
	public void doUpgrade(UpgradeCallBack cb,AppInfo appInfo) {
		// The given AppInfo must have deviceType and versionName set, since both go into the
		// query.
		checkUpgrade(appInfo, cb);
	}

	/**
	 * 从本地获取包名得到设备类型，然后查询upgrade信息
	 * @param packageNameList
	 */
	public void doUpgrade(UpgradeCallBack cb,List<String> packageNameList) {
		// A null list does nothing; the callback can fire once for each matching installed app.
		if (packageNameList != null) {
			List<AppInfo> appInfoList = this.getAppInfo(packageNameList);
			if (appInfoList != null) {
				for (AppInfo appInfo : appInfoList) {
					checkUpgrade(appInfo, cb);
				}
			}
		}
	}

	/**
	 * query the server for an update of the app identified by appInfo and pass
	 * the parsed UpgradeInfo to the callback
	 * 
	 * @param appInfo
	 * @param cb
	 */
	public void checkUpgrade(AppInfo appInfo, UpgradeCallBack cb) {
		XmppComm xmppComm = CommFac.getXmppConnection();

		// Values are inserted as raw text, so deviceType and versionName must contain no markup
		// characters; Washer_G with version 1.2 gives
		// <SoftwareType>Washer_G</SoftwareType><Version>1.2</Version>.
		String queryUpdate = "<msg msgid=\"QueryVersionInfo\" type=\"Notify\" "
				+ "seq=\"456\"><QueryVersionInfo><TerminalType>Phone</TerminalType>"
				+ "<OSType>Android</OSType><SoftwareType>"
				+ appInfo.deviceType + "</SoftwareType>"
				+ "<Version>" + appInfo.versionName + "</Version>"
				+ "</QueryVersionInfo></msg>";

		String res = xmppComm.sendMessageForResult(queryUpdate, null);
		UpgradeInfo info = null;
		Log.i(TAG,"checkUpgrade res : "+res);
		// A null or empty reply leaves info null, so the callback is not called.
		if (res != null && !res.equals("")) {
			info = parseResXml(res);
		}
		Log.i(TAG,"checkUpgrade info : "+info);
		// Any parsed reply reaches the callback, even one whose NeedUpdate is not "yes", so the
		// receiver must check that flag itself.
		if (info != null && cb!=null) {
			cb.onNeedUpgrade(info);
		}
	}

	/**
	 * 从软件包名称转化为软件服务器中的类型名
	 * 
	 * @param pName
	 * @return String
	 */
	private String getSoftwareTypeByPName(String pName) {
		// Maps the b_washer package to Washer_B and both G washer package names to Washer_G; any
		// other name, and null or blank input, gives null, which getAppInfo treats as unsupported.
		String softwareType = null;
		if (pName != null && !pName.trim().equals("")) {
			if (pName.equals("")) {
				softwareType = "AirCondition";
			} else if (pName.equals("")) {
				softwareType = "Refrigerator";
			} else if (pName.equals("com.ralsadex.smart_appliances.phone.b_washer")) {
				softwareType = "Washer_B";
			} else if (pName.equals("com.ralsadex.smart_appliances.phone.g_washer")) {
				softwareType = "Washer_G";
			} else if (pName.equals("com.ralsadex.smart_appliances_forGWasher")) {
				softwareType = "Washer_G";
			} else if (pName.equals("")) {
				softwareType = "";
			}
		}
		return softwareType;
	}

	/**
	 * 
	 * @param resXml
	 * @return UpgradeInfo,返回一个解析得到的UpgradeInfo对象
	 */
	public UpgradeInfo parseResXml(String resXml) {
		// Fields are filled from the text of elements by name, wherever they sit;
		// <NeedUpdate>yes</NeedUpdate> sets the flag true and any other text sets it false.
		// Missing elements leave their fields unset, and a parse or read error returns null.
		UpgradeInfo info = null;
		try {

			XmlPullParser parser = XmlPullParserFactory.newInstance()
					.newPullParser();
			parser.setFeature(
					"http://xmlpull.org/v1/doc/features.html#process-namespaces",
					true);
			// 获取输入
			parser.setInput(new ByteArrayInputStream(resXml.getBytes()), "UTF-8");

			// 获取事件
			int eventType = parser.next();
			String tmp = "";
			// Created before the first event, so a well-formed reply with none of the expected
			// tags still gives a non-null, empty UpgradeInfo that checkUpgrade passes to the
			// callback.
			info = new UpgradeInfo();
			while (true) {
				if (eventType == XmlPullParser.START_TAG) {
					// As in ParselUtil.parse1, tmp is cleared at each end tag, so only text before
					// an element's first child is read.
					tmp = parser.getName();
				} else if (eventType == XmlPullParser.END_TAG) {
					tmp = "";
				} else if (eventType == XmlPullParser.TEXT) {
					String text = parser.getText();
					if (text != null && !text.equals("")) {
						if (tmp.equals("SoftwareType")) {
							info.setSoftwareType(text);
						} else if (tmp.equals("NeedUpdate")) {
							info.setNeedUpdate(text.equals("yes"));
						} else if (tmp.equals("Version")) {
							info.setVersion(text);
						} else if (tmp.equals("CompactVersion")) {
							info.setCompactVersion(text);
						} else if (tmp.equals("Description")) {
							info.setDescription(text);
						} else if (tmp.equals("DownloadURL")) {
							info.setDownloadURL(text);
						} else if (tmp.equals("Date")) {
							info.setDate(text);
						}
					}
				} else if (eventType == XmlPullParser.END_DOCUMENT) {
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			info = null;
		} catch (IOException e) {
			e.printStackTrace();
			info = null;
		}
		return info;
	}
}
