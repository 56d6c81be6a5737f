package com.ralsadex.export;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ralsadex.export.account.AccountManager;
import com.ralsadex.export.tcldata.parse.TclDeviceSendTool;
import com.ralsadex.smart_home.communication_lib.IPushService;
import com.ralsadex.smart_home.communication_lib.ISmartHomeService;
import com.ralsadex.smart_home.communication_lib.SmartHomeService;
import com.ralsadex.smart_home.communication_lib.TCLMessage;
import com.ralsadex.smart_home.communication_lib.common.ApkManager;
import com.ralsadex.smart_home.communication_lib.common.UpgradeInfo;
import com.ralsadex.smart_home.communication_lib.common.UpgradeUtil;
import com.ralsadex.smart_home.communication_lib.impl.HttpCommunicationImpl;
import com.ralsadex.smart_home.communication_lib.impl.UdpComm;
import com.ralsadex.smart_home.communication_lib.interfaces.CommFac;
import com.ralsadex.smart_home.communication_lib.sound.SpeechRecognizerUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Calls once each public call of the app and its library that no screen reaches, as a caller
 * would, and prints what comes back. Not a test (surefire skips it); with the TCL stand-in
 * running: mvn -q test -Dtest=LibraryExample [-Dexample.email=...] [-Dexample.version=...]
 * [-Diflytek.heard=...].
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

	@Test
	public void run() throws Exception {
		final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
		TestSupport.connectWifi();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The activity class comes from the package's launch intent rather than a named class, and
		// setup takes it through create, start and resume as a real launch would.
		Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
		System.out.println("the launcher opens: " + shadowOf(app).getNextStartedActivity());
		// Waits up to 20000 ms for both conditions at once; the device taken further down is read
		// from this map, so it must be non-empty here.
		TestSupport.await("cloud login and LAN devices", () -> AccountManager.isLogin() && !UdpComm.getInstance().getDevices().isEmpty(), 20000);

		// The service, bound as a caller binds it: the host creates it and hands on its binder.
		ISmartHomeService service = ISmartHomeService.Stub.asInterface(
				Robolectric.buildService(SmartHomeService.class).create().get().onBind(new Intent()));
		// The receiver appends the Message extra of every matching broadcast; only index 0 is
		// printed, after the wait for a first reply.
		final List<String> replies = new ArrayList<String>();
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				replies.add(intent.getStringExtra("Message"));
			}
		}, new IntentFilter("com.ralsadex.udp.UDP_NOTIFY_RECEIVER"));
		// Takes whichever device the map yields first, so with several devices on the LAN the
		// target is not fixed.
		CommFac.currDevice = UdpComm.getInstance().getDevices().values().iterator().next();
		TCLMessage query = new TCLMessage();
		query.setXmppReqMessage(TclDeviceSendTool.queryStatus(1));
		service.send(query);
		TestSupport.await("the device's reply", () -> !replies.isEmpty(), 5000);
		System.out.println("service send (status query to " + CommFac.currDevice.getDeviceId() + "): " + replies.get(0));
		service.regeistePush(new IPushService.Stub() {
			public void pushCallBack(Map map) {
				System.out.println("push: " + map);
			}
		});
		// regeistePush keeps the callback in the static SmartHomeService.pushService; printing
		// that field shows whether the call took.
		System.out.println("service regeistePush: " + SmartHomeService.pushService);
		System.out.println("service getSharedPreferences(user): " + service.getSharedPreferences("user"));

		String user = AccountManager.getLoginUserName();
		String email = System.getProperty("example.email", "auto@vendor.example");
		// The given or default address is tried first, then a second address; a null result is
		// printed as null rather than dereferenced.
		for (String address : new String[] { email, "other@vendor.example" }) {
			HttpCommunicationImpl.FindPWDResult found = HttpCommunicationImpl.getInstance().findPwd(user, address);
			System.out.println("findPwd(" + user + ", " + address + "): " + (found == null ? null : found.status + " " + found.info));
		}

		UpgradeUtil upgrade = UpgradeUtil.getInstance(app);
		// AppInfo is an inner class, so it is built through the UpgradeUtil instance it belongs
		// to.
		UpgradeUtil.AppInfo own = upgrade.new AppInfo();
		own.deviceType = "AirCondition";
		own.versionName = System.getProperty("example.version", "1.0.0");
		// One-element array, because the anonymous callback can only write to a captured final
		// reference.
		final UpgradeInfo[] answer = new UpgradeInfo[1];
		upgrade.doUpgrade(new UpgradeUtil.UpgradeCallBack() {
			public void onNeedUpgrade(UpgradeInfo info) {
				answer[0] = info;
			}
		}, own);
		// Read as soon as doUpgrade returns, so only a callback made before that return is seen
		// here.
		UpgradeInfo info = answer[0];
		System.out.println("doUpgrade(" + own.versionName + "): " + (info == null ? null
				: "\"" + info.getDescription() + "\" at " + info.getDownloadURL()));
		// Every download and update step needs the offered UpgradeInfo, so all of them are skipped
		// when none came back.
		if (info != null) {
			File file = new File(upgrade.download1(info));
			System.out.println("download1: " + file + ", " + file.length() + " bytes");
			upgrade.openFile(file);
			// openFile is seen as the next activity the shadowed application started; its action,
			// data and type show which viewer it asks for.
			Intent view = shadowOf(app).getNextStartedActivity();
			System.out.println("openFile asks for: " + view.getAction() + " of " + view.getData() + " (" + view.getType() + ")");
			upgrade.download(info);
			System.out.println("download: queued with the download manager");

			app.updateApk(info.getDownloadURL());
			// The update is over once mUpdateTask is null again; no started install activity
			// afterwards is printed as a refusal.
			TestSupport.await("the update", () -> app.mUpdateTask == null, 20000);
			Intent install = shadowOf(app).getNextStartedActivity();
			System.out.println("updateApk: " + (install == null ? "refused (not signed as this app)" : "installs " + install.getData()));
			app.stopUpdate();
			System.out.println("stopUpdate: " + (app.mUpdateTask == null ? "no download running" : app.mUpdateTask));
		}

		System.out.println("doCheckApkInstall(WASHER_G): " + ApkManager.doCheckApkInstall(app, ApkManager.WASHER_G));

		final List<Object> heard = new ArrayList<Object>();
		SpeechRecognizerUtil speech = new SpeechRecognizerUtil(app, new SpeechRecognizerUtil.CallBack() {
			public void onResult(String result) {
				heard.add("result " + result);
			}

			public void onError(int errorCode) {
				heard.add("error " + errorCode);
			}
		});
		System.out.println("speech start: " + speech.start());
		// Recognition answers asynchronously through onResult or onError; whichever comes first is
		// printed.
		TestSupport.await("speech", () -> !heard.isEmpty(), 10000);
		System.out.println("speech: " + heard.get(0));
		// Recognition is stopped and released before the application finishes.
		speech.stop();
		speech.doDestroy();
		app.finish();
	}
}
