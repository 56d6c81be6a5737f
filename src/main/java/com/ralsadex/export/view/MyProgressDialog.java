/*
 * Builds the dialog from a fixed style and layout. setMessage looks up a view with id message,
 * which only the layout set by createDialog provides; a dialog made with the plain constructor has
 * no such view.
 */
package com.ralsadex.export.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.ralsadex.export.R;

/**
 * A progress dialog with a spinner and a message.
 */
public class MyProgressDialog extends Dialog {

	public MyProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static MyProgressDialog createDialog(Context context) {
		MyProgressDialog dialog = new MyProgressDialog(context, R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.my_progress_layout);
		return dialog;
	}

	public void setMessage(int resId) {
		((TextView) findViewById(R.id.message)).setText(resId);
	}
}
