/*
 * Lets the user pick an hour, minute and set of weekdays for a timer that sends a fixed power-off
 * command to the current device, then saves it as a new or edited period task. onCreate binds
 * views, loads the task from the intent or builds a fresh one, wires listeners and then paints the
 * initial state. The hour, minute and day selections live in fields and view selection flags until
 * the confirm button runs SavePeriodTask. That task writes them into mPeriodInfo, builds an add or
 * edit payload, sends it over the network and returns the refreshed timer list to the caller.
 */
package com.ralsadex.export.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvidor.parse.tcldesiccant.BLTclDesiccantParse;
import com.norvidor.parse.tcldesiccant.TCLDesiccantInfo;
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
import com.ralsadex.export.timer.DesiccantTimerTool;
import com.ralsadex.export.view.MyProgressDialog;

import java.util.Calendar;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DesiccantTimerOffSetActivity extends TitleActivity {

	/**
	 * Intent extra key for the PeriodInfo to edit; when it is absent the screen creates a new
	 * task.
	 */
	public static final String PERIOD_TASK = "PERIOD_TASK";

	private TimerParse mTimerParse;

	private BLTclDesiccantParse mBLTclDesiccantParse;

	private ManageDevice mDevice;

	private ImageView mIvTimeHourAdd, mIvTimeHourMinus, mIvTimeMinAdd, mIvTimeMinMinus;

	private TextView mTvHour, mTvMin, mTvWeekMon, mTvWeekTue, mTvWeekWed, mTvWeekTur, mTvWeekFri, mTvWeekSat, mTvWeekSun;

	/**
	 * Holds the task being edited; it is only filled from the view state inside SavePeriodTask, so
	 * until then it keeps the values it was loaded with.
	 */
	private PeriodInfo mPeriodInfo;

	/**
	 * Chooses addPeriodTask over editPeriodTask when saving, and lets the duplicate-time check
	 * always run for new tasks.
	 */
	private boolean mNewTask;

	/**
	 * Working hour (0 to 23) and minute below, changed by the arrow buttons and copied into
	 * mPeriodInfo only when saving.
	 */
	private int mHour;

	private int mMin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.timer_off_set_layout);

		// The order matters: views must be bound before init and setListener use them, and
		// initView needs mHour, mMin and the week array that init sets up.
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
		setBackground(R.drawable.bg_desiccant);

		setTitle(R.string.timer_set);
		setBackVisible();

		// The device is taken from shared application state, so it must have been set before this
		// screen opens.
		mDevice = (ManageDevice) BaseApplication.mControlDevice;
		mTimerParse = TimerParse.getInstance();
		mBLTclDesiccantParse = BLTclDesiccantParse.getInstance();

		mPeriodInfo = (PeriodInfo) getIntent().getSerializableExtra(PERIOD_TASK);
		if (mPeriodInfo == null) {

			mPeriodInfo = new PeriodInfo();

			mNewTask = true;

			Calendar cal = Calendar.getInstance();
			// A new task defaults to five minutes from now, and Calendar carries over into the
			// hour and day, so 23:58 becomes 00:03.
			cal.add(Calendar.MINUTE, 5);
			mHour = cal.get(Calendar.HOUR_OF_DAY);
			mMin = cal.get(Calendar.MINUTE);
			// An all-zero week gives freshWeekView an array to read, so a new task starts with no
			// day selected.
			mPeriodInfo.setWeek(new int[7]);
		} else {
			mNewTask = false;

			mHour = mPeriodInfo.getHour();
			mMin = mPeriodInfo.getMinute();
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

		// Each weekday view stores its own on or off state in its selected flag, which
		// SavePeriodTask later reads back.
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
				// The duplicate check only runs when no day is selected; with any day selected the
				// save goes ahead without it.
				if (!mTvWeekMon.isSelected() && !mTvWeekTue.isSelected() && !mTvWeekWed.isSelected() && !mTvWeekTur.isSelected() && !mTvWeekFri.isSelected()
						&& !mTvWeekSat.isSelected() && !mTvWeekSun.isSelected()) {

					// a one-shot timer may not duplicate an existing one, other than the edited one
					if ((mNewTask || mHour != mPeriodInfo.getHour() || mMin != mPeriodInfo.getMinute())
							&& ServerTimeUtils.localHasSameTimer(mHour, mMin)) {
						CommonUnit.toastShow(DesiccantTimerOffSetActivity.this, R.string.has_same_timer);
						return;
					}
				}

				// executeOnExecutor exists from Honeycomb on; the thread pool keeps this save from
				// queueing behind other AsyncTasks on the default serial executor.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new SavePeriodTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					new SavePeriodTask().execute();
				}
			}
		});
	}

	private void initView() {
		// The selector background shows each day's selected flag, which freshWeekView sets next.
		mTvWeekMon.setBackgroundResource(R.drawable.shape_desiccant_timer_item_selector);
		mTvWeekTue.setBackgroundResource(R.drawable.shape_desiccant_timer_item_selector);
		mTvWeekWed.setBackgroundResource(R.drawable.shape_desiccant_timer_item_selector);
		mTvWeekTur.setBackgroundResource(R.drawable.shape_desiccant_timer_item_selector);
		mTvWeekFri.setBackgroundResource(R.drawable.shape_desiccant_timer_item_selector);
		mTvWeekSat.setBackgroundResource(R.drawable.shape_desiccant_timer_item_selector);
		mTvWeekSun.setBackgroundResource(R.drawable.shape_desiccant_timer_item_selector);

		freshTimeView();
		freshWeekView();
	}

	/**
	 * Hours wrap within 0 to 23 in both directions, so 23 plus one gives 0 and 0 minus one gives
	 * 23.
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
	 * Passing 59 carries into the hour, so 23:59 plus one minute gives 00:00; minusMin does the
	 * reverse, taking 00:00 to 23:59.
	 */
	private void addMin() {
		mMin++;
		if (mMin > 59) {
			mMin = 0;
			addHour();
		}
		freshTimeView();
	}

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

	// week[0] is Sunday, week[1..6] are Monday to Saturday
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

	/**
	 * Shows a progress dialog, saves the task off the main thread, then reports the outcome; it
	 * reads the weekday views and writes the shared mPeriodInfo from the background thread.
	 */
	private class SavePeriodTask extends AsyncTask<Void, Void, ByteResult> {
		private MyProgressDialog mMyProgressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			mMyProgressDialog = MyProgressDialog.createDialog(DesiccantTimerOffSetActivity.this);
			mMyProgressDialog.setMessage(R.string.saving);
			mMyProgressDialog.show();
		}

		@Override
		protected ByteResult doInBackground(Void... params) {
			// command sent when the timer fires: power off
			TCLDesiccantInfo info = new TCLDesiccantInfo();
			info.power = 0;
			info.mode = 1;
			info.humidity = 15;
			info.wind = 1;
			info.buzzing = 1;

			// Copies the picked time and a freshly built week array into the task, replacing
			// whatever the loaded task held.
			mPeriodInfo.setHour(mHour);
			mPeriodInfo.setMinute(mMin);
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

			// Every save marks the task enabled, including an edit of a task that was disabled.
			mPeriodInfo.setEnable(1);

			// The command bytes and the description are both built from the same info object, so
			// they always match.
			mPeriodInfo.setCmd(mBLTclDesiccantParse.setDesiccantInfo(info));
			mPeriodInfo.setDescribe(DesiccantTimerTool.setTimerDescribe(info));

			byte[] sendData;
			// Runs on the fully filled mPeriodInfo, just before the payload is built, so the
			// payload carries whatever this call does to the object.
			ServerTimeUtils.parseToServerPeriodInfo(mPeriodInfo);
			if (mNewTask) {
				sendData = mTimerParse.addPeriodTask(mPeriodInfo);
			} else {
				sendData = mTimerParse.editPeriodTask(mPeriodInfo);
			}
			// The request blocks this background thread; a null response becomes a null result,
			// which onPostExecute shows as a network error.
			String jsonResult = BaseApplication.mBlNetwork.requestDispatch(BLNetworkParser.setTimeData(mDevice, sendData));
			return jsonResult != null ? BLNetworkParser.getByteResult(jsonResult) : null;
		}

		@Override
		protected void onPostExecute(ByteResult result) {
			super.onPostExecute(result);
			// Skips all UI work if the activity is already closing, so the dialog and toasts are
			// not touched on a finishing screen.
			if (!isFinishing()) {
				mMyProgressDialog.dismiss();

				// A code of 0 counts as success; any other code is turned into a message by
				// ErrCodeParseUnit.
				if (result != null && result.getCode() == 0) {
					// The response data is parsed as the full timer list and passed through
					// parseToLocalTimerList, then handed back to the caller under
					// "ALL_TIMER_LIST".
					AllTimerListResult allTimerListResult = ServerTimeUtils.parseToLocalTimerList(TimerParse.getInstance().parseAllTimerList(result.getData()));
					Intent intent = new Intent();
					intent.putExtra("ALL_TIMER_LIST", allTimerListResult);
					CommonUnit.toastShow(DesiccantTimerOffSetActivity.this, R.string.saving_succ);
					// The result code 200 and the extra are what the caller receives; the screen
					// then closes through back().
					setResult(200, intent);

					back();
				} else if (result != null) {
					CommonUnit.toastShow(DesiccantTimerOffSetActivity.this, ErrCodeParseUnit.parser(DesiccantTimerOffSetActivity.this, result.getCode()));
				} else {
					// Reached only when the request gave no response at all.
					CommonUnit.toastShow(DesiccantTimerOffSetActivity.this, R.string.err_network);
				}
			}
		}
	}
}
