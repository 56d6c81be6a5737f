/*
 * Drops every click that comes less than 800 ms after the last click that passed.
 */
package com.ralsadex.export.view;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that passes on one click and swallows the clicks that follow it too soon.
 */
public abstract class OnSingleClickListener implements View.OnClickListener {
	private static final long MIN_INTERVAL = 800;
	/**
	 * Starting at -800 lets the very first click pass, since now minus -800 is at least 800 for
	 * any elapsed time.
	 */
	private long mLastClickTime = -MIN_INTERVAL;

	@Override
	public final void onClick(View v) {
		long now = SystemClock.elapsedRealtime();
		// For example, clicks at 1000 and 1500 ms: the second comes 500 ms later and is dropped,
		// while one at 1800 ms passes.
		if (now - mLastClickTime < MIN_INTERVAL) {
			return;
		}
		mLastClickTime = now;
		doOnClick(v);
	}

	public abstract void doOnClick(View v);
}
