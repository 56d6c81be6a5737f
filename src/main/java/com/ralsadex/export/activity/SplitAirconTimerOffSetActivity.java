/*
 * Lets the user pick a time of day and a set of weekdays for a scheduled command to a split air
 * conditioner, then saves it to the device as a new or edited period task. onCreate binds the
 * views, loads the task and unit flag from the Intent, wires the listeners and paints the starting
 * state. mHour, mMin and the selected state of the seven weekday views hold the edit in progress.
 * The confirm button runs SavePeriodTask, which builds the command, encodes the task through
 * TimerParse and sends it over the network. On success it returns the parsed timer list to the
 * caller with result code 200.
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

import com.norvidor.parse.tclsplitac.BLTclSplitAirconParse;
import com.norvidor.parse.tclsplitac.TCLSplitAirconInfo;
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
import com.ralsadex.export.timer.SplitAirconTimerTool;
import com.ralsadex.export.view.MyProgressDialog;

import java.util.Calendar;

/**
 * <br>
 * Description: 空调定时关
 * 
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SplitAirconTimerOffSetActivity extends TitleActivity {

	/**小时新增*/
	private ImageView mIvTimeHourAdd;
	/**小时减少*/
	private ImageView mIvTimeHourMinus;
	/**分钟新增*/
	private ImageView mIvTimeMinAdd;
	/**分钟减少*/
	private ImageView mIvTimeMinMinus;
	/**小时显示*/
	private TextView mTvHour;
	/**分钟显示*/
	private TextView mTvMin;
	/** 空调数据实例 */
	private ManageDevice mDevice;
	/** 本地定时器解析工具类SDK */
	private TimerParse mTimerParse;
	/**周一*/
	private TextView mTvWeekMon;
	/**周二*/
	private TextView mTvWeekTue;
	/**周三*/
	private TextView mTvWeekWed;
	/**周四*/
	private TextView mTvWeekTur;
	/**周五*/
	private TextView mTvWeekFri;
	/**周六*/
	private TextView mTvWeekSat;
	/**周日*/
	private TextView mTvWeekSun;
	/** 定时任务 */
	private PeriodInfo mPeriodInfo;
	/** 是否是新任务 */
	private boolean mNewTask;
	/** 定时器的小时 */
	private int mHour;
	/** 定时器的分钟 */
	private int mMin;
	/** 是否是摄氏度，true为摄氏度，false为华氏度 */
	private boolean mIsCelsius;
	/**Intent中PeriodInfo的键值*/
	public static final String PERIOD_TASK = "PERIOD_TASK";

	/**
	 * Order matters: init must run after findView and before initView, because initView reads
	 * mHour, mMin and mPeriodInfo, which init sets.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timer_off_set_layout);
		findView();
		init();
		setListener();
		initView();
	}

	private void findView(){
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

	
	private void init(){
		setBackground(R.drawable.bg_split_aircon);
		setTitle(R.string.timer_set);
		setBackVisible();
		
		// Taken from the application-wide current device; the save request is addressed to this
		// device.
		mDevice = (ManageDevice)BaseApplication.mControlDevice;
		mTimerParse = TimerParse.getInstance();
		
		/** 获取定时任务的实例 */
		mPeriodInfo = (PeriodInfo) getIntent().getSerializableExtra(
				PERIOD_TASK);
		
		// Defaults to Celsius when the caller passes no flag; the value only feeds the unit field
		// of the command built at save time.
		mIsCelsius = getIntent().getBooleanExtra("IS_CELSIUS", true);
		// With no task passed in, a new one is created and the time defaults to five minutes from
		// now, so a screen opened at 23:58 shows 00:03.
		if (mPeriodInfo == null) {
			mPeriodInfo = new PeriodInfo();
			mNewTask = true;
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MINUTE, 5);
			mHour = cal.get(Calendar.HOUR_OF_DAY);
			mMin = cal.get(Calendar.MINUTE);
			// All seven days start at zero, so freshWeekView shows no day selected.
			mPeriodInfo.setWeek(new int[7]);
		} else {
			// When editing, the hour and minute start from the stored task, and the save path
			// calls editPeriodTask instead of addPeriodTask.
			mNewTask = false;
			mHour = mPeriodInfo.getHour();
			mMin = mPeriodInfo.getMinute();
		}
		
	}
	
	
	private void setListener(){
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
		
		// Each weekday view keeps its own on/off state through setSelected; the save reads that
		// state, not mPeriodInfo.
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
				// The duplicate warning appears only when all of these hold: no weekday is
				// selected, the task is new or its time differs from the stored one, and
				// ServerTimeUtils reports a local timer at the same hour and minute. Selecting any
				// weekday, or editing without changing the time, skips the check and saves
				// directly.
				if ((!mTvWeekMon.isSelected()) && (!mTvWeekTue.isSelected())
						&& (!mTvWeekWed.isSelected())
						&& (!mTvWeekTur.isSelected())
						&& (!mTvWeekFri.isSelected())
						&& (!mTvWeekSat.isSelected())
						&& (!mTvWeekSun.isSelected())
						&& (mNewTask || mHour != mPeriodInfo.getHour() || mMin != mPeriodInfo.getMinute())
						&& ServerTimeUtils.localHasSameTimer(mHour, mMin)) {
					CommonUnit.toastShow(SplitAirconTimerOffSetActivity.this,
							R.string.has_same_timer);
				} else {
					// From HONEYCOMB on, plain execute() runs tasks one at a time, so the thread
					// pool executor is used to let this save run alongside other tasks.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						new SavePeriodTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						new SavePeriodTask().execute();
					}
				}
			}
		});
	
	}
	
	
	
	/**
	 * Applies the selector background so that the selected state, set by clicks and by
	 * freshWeekView, is visible. It then shows the starting time and days.
	 */
	private void initView(){
		mTvWeekMon.setBackgroundResource(R.drawable.shape_split_aircon_timer_item_selector);
		mTvWeekTue.setBackgroundResource(R.drawable.shape_split_aircon_timer_item_selector);
		mTvWeekWed.setBackgroundResource(R.drawable.shape_split_aircon_timer_item_selector);
		mTvWeekTur.setBackgroundResource(R.drawable.shape_split_aircon_timer_item_selector);
		mTvWeekFri.setBackgroundResource(R.drawable.shape_split_aircon_timer_item_selector);
		mTvWeekSat.setBackgroundResource(R.drawable.shape_split_aircon_timer_item_selector);
		mTvWeekSun.setBackgroundResource(R.drawable.shape_split_aircon_timer_item_selector);
		freshTimeView();
		freshWeekView();
		
	}
	
	
	/**小时的加*/
	private void addHour(){
		mHour++;
		// The hour wraps from 23 to 0 without moving any weekday; it is a time of day only.
		if (mHour>23) {
			mHour=0;
		}
		freshTimeView();
	}
	
	
	/**小时的减*/
	private void minusHour(){
		mHour--;
		if(mHour<0){
			mHour=23;
		}
		
		freshTimeView();
	}
	
	/**分钟的加*/
	private void addMin(){
		mMin++;
		if (mMin>59) {
			mMin=0;
			// Carries into the hour: 10:59 plus one minute becomes 11:00, and 23:59 becomes 00:00.
			addHour();
		}	
		freshTimeView();
	}
	
	
	/**分钟的减*/
	private void minusMin(){
		mMin--;
		if (mMin<0) {
			mMin=59;
			// Borrows from the hour: 00:00 minus one minute becomes 23:59.
			minusHour();
		}
		freshTimeView();
	}
	
	
	/**刷新时间*/
	private void freshTimeView(){
		// Zero-pads to two digits, so 7 shows as 07.
		mTvHour.setText(String.format("%02d", mHour));
		mTvMin.setText(String.format("%02d", mMin));
	}
	
	
	/**刷新星期*/
	private void freshWeekView(){
		// Index 0 is Sunday and indices 1 to 6 are Monday to Saturday; only the value 1 counts as
		// selected. The array needs at least seven entries.
		int[] week = mPeriodInfo.getWeek();
		if (week[1] == 1) {
			mTvWeekMon.setSelected(true);
		}else{
			mTvWeekMon.setSelected(false);
		}
		if (week[2] == 1) {
			mTvWeekTue.setSelected(true);
		}else{
			mTvWeekTue.setSelected(false);
		}
		if (week[3] == 1) {
			mTvWeekWed.setSelected(true);
		}else{
			mTvWeekWed.setSelected(false);
		}
		if (week[4] == 1) {
			mTvWeekTur.setSelected(true);
		}else{
			mTvWeekTur.setSelected(false);
		}
		if (week[5] == 1) {
			mTvWeekFri.setSelected(true);
		}else{
			mTvWeekFri.setSelected(false);
		}
		if (week[6] == 1) {
			mTvWeekSat.setSelected(true);
		}else{
			mTvWeekSat.setSelected(false);
		}
		if (week[0] == 1) {
			mTvWeekSun.setSelected(true);
		}else{
			mTvWeekSun.setSelected(false);
		}
	}
	
	/**
	 * Runs the save off the UI thread. onPreExecute shows a progress dialog, doInBackground builds
	 * and sends the request, and onPostExecute reports the outcome and closes the screen on
	 * success.
	 */
	private class SavePeriodTask extends AsyncTask<Void, Void, ByteResult> {

		/**
		 * Created in onPreExecute and dismissed on each outcome branch of onPostExecute.
		 */
		private MyProgressDialog mMyProgressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			this.mMyProgressDialog = MyProgressDialog.createDialog(SplitAirconTimerOffSetActivity.this);
			this.mMyProgressDialog.setMessage(R.string.saving);
			this.mMyProgressDialog.show();
		}

		@Override
		protected ByteResult doInBackground(Void... params) {
			// The command carries these fixed field values; only the temperature unit depends on
			// the caller.
			TCLSplitAirconInfo info = new TCLSplitAirconInfo();
			info.power = 0;
			info.mode = 8;
			info.temp = 5;
			info.tempUit = mIsCelsius ? 0 : 1;
			info.wind = 0;
			info.buzzing = 1;
			info.digitalShow = 1;
			// The time shown on screen overwrites the stored time, so an edited task keeps the new
			// hour and minute.
			mPeriodInfo.setHour(mHour);
			mPeriodInfo.setMinute(mMin);
			// Rebuilt from the weekday views using the same layout that freshWeekView reads, with
			// Sunday at index 0. For example, Monday and Friday selected gives {0,1,0,0,0,1,0}.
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
			// The saved task is enabled even if it was disabled before editing.
			mPeriodInfo.setEnable(1);
			// The encoded device command and the readable description both come from the same info
			// object, so they describe the same settings.
			mPeriodInfo.setCmd(BLTclSplitAirconParse.getInstance().setSplitAirconInfo(info));
			mPeriodInfo.setDescribe(SplitAirconTimerTool.setTimerDescribe(info));
			// The task goes through parseToServerPeriodInfo before encoding, and the reply list
			// goes through parseToLocalTimerList in onPostExecute.
			ServerTimeUtils.parseToServerPeriodInfo(mPeriodInfo);
			byte[] sendData;
			if (mNewTask) {
				sendData = mTimerParse.addPeriodTask(mPeriodInfo);
			} else {
				sendData = mTimerParse.editPeriodTask(mPeriodInfo);
			}
			String result = BaseApplication.mBlNetwork.requestDispatch(BLNetworkParser
					.setTimeData(mDevice, sendData));
			// A null reply from requestDispatch becomes a null result, which onPostExecute reports
			// as a network error.
			return result != null ? BLNetworkParser.getByteResult(result)
					: null;

		}

		@Override
		protected void onPostExecute(ByteResult result) {
			super.onPostExecute(result);
			// Nothing is shown once the activity is finishing, so a reply that arrives after the
			// user has left is ignored.
			if (!isFinishing()) {
				// Code 0 means success; the reply data is parsed as the device's full timer list
				// and handed back under ALL_TIMER_LIST.
				if ((result != null) && (result.getCode() == 0)) { // 成功
					AllTimerListResult allTimerListResult = ServerTimeUtils.parseToLocalTimerList(
							TimerParse.getInstance().parseAllTimerList(result.getData()));
					Intent intent = new Intent();
					intent.putExtra("ALL_TIMER_LIST", allTimerListResult);
					CommonUnit.toastShow(SplitAirconTimerOffSetActivity.this,
							R.string.saving_succ);
					// The caller receives result code 200 rather than RESULT_OK.
					setResult(200, intent);
					mMyProgressDialog.dismiss();
					back();
				} else if (result != null) { // 失败
					mMyProgressDialog.dismiss();
					CommonUnit.toastShow(
							SplitAirconTimerOffSetActivity.this,
							ErrCodeParseUnit.parser(
									SplitAirconTimerOffSetActivity.this,
									result.getCode()));
				} else { // 网络链接失败
					mMyProgressDialog.dismiss();
					CommonUnit.toastShow(SplitAirconTimerOffSetActivity.this,
							R.string.err_network);
				}

			}

		}

	}
	
	
}
