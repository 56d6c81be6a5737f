/*
 * Shows four selectable mode tiles for the current control target and sends a mode change when a
 * tile other than the active one is tapped. Each tile's click handler works on the object returned
 * by TCLDataParse.cloneTCLDesiccantInfo for the shared BaseApplication.mControlInfo. It highlights
 * its own tile at once and calls TCLControlTask.controlDesiccant. On success the callback's info
 * replaces BaseApplication.mControlInfo and the screen closes. On failure an error toast appears
 * and initView resets the highlight from the shared info, which was not reassigned.
 */
package com.ralsadex.export.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.norvidor.parse.tcldesiccant.TCLDesiccantInfo;
import com.ralsadex.export.BaseApplication;
import com.ralsadex.export.R;
import com.ralsadex.export.common.CommonUnit;
import com.ralsadex.export.common.TCLDataParse;
import com.ralsadex.export.net.ErrCodeParseUnit;
import com.ralsadex.export.net.TCLControlTask;

public class DesiccantModeActivity extends TitleActivity {
	
	/**
	 * Tile for mode 1. The four tiles act as a radio group, so any code that selects one must
	 * deselect the other three.
	 */
	private FrameLayout mLayoutContinuous;
	
	private FrameLayout mLayoutBasement;
	
	private FrameLayout mLayoutLive;
	
	private FrameLayout mLayoutBedroom;

