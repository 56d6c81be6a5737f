/*
 * Lets the user toggle up-down and left-right swing on a working copy of the shared
 * air-conditioner state, then sends that copy when the title bar's Sure button is pressed. Taps
 * only change the copy and their own tile. Nothing reaches the device until Sure. If fun3D is 1,
 * tapping either tile clears it and switches on just that axis. Switching an axis on outside that
 * case also clears humanSensetivefun.
 */
package com.ralsadex.export.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.norvidor.parse.tclsplitac.TCLSplitAirconInfo;
import com.ralsadex.export.BaseApplication;
import com.ralsadex.export.R;
import com.ralsadex.export.common.CommonUnit;
import com.ralsadex.export.common.TCLDataParse;
import com.ralsadex.export.net.ErrCodeParseUnit;
import com.ralsadex.export.net.TCLControlTask;

public class SplitAirconSwingActivity extends TitleActivity {

	private FrameLayout mLayoutUD, mLayoutLR;
	/**
	 * Working copy edited by the taps and sent by Sure; it is replaced by a fresh clone on start
	 * and after a failed send.
	 */
	TCLSplitAirconInfo info = null;

	/**
	 * Target device, read once in init.
	 */
	private Object mDevice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.split_aircon_swing_layout);
		findView();
		init();
		setListener();
		// Seeds info, which the taps change one after another, so that Sure sends them all.
		info = TCLDataParse.cloneTCLSplitAirconInfo((TCLSplitAirconInfo) BaseApplication.mControlInfo);
		initView();
	}

	private void findView() {
		mLayoutUD = (FrameLayout) findViewById(R.id.layout_ud);
		mLayoutLR = (FrameLayout) findViewById(R.id.layout_lr);
	}

	private void init() {
		setBackground(R.drawable.bg_split_aircon);
		setBackVisible();
		setTitle(R.string.swing);
		mDevice = BaseApplication.mControlDevice;
	}

	private void setListener() {
		mLayoutUD.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: fun3D 1, updownPan 0, leftRightPan 1; a tap here gives fun3D 0,
				// updownPan 7, leftRightPan 0 and lights the up-down tile.
				if (info.fun3D == 1) {
					info.fun3D = 0;
					info.updownPan = 7;
					info.leftRightPan = 0;
				} else {
					// Toggles between 7 and 0; any value other than 7 counts as off and becomes 7.
					if (info.updownPan == 7) {
						info.updownPan = 0;

					} else {
						info.updownPan = 7;
						info.humanSensetivefun = 0;
					}
				}

				if (info.updownPan == 7) {//打开上下扫风
					mLayoutUD.setSelected(true);
				} else {
					mLayoutUD.setSelected(false);
				}
			}
		});

		mLayoutLR.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (info.fun3D == 1) {
					info.fun3D = 0;
					info.leftRightPan = 1;
					info.updownPan = 0;
				} else {
					// Toggles between 1 and 0; any value other than 1 counts as off and becomes 1.
					if (info.leftRightPan == 1) {
						info.leftRightPan = 0;

					} else {
						info.leftRightPan = 1;
						info.humanSensetivefun = 0;
					}
				}
				if (info.leftRightPan == 1) {//打开左右扫风
					mLayoutLR.setSelected(true);
				} else {
					mLayoutLR.setSelected(false);
				}

			}
		});

		// Success replaces the shared state with the reply. Failure drops the unsent taps: info is
		// seeded again from the stored state, and the tiles are redrawn from it.
		setRightButtonClickListener(R.string.sure, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the whole copy as edited, with no commonOpt-style reset.
				TCLControlTask.controlSplitAircon(SplitAirconSwingActivity.this, mDevice,
						info, new TCLControlTask.TCLControlCallBack() {
							@Override
							public void succCallback(Object obj) {
								BaseApplication.mControlInfo = obj;
								back();
							}

							@Override
							public void failedCallback(int errCode) {
								CommonUnit.toastShow(SplitAirconSwingActivity.this, ErrCodeParseUnit.parser(SplitAirconSwingActivity.this, errCode));
								info = TCLDataParse.cloneTCLSplitAirconInfo((TCLSplitAirconInfo) BaseApplication.mControlInfo);
								initView();
							}
						});
			}
		});
	}

	/**
	 * The local shadows the field, so tiles follow the stored state rather than the working copy;
	 * at start and after a failure the two hold the same values.
	 */
	private void initView() {
		TCLSplitAirconInfo info = (TCLSplitAirconInfo) BaseApplication.mControlInfo;
		if (info.updownPan == 7) {//打开上下扫风
			mLayoutUD.setSelected(true);
		} else {
			mLayoutUD.setSelected(false);
		}

		if (info.leftRightPan == 1) {//打开左右扫风
			mLayoutLR.setSelected(true);
		} else {
			mLayoutLR.setSelected(false);
		}
	}

}
