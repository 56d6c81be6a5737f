/*
 * Shows an air conditioner's timers split into four lists: on or off, each either once or weekly.
 * init fills the lists from the intent's AllTimerListResult and opens the "on" tab. Each later
 * full list, from a set screen, an adapter edit callback or a device query, goes back through
 * freshListView, which rebuilds all four adapters. mTimerOn records the visible tab and picks
 * which set screen the add button opens. onResume queries the device again only when
 * DateTimeReceiver has flagged a time zone change.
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
import android.widget.ListView;
import android.widget.TextView;

import com.norvidor.sdk.timerparse.AllTimerListResult;
import com.norvidor.sdk.timerparse.PeriodInfo;
import com.norvidor.sdk.timerparse.TimerParse;
import com.ralsadex.export.BaseApplication;
import com.ralsadex.export.R;
import com.ralsadex.export.adapter.SplitAirconTimerOnceAdapter;
import com.ralsadex.export.adapter.TimerWeekAdapter;
import com.ralsadex.export.common.CommonUnit;
import com.ralsadex.export.common.ServerTimeUtils;
import com.ralsadex.export.db.data.ManageDevice;
import com.ralsadex.export.net.BLNetworkParser;
import com.ralsadex.export.net.ByteResult;
import com.ralsadex.export.net.ErrCodeParseUnit;
import com.ralsadex.export.timer.SplitAirconTimerTool;
import com.ralsadex.export.tool.DateTimeReceiver;
import com.ralsadex.export.view.MyProgressDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen listing timers by power action and repetition, with tabs for "on" and "off" timers and an
 * add button.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SplitAirconTimerListActivity extends TitleActivity{

	public static final String TAG = "SplitAirconTimerListActivity";
	
	/**
	 * Intent extra key for the Celsius flag; when the extra is absent, init reads it as true.
	 */
	public static final String IS_CELSIUS = "IS_CELSIUS";
	/**
	 * Intent extra key for a serializable AllTimerListResult, used both for the list passed in and
	 * for the list returned by the set screens.
	 */
	public static final String ALL_TIMER_LIST = "ALL_TIMER_LIST";

	private ImageView mIvTimerAdd;
	private TextView mTvTimerOn;
	private TextView mTvTimerOff;
	private ListView mLvTimerOnOnce;
	private ListView mLvTimerOnWeek;
	private ListView mLvTimerOffOnce;
	private ListView mLvTimerOffWeek;
	private SplitAirconTimerOnceAdapter mAdapterOnOnce;
	private TimerWeekAdapter mAdapterOnWeek;
	private SplitAirconTimerOnceAdapter mAdapterOffOnce;
	private TimerWeekAdapter mAdapterOffWeek;

	private boolean mIsCelsius;
	/**
	 * True while the "on" tab is shown; the add button reads it to choose the on or off set
	 * screen.
	 */
	private boolean mTimerOn;
	/**
	 * Last non-null full timer list. It stays null until one arrives, and while null the add
	 * button refuses to open a set screen.
	 */
	private AllTimerListResult mAllTimerListResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: init sets adapters on the views that findView looks up, and
		// setListener attaches callbacks to adapters that init creates.
		super.onCreate(savedInstanceState);
		Log.e(TAG, "onCreate.....1");
		setContentView(R.layout.timer_list_layout);
		Log.e(TAG, "onCreate.....2");
		findView();
		Log.e(TAG, "onCreate.....3");
		init();
		Log.e(TAG, "onCreate.....4");
		setListener();
		Log.e(TAG, "onCreate.....5");
		initView();
		Log.e(TAG, "onCreate.....6");
		// Paired with unregisterDateTimeReceiver in onDestroy.
		registerDateTimeReceiver();
	}

	private void findView() {
		mIvTimerAdd = (ImageView) findViewById(R.id.iv_timer_add);
		mTvTimerOn = (TextView) findViewById(R.id.tv_timer_on);
		mTvTimerOff = (TextView) findViewById(R.id.tv_timer_off);
		mLvTimerOnOnce = (ListView) findViewById(R.id.lv_on_once);
		mLvTimerOnWeek = (ListView) findViewById(R.id.lv_on_week);
		mLvTimerOffOnce = (ListView) findViewById(R.id.lv_off_once);
		mLvTimerOffWeek = (ListView) findViewById(R.id.lv_off_week);
	}

	private void init() {
		setBackground(R.drawable.bg_split_aircon);
		setTitle(R.string.timer_set);
		setBackVisible();

		mIsCelsius = getIntent().getBooleanExtra(IS_CELSIUS, true);

		// Once lists get the Celsius flag, presumably to format temperatures, while weekly
		// adapters only get a switch icon.
		mAdapterOnOnce = new SplitAirconTimerOnceAdapter(this, mIsCelsius);
		mLvTimerOnOnce.setAdapter(mAdapterOnOnce);
		mAdapterOnWeek = new TimerWeekAdapter(this);
		mAdapterOnWeek.setSwitchIcon(R.drawable.timer_switch_on);
		mLvTimerOnWeek.setAdapter(mAdapterOnWeek);

		mAdapterOffOnce = new SplitAirconTimerOnceAdapter(this, mIsCelsius);
		mLvTimerOffOnce.setAdapter(mAdapterOffOnce);
		mAdapterOffWeek = new TimerWeekAdapter(this);
		mAdapterOffWeek.setSwitchIcon(R.drawable.timer_switch_on);
		mLvTimerOffWeek.setAdapter(mAdapterOffWeek);

		// The extra may be missing; freshListView then ignores the null and mAllTimerListResult
		// stays null.
		AllTimerListResult allTimerListResult = (AllTimerListResult) getIntent().getSerializableExtra(ALL_TIMER_LIST);
		freshListView(allTimerListResult);
		switchPage(true);
	}

	private void setListener() {
		mIvTimerAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The limit of 16 applies to the whole period list, not to one tab. For example,
				// 10 on timers plus 6 off timers block adding on either tab. A null list also
				// shows the max_value toast.
				if (mAllTimerListResult == null || mAllTimerListResult.getPeriodList().size() >= 16) {
					CommonUnit.toastShow(SplitAirconTimerListActivity.this, R.string.max_value);
				} else {
					// Every set screen is started with request code 100, and onActivityResult
					// relies on that code.
					if (mTimerOn) {
						Intent intent = new Intent(SplitAirconTimerListActivity.this, SplitAirconTimerOnSetActivity.class);
						intent.putExtra(IS_CELSIUS, mIsCelsius);
						startActivityForResult(intent, 100);
					} else {
						Intent intent = new Intent(SplitAirconTimerListActivity.this, SplitAirconTimerOffSetActivity.class);
						intent.putExtra(IS_CELSIUS, mIsCelsius);
						startActivityForResult(intent, 100);
					}
				}
			}
		});

		mTvTimerOn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchPage(true);
			}
		});
		mTvTimerOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchPage(false);
			}
		});
		// Tapping a weekly entry opens the matching set screen with that period under PERIOD_TASK,
		// so it can be edited rather than created.
		mAdapterOnWeek.setOnClick(new TimerWeekAdapter.OnClick() {
			@Override
			public void enter(PeriodInfo period) {
				Intent intent = new Intent(SplitAirconTimerListActivity.this, SplitAirconTimerOnSetActivity.class);
				intent.putExtra("PERIOD_TASK", period);
				intent.putExtra(IS_CELSIUS, mIsCelsius);
				startActivityForResult(intent, 100);
			}
		});
		mAdapterOffWeek.setOnClick(new TimerWeekAdapter.OnClick() {
			@Override
			public void enter(PeriodInfo period) {
				Intent intent = new Intent(SplitAirconTimerListActivity.this, SplitAirconTimerOffSetActivity.class);
				intent.putExtra("PERIOD_TASK", period);
				intent.putExtra(IS_CELSIUS, mIsCelsius);
				startActivityForResult(intent, 100);
			}
		});

		// Adapter edits return the whole new list, and the view re-sorts all four lists because an
		// edit can move a period between them. A null result is reported as a network error.
		mAdapterOnOnce.setOnEditReturn(new SplitAirconTimerOnceAdapter.OnEditReturn() {
			@Override
			public void onReturn(AllTimerListResult allTimerListResult) {
				if (allTimerListResult != null) {
					freshListView(allTimerListResult);
				} else {
					CommonUnit.toastShow(SplitAirconTimerListActivity.this, R.string.err_network);
				}
			}
		});
		mAdapterOffOnce.setOnEditReturn(new SplitAirconTimerOnceAdapter.OnEditReturn() {
			@Override
			public void onReturn(AllTimerListResult allTimerListResult) {
				if (allTimerListResult != null) {
					freshListView(allTimerListResult);
				} else {
					CommonUnit.toastShow(SplitAirconTimerListActivity.this, R.string.err_network);
				}
			}
		});
		mAdapterOnWeek.setOnEditReturn(new TimerWeekAdapter.OnEditReturn() {
			@Override
			public void onReturn(AllTimerListResult allTimerListResult) {
				if (allTimerListResult != null) {
					freshListView(allTimerListResult);
				} else {
					CommonUnit.toastShow(SplitAirconTimerListActivity.this, R.string.err_network);
				}
			}
		});
		mAdapterOffWeek.setOnEditReturn(new TimerWeekAdapter.OnEditReturn() {
			@Override
			public void onReturn(AllTimerListResult allTimerListResult) {
				if (allTimerListResult != null) {
					freshListView(allTimerListResult);
				} else {
					CommonUnit.toastShow(SplitAirconTimerListActivity.this, R.string.err_network);
				}
			}
		});
	}

	private void initView() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 100 with result code 200 refreshes the lists; a cancel or any other code
		// leaves them unchanged. With 200, data is expected to carry ALL_TIMER_LIST.
		if (requestCode == 100) {
			if (resultCode == 200) {
				AllTimerListResult allTimerListResult = (AllTimerListResult) data.getSerializableExtra(ALL_TIMER_LIST);
				freshListView(allTimerListResult);
			}
		}
	}

	/**
	 * Selects one tab label, shows its two lists and hides the other tab's two lists, keeping
	 * mTimerOn in step with what is visible.
	 */
	private void switchPage(boolean timerOn) {
		if (timerOn) {
			mTimerOn = true;
			mTvTimerOn.setSelected(true);
			mLvTimerOnOnce.setVisibility(View.VISIBLE);
			mLvTimerOnWeek.setVisibility(View.VISIBLE);
			mTvTimerOff.setSelected(false);
			mLvTimerOffOnce.setVisibility(View.GONE);
			mLvTimerOffWeek.setVisibility(View.GONE);
		} else {
			mTimerOn = false;
			mTvTimerOn.setSelected(false);
			mLvTimerOnOnce.setVisibility(View.GONE);
			mLvTimerOnWeek.setVisibility(View.GONE);
			mTvTimerOff.setSelected(true);
			mLvTimerOffOnce.setVisibility(View.VISIBLE);
			mLvTimerOffWeek.setVisibility(View.VISIBLE);
		}
	}

	private void freshListView(AllTimerListResult allTimerListResult) {
		// A null list is ignored, so the adapters keep their current contents and
		// mAllTimerListResult keeps the last good list.
		if (allTimerListResult != null) {
			mAllTimerListResult = allTimerListResult;
		} else {
			return;
		}
		// Each call builds four new lists and hands each adapter a complete replacement, so
		// entries never pile up across refreshes.
		List<PeriodInfo> listPeriod = allTimerListResult.getPeriodList();
		List<PeriodInfo> listOnOncePeriod = new ArrayList<PeriodInfo>();
		List<PeriodInfo> listOnWeekPeriod = new ArrayList<PeriodInfo>();
		List<PeriodInfo> listOffOncePeriod = new ArrayList<PeriodInfo>();
		List<PeriodInfo> listOffWeekPeriod = new ArrayList<PeriodInfo>();
		for (PeriodInfo periodInfo : listPeriod) {
			// Repetition is decided first and the power action second. For example, a period with
			// all weekdays 0 and power 1 goes to the on-once list, and one with a weekday set to 1
			// and power 0 goes to the off-weekly list. Any power value other than 1 counts as off.
			if (executeOnce(periodInfo)) {
				SplitAirconTimerTool.SplitAirconTimerInfo timerInfo = SplitAirconTimerTool.getTimerDescribe(periodInfo.getDescribe());
				if (timerInfo.power == 1) {
					listOnOncePeriod.add(periodInfo);
				} else {
					listOffOncePeriod.add(periodInfo);
				}
			} else {
				SplitAirconTimerTool.SplitAirconTimerInfo timerInfo = SplitAirconTimerTool.getTimerDescribe(periodInfo.getDescribe());
				if (timerInfo.power == 1) {
					listOnWeekPeriod.add(periodInfo);
				} else {
					listOffWeekPeriod.add(periodInfo);
				}
			}
		}
		mAdapterOnOnce.freshAdapter(listOnOncePeriod);
		mAdapterOnWeek.freshAdapter(listOnWeekPeriod);
		mAdapterOffOnce.freshAdapter(listOffOncePeriod);
		mAdapterOffWeek.freshAdapter(listOffWeekPeriod);
	}

	// A timer with no weekday set runs only once
	private boolean executeOnce(PeriodInfo periodInfo) {
		// Stops at the first weekday equal to 1. Any other value counts as unset, and an empty
		// array counts as a once-only timer.
		int[] week = periodInfo.getWeek();
		boolean isOnce = true;
		for (int i = 0; i < week.length; i++) {
			if (week[i] == 1) {
				isOnce = false;
				break;
			}
		}
		return isOnce;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.e(TAG, "onResume.....1");
		// The flag is static on DateTimeReceiver and is cleared before the query starts, so later
		// resumes do not query again until the next change.
		if (DateTimeReceiver.getTimeZoneChange()) {
			Log.e(TAG, "onResume.....2");
			DateTimeReceiver.setTimeZoneChange(false);
			// From Honeycomb on, executeOnExecutor with THREAD_POOL_EXECUTOR runs the query on the
			// parallel pool instead of the default serial executor.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new QueryTimerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new QueryTimerTask().execute();
			}
		}
		Log.e(TAG, "onResume.....3");
	}

	@Override 
	public void onDestroy() {
		// The receiver registered in onCreate is removed before the activity is torn down.
		unregisterDateTimeReceiver();
		super.onDestroy();
	}

	private class DeleteTimerTask extends AsyncTask<Integer, Void, ByteResult> {

		private MyProgressDialog mMyProgressDialog;

		protected void onPreExecute() {
			super.onPreExecute();
			mMyProgressDialog = MyProgressDialog.createDialog(SplitAirconTimerListActivity.this);
			mMyProgressDialog.setMessage(R.string.saving);
			mMyProgressDialog.show();
		};

		@Override
		protected ByteResult doInBackground(Integer... params) {
			int id = params[0];
			String stringResult = BaseApplication.mBlNetwork.requestDispatch(BLNetworkParser.setTimeData(
					(ManageDevice) BaseApplication.mControlDevice, TimerParse.getInstance().deleteTask(2, id)));
			if (stringResult != null) {
				return BLNetworkParser.getByteResult(stringResult);
			}
			return null;
		}

		@Override
		protected void onPostExecute(ByteResult result) {
			super.onPostExecute(result);
			mMyProgressDialog.dismiss();
			if (result != null && result.getCode() == 0) {
				AllTimerListResult allTimerListResult = ServerTimeUtils.parseToLocalTimerList(TimerParse.getInstance().parseAllTimerList(result.getData()));
				freshListView(allTimerListResult);
			} else {
				if (result != null) {
					CommonUnit.toastShow(SplitAirconTimerListActivity.this, ErrCodeParseUnit.parser(SplitAirconTimerListActivity.this, result.getCode()));
				} else {
					CommonUnit.toastShow(SplitAirconTimerListActivity.this, R.string.err_network);
				}
			}
		}
	}
	
	/**
	 * Reads the full timer list from the controlled device in the background. A null response or a
	 * nonzero code is dropped silently, leaving the lists as they were.
	 */
	private class QueryTimerTask extends AsyncTask<Void, Void, ByteResult> {

		protected void onPreExecute() {
			super.onPreExecute();
		};

		@Override
		protected ByteResult doInBackground(Void... params) {
			// The device comes from BaseApplication.mControlDevice and must be a ManageDevice, or
			// the cast fails on the background thread.
			String stringResult = BaseApplication.mBlNetwork.requestDispatch(BLNetworkParser.setTimeData((ManageDevice) BaseApplication.mControlDevice, TimerParse
					.getInstance().queryAllTimerList()));
			if (stringResult != null) {
				return BLNetworkParser.getByteResult(stringResult);
			}
			return null;
		}

		@Override
		protected void onPostExecute(ByteResult result) {
			super.onPostExecute(result);
			if (result != null && result.getCode() == 0) {
				// setTimeDiff runs before parseToLocalTimerList on the next line, so the
				// conversion sees whatever state setTimeDiff updates.
				ServerTimeUtils.setTimeDiff();
				AllTimerListResult allTimerListResult = ServerTimeUtils.parseToLocalTimerList(TimerParse.getInstance().parseAllTimerList(result.getData()));
				freshListView(allTimerListResult);
			}
		}
	}
}
