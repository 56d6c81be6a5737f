/*
 * Screen for creating or editing one scheduled power-on timer for a split air conditioner. It
 * holds the timer's hour, minute, temperature, mode, fan speed and repeat weekdays, encodes them
 * into a device command and sends that as a period task. init fills the fields either from a
 * PeriodInfo passed in the intent or from defaults, and the fresh methods copy the fields into the
 * views' selected states. On confirm, SavePeriodTask builds the command, converts the timer's time
 * for the server and sends an add or an edit request. On success it hands the returned timer list,
 * converted back to local time, to the caller.
 */
package com.ralsadex.export.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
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
import com.ralsadex.export.tool.TemperatureTranser;
import com.ralsadex.export.view.MyProgressDialog;

import java.util.Calendar;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SplitAirconTimerOnSetActivity extends TitleActivity {

	/**
	 * Intent extra key for the PeriodInfo being edited. If the extra is absent, the screen creates
	 * a new timer.
	 */
	public static final String PERIOD_TASK = "PERIOD_TASK";
	
	private TextView mTvHour;
	private TextView mTvMin;
	
	private ImageView mIvTimeHourAdd;
	private ImageView mIvTimeHourMinus;
	private ImageView mIvTimeMinAdd;
	private ImageView mIvTimeMinMinus;
	
	/**温度相关*/
	private ImageView mIvTempAdd;
	private ImageView mIvTempMinus;
	private TextView mTvTemp;
	private TextView mTvTempUnit;
	
	/**模式相关*/
	private TextView mTvModeHeat;
	private TextView mTvModeCool;
	private TextView mTvModeFan;
	private TextView mTvModeDry;
	private TextView mTvModeAuto;
	
	/**风力*/
	private TextView mTvFanHigh;
	private TextView mTvFanMid;
	private TextView mTvFanLow;
	private TextView mTvFanAuto;
	
	/**每周重复设置*/
	private TextView mTvWeekMon;
	private TextView mTvWeekTue;
	private TextView mTvWeekWed;
	private TextView mTvWeekTur;
	private TextView mTvWeekFri;
	private TextView mTvWeekSat;
	private TextView mTvWeekSun;
	
	/**
	 * Hour is kept in 0..23 and minute in 0..59 by the add and minus helpers, which wrap instead
	 * of clamping.
	 */
	private int mHour;
	private int mMin;
	/**
	 * Mode and fan hold device codes, not view indices. Mode is one of 1, 2, 3, 7 or 8 and fan is
	 * one of 0, 2, 3 or 5, as set by the click listeners.
	 */
	private int mMode;
	private int mFan;
	/**
	 * Temperature is held in the unit shown on screen. Celsius buttons clamp it to 16..31 and
	 * Fahrenheit buttons to 61..88.
	 */
	private int mTemp;
	
	private boolean mIsCelsius;
	
	/**
	 * True when no PeriodInfo was passed in. It picks addPeriodTask over editPeriodTask and always
	 * lets the duplicate-time check run.
	 */
	private boolean mNewTask;
	
	/**
	 * Shared timer record. init seeds it, freshWeekView reads its week array, and SavePeriodTask
	 * overwrites its time, week, command and description before sending.
	 */
	private PeriodInfo mPeriodInfo;
	private ManageDevice mDevice;
	private TimerParse mTimerParse;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.split_aircon_timer_on_set_layout);
		findView();
		init();
		setListener();
		initView();
	}

	private void findView() {
		mIvTimeHourAdd = (ImageView)findViewById(R.id.iv_time_hour_add);
		mIvTimeHourMinus = (ImageView)findViewById(R.id.iv_time_hour_minus);
		mIvTimeMinAdd = (ImageView)findViewById(R.id.iv_time_min_add);
		mIvTimeMinMinus = (ImageView)findViewById(R.id.iv_time_min_minus);
		mTvHour = (TextView)findViewById(R.id.tv_time_hour);
		mTvMin = (TextView)findViewById(R.id.tv_time_min);
		
		mIvTempAdd = (ImageView)findViewById(R.id.iv_temp_add);
		mIvTempMinus = (ImageView)findViewById(R.id.iv_temp_minus);
		mTvTemp = (TextView)findViewById(R.id.tv_temp);
		mTvTempUnit = (TextView)findViewById(R.id.tv_temp_unit);
		
		mTvModeHeat = (TextView)findViewById(R.id.tv_mode_heat);
		mTvModeCool = (TextView)findViewById(R.id.tv_mode_cool);
		mTvModeFan = (TextView)findViewById(R.id.tv_mode_fan);
		mTvModeDry = (TextView)findViewById(R.id.tv_mode_dry);
		mTvModeAuto = (TextView)findViewById(R.id.tv_mode_auto);
		
		mTvFanHigh = (TextView)findViewById(R.id.tv_fan_high);
		mTvFanMid = (TextView)findViewById(R.id.tv_fan_mid);
		mTvFanLow = (TextView)findViewById(R.id.tv_fan_low);
		mTvFanAuto = (TextView)findViewById(R.id.tv_fan_auto);
		
		mTvWeekMon = (TextView)findViewById(R.id.tv_week_mon);
		mTvWeekTue = (TextView)findViewById(R.id.tv_week_tue);
		mTvWeekWed = (TextView)findViewById(R.id.tv_week_wed);
		mTvWeekTur = (TextView)findViewById(R.id.tv_week_tur);
		mTvWeekFri = (TextView)findViewById(R.id.tv_week_fri);
		mTvWeekSat = (TextView)findViewById(R.id.tv_week_sat);
		mTvWeekSun = (TextView)findViewById(R.id.tv_week_sun);
	}
	
	private void init(){
		setBackground(R.drawable.bg_split_aircon);
		setTitle(R.string.timer_set);
		setBackVisible();
		mDevice = (ManageDevice)BaseApplication.mControlDevice;
		mTimerParse = TimerParse.getInstance();
		mPeriodInfo = (PeriodInfo)getIntent().getSerializableExtra(PERIOD_TASK);
		mIsCelsius = getIntent().getBooleanExtra("IS_CELSIUS", true);
		
		// New timer: it defaults to five minutes from now, and the Calendar rolls the hour and day
		// as needed, so 23:58 gives 00:03.
		if(mPeriodInfo == null){
			mPeriodInfo = new PeriodInfo();
			mNewTask = true;
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.MINUTE, 5);
			mHour = calendar.get(Calendar.HOUR_OF_DAY);
			mMin = calendar.get(Calendar.MINUTE);
			// Both defaults sit inside their button clamp ranges.
			mTemp = mIsCelsius ? 26 : 79;
			mMode = 3;
			mFan = 0;
			// An all-zero seven-slot array, so freshWeekView shows no repeat day and the timer
			// starts as one-shot.
			mPeriodInfo.setWeek(new int[7]);
		}else{
			mNewTask = false;
			mHour = mPeriodInfo.getHour();
			mMin = mPeriodInfo.getMinute();
			SplitAirconTimerTool.SplitAirconTimerInfo splitAirconTimerInfo = SplitAirconTimerTool.getTimerDescribe(mPeriodInfo.getDescribe());
			// The stored temperature is offset from 31, so a stored 5 gives 26 ℃. In Fahrenheit,
			// the same offset value and the stored fahrenheit part are passed to
			// TemperatureTranser to rebuild the displayed degrees. Values loaded here are not
			// clamped until a temperature button is pressed.
			mTemp = mIsCelsius ? (31 - splitAirconTimerInfo.temp) : 
				TemperatureTranser.sendFormat2fahrenheit(31 - splitAirconTimerInfo.temp, splitAirconTimerInfo.fahrenheit); 
			mMode = splitAirconTimerInfo.mode;
			mFan = splitAirconTimerInfo.wind;
		}
	}
	
	private void setListener() {
		mIvTimeHourAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addHour();
			}
		});
		mIvTimeHourMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				minusHour();
			}
		});
		mIvTimeMinAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addMin();
			}
		});
		mIvTimeMinMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				minusMin();
			}
		});
		
		mIvTempAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clamping runs after the increment, so pressing the button at the limit leaves
				// the value unchanged.
				mTemp ++;
				if(mIsCelsius){
					if(mTemp > 31){
						mTemp = 31;
					}
				}else{
					if(mTemp > 88){
						mTemp = 88;
					}
				}
				freshTempView();
			}
		});
		mIvTempMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTemp --;
				if(mIsCelsius){
					if(mTemp < 16){
						mTemp = 16;
					}
				}else{
					if(mTemp < 61){
						mTemp = 61;
					}
				}
				freshTempView();
			}
		});
		
		mTvModeHeat.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mMode = 1;
				freshModeView();
			}
		});
		mTvModeCool.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mMode = 3;
				freshModeView();
			}
		});
		mTvModeFan.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mMode = 7;
				freshModeView();
			}
		});
		mTvModeDry.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mMode = 2;
				freshModeView();
			}
		});
		mTvModeAuto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMode = 8;
				freshModeView();
			}
		});
		
		mTvFanHigh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFan = 5;
				freshFanView();
			}
		});
		mTvFanMid.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mFan = 3;
				freshFanView();
			}
		});
		mTvFanLow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mFan = 2;
				freshFanView();
			}
		});
		mTvFanAuto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mFan = 0;
				freshFanView();
			}
		});

		// Weekday choices are kept only as each view's selected flag. SavePeriodTask reads them
		// back when it builds the week array.
		mTvWeekMon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTvWeekMon.setSelected(!mTvWeekMon.isSelected());
			}
		});
		mTvWeekTue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTvWeekTue.setSelected(!mTvWeekTue.isSelected());
			}
		});
		mTvWeekWed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTvWeekWed.setSelected(!mTvWeekWed.isSelected());
			}
		});
		mTvWeekTur.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTvWeekTur.setSelected(!mTvWeekTur.isSelected());
			}
		});
		mTvWeekFri.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTvWeekFri.setSelected(!mTvWeekFri.isSelected());
			}
		});
		mTvWeekSat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTvWeekSat.setSelected(!mTvWeekSat.isSelected());
			}
		});
		mTvWeekSun.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mTvWeekSun.setSelected(!mTvWeekSun.isSelected());
			}
		});
		
		setRightButtonClickListener(R.string.sure, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The duplicate check applies only to a one-shot timer, meaning no weekday is
				// selected, at a time other than the edited timer's own. A repeating timer at the
				// same hour and minute is always sent.
				if(!mTvWeekMon.isSelected()
					&& !mTvWeekTue.isSelected()
					&& !mTvWeekWed.isSelected()
					&& !mTvWeekTur.isSelected()
					&& !mTvWeekFri.isSelected()
					&& !mTvWeekSat.isSelected()
					&& !mTvWeekSun.isSelected()
					&& (mNewTask || mHour != mPeriodInfo.getHour() || mMin != mPeriodInfo.getMinute())
					&& ServerTimeUtils.localHasSameTimer(mHour, mMin)){
					CommonUnit.toastShow(SplitAirconTimerOnSetActivity.this, R.string.has_same_timer);
				}else{
					// From API 11 on, the task runs on the shared thread pool instead of the
					// default serial executor.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						new SavePeriodTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}else {
						new SavePeriodTask().execute();
					}
				}	
			}
		});
	}
	
	private void initView() {
		mTvTempUnit.setText(mIsCelsius ? "℃" : "℉");
		freshTimeView();
		freshTempView();
		freshModeView();
		freshFanView();
		freshWeekView();
	}
	
	private void addHour(){
		mHour ++;
		if(mHour > 23){
			mHour = 0;
		}
		freshTimeView();
	}
	
	private void minusHour(){
		mHour --;
		if(mHour < 0){
			mHour = 23;
		}
		freshTimeView();
	}
	
	/**
	 * Minute overflow carries into the hour, so 23:59 plus one minute becomes 00:00. The underflow
	 * in minusMin turns 00:00 into 23:59 the same way.
	 */
	private void addMin(){
		mMin ++;
		if(mMin > 59){
			mMin = 0;
			addHour();
		}
		freshTimeView();
	}
	
	private void minusMin(){
		mMin --;
		if(mMin < 0){
			mMin = 59;	
			minusHour();
		}
		freshTimeView();
	}
	
	private void freshTimeView(){
		mTvHour.setText(String.format("%02d", mHour));
		mTvMin.setText(String.format("%02d", mMin));
	}
	
	private void freshTempView(){
		mTvTemp.setText(String.valueOf(mTemp));
	}
	
	/**
	 * Each known mode code selects exactly one mode view. Any other code leaves the current
	 * selection as it is.
	 */
	private void freshModeView(){
		switch (mMode) {
		case 3:
			mTvModeHeat.setSelected(false);
			mTvModeCool.setSelected(true);
			mTvModeFan.setSelected(false);
			mTvModeDry.setSelected(false);
			mTvModeAuto.setSelected(false);
			break;
		case 1:
			mTvModeHeat.setSelected(true);
			mTvModeCool.setSelected(false);
			mTvModeFan.setSelected(false);
			mTvModeDry.setSelected(false);
			mTvModeAuto.setSelected(false);
			break;
		case 2:
			mTvModeHeat.setSelected(false);
			mTvModeCool.setSelected(false);
			mTvModeFan.setSelected(false);
			mTvModeDry.setSelected(true);
			mTvModeAuto.setSelected(false);
			break;
		case 7:
			mTvModeHeat.setSelected(false);
			mTvModeCool.setSelected(false);
			mTvModeFan.setSelected(true);
			mTvModeDry.setSelected(false);
			mTvModeAuto.setSelected(false);
			break;
		case 8:
			mTvModeHeat.setSelected(false);
			mTvModeCool.setSelected(false);
			mTvModeFan.setSelected(false);
			mTvModeDry.setSelected(false);
			mTvModeAuto.setSelected(true);
		default:
			break;
		}
	}
	
	/**
	 * Fan codes 0, 5, 3 and 2 select the auto, high, mid and low views. Any other code changes
	 * nothing.
	 */
	private void freshFanView(){
		switch (mFan) {
		case 0:
			mTvFanHigh.setSelected(false);
			mTvFanMid.setSelected(false);
			mTvFanLow.setSelected(false);
			mTvFanAuto.setSelected(true);
			break;
		case 5:
			mTvFanHigh.setSelected(true);
			mTvFanMid.setSelected(false);
			mTvFanLow.setSelected(false);
			mTvFanAuto.setSelected(false);
			break;
		case 3:
			mTvFanHigh.setSelected(false);
			mTvFanMid.setSelected(true);
			mTvFanLow.setSelected(false);
			mTvFanAuto.setSelected(false);
			break;
		case 2:
			mTvFanHigh.setSelected(false);
			mTvFanMid.setSelected(false);
			mTvFanLow.setSelected(true);
			mTvFanAuto.setSelected(false);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Slot 0 is Sunday and slots 1 to 6 are Monday to Saturday, and a value of 1 marks a repeat
	 * day. The array must have at least seven slots.
	 */
	private void freshWeekView(){
		int[] week = mPeriodInfo.getWeek();
		if(week[1] == 1){
			mTvWeekMon.setSelected(true);
		}else{
			mTvWeekMon.setSelected(false);
		}
		if(week[2] == 1){
			mTvWeekTue.setSelected(true);
		}else{
			mTvWeekTue.setSelected(false);
		}
		if(week[3] == 1){
			mTvWeekWed.setSelected(true);
		}else{
			mTvWeekWed.setSelected(false);
		}
		if(week[4] == 1){
			mTvWeekTur.setSelected(true);
		}else{
			mTvWeekTur.setSelected(false);
		}
		if(week[5] == 1){
			mTvWeekFri.setSelected(true);
		}else{
			mTvWeekFri.setSelected(false);
		}
		if(week[6] == 1){
			mTvWeekSat.setSelected(true);
		}else{
			mTvWeekSat.setSelected(false);
		}
		if(week[0] == 1){
			mTvWeekSun.setSelected(true);
		}else{
			mTvWeekSun.setSelected(false);
		}
	}
	
	/**
	 * Sends the timer and reports the outcome. The progress dialog is created in onPreExecute and
	 * dismissed in onPostExecute unless the activity is already finishing.
	 */
	private class SavePeriodTask extends AsyncTask<Void, Void, ByteResult>{

		private MyProgressDialog mMyProgressDialog;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mMyProgressDialog = MyProgressDialog.createDialog(SplitAirconTimerOnSetActivity.this);
			mMyProgressDialog.setMessage(R.string.saving);
			mMyProgressDialog.show();
		}
		
		@Override
		protected ByteResult doInBackground(Void... params) {
			TCLSplitAirconInfo info = new TCLSplitAirconInfo();
			// The command always powers the unit on, with the buzzer and display flags set to 1.
			info.power = 1;
			info.mode = mMode;
			if(mIsCelsius){
				// This reverses the offset used in init. For example, 26 ℃ is stored as 5.
				info.temp = 31 - mTemp;
			}else{
				// The converter returns two values. Slot 0 goes through the same offset from 31,
				// and slot 1 is kept as the Fahrenheit part so init can rebuild the exact degrees.
				int[] temps = TemperatureTranser.fahrenheit2sendFormat(mTemp);
				info.temp = 31 - temps[0];
				info.fahrenheit = temps[1];
			}
			info.tempUit = mIsCelsius ? 0 : 1;
			info.wind = mFan;
			info.buzzing = 1;
			info.digitalShow = 1;
			// The local hour and minute are written here, before the server conversion below.
			mPeriodInfo.setHour(mHour);
			mPeriodInfo.setMinute(mMin);
			// A fresh array is built from the view states, so days cleared in the UI are dropped
			// from an edited timer.
			int[] week = new int[7];
			if(mTvWeekMon.isSelected()){
				week[1] = 1;
			}
			if(mTvWeekTue.isSelected()){
				week[2] = 1;
			}
			if(mTvWeekWed.isSelected()){
				week[3] = 1;
			}
			if(mTvWeekTur.isSelected()){
				week[4] = 1;
			}
			if(mTvWeekFri.isSelected()){
				week[5] = 1;
			}
			if(mTvWeekSat.isSelected()){
				week[6] = 1;
			}
			if(mTvWeekSun.isSelected()){
				week[0] = 1;
			}
			mPeriodInfo.setWeek(week);
			mPeriodInfo.setEnable(1);
			// The encoded device command and a readable description are both stored on the timer.
			// init later parses the description back into temperature, mode and fan.
			byte[] data = BLTclSplitAirconParse.getInstance().setSplitAirconInfo(info);
			mPeriodInfo.setCmd(data);
			mPeriodInfo.setDescribe(SplitAirconTimerTool.setTimerDescribe(info));
			
			//转换成服务器需要的时间数据
			ServerTimeUtils.parseToServerPeriodInfo(mPeriodInfo);
			Log.e("SplitAirconTimerOnSetActivity", "hour = " + mPeriodInfo.getHour() + " minute= " + mPeriodInfo.getMinute());
			if(mNewTask){
				data = mTimerParse.addPeriodTask(mPeriodInfo);
			}else{
				data = mTimerParse.editPeriodTask(mPeriodInfo);
			}
			// A null reply from the network layer yields a null result, which onPostExecute
			// reports as a network error.
			String result = BaseApplication.mBlNetwork.requestDispatch(BLNetworkParser.setTimeData(mDevice, data));
			return result != null ? BLNetworkParser.getByteResult(result) : null;
		}
		
		@Override
		protected void onPostExecute(ByteResult result) {
			super.onPostExecute(result);
			// A result that arrives after the activity has started finishing is ignored.
			if(!isFinishing()){
				// Code 0 means success. The reply data holds the device's full timer list, which
				// is parsed and converted to local time before it is returned.
				if(result != null && result.getCode() ==  0){
					AllTimerListResult allTimerListResult = TimerParse.getInstance().parseAllTimerList(result.getData());
					allTimerListResult = ServerTimeUtils.parseToLocalTimerList(allTimerListResult);
					
					Intent intent = new Intent();
					intent.putExtra("ALL_TIMER_LIST", allTimerListResult);
					CommonUnit.toastShow(SplitAirconTimerOnSetActivity.this, R.string.saving_succ);
					// Result code 200 together with the ALL_TIMER_LIST extra is what the calling
					// screen receives.
					setResult(200, intent);
					mMyProgressDialog.dismiss();
					back();
				}else if(result != null){
					mMyProgressDialog.dismiss();
					// A nonzero code is turned into a message by ErrCodeParseUnit, and the screen
					// stays open so the user can try again.
					CommonUnit.toastShow(SplitAirconTimerOnSetActivity.this, ErrCodeParseUnit.parser(SplitAirconTimerOnSetActivity.this, result.getCode()));
				}else{
					mMyProgressDialog.dismiss();
					CommonUnit.toastShow(SplitAirconTimerOnSetActivity.this, R.string.err_network);
				}
			}
		}
		
	}
}
