/*
 * Tests, under Robolectric, the library entry points that no screen of the app reaches: the
 * service binder, in-app update, upgrade download, package lookup, password reset, speech
 * recognition, crash handling and the bitmap helper. Tests that need the network start a
 * TclStandIn holding one LAN air-conditioner, and @After logs the cloud session out before
 * stopping it. The helpers listen and heard turn broadcasts into lists and lists into wait
 * conditions, and crash runs a failing thread under a handler the test installs. Shared static
 * state that a test depends on, such as the device map, the UpgradeUtil singleton and the crash
 * SDK's handler, is reset by that test itself.
 */
package com.ralsadex.export;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.ralsadex.export.common.BitMapHelpUnit;
import com.ralsadex.export.common.CrashHandler;
import com.ralsadex.export.common.Settings;
import com.ralsadex.export.tcldata.parse.TclDeviceSendTool;
import com.ralsadex.smart_home.communication_lib.IPushService;
import com.ralsadex.smart_home.communication_lib.ISmartHomeService;
import com.ralsadex.smart_home.communication_lib.SmartHomeService;
import com.ralsadex.smart_home.communication_lib.TCLMessage;
import com.ralsadex.smart_home.communication_lib.common.ApkManager;
import com.ralsadex.smart_home.communication_lib.common.UpgradeInfo;
import com.ralsadex.smart_home.communication_lib.common.UpgradeUtil;
import com.ralsadex.smart_home.communication_lib.impl.HttpCommunicationImpl;
import com.ralsadex.smart_home.communication_lib.impl.UDPDevice;
import com.ralsadex.smart_home.communication_lib.impl.UdpComm;
import com.ralsadex.smart_home.communication_lib.impl.XmppComm;
import com.ralsadex.smart_home.communication_lib.interfaces.CommFac;
import com.ralsadex.smart_home.communication_lib.sound.SpeechRecognizerUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.tcl.TclStandIn;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest extends TestSupport {
	private static final String UPDATE_URL = "http://127.0.0.1:8085/files/tcl_ac_upgrade.apk";
	private TclStandIn mStandIn;

	private void startStandIn() throws Exception {
		mStandIn = new TclStandIn();
		mStandIn.driftSeconds = 0;
		// This device id is the key the binder test waits for in UdpComm's device map.
		mStandIn.addDevice("a0b1c2d3e401", "aircond", "Living room", "lan");
		mStandIn.start();
	}

	@After
	public void stopStandIn() {
		// The app's cloud session ends before its cloud goes, so that none is left for the next test.
		XmppComm.getInstance().login(null, null, null); // drops a pending reconnect
		XmppComm.getInstance().logout();
		if (mStandIn != null) {
			mStandIn.stop();
		}
	}

	/** The broadcasts of an action that the app sends from now on. */
	private static List<Intent> listen(String action) {
		final List<Intent> heard = new ArrayList<Intent>();
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, new IntentFilter(action));
		return heard;
	}

	private static Callable<Boolean> heard(final List<?> list) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// True once anything has arrived; passed to await, which polls it.
				return !list.isEmpty();
			}
		};
	}

	@Test
	public void serviceBinderSendsToTheCurrentDevice() throws Exception {
		// Cleared first, so that a device left from an earlier test cannot satisfy the wait below.
		UDPDevice.devicesMap.clear();
		startStandIn();
		launch();
		await("LAN device", new Callable<Boolean>() {
			public Boolean call() {
				return UdpComm.getInstance().getDevices().containsKey("a0b1c2d3e401");
			}
		}, 10000);
		ISmartHomeService service = ISmartHomeService.Stub.asInterface(
				Robolectric.buildService(SmartHomeService.class).create().get().onBind(new Intent()));
		TCLMessage message = new TCLMessage();
		message.setXmppReqMessage(TclDeviceSendTool.queryStatus(1));
		message.putReqParamInt("seq", 1);

		// With no current device, send is expected to broadcast XMPP_ERROR_CLOSED and
		// sendForResult to answer with an empty string.
		CommFac.currDevice = null;
		List<Intent> closed = listen("com.ralsadex.xmpp.XMPP_ERROR_CLOSED");
		service.send(message);
		await("no device", heard(closed), 5000);
		assertEquals("", service.sendForResult(message).getXmppResMessage());

		CommFac.currDevice = UdpComm.getInstance().getDevices().get("a0b1c2d3e401");
		List<Intent> replies = listen("com.ralsadex.udp.UDP_NOTIFY_RECEIVER");
		service.send(message);
		await("reply", heard(replies), 5000);
		assertTrue(replies.get(0).getStringExtra("Message").contains("statusUpdateMsg"));
		assertTrue(service.sendForResult(message).getXmppResMessage().contains("statusUpdateMsg"));
		CommFac.currDevice.setFreindName("Lounge");
		await("renamed", new Callable<Boolean>() {
			public Boolean call() {
				return "Lounge".equals(mStandIn.device("a0b1c2d3e401").getName());
			}
		}, 5000);

		IPushService push = new IPushService.Stub() {
			public void pushCallBack(Map map) {
			}
		};
		service.regeistePush(push);
		assertSame(push, SmartHomeService.pushService);
		// service.getSharedPreferences reads keys from the SMART_HOME_SHARED_PREF file; commit
		// writes synchronously, so the value is there before the read.
		RuntimeEnvironment.getApplication().getSharedPreferences("SMART_HOME_SHARED_PREF", 0).edit().putString("user", "u1").commit();
		assertEquals("u1", service.getSharedPreferences("user"));
	}

	@Test
	public void appUpdateRefusesAFileNotSignedAsThisApp() throws Exception {
		startStandIn();
		launch();
		final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first call starts a task and posts notification id 1 built from notification_layout.
		app.updateApk(UPDATE_URL);
		BaseApplication.UpdateTask running = app.mUpdateTask;
		assertEquals(R.layout.notification_layout, shadowOf(notifications).getNotification(1).contentView.getLayoutId());
		// A second call while a download runs keeps the running task instead of starting another.
		app.updateApk(UPDATE_URL);
		assertSame(running, app.mUpdateTask);
		await("download done", new Callable<Boolean>() {
			public Boolean call() {
				return app.mUpdateTask == null;
			}
		}, 10000);
		// Once the download of a file not signed as this app is done, the file is gone, no
		// installer is started and the notification is removed.
		assertFalse(new File(Settings.TEMP_PATH, "update.apk").exists());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(shadowOf(notifications).getNotification(1));

		// Stopping right after a start clears both the task and its notification.
		app.updateApk(UPDATE_URL);
		app.stopUpdate();
		assertNull(app.mUpdateTask);
		assertNull(shadowOf(notifications).getNotification(1));
	}

	@Test
	public void upgradeDownloadsAndOpensTheFile() throws Exception {
		startStandIn();
		// Clears the singleton so getInstance builds it with this test's application.
		setStatic(UpgradeUtil.class, "upgrade", null);
		Application app = RuntimeEnvironment.getApplication();
		UpgradeUtil upgrade = UpgradeUtil.getInstance(app);
		// The newlines and indentation between elements must not end up in the values: the
		// description is exactly "New" and the URL exactly UPDATE_URL.
		UpgradeInfo laidOut = upgrade.parseResXml("<msg><VersionInfo>\n  <Description>New</Description>\n  <DownloadURL>" + UPDATE_URL + "</DownloadURL>\n</VersionInfo></msg>");
		assertEquals("New " + UPDATE_URL, laidOut.getDescription() + " " + laidOut.getDownloadURL());
		UpgradeInfo info = new UpgradeInfo();
		info.setDownloadURL(UPDATE_URL);
		info.setDescription("update");
		File file = new File(upgrade.download1(info));
		assertArrayEquals(Files.readAllBytes(new File("stubs/tcl/files/tcl_ac_upgrade.apk").toPath()), Files.readAllBytes(file.toPath()));
		upgrade.openFile(file);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(file.getPath(), install.getData().getPath());

		// download hands the URL to the system DownloadManager as exactly one request, instead of
		// fetching it itself like download1.
		upgrade.download(info);
		DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(downloads).getRequestCount());
		assertEquals(UPDATE_URL, shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
	}

	@Test
	public void apkManagerFindsInstalledApps() {
		Application app = RuntimeEnvironment.getApplication();
		// The shadowed package manager starts without the washer package, so the lookup first
		// fails and succeeds only after installPackage.
		assertFalse(ApkManager.doCheckApkInstall(app, ApkManager.WASHER_G));
		PackageInfo washer = new PackageInfo();
		washer.packageName = "com.ralsadex.smart_appliances.phone.g_washer";
		shadowOf(app.getPackageManager()).installPackage(washer);
		assertTrue(ApkManager.doCheckApkInstall(app, ApkManager.WASHER_G));
		// The app ships no such package among its assets: nothing to install.
		ApkManager.copyPackage(app, "washer.apk");
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void passwordResetAsksTheAccountService() throws Exception {
		startStandIn();
		launch();
		await("account registered and logged in", new Callable<Boolean>() {
			public Boolean call() {
				return XmppComm.getInstance().isLogin();
			}
		}, 10000);
		HttpCommunicationImpl http = HttpCommunicationImpl.getInstance();
		// Status 1 for the address registered with the account, 0 for any other address.
		assertEquals(1, http.findPwd("020000aabbcc", "auto@vendor.example").status);
		assertEquals(0, http.findPwd("020000aabbcc", "other@vendor.example").status);
		stopStandIn();
		mStandIn = null;
		assertNull(http.findPwd("020000aabbcc", "auto@vendor.example"));
	}

	@Test
	public void speechRecognizerAnswersWhatItHears() throws Exception {
		final List<Object> results = new ArrayList<Object>();
		SpeechRecognizerUtil speech = new SpeechRecognizerUtil(RuntimeEnvironment.getApplication(), new SpeechRecognizerUtil.CallBack() {
			public void onResult(String result) {
				results.add(result);
			}

			public void onError(int errorCode) {
				results.add(errorCode);
			}
		});
		// The system property sets the text that recognition will hear; it is cleared in finally
		// so the second start hears nothing, even if the first fails.
		System.setProperty("iflytek.heard", "turn on the air conditioner");
		try {
			assertTrue(speech.start());
			await("result", heard(results), 5000);
		} finally {
			System.clearProperty("iflytek.heard");
		}
		assertEquals("turn on the air conditioner", results.remove(0));
		// Index 0 was removed above, so results.get(0) below is the outcome of this second start,
		// which must be the NO_RESULT error code.
		assertTrue(speech.start());
		await("nothing heard", heard(results), 8000);
		assertEquals(SpeechRecognizerUtil.NO_RESULT, results.get(0));
		speech.stop();
		speech.doDestroy();
	}

	/** Crashes a thread; gives what the handler before the tested one got. */
	private static List<Throwable> crash(Runnable install) throws Exception {
		final List<Throwable> handedOn = new ArrayList<Throwable>();
		final Thread thread = new Thread() {
			public void run() {
				throw new IllegalStateException("boom");
			}
		};
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				// Threads left over from earlier tests may fail meanwhile: only this one counts.
				if (t == thread) {
					handedOn.add(e);
				}
			}
		});
		install.run();
		thread.start();
		thread.join();
		Thread.setDefaultUncaughtExceptionHandler(null);
		return handedOn;
	}

	@Test
	public void crashHandlerLogsTheCrashAndHandsItOn() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		List<Throwable> handedOn = crash(new Runnable() {
			public void run() {
				// init is the install step, run while the recording handler is still the default.
				CrashHandler.getInstance().init(app);
			}
		});
		assertEquals("boom", handedOn.get(0).getMessage());
		// The handler's log, named CrashHandler.LOG_FILE under Settings.BASE_PATH, must hold the
		// exception class and message.
		String log = new String(Files.readAllBytes(new File(Settings.BASE_PATH, CrashHandler.LOG_FILE).toPath()), "UTF-8");
		assertTrue(log, log.contains("IllegalStateException: boom"));
	}

	/** Crashes a thread under the crash-report SDK's handler, installed as the SDK's own start does. */
	private static List<Throwable> crashUnderReportSdk(final Application app) throws Exception {
		// The SDK keeps one handler a process: this test's process starts anew.
		setStatic(com.testin.agent.a.d.class, "b", null);
		return crash(() -> Thread.setDefaultUncaughtExceptionHandler(com.testin.agent.a.d.a(app)));
	}

	@Test
	public void crashReportSdkStoresTheReportAndHandsItOn() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		List<Throwable> handedOn = crashUnderReportSdk(app);
		assertEquals("boom", handedOn.get(0).getMessage());
		// Exactly one stored report, holding the crash message, is expected when no report server
		// is set.
		File[] reports = com.testin.agent.e.a.a(app).listFiles();
		assertEquals(1, reports.length);
		assertTrue(new String(Files.readAllBytes(reports[0].toPath()), "UTF-8").contains("boom"));
	}

	@Test
	public void crashReportSdkPostsTheCrashToTheReportServer() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final List<String> posted = new ArrayList<String>();
		// Port 0 lets the system pick a free port, which is passed on to the SDK through the
		// testin.url property.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/cpi/crash", exchange -> {
			posted.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			// Every post gets status 200 and a fixed JSON body, whose length is declared in the
			// headers before it is written.
			byte[] answer = "{\"en\": 0}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		System.setProperty("testin.url", "http://127.0.0.1:" + server.getAddress().getPort());
		try {
			crashUnderReportSdk(app);
		} finally {
			// Cleared and stopped in finally, so a failed crash run leaves neither the property
			// nor the server behind.
			System.clearProperty("testin.url");
			server.stop(0);
		}
		assertTrue(posted.toString(), posted.get(0).contains("boom"));
		File[] stored = com.testin.agent.e.a.a(app).listFiles();
		// After a successful post nothing is left stored: the reports directory is missing or
		// empty.
		assertTrue(stored == null || stored.length == 0);
	}

	@Test
	public void bitmapHelperKeepsOneImageLoader() {
		Application app = RuntimeEnvironment.getApplication();
		assertNotNull(BitMapHelpUnit.getBitmapUtils(app));
		// Repeated calls must return the same instance.
		assertSame(BitMapHelpUnit.getBitmapUtils(app), BitMapHelpUnit.getBitmapUtils(app));
	}
}
