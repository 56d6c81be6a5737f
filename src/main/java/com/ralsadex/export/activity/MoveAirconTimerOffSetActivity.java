/*
 * Lets the user pick an hour, a minute and weekdays for a repeating timer on the currently
 * controlled device, then saves it as a timer that sends a fixed device-state command. onCreate
 * binds the views, then init loads either the PeriodInfo passed under PERIOD_TASK (edit) or a
 * fresh one set five minutes ahead (new), then listeners are attached and the views are painted.
 * The edited time lives in mHour and mMin, and the weekday choice lives in the selected state of
 * the seven TextViews. SavePeriodTask copies both into mPeriodInfo off the UI thread and sends
 * them. On success it returns the refreshed timer list to the caller under ALL_TIMER_LIST with
 * result code 200.
 */
package com.ralsadex.export.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvidor.parse.tclmoveac.BLTclMoveAirconParse;
import com.norvidor.parse.tclmoveac.TCLMoveAirconInfo;
import com.norvidor.sdk.timerparse.AllTimerListResult;
import com.norvidor.sdk.timerparse.PeriodInfo;
import com.norvidor.sdk.timerparse.TimerParse;
import com.ralsadex.export.BaseApplication;
import com.ralsadex.export.R;
import com.ralsadex.export.common.CommonUnit;
import com.ralsadex.export.common.ServerTimeUtils;
import com.ralsadex.export.db.data.ManageDevice;
import com.ralsadex.export.net.BLNetworkParser;
import com.ralsadex.export.net.ByteResult;
import com.ralsadex.export.net.ErrCodeParseUnit;
import com.ralsadex.export.timer.MoveAirconTimerTool;
import com.ralsadex.export.view.MyProgressDialog;

