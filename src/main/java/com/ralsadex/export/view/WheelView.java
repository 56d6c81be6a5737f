/*
 * Can be created from code with a context; it adds no drawing or state of its own.
 */
package com.ralsadex.export.view;

import android.content.Context;
import android.view.View;

/**
 * The wheel whose changes the wheel listeners report.
 */
public class WheelView extends View {

	public WheelView(Context context) {
		super(context);
	}
}