	/**
	 * Taken from BaseApplication.mControlDevice in init and passed unchanged to every
	 * controlDesiccant call.
	 */
	private Object mDevice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.desiccant_mode_layout);
	    
	    // findView must run first because setListener and initView dereference the tile fields it
	    // assigns. initView also needs BaseApplication.mControlInfo to already hold a
	    // TCLDesiccantInfo, or the cast fails.
	    findView();
	    init();
	    setListener();
	    initView();
	}
	
	private void findView() {
		mLayoutContinuous = (FrameLayout) findViewById(R.id.layout_continuous);
		mLayoutBasement = (FrameLayout) findViewById(R.id.layout_basement);
		mLayoutLive = (FrameLayout) findViewById(R.id.layout_live);
		mLayoutBedroom = (FrameLayout) findViewById(R.id.layout_bedroom);
	}
	
	private void init() {
		setBackground(R.drawable.bg_desiccant);
		setBackVisible();
		setTitle(R.string.mode);
		mDevice = BaseApplication.mControlDevice;
	}
	
	private void setListener() {
		mLayoutContinuous.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TCLDesiccantInfo info = TCLDataParse.cloneTCLDesiccantInfo((TCLDesiccantInfo)BaseApplication.mControlInfo);
				// Tapping the tile of the mode that is already active sends nothing and just goes
				// back.
				if(info.mode == 1) {
					back();
				} else {
					// The highlight is set before the request completes, and failedCallback undoes
					// it through initView.
					mLayoutContinuous.setSelected(true);
					mLayoutBasement.setSelected(false);
					mLayoutLive.setSelected(false);
					mLayoutBedroom.setSelected(false);
					info.mode = 1;
					// Each mode change also sends a fixed humidity: 15 here, 45 for mode 2, 50 for
					// mode 3 and 55 for mode 4.
					info.humidity = 15;
					TCLControlTask.controlDesiccant(DesiccantModeActivity.this, mDevice, info, new TCLControlTask.TCLControlCallBack() {

						
						@Override
						public void succCallback(Object info) {
							// This info parameter shadows the outer edited info. It is the
							// callback's object, not the edited one, that is stored in the shared
							// BaseApplication.mControlInfo.
							BaseApplication.mControlInfo = info;
							back();
						}

						@Override
						public void failedCallback(int errCode) {
							CommonUnit.toastShow(DesiccantModeActivity.this, ErrCodeParseUnit.parser(DesiccantModeActivity.this, errCode));
						  // BaseApplication.mControlInfo was not reassigned on failure, so
						  // initView moves the highlight back to the mode it still records.
						  initView();
						}
					});
				}
			}
		});
		
		mLayoutBasement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TCLDesiccantInfo info = TCLDataParse.cloneTCLDesiccantInfo((TCLDesiccantInfo)BaseApplication.mControlInfo);
				// Same flow as the mode 1 tile, with mode 2 and humidity 45.
				if(info.mode == 2) {
					back();
				} else {
					mLayoutContinuous.setSelected(false);
					mLayoutBasement.setSelected(true);
					mLayoutLive.setSelected(false);
					mLayoutBedroom.setSelected(false);
					info.mode = 2;
					info.humidity = 45;
						TCLControlTask.controlDesiccant(DesiccantModeActivity.this, mDevice, info, new TCLControlTask.TCLControlCallBack() {

						
						@Override
						public void succCallback(Object info) {
							BaseApplication.mControlInfo = info;
							back();
						}

						@Override
						public void failedCallback(int errCode) {
							CommonUnit.toastShow(DesiccantModeActivity.this, ErrCodeParseUnit.parser(DesiccantModeActivity.this, errCode));
							initView();
						}
					});
				}
			}
		});
				
		mLayoutLive.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TCLDesiccantInfo info = TCLDataParse.cloneTCLDesiccantInfo((TCLDesiccantInfo)BaseApplication.mControlInfo);
				if(info.mode == 3) {
					back();
				} else {
					mLayoutContinuous.setSelected(false);
					mLayoutBasement.setSelected(false);
					mLayoutLive.setSelected(true);
					mLayoutBedroom.setSelected(false);
					info.mode = 3;
					info.humidity = 50;
						TCLControlTask.controlDesiccant(DesiccantModeActivity.this, mDevice, info, new TCLControlTask.TCLControlCallBack() {

						
						@Override
						public void succCallback(Object info) {
							BaseApplication.mControlInfo = info;
							back();
						}

						@Override
						public void failedCallback(int errCode) {
							CommonUnit.toastShow(DesiccantModeActivity.this, ErrCodeParseUnit.parser(DesiccantModeActivity.this, errCode));
							initView();
						}
					});
				}
			}
		});
		mLayoutBedroom.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				TCLDesiccantInfo info = TCLDataParse.cloneTCLDesiccantInfo((TCLDesiccantInfo)BaseApplication.mControlInfo);
				if(info.mode == 4) {
					back();
				} else {
					mLayoutContinuous.setSelected(false);
					mLayoutBasement.setSelected(false);
					mLayoutLive.setSelected(false);
					mLayoutBedroom.setSelected(true);
					info.mode = 4;
					info.humidity = 55;
						TCLControlTask.controlDesiccant(DesiccantModeActivity.this, mDevice, info, new TCLControlTask.TCLControlCallBack() {

						
						@Override
						public void succCallback(Object info) {
							BaseApplication.mControlInfo = info;
							back();
						}

						@Override
						public void failedCallback(int errCode) {
							CommonUnit.toastShow(DesiccantModeActivity.this, ErrCodeParseUnit.parser(DesiccantModeActivity.this, errCode));
							initView();
						}
					});
				}
			}
		});
	}

	/**
	 * Syncs the tile highlights to the mode in BaseApplication.mControlInfo. Mode 5 clears all
	 * four tiles. A value outside 1 to 5 matches no case and leaves the current selection
	 * unchanged.
	 */
	private void initView() {
		TCLDesiccantInfo info = (TCLDesiccantInfo)BaseApplication.mControlInfo;
		switch (info.mode) {
			case 1:
				mLayoutContinuous.setSelected(true);
				mLayoutBasement.setSelected(false);
				mLayoutLive.setSelected(false);
				mLayoutBedroom.setSelected(false);
			break;
			case 2:
				mLayoutContinuous.setSelected(false);
				mLayoutBasement.setSelected(true);
				mLayoutLive.setSelected(false);
				mLayoutBedroom.setSelected(false);
			break;

			case 3:
				mLayoutContinuous.setSelected(false);
				mLayoutBasement.setSelected(false);
				mLayoutLive.setSelected(true);
				mLayoutBedroom.setSelected(false);
			break;

			case 4:
				mLayoutContinuous.setSelected(false);
				mLayoutBasement.setSelected(false);
				mLayoutLive.setSelected(false);
				mLayoutBedroom.setSelected(true);
			break;

			case 5:
				mLayoutContinuous.setSelected(false);
				mLayoutBasement.setSelected(false);
				mLayoutLive.setSelected(false);
				mLayoutBedroom.setSelected(false);
			break;
		}
	}
}