import java.util.Calendar;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MoveAirconTimerOffSetActivity extends TitleActivity {

	/**
	 * Intent extra key for a serializable PeriodInfo to edit; when it is absent a new task is
	 * created instead.
	 */
	public static final String PERIOD_TASK = "PERIOD_TASK";
	
	private TextView mTvHour;
	private TextView mTvMin;
	
	private TextView mTvWeekMon;
	private TextView mTvWeekTue;
	private TextView mTvWeekWed;
	private TextView mTvWeekTur;
	private TextView mTvWeekFri;
	private TextView mTvWeekSat;
	private TextView mTvWeekSun;
	
	private ImageView mIvTimeHourAdd;
	private ImageView mIvTimeHourMinus;
	private ImageView mIvTimeMinAdd;
	private ImageView mIvTimeMinMinus;
	
	private ManageDevice mDevice;
	private TimerParse mTimerParse;
	
	private PeriodInfo mPeriodInfo;
	/**
	 * True when no PeriodInfo was passed in; it chooses addPeriodTask over editPeriodTask and
	 * always lets the same-time check run.
	 */
	private boolean mNewTask;
	/**
	 * Edited time, kept within 0–23 and 0–59 by the add and minus helpers; it is written into
	 * mPeriodInfo only when saving.
	 */
	private int mHour;
	private int mMin;
	
	/**
	 * Read from the IS_CELSIUS extra, defaulting to true; it decides tempUit in the command sent
	 * by the timer.
	 */
	private boolean mIsCelsius;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timer_off_set_layout);
		
		// Order matters: init sets backgrounds on views found by findView, and initView reads the
		// mPeriodInfo that init prepares.
		findView();
		init();
		setListener();
		initView();
	}
	
	private void findView() {
		mIvTimeHourAdd = (ImageView) findViewById(R.id.iv_time_hour_add);
		mIvTimeHourMinus = (ImageView) findViewById(R.id.iv_time_hour_minus);
		mIvTimeMinAdd = (ImageView) findViewById(R.id.iv_time_min_add);
		mIvTimeMinMinus = (ImageView) findViewById(R.id.iv_time_min_minus);
		mTvHour = (TextView) findViewById(R.id.tv_time_hour);
		mTvMin = (TextView) findViewById(R.id.tv_time_min);
		
		mTvWeekMon = (TextView) findViewById(R.id.tv_week_mon);
		mTvWeekTue = (TextView) findViewById(R.id.tv_week_tue);
		mTvWeekWed = (TextView) findViewById(R.id.tv_week_wed);
		mTvWeekTur = (TextView) findViewById(R.id.tv_week_tur);
		mTvWeekFri = (TextView) findViewById(R.id.tv_week_fri);
		mTvWeekSat = (TextView) findViewById(R.id.tv_week_sat);
		mTvWeekSun = (TextView) findViewById(R.id.tv_week_sun);
	}

	private void init() {
		setBackground(R.drawable.bg_move_aircon);
		setTitle(R.string.timer_set);
		setBackVisible();
		
		mDevice = (ManageDevice) BaseApplication.mControlDevice;
		mTimerParse = TimerParse.getInstance();
		mPeriodInfo = (PeriodInfo) getIntent().getSerializableExtra(PERIOD_TASK);
		mIsCelsius = getIntent().getBooleanExtra("IS_CELSIUS", true);
		if (mPeriodInfo == null) {
			mPeriodInfo = new PeriodInfo();
			mNewTask = true;
			// New task defaults to five minutes from now
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MINUTE, 5);
			mHour = cal.get(Calendar.HOUR_OF_DAY);
			mMin = cal.get(Calendar.MINUTE);
			// Seven zeroed slots let freshWeekView index 0–6 safely and show no day selected.
			mPeriodInfo.setWeek(new int[7]);
		} else {
			mNewTask = false;
			mHour = mPeriodInfo.getHour();
			mMin = mPeriodInfo.getMinute();
		}
		
		// The selector background makes each weekday's selected state visible, so toggling
		// setSelected changes how it looks.
		mTvWeekMon.setBackgroundResource(R.drawable.shape_move_aircon_timer_item_selector);
		mTvWeekTue.setBackgroundResource(R.drawable.shape_move_aircon_timer_item_selector);
		mTvWeekWed.setBackgroundResource(R.drawable.shape_move_aircon_timer_item_selector);
		mTvWeekTur.setBackgroundResource(R.drawable.shape_move_aircon_timer_item_selector);
		mTvWeekFri.setBackgroundResource(R.drawable.shape_move_aircon_timer_item_selector);
		mTvWeekSat.setBackgroundResource(R.drawable.shape_move_aircon_timer_item_selector);
		mTvWeekSun.setBackgroundResource(R.drawable.shape_move_aircon_timer_item_selector);
	}
	
	private void setListener() {
		mIvTimeHourAdd.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addHour();
			}
		});
		
		mIvTimeHourMinus.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				minusHour();
			}
		});
		
		mIvTimeMinAdd.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addMin();
			}
		});
		
		mIvTimeMinMinus.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				minusMin();
			}
		});
		
		// Each weekday toggle only flips the view's selected state; SavePeriodTask reads these
		// states back when saving.
		mTvWeekMon.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mTvWeekMon.setSelected(!mTvWeekMon.isSelected());
			}
		});
		
		mTvWeekTue.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mTvWeekTue.setSelected(!mTvWeekTue.isSelected());
			}
		});
		
		mTvWeekWed.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mTvWeekWed.setSelected(!mTvWeekWed.isSelected());
			}
		});
		
		mTvWeekTur.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mTvWeekTur.setSelected(!mTvWeekTur.isSelected());
			}
		});
		
		mTvWeekFri.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mTvWeekFri.setSelected(!mTvWeekFri.isSelected());
			}
		});
		
		mTvWeekSat.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mTvWeekSat.setSelected(!mTvWeekSat.isSelected());
			}
		});
		
		mTvWeekSun.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mTvWeekSun.setSelected(!mTvWeekSun.isSelected());
			}
		});
		
		setRightButtonClickListener(R.string.sure, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The duplicate toast appears only if no weekday is selected, the task is new or
				// its time changed, and localHasSameTimer finds a match; in every other case the
				// save runs. For example, editing a task without changing its time skips the
				// lookup and saves.
				if (!mTvWeekMon.isSelected() && !mTvWeekTue.isSelected()
					&& !mTvWeekWed.isSelected() && !mTvWeekTur.isSelected()
					&& !mTvWeekFri.isSelected() && !mTvWeekSat.isSelected()
					&& !mTvWeekSun.isSelected()
					&& (mNewTask || mHour != mPeriodInfo.getHour() || mMin != mPeriodInfo.getMinute())
					&& ServerTimeUtils.localHasSameTimer(mHour, mMin)) {
					CommonUnit.toastShow(MoveAirconTimerOffSetActivity.this, R.string.has_same_timer);
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new SavePeriodTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					new SavePeriodTask().execute();
				}
			}
		});
	}
	
	/**
	 * Shows a progress dialog on the UI thread, builds and sends the request in the background,
	 * then handles the reply on the UI thread.
	 */
	private class SavePeriodTask extends AsyncTask<Void, Void, ByteResult> {
		
		private MyProgressDialog mMyProgressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mMyProgressDialog = MyProgressDialog.createDialog(MoveAirconTimerOffSetActivity.this);
			mMyProgressDialog.setMessage(R.string.saving);
			mMyProgressDialog.show();
		}
		
		@Override
		protected ByteResult doInBackground(Void... params) {
			// Builds the state command the timer will send. All fields are fixed except the
			// temperature unit: 0 for Celsius, 1 otherwise.
			TCLMoveAirconInfo status = new TCLMoveAirconInfo();
			status.power = 0;
			status.mode = 3;
			status.temp = 6;
			status.tempUit = mIsCelsius ? 0 : 1;
			status.wind = 0;
			status.buzzing = 1;
			status.digitalShow = 1;
						
			// For an edited task this overwrites the PeriodInfo object that came from the intent.
			mPeriodInfo.setHour(mHour);
			mPeriodInfo.setMinute(mMin);
			
			// Index 0 is Sunday and 1–6 are Monday–Saturday, matching the layout freshWeekView
			// reads.
			int[] weeks = new int[7];
			if (mTvWeekMon.isSelected()) {
				weeks[1] = 1;
			}
			
			if (mTvWeekTue.isSelected()) {
				weeks[2] = 1;
			}
			
			if (mTvWeekWed.isSelected()) {
				weeks[3] = 1;
			}
			
			if (mTvWeekTur.isSelected()) {
				weeks[4] = 1;
			}
			
			if (mTvWeekFri.isSelected()) {
				weeks[5] = 1;
			}
			
			if (mTvWeekSat.isSelected()) {
				weeks[6] = 1;
			}
			
			if (mTvWeekSun.isSelected()) {
				weeks[0] = 1;
			}
			mPeriodInfo.setWeek(weeks);
			// Every saved task is marked enabled, whatever its earlier state.
			mPeriodInfo.setEnable(1);
			// The command bytes and the description are both derived from the same status object,
			// so they stay consistent.
			mPeriodInfo.setCmd(BLTclMoveAirconParse.getInstance().setMoveAirconInfo(status));
			mPeriodInfo.setDescribe(MoveAirconTimerTool.setTimerDescribe(status));
			// Applied before encoding; on success the returned list passes through
			// parseToLocalTimerList in onPostExecute.
			ServerTimeUtils.parseToServerPeriodInfo(mPeriodInfo);
			byte[] data;
			if (mNewTask) {
				data = mTimerParse.addPeriodTask(mPeriodInfo);
			} else {
				data = mTimerParse.editPeriodTask(mPeriodInfo);
			}
			
			// A null reply leaves byteResult null, which onPostExecute reports as a network error.
			String result = BaseApplication.mBlNetwork.requestDispatch(BLNetworkParser.setTimeData(mDevice, data));
			ByteResult byteResult = null;
			if (result != null) {
				byteResult = BLNetworkParser.getByteResult(result);
			}
			
			return byteResult;
		}
		
		@Override
		protected void onPostExecute(ByteResult result) {
			super.onPostExecute(result);
			// All dialog, toast and result handling is skipped once the activity is finishing.
			if (!MoveAirconTimerOffSetActivity.this.isFinishing()) {
				// Code 0 means success, and the payload is parsed as the device's whole timer
				// list, not just the saved task.
				if ((result != null) && (result.getCode() == 0)) {
					AllTimerListResult allTimerList = TimerParse.getInstance().parseAllTimerList(result.getData());
					allTimerList = ServerTimeUtils.parseToLocalTimerList(allTimerList);
					Intent intent = new Intent();
					intent.putExtra("ALL_TIMER_LIST", allTimerList);
					CommonUnit.toastShow(MoveAirconTimerOffSetActivity.this, R.string.saving_succ);
					// The caller is expected to read ALL_TIMER_LIST from this intent when the
					// result code is 200.
					MoveAirconTimerOffSetActivity.this.setResult(200, intent);
					mMyProgressDialog.dismiss();
					back();
				} else {
					// A non-zero code is mapped to a message by ErrCodeParseUnit; a null result
					// means no reply was received.
					if (result != null ) {
						mMyProgressDialog.dismiss();
						CommonUnit.toastShow(MoveAirconTimerOffSetActivity.this, ErrCodeParseUnit.parser(MoveAirconTimerOffSetActivity.this, result.getCode()));
					} else {
						mMyProgressDialog.dismiss();
						CommonUnit.toastShow(MoveAirconTimerOffSetActivity.this, R.string.err_network);
					}
				}
			}
		}
	}
	
	private void initView() {
		freshTimeView();
		freshWeekView();
	}
	
	/**
	 * Wraps 23 to 0 without touching the minutes.
	 */
	private void addHour() {
		mHour++;
		if (mHour > 23) {
			mHour = 0;
		}
		freshTimeView();
	}
	
	private void minusHour() {
		mHour--;
		if (mHour < 0) {
			mHour = 23;
		}
		freshTimeView();
	}
	
	/**
	 * Carries into the hour: 10:59 becomes 11:00, and 23:59 becomes 00:00 through addHour's wrap.
	 */
	private void addMin() {
		mMin++;
		if (mMin > 59) {
			mMin = 0;
			addHour();
		}
		freshTimeView();
	}
	
	/**
	 * Borrows from the hour: 00:00 becomes 23:59 through minusHour's wrap.
	 */
	private void minusMin() {
		mMin--;
		if (mMin < 0) {
			mMin = 59;
			minusHour();
		}
		freshTimeView();
	}
	
	/**
	 * Zero-padded to two digits, so 7 shows as "07".
	 */
	private void freshTimeView() {
		mTvHour.setText(String.format("%02d", mHour));
		mTvMin.setText(String.format("%02d", mMin));
	}
	
	/**
	 * Sets every weekday view from the stored week array; only a value of exactly 1 counts as
	 * selected.
	 */
	private void freshWeekView() {
		int[] week = mPeriodInfo.getWeek();
		if (week[1] == 1) {
			mTvWeekMon.setSelected(true);
		} else {
			mTvWeekMon.setSelected(false);
		}
		if (week[2] == 1) {
			mTvWeekTue.setSelected(true);
		} else {
			mTvWeekTue.setSelected(false);
		}
		if (week[3] == 1) {
			mTvWeekWed.setSelected(true);
		} else {
			mTvWeekWed.setSelected(false);
		}
		if (week[4] == 1) {
			mTvWeekTur.setSelected(true);
		} else {
			mTvWeekTur.setSelected(false);
		}
		if (week[5] == 1) {
			mTvWeekFri.setSelected(true);
		} else {
			mTvWeekFri.setSelected(false);
		}
		if (week[6] == 1) {
			mTvWeekSat.setSelected(true);
		} else {
			mTvWeekSat.setSelected(false);
		}
		if (week[0] == 1) {
			mTvWeekSun.setSelected(true);
		} else {
			mTvWeekSun.setSelected(false);
		}
	}
	
}
