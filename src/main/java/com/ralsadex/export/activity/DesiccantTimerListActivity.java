/*
 * Lists timer periods for the current control target in four ListViews. Periods are split by
 * whether they repeat on any weekday and whether their decoded describe has power 1. Tabs switch
 * between the power-on pair and the power-off pair. The first AllTimerListResult arrives as the
 * ALL_TIMER_LIST intent extra. Later lists come from the set activities' results, the adapters'
 * edit callbacks and QueryTimerTask, and every path goes through freshListView, which stores the
 * newest list and redistributes its periods. When DateTimeReceiver flags a time zone change,
 * onResume queries the list again.
 */
package com.ralsadex.export.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvidor.sdk.timerparse.AllTimerListResult;
import com.norvidor.sdk.timerparse.PeriodInfo;
import com.norvidor.sdk.timerparse.TimerParse;
import com.ralsadex.export.BaseApplication;
import com.ralsadex.export.R;
import com.ralsadex.export.adapter.DesiccantTimerOnceAdapter;
import com.ralsadex.export.adapter.TimerWeekAdapter;
import com.ralsadex.export.common.CommonUnit;
import com.ralsadex.export.common.ServerTimeUtils;
import com.ralsadex.export.db.data.ManageDevice;
import com.ralsadex.export.net.BLNetworkParser;
import com.ralsadex.export.net.ByteResult;
import com.ralsadex.export.timer.DesiccantTimerTool;
import com.ralsadex.export.tool.DateTimeReceiver;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DesiccantTimerListActivity extends TitleActivity {
	/**
	 * Extra key used both for the list handed in at launch and for the list a set activity returns
	 * with result code 200.
	 */
	public final static String ALL_TIMER_LIST = "ALL_TIMER_LIST";
	
	private ImageView mIvTimerAdd;
	private TextView mTvTimerOn;
	private TextView mTvTimerOff;
	private ListView mLvTimerOnOnce;
	private ListView mLvTimerOnWeek;
	private ListView mLvTimerOffOnce;
	private ListView mLvTimerOffWeek;
	
	private DesiccantTimerOnceAdapter mAdapterOnOnce;
	private TimerWeekAdapter mAdapterOnWeek;
	private DesiccantTimerOnceAdapter mAdapterOffOnce;
	private TimerWeekAdapter mAdapterOffWeek;
	
	/**
	 * True while the power-on tab is shown. It decides whether the add button opens the on or the
	 * off set activity.
	 */
	private boolean mTimerOn;
	
	/**
	 * Last non-null list given to freshListView. It stays null until a list arrives, and while
	 * null the add button is blocked.
	 */
	private AllTimerListResult mAllTimerListResult;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.timer_list_layout);
	    
	    findView();
	    init();
	    setListener();
	    initView();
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
		setBackground(R.drawable.bg_desiccant);
		setTitle(R.string.timer_set);
		setBackVisible();
		
		mAdapterOnOnce = new DesiccantTimerOnceAdapter(this);
		mLvTimerOnOnce.setAdapter(mAdapterOnOnce);
		mAdapterOnWeek = new TimerWeekAdapter(this);
		mAdapterOnWeek.setSwitchIcon(R.drawable.timer_switch_on_desiccant);
		mLvTimerOnWeek.setAdapter(mAdapterOnWeek);
		mAdapterOffOnce = new DesiccantTimerOnceAdapter(this);
		mLvTimerOffOnce.setAdapter(mAdapterOffOnce);
		mAdapterOffWeek = new TimerWeekAdapter(this);
		mAdapterOffWeek.setSwitchIcon(R.drawable.timer_switch_on_desiccant);
		mLvTimerOffWeek.setAdapter(mAdapterOffWeek);
		
		// A missing extra gives null, which freshListView ignores, so mAllTimerListResult stays
		// null.
		AllTimerListResult result = (AllTimerListResult) getIntent().getSerializableExtra(ALL_TIMER_LIST);
		freshListView(result);
		// The power-on tab is the starting page, so mTimerOn starts true.
		switchPage(true);
	}

	private void setListener() {
		mIvTimerAdd.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Adding is allowed only when a list is known and it holds fewer than 16 periods
				// across all four groups. At 16, or with no list yet, a max-value toast appears
				// instead.
				if(mAllTimerListResult != null && mAllTimerListResult.getPeriodList().size() < 16) {
					if(mTimerOn) {
						Intent intent = new Intent(DesiccantTimerListActivity.this, DesiccantTimerOnSetActivity.class);
						// Request code 100 is the only one onActivityResult handles.
						startActivityForResult(intent, 100);
					} else {
						Intent intent = new Intent(DesiccantTimerListActivity.this, DesiccantTimerOffSetActivity.class);
						startActivityForResult(intent, 100);
					}
				} else {
					CommonUnit.toastShow(DesiccantTimerListActivity.this, R.string.max_value);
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
		
		mAdapterOnWeek.setOnClick(new TimerWeekAdapter.OnClick() {
			
			@Override
			public void enter(PeriodInfo period) {
				Intent intent = new Intent(DesiccantTimerListActivity.this, DesiccantTimerOnSetActivity.class);
				// Unlike the add button, this passes the tapped period under the PERIOD_TASK
				// extra.
				intent.putExtra("PERIOD_TASK", period);
				startActivityForResult(intent, 100);
			}
		});
		
		mAdapterOffWeek.setOnClick(new TimerWeekAdapter.OnClick() {
			
			@Override
			public void enter(PeriodInfo period) {
				Intent intent = new Intent(DesiccantTimerListActivity.this, DesiccantTimerOffSetActivity.class);
				intent.putExtra("PERIOD_TASK", period);
				startActivityForResult(intent, 100);
			}
		});
		
		mAdapterOnOnce.setOnEditReturn(new DesiccantTimerOnceAdapter.OnEditReturn() {
			
			@Override
			public void onReturn(AllTimerListResult allTimerListResult) {
				// A null list from the adapter is reported as a network error, and the lists are
				// left as they were.
				if(allTimerListResult != null) {
					freshListView(allTimerListResult);
				} else {
					CommonUnit.toastShow(DesiccantTimerListActivity.this, R.string.err_network);
				}
			}
		});
		
		mAdapterOffOnce.setOnEditReturn(new DesiccantTimerOnceAdapter.OnEditReturn() {
			
			@Override
			public void onReturn(AllTimerListResult allTimerListResult) {
				if(allTimerListResult != null) {
					freshListView(allTimerListResult);
				} else {
					CommonUnit.toastShow(DesiccantTimerListActivity.this, R.string.err_network);
				}
			}
		});
		
		mAdapterOnWeek.setOnEditReturn(new TimerWeekAdapter.OnEditReturn() {
			
			@Override
			public void onReturn(AllTimerListResult allTimerListResult) {
				if(allTimerListResult != null) {
					freshListView(allTimerListResult);
				} else {
					CommonUnit.toastShow(DesiccantTimerListActivity.this, R.string.err_network);
				}
			}
		});
		
		mAdapterOffWeek.setOnEditReturn(new com.ralsadex.export.adapter.TimerWeekAdapter.OnEditReturn() {
			
			@Override
			public void onReturn(AllTimerListResult allTimerListResult) {
				if(allTimerListResult != null) {
					freshListView(allTimerListResult);
				} else {
					CommonUnit.toastShow(DesiccantTimerListActivity.this, R.string.err_network);
				}
			}
		});
	}

	private void initView() {
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 100 with result 200 refreshes the lists. Any other result code leaves the
		// current lists untouched.
		if(requestCode == 100 && resultCode == 200) {
			AllTimerListResult result = (AllTimerListResult) data.getSerializableExtra(ALL_TIMER_LIST);
			freshListView(result);
		}
	}
	
	private void switchPage(boolean bOn) {
		if(bOn) {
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
	
	/**
	 * Splits a period list into four groups. For example, a period with an all-zero week array
	 * whose describe decodes to power 1 goes to the on-once list. One with any weekday set to 1
	 * and power 0 goes to the off-week list. Any power value other than 1 counts as off. A null
	 * result is ignored, and the adapters keep their contents.
	 */
	private void freshListView(AllTimerListResult result) {
		if(result != null) {
			mAllTimerListResult = result;
			List<PeriodInfo> listPeriod = result.getPeriodList();
			List<PeriodInfo> listOnOncePeriod = new ArrayList<PeriodInfo>();
			List<PeriodInfo> listOnWeekPeriod = new ArrayList<PeriodInfo>();
			List<PeriodInfo> listOffOncePeriod = new ArrayList<PeriodInfo>();
			List<PeriodInfo> listOffWeekPeriod = new ArrayList<PeriodInfo>();
			for(PeriodInfo pd : listPeriod) {
				if(executeOnce(pd)) {
					DesiccantTimerTool.DesiccantTimerInfo info = DesiccantTimerTool.getTimerDescribe(pd.getDescribe());
					if(info.power == 1) {
						listOnOncePeriod.add(pd);
					} else {
						listOffOncePeriod.add(pd);
					}
				} else {
					DesiccantTimerTool.DesiccantTimerInfo info = DesiccantTimerTool.getTimerDescribe(pd.getDescribe());
					if(info.power == 1) {
						listOnWeekPeriod.add(pd);
					} else {
						listOffWeekPeriod.add(pd);
					}
				}
			}
			// Each adapter is refreshed even when its group is empty, so periods no longer in the
			// result disappear from view.
			mAdapterOnOnce.freshAdapter(listOnOncePeriod);
			mAdapterOnWeek.freshAdapter(listOnWeekPeriod);
			mAdapterOffOnce.freshAdapter(listOffOncePeriod);
			mAdapterOffWeek.freshAdapter(listOffWeekPeriod);
		}
	}
	
	/**
	 * Returns true when no week entry equals 1. An empty array or one holding only 0s counts as
	 * once, while a single 1 anywhere makes the period weekly.
	 */
	private boolean executeOnce(PeriodInfo pd) {
		boolean bOnce = true;
		int[] week = pd.getWeek();
		for(int i = 0; i < week.length; i++) {
			if(week[i] == 1) {
				bOnce = false;
				break;
			}
		}
		return bOnce;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared before querying, so the reload happens once per time zone change,
		// not on every resume.
		if(DateTimeReceiver.getTimeZoneChange()) {
			DateTimeReceiver.setTimeZoneChange(false);
			// From Honeycomb on, plain execute runs AsyncTasks one at a time, so the thread pool
			// executor is chosen to avoid waiting behind other tasks.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				new QueryTimerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}else {
				new QueryTimerTask().execute();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		unregisterDateTimeReceiver();
		super.onDestroy();
	}

	/**
	 * Fetches the full timer list off the UI thread. It builds the query bytes with TimerParse,
	 * wraps them for BaseApplication.mControlDevice via BLNetworkParser, and sends them with
	 * requestDispatch.
	 */
	private class QueryTimerTask extends AsyncTask<Void, Void, ByteResult> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected ByteResult doInBackground(Void... params) {
			byte[] queryAllTimerList = TimerParse.getInstance().queryAllTimerList();
			String json = BaseApplication.mBlNetwork.requestDispatch(
					BLNetworkParser.setTimeData((ManageDevice)BaseApplication.mControlDevice, queryAllTimerList));
			
			// A null response yields a null result, which onPostExecute skips.
			return json != null ? BLNetworkParser.getByteResult(json) : null;
		}
		
		@Override
		protected void onPostExecute(ByteResult result) {
			super.onPostExecute(result);
			// Only a non-null result with code 0 is parsed. Other outcomes show nothing and leave
			// the current lists.
			if(result != null && result.getCode() == 0) {
				AllTimerListResult timerList = TimerParse.getInstance().parseAllTimerList(result.getData());
				// The parsed list passes through ServerTimeUtils.parseToLocalTimerList before
				// display, which is why onResume reruns this path after a time zone change.
				timerList = ServerTimeUtils.parseToLocalTimerList(timerList);
				freshListView(timerList);
			}
		}
	}
}
