/*
 * Ties the camera's lifetime to the preview surface: the camera opens when the surface is created
 * and is released when the surface is destroyed, when the screen pauses, or once a code has been
 * read. Every preview frame is decoded in the callback until one succeeds. closeCamera may run
 * several times, because its null check turns every call after the first into a no-op.
 */
package com.ralsadex.export.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ralsadex.export.R;

/**
 * Shows the camera preview and decodes its frames until one holds a QR code; then it finishes
 * with RESULT_OK and the code's text in the extra "INTENT_ACTION". Back gives RESULT_CANCELED.
 */
public class QRCaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private Camera mCamera;
	private QRCodeReader mReader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scan_qr_layout);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// If opening the camera or starting the preview fails, the partly opened camera is
			// released, and the screen stays without a preview.
			mCamera = Camera.open();
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
		} catch (Exception e) {
			Log.e("_broadlink", "camera not opened", e);
			closeCamera();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		closeCamera();
	}

	@Override
	protected void onPause() {
		super.onPause();
		closeCamera();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The frame's luminance plane is read at the preview size, with the whole frame as the
		// crop area and no horizontal mirroring.
		Camera.Size size = camera.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
				0, 0, size.width, size.height, false);
		try {
			Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			setResult(RESULT_OK, new Intent().putExtra("INTENT_ACTION", result.getText()));
			// The camera is closed before finish, so no further frames are decoded once the result
			// is set.
			closeCamera();
			finish();
		} catch (Exception e) {
			// No QR code in this frame: wait for the next one.
			mReader.reset();
		}
	}

	private void closeCamera() {
		if (mCamera != null) {
			// The callback is removed before the preview stops, so no frame reaches onPreviewFrame
			// after release; nulling mCamera makes repeated calls no-ops.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
}
