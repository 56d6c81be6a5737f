/*
 * Shows five air-conditioner mode tiles and switches the device's mode when one is tapped. Each
 * handler clones the shared state in BaseApplication.mControlInfo, lights its own tile, and writes
 * that mode's value and fields into the clone. It then clears the common feature and timer fields
 * through commonOpt and sends the clone with TCLControlTask.controlSplitAircon. On success the
 * reply becomes the shared state and the screen goes back. On failure a toast shows the parsed
 * error and initView redraws the tiles from the unchanged shared state. Tapping the mode that is
 * already set just goes back without sending anything.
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

public class SplitAirconModeActivity extends TitleActivity {
	
	/**
	 * Tiles in mode-value order heat 1, dry 2, cool 3, fan 7, auto 8; after any tap or redraw
	 * exactly one of them is selected, except in the case initView leaves alone.
	 */
	private FrameLayout mLayoutHeat, mLayoutCool, mLayoutFan, mLayoutDry, mLayoutAuto;

	/**
	 * Target device, read once in init and passed unchanged to every control call.
	 */
	private Object mDevice;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.split_aircon_mode_layout);
		// Must run before setListener and initView, which dereference the tile fields.
		findView();
		init();
		setListener();
		initView();
	}
	
	private void findView() {
		mLayoutHeat = (FrameLayout) findViewById(R.id.layout_heat);
		mLayoutCool = (FrameLayout) findViewById(R.id.layout_cool);
		mLayoutFan = (FrameLayout) findViewById(R.id.layout_fan);
		mLayoutDry = (FrameLayout) findViewById(R.id.layout_dry);
		mLayoutAuto = (FrameLayout) findViewById(R.id.layout_auto);
	}
	
	private void init() {
		setBackground(R.drawable.bg_split_aircon);
		setBackVisible();
		setTitle(R.string.mode);
		mDevice = BaseApplication.mControlDevice;
	}
	
	private void setListener() {
		mLayoutHeat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Edits go to a clone, so the shared state keeps the previous mode until a reply
				// replaces it; the failure path relies on this.
				TCLSplitAirconInfo info = TCLDataParse.cloneTCLSplitAirconInfo((TCLSplitAirconInfo) BaseApplication.mControlInfo);
				// Current mode already heat: nothing is sent.
				if (info.mode == 1) {
					back();
				} else {
					// The tile is lit before the device answers; failedCallback undoes this
					// through initView.
					mLayoutHeat.setSelected(true);
					mLayoutCool.setSelected(false);
					mLayoutFan.setSelected(false);
					mLayoutDry.setSelected(false);
					mLayoutAuto.setSelected(false);
					info.mode = 1;
					info.wind = 0;
					info.electricalHeating = 1;
					
					// Heat also resets temp to 8 and both temperature fractions to 0, besides
					// switching electrical heating on.
					info.temp = 8;
					info.celsiusHalf = 0;
					info.fahrenheit = 0;
					
					// commonOpt touches none of the mode, wind, temperature or electricalHeating
					// fields set above, so calling it after them changes none of them.
					commonOpt(info);
					TCLControlTask.controlSplitAircon(SplitAirconModeActivity.this, mDevice, info, new TCLControlTask.TCLControlCallBack() {
						@Override
						public void succCallback(Object obj) {
							// The reply object, not the sent clone, becomes the shared state read
							// by this and other screens.
							BaseApplication.mControlInfo = obj;
							back();
						}
						
						@Override
						public void failedCallback(int errCode) {
							CommonUnit.toastShow(SplitAirconModeActivity.this, ErrCodeParseUnit.parser(SplitAirconModeActivity.this, errCode));
							// Example: mode is 3 (cool), the user taps heat, the heat tile lights,
							// the call fails; initView reads the still-unchanged state, hits case
							// 3 and lights cool again.
							initView();
						}
					});
				}
			}
		});
		
		mLayoutCool.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TCLSplitAirconInfo info = TCLDataParse.cloneTCLSplitAirconInfo((TCLSplitAirconInfo) BaseApplication.mControlInfo);
				if (info.mode == 3) {
					back();
				} else {
					mLayoutHeat.setSelected(false);
					mLayoutCool.setSelected(true);
					mLayoutFan.setSelected(false);
					mLayoutDry.setSelected(false);
					mLayoutAuto.setSelected(false);
					info.mode = 3;
					info.wind = 0;
					
					info.temp = 8;
					info.celsiusHalf = 0;
					info.fahrenheit = 0;
					// Unlike heat, cool switches electrical heating off.
					info.electricalHeating = 0;
					
					commonOpt(info);
					TCLControlTask.controlSplitAircon(SplitAirconModeActivity.this, mDevice, info, new TCLControlTask.TCLControlCallBack() {
						@Override
						public void succCallback(Object obj) {
							BaseApplication.mControlInfo = obj;
							back();
						}
						
						@Override
						public void failedCallback(int errCode) {
							CommonUnit.toastShow(SplitAirconModeActivity.this, ErrCodeParseUnit.parser(SplitAirconModeActivity.this, errCode));
							initView();
						}
					});
				}
			}
		});
		
		mLayoutFan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TCLSplitAirconInfo info = TCLDataParse.cloneTCLSplitAirconInfo((TCLSplitAirconInfo) BaseApplication.mControlInfo);
				if (info.mode == 7) {
					back();
				} else {
					mLayoutHeat.setSelected(false);
					mLayoutCool.setSelected(false);
					mLayoutFan.setSelected(true);
					mLayoutDry.setSelected(false);
					mLayoutAuto.setSelected(false);
					// Fan sets wind 5 rather than 0 and leaves temp, celsiusHalf and fahrenheit as
					// they were in the current state.
					info.mode = 7;
					info.electricalHeating = 0;
					info.wind = 5;
					commonOpt(info);
					
					TCLControlTask.controlSplitAircon(SplitAirconModeActivity.this, mDevice, info, new TCLControlTask.TCLControlCallBack() {
						@Override
						public void succCallback(Object obj) {
							BaseApplication.mControlInfo = obj;
							back();
						}
						
						@Override
						public void failedCallback(int errCode) {
							CommonUnit.toastShow(SplitAirconModeActivity.this, ErrCodeParseUnit.parser(SplitAirconModeActivity.this, errCode));
							initView();
						}
					});
					
				}
			}
		});
		
		mLayoutDry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TCLSplitAirconInfo info = TCLDataParse.cloneTCLSplitAirconInfo((TCLSplitAirconInfo) BaseApplication.mControlInfo);
				if (info.mode == 2) {
					back();
				} else {
					mLayoutHeat.setSelected(false);
					mLayoutCool.setSelected(false);
					mLayoutFan.setSelected(false);
					mLayoutDry.setSelected(true);
					mLayoutAuto.setSelected(false);
					// Dry resets wind and electrical heating but keeps the current temperature
					// fields.
					info.mode = 2;
					info.wind = 0;
					info.electricalHeating = 0;
					commonOpt(info);
					TCLControlTask.controlSplitAircon(SplitAirconModeActivity.this, mDevice, info, new TCLControlTask.TCLControlCallBack() {
						@Override
						public void succCallback(Object obj) {
							BaseApplication.mControlInfo = obj;
							back();
						}
						
						@Override
						public void failedCallback(int errCode) {
							CommonUnit.toastShow(SplitAirconModeActivity.this, ErrCodeParseUnit.parser(SplitAirconModeActivity.this, errCode));
							initView();
						}
					});
				}
			}
		});
		
		mLayoutAuto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TCLSplitAirconInfo info = TCLDataParse.cloneTCLSplitAirconInfo((TCLSplitAirconInfo) BaseApplication.mControlInfo);
				if (info.mode == 8) {
					back();
				} else {
					mLayoutHeat.setSelected(false);
					mLayoutCool.setSelected(false);
					mLayoutFan.setSelected(false);
					mLayoutDry.setSelected(false);
					mLayoutAuto.setSelected(true);
					// Auto leaves wind, temperature and electricalHeating as they were; besides
					// mode, only commonOpt's fields change.
					info.mode = 8;
					info.powerful = 0;
					
					commonOpt(info);
					TCLControlTask.controlSplitAircon(SplitAirconModeActivity.this, mDevice, info, new TCLControlTask.TCLControlCallBack() {
						@Override
						public void succCallback(Object obj) {
							BaseApplication.mControlInfo = obj;
							back();
						}
						
						@Override
						public void failedCallback(int errCode) {
							CommonUnit.toastShow(SplitAirconModeActivity.this, ErrCodeParseUnit.parser(SplitAirconModeActivity.this, errCode));
							initView();
						}
					});
				}
			}
		});
	}
	
	/**
	 * Lights the tile for the stored mode; a mode value other than 8, 1, 3, 7 or 2 matches no case
	 * and leaves every tile's selection as it was.
	 */
	private void initView() {
		TCLSplitAirconInfo info = (TCLSplitAirconInfo) BaseApplication.mControlInfo;
		switch (info.mode) {
		case 8:
			mLayoutHeat.setSelected(false);
			mLayoutCool.setSelected(false);
			mLayoutFan.setSelected(false);
			mLayoutDry.setSelected(false);
			mLayoutAuto.setSelected(true);
			break;
		case 1:
			mLayoutHeat.setSelected(true);
			mLayoutCool.setSelected(false);
			mLayoutFan.setSelected(false);
			mLayoutDry.setSelected(false);
			mLayoutAuto.setSelected(false);
			break;
		case 3:
			mLayoutHeat.setSelected(false);
			mLayoutCool.setSelected(true);
			mLayoutFan.setSelected(false);
			mLayoutDry.setSelected(false);
			mLayoutAuto.setSelected(false);
			break;
		case 7:
			mLayoutHeat.setSelected(false);
			mLayoutCool.setSelected(false);
			mLayoutFan.setSelected(true);
			mLayoutDry.setSelected(false);
			mLayoutAuto.setSelected(false);
			break;
		case 2:
			mLayoutHeat.setSelected(false);
			mLayoutCool.setSelected(false);
			mLayoutFan.setSelected(false);
			mLayoutDry.setSelected(true);
			mLayoutAuto.setSelected(false);
			break;
		}
	}
	
	/**
	 * Resets the listed features and both timer values to 0 and sets normalTimerSwitchFlag to 1,
	 * mutating the given object in place; every mode handler calls it on its clone just before
	 * sending.
	 */
	private void commonOpt(TCLSplitAirconInfo info){
		info.powerful = 0;
		info.mouldProof = 0;
		info.fun3D = 0;
		info.humanSensetivefun = 0;
		info.sleepMode = 0;
		info.updownPan = 0;
		info.leftRightPan = 0;
		info.econemy = 0;
		info.health = 0;
		info.normalTimerSwitchFlag = 1;
		info.normalTimerOn = 0;
		info.normalTimerOff = 0;
	}
	
}
