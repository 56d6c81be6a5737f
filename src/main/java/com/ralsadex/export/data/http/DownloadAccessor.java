/*
 * Streams a URL's body into a temporary file while reporting progress, and moves it to the save
 * path only after the whole body has been read, so the save path never holds a partial file. stop
 * sets a volatile flag that the read loop checks before each read. Every failure path deletes the
 * temp file, hands the cause to onException and answers false. The progress listener is called on
 * the thread that runs execute.
 */
package com.ralsadex.export.data.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL to the temp path of a DownloadParameter, then moves it to the save path.
 * Runs on the calling thread: call it off the UI thread.
 */
public class DownloadAccessor {
	protected Context mContext;
	protected Handler mHandler = new Handler(Looper.getMainLooper());
	private OnProgressListener mProgressListener;
	private long mProgressInterval;
	/**
	 * Volatile, so a stop called on another thread is seen by the read loop. It is never cleared,
	 * so after stop every later execute on this object returns false.
	 */
	private volatile boolean mStopped;

	public interface OnProgressListener {
		void onProgress(long downloadData, long totalData);
	}

	public DownloadAccessor(Context context) {
		mContext = context;
	}

	/**
	 * The listener hears the progress at most once every intervalMs, and once at the end.
	 */
	public void setOnProgressListener(OnProgressListener listener, long intervalMs) {
		mProgressListener = listener;
		mProgressInterval = intervalMs;
	}

	/**
	 * True when the whole file is at the save path; false when the download failed or was
	 * stopped, which leaves no file behind.
	 */
	public Boolean execute(String url, DownloadParameter param) {
		File temp = new File(param.getTempFilePath());
		File save = new File(param.getSaveFilePath());
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Timeouts are 15 s to connect and 30 s for each read; a timeout lands in the catch,
			// and execute returns false.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
			}
			// getContentLength gives -1 when the server sends no length; progress is then reported
			// only once, at the end.
			long total = conn.getContentLength();
			temp.getParentFile().mkdirs();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			long done = 0;
			long lastReport = SystemClock.uptimeMillis();
			try {
				byte[] buffer = new byte[8192];
				int len;
				// The flag is checked before each read, so a stop ends the loop after the current
				// buffer has been written.
				while (!mStopped && (len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
					done += len;
					// For example, with a 500 ms interval and a read arriving every 100 ms, about
					// every fifth read is reported.
					if (mProgressListener != null && total > 0
							&& SystemClock.uptimeMillis() - lastReport >= mProgressInterval) {
						lastReport = SystemClock.uptimeMillis();
						mProgressListener.onProgress(done, total);
					}
				}
			} finally {
				in.close();
				out.close();
			}
			if (mStopped) {
				temp.delete();
				return false;
			}
			if (mProgressListener != null) {
				// The final report always comes; with an unknown length, total is replaced by done
				// (for example 2048 of 2048), so the listener sees completion.
				mProgressListener.onProgress(done, total > 0 ? total : done);
			}
			save.getParentFile().mkdirs();
			// Any earlier file at the save path is removed so that the rename replaces it; if the
			// rename still fails, the catch deletes the temp file.
			save.delete();
			if (!temp.renameTo(save)) {
				throw new IOException("cannot move " + temp + " to " + save);
			}
			return true;
		} catch (Exception e) {
			// HTTP errors, timeouts and a failed rename all end here alike: the temp file is
			// removed, the subclass hook gets the cause, and the connection is still closed in
			// finally.
			temp.delete();
			onException(e);
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Called with the failure of a download; subclasses report it.
	 */
	protected void onException(Exception e) {
		e.printStackTrace();
	}

	/**
	 * Ends a running download: execute then answers false.
	 */
	public void stop() {
		mStopped = true;
	}
}
