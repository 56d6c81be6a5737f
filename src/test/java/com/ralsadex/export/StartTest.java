/*
 * Tests app start and company activation under Robolectric against a CompanyInfoServer that is
 * started once for the whole class. launch returns the activity the start screen goes on to: the
 * activation screen while no company is stored, the device list once one is. Activation is tried
 * with a typed code, with an empty or unknown code, and with a QR code read from a simulated
 * camera preview frame. open, await, awaitToast and string come from TestSupport and are shared by
 * all tests.
 */
package com.ralsadex.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ralsadex.export.activity.DeviceListActivity;
import com.ralsadex.export.activity.QRCaptureActivity;
import com.ralsadex.export.activity.StartScanQrActivity;
import com.ralsadex.export.common.Settings;
import com.ralsadex.export.db.data.CompanyInfo;
import com.ralsadex.export.db.data.ManageDevice;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import standin.company.CompanyInfoServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends TestSupport {
	private static CompanyInfoServer sServer = new CompanyInfoServer();

	@BeforeClass
	public static void startServer() throws Exception {
		// The port of setting companyinfo.url in the pom.
		sServer.start(18089);
	}

	@AfterClass
	public static void stopServer() {
		sServer.stop();
	}

	@Test
	public void startWithoutCompanyOpensActivation() {
		Intent next = launch();
		assertEquals(StartScanQrActivity.class.getName(), next.getComponent().getClassName());
		assertNotNull(BaseApplication.mMapManageDevice);
		assertNotNull(BaseApplication.mMapTclOwnDevice);
	}

	@Test
	public void startWithCompanyListsAdoptedDevices() throws Exception {
		// A first start makes the database; the stored company makes later starts skip activation.
		launch();
		CompanyInfo info = new CompanyInfo();
		info.setCompanyCode("DEMO2024");
		// The company row is written directly through the DAO, without the activation screen.
		BaseApplication.mDatabaseHelper.getCompanyInfoDao().create(info);
		Intent next = launch();
		assertEquals(DeviceListActivity.class.getName(), next.getComponent().getClassName());
		final ListView list = (ListView) open(DeviceListActivity.class, next).findViewById(R.id.lv_device_list);
		await("adopted devices listed", new Callable<Boolean>() {
			public Boolean call() {
				// Polls until the list shows four adopted devices, waiting at most 10000 ms.
				return list.getAdapter().getCount() == 4;
			}
		}, 10000);
		// The locked device on the LAN is not adopted.
		assertNull(BaseApplication.mMapManageDevice.get("02:00:a0:10:00:02"));
		// The stored row is looked up by the device's address and must keep the name it was
		// adopted with.
		ManageDevice stored = BaseApplication.mDatabaseHelper.getManageDeviceDao().queryForId("02:00:a0:10:00:01");
		assertEquals("Living room", stored.getDeviceName());
	}

	@Test
	public void activationByCodeStoresCompanyAndOpensList() throws Exception {
		launch();
		StartScanQrActivity activity = open(StartScanQrActivity.class, null);
		((EditText) activity.findViewById(R.id.verification_code)).setText("DEMO2024");
		activity.findViewById(R.id.btn_activation).performClick();
		// The success toast is awaited first, since activation finishes asynchronously before the
		// next activity is started.
		awaitToast(string(R.string.activation_success), 10000);
		assertEquals(DeviceListActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Demo Climate Co.", BaseApplication.mDatabaseHelper.getCompanyInfoDao().queryForId("DEMO2024").getCompanyName());
		// Each of the three company images must have been written under Settings.COMPANY_INFO with
		// non-zero length.
		for (String name : new String[] {"aboutIcon.png", "loading_640x960.png", "back_640x960.png"}) {
			assertTrue(name, new File(Settings.COMPANY_INFO, name).length() > 0);
		}
	}

	@Test
	public void activationRefusesUnknownAndEmptyCodes() throws Exception {
		launch();
		StartScanQrActivity activity = open(StartScanQrActivity.class, null);
		// An empty code is refused with a toast, awaited for only 1000 ms.
		activity.findViewById(R.id.btn_activation).performClick();
		awaitToast(string(R.string.input_verification_code_activation), 1000);
		((EditText) activity.findViewById(R.id.verification_code)).setText("NOSUCHCODE");
		activity.findViewById(R.id.btn_activation).performClick();
		// An unknown code ends in download_fail and leaves no company row.
		awaitToast(string(R.string.download_fail), 10000);
		assertEquals(0, BaseApplication.mDatabaseHelper.getCompanyInfoDao().countOf());
	}

	@Test
	public void activationByQrCode() throws Exception {
		launch();
		StartScanQrActivity start = open(StartScanQrActivity.class, null);
		start.findViewById(R.id.scan_activation).performClick();
		Intent scan = shadowOf(start).getNextStartedActivity();
		QRCaptureActivity capture = open(QRCaptureActivity.class, scan);
		SurfaceView preview = (SurfaceView) capture.findViewById(R.id.preview_view);
		// The fake holder reports no surface by itself, so surfaceCreated is invoked on every
		// callback registered on it.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		// mCamera is private, so the activity's camera is read by reflection to feed it frames.
		Field field = QRCaptureActivity.class.getDeclaredField("mCamera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(capture);
		Camera.Size size = camera.getParameters().getPreviewSize();
		// An all-zero frame of NV21 size, width times height times 3/2 (640x480 gives 460800
		// bytes), holds no code, so the activity must keep running.
		shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
		assertTrue(!capture.isFinishing());
		// A frame holding the code finishes the activity with RESULT_OK and the decoded text in
		// the INTENT_ACTION extra.
		shadowOf(camera).invokePreviewCallback(qrFrame("DEMO2024", size.width, size.height));
		assertTrue(capture.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		Intent result = shadowOf(capture).getResultIntent();
		assertEquals("DEMO2024", result.getStringExtra("INTENT_ACTION"));

		// Hands the capture result back to the start screen as the system would, which starts
		// activation with the scanned code.
		shadowOf(start).receiveResult(scan, Activity.RESULT_OK, result);
		awaitToast(string(R.string.activation_success), 10000);
	}

	/** A camera preview frame (NV21) showing a QR code of text. */
	private static byte[] qrFrame(String text, int width, int height) throws Exception {
		// Encodes the code across the whole frame, so the matrix has exactly the preview's width
		// and height.
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
		byte[] frame = new byte[width * height * 3 / 2];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Only the luma plane is written, 0 for a dark module and 255 for a light one; the
				// chroma half stays zero, so a 640x480 frame fills its first 307200 bytes.
				frame[y * width + x] = (byte) (matrix.get(x, y) ? 0 : 255);
			}
		}
		return frame;
	}
}
