/*
 * Shows an air conditioner's timers on two tabs, power-on and power-off, each with a one-time list
 * and a weekly list, and opens editor screens from taps. A timer list comes in as an intent extra
 * at start, back from editors through onActivityResult, from adapter edits through their return
 * callbacks, and from a device query after a time zone change. Every one of these paths ends in
 * freshListView, which sorts the periods into the four adapters. mAllTimerListResult holds the
 * latest non-null list and gates the add button. onCreate must call findView, then init, then
 * setListener, because listeners are attached to adapters that init creates.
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
import com.ralsadex.export.adapter.MoveAirconTimerOnceAdapter;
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

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MoveAirconTimerListActivity extends TitleActivity {

    /**
     * Extra keys shared with the editor screens: the timer list travels in and out under
     * ALL_TIMER_LIST, and init reads the three flags before passing them on to the on-timer
     * editor.
     */
    public static final String ALL_TIMER_LIST = "ALL_TIMER_LIST";
    public static final String IS_CELSIUS = "IS_CELSIUS";
    public static final String AUTO_ENABLE = "AUTO_ENABLE";
    public static final String HEAT_ENABLE = "HEAT_ENABLE";

    private ImageView mIvTimerAdd;
    private TextView mTvTimerOn;
    private TextView mTvTimerOff;
    /**
     * True while the power-on tab is shown; switchPage sets it, and the add button reads it to
     * choose which editor to open.
     */
    private boolean mTimerOn;

    private ListView mLvTimerOnOnce;
    private ListView mLvTimerOnWeek;
    private ListView mLvTimerOffOnce;
    private ListView mLvTimerOffWeek;
    private MoveAirconTimerOnceAdapter mAdapterOnOnce;
    private TimerWeekAdapter mAdapterOnWeek;
    private MoveAirconTimerOnceAdapter mAdapterOffOnce;
    private TimerWeekAdapter mAdapterOffWeek;
    /**
     * Latest list given to freshListView; it stays null until a non-null list arrives, and while
     * it is null the add button only shows the max-value toast.
     */
    private AllTimerListResult mAllTimerListResult;
    private boolean mIsCelsius;
    private boolean mAutoEnable;
    private boolean mHeatEnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timer_list_layout);
        findView();
        // init must run before setListener, since setListener registers callbacks on the adapters
        // init creates; in the other order those adapter fields would still be null.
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

    private void setListener() {
        mIvTimerAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Adding is allowed only once a list is loaded and it holds fewer than 16 periods
                // across both tabs: with 15 periods the editor opens, while with 16 or with no
                // list yet the toast is shown.
                if (mAllTimerListResult != null && mAllTimerListResult.getPeriodList().size() < 16) {
                    if (mTimerOn) {
                        Intent intent = new Intent(MoveAirconTimerListActivity.this, MoveAirconTimerOnSetActivity.class);
                        intent.putExtra(IS_CELSIUS, mIsCelsius);
                        intent.putExtra(AUTO_ENABLE, mAutoEnable);
                        intent.putExtra(HEAT_ENABLE, mHeatEnable);
                        // Request code 100 is the one onActivityResult checks, so a list sent back
                        // by the editor refreshes this screen.
                        startActivityForResult(intent, 100);
                    } else {
                        Intent intent = new Intent(MoveAirconTimerListActivity.this, MoveAirconTimerOffSetActivity.class);
                        intent.putExtra(IS_CELSIUS, mIsCelsius);
                        startActivityForResult(intent, 100);
                    }
                } else {
                    CommonUnit.toastShow(MoveAirconTimerListActivity.this, R.string.max_value);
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
        // A tap on a weekly row opens the matching editor and passes the tapped PeriodInfo under
        // PERIOD_TASK, with request code 100 like the add button.
        mAdapterOnWeek.setOnClick(new TimerWeekAdapter.OnClick() {

            @Override
            public void enter(PeriodInfo info) {
                Intent intent = new Intent(MoveAirconTimerListActivity.this, MoveAirconTimerOnSetActivity.class);
                intent.putExtra("PERIOD_TASK", info);
                intent.putExtra(IS_CELSIUS, mIsCelsius);
                intent.putExtra(AUTO_ENABLE, mAutoEnable);
                intent.putExtra(HEAT_ENABLE, mHeatEnable);
                startActivityForResult(intent, 100);

            }
        });
        mAdapterOffWeek.setOnClick(new TimerWeekAdapter.OnClick() {

            @Override
            public void enter(PeriodInfo info) {
                Intent intent = new Intent(MoveAirconTimerListActivity.this, MoveAirconTimerOffSetActivity.class);
                intent.putExtra("PERIOD_TASK", info);
                startActivityForResult(intent, 100);
            }
        });
        // Adapters that change a timer themselves report the resulting list here; a null list
        // means the request failed, so the old rows stay and a network error toast is shown.
        mAdapterOnOnce.setOnEditReturn(new MoveAirconTimerOnceAdapter.OnEditReturn() {

            @Override
            public void onReturn(AllTimerListResult result) {
                if (result != null) {
                    freshListView(result);
                } else {
                    CommonUnit.toastShow(MoveAirconTimerListActivity.this, R.string.err_network);
                }
            }
        });
        mAdapterOffOnce.setOnEditReturn(new MoveAirconTimerOnceAdapter.OnEditReturn() {

            @Override
            public void onReturn(AllTimerListResult result) {
                if (result != null) {
                    freshListView(result);
                } else {
                    CommonUnit.toastShow(MoveAirconTimerListActivity.this, R.string.err_network);
                }
            }
        });
        mAdapterOnWeek.setOnEditReturn(new TimerWeekAdapter.OnEditReturn() {

            @Override
            public void onReturn(AllTimerListResult result) {
                if (result != null) {
                    freshListView(result);
                } else {
                    CommonUnit.toastShow(MoveAirconTimerListActivity.this, R.string.err_network);
                }
            }
        });
        mAdapterOffWeek.setOnEditReturn(new TimerWeekAdapter.OnEditReturn() {

            @Override
            public void onReturn(AllTimerListResult result) {
                if (result != null) {
                    freshListView(result);
                } else {
                    CommonUnit.toastShow(MoveAirconTimerListActivity.this, R.string.err_network);
                }
            }
        });
    }

    private void initView() {

    }

    private void init() {
        setBackground(R.drawable.bg_move_aircon);
        setTitle(R.string.timer_set);
        setBackVisible();
        // Each flag defaults to true when the launching intent omits it; the unit flag is also
        // given to both one-time adapters.
        mIsCelsius = getIntent().getBooleanExtra(IS_CELSIUS, true);
        mAutoEnable = getIntent().getBooleanExtra(AUTO_ENABLE, true);
        mHeatEnable = getIntent().getBooleanExtra(HEAT_ENABLE, true);
        mAdapterOnOnce = new MoveAirconTimerOnceAdapter(this, mIsCelsius);
        mLvTimerOnOnce.setAdapter(mAdapterOnOnce);
        mAdapterOnWeek = new TimerWeekAdapter(this);
        // Both weekly adapters get the same switch icon; the tabs differ only in which periods
        // they are given.
        mAdapterOnWeek.setSwitchIcon(R.drawable.timer_switch_on_moveairon);
        mLvTimerOnWeek.setAdapter(mAdapterOnWeek);
        mAdapterOffOnce = new MoveAirconTimerOnceAdapter(this, mIsCelsius);
        mLvTimerOffOnce.setAdapter(mAdapterOffOnce);
        mAdapterOffWeek = new TimerWeekAdapter(this);
        mAdapterOffWeek.setSwitchIcon(R.drawable.timer_switch_on_moveairon);
        mLvTimerOffWeek.setAdapter(mAdapterOffWeek);

        // The field is only set inside freshListView, and only when the extra is present.
        AllTimerListResult allTimerListResult = (AllTimerListResult) getIntent().getSerializableExtra(ALL_TIMER_LIST);
        freshListView(allTimerListResult);
        // Starts on the power-on tab, which also sets mTimerOn before any click can read it.
        switchPage(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result code of 200 for request 100 refreshes the lists; any other result, such as
        // backing out of the editor, leaves them as they were.
        if ((requestCode == 100) && (resultCode == 200)) {
            AllTimerListResult allTimerListResult = (AllTimerListResult) data.getSerializableExtra(ALL_TIMER_LIST);
            freshListView(allTimerListResult);
        }
    }

    /**
     * Shows the two lists of one tab, hides the other tab's two and marks the selected header; the
     * adapters keep their data, so switching needs no reload.
     */
    private void switchPage(boolean on) {
        if (on) {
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

    private void freshListView(AllTimerListResult result) {

        // A null list is ignored, so the current rows and mAllTimerListResult stay unchanged.
        if (result != null) {

            mAllTimerListResult = result;

            List<PeriodInfo> listPeriod = result.getPeriodList();
            List<PeriodInfo> listOnOnce = new ArrayList<PeriodInfo>();
            List<PeriodInfo> listOnWeek = new ArrayList<PeriodInfo>();
            List<PeriodInfo> listOffOnce = new ArrayList<PeriodInfo>();
            List<PeriodInfo> listOffWeek = new ArrayList<PeriodInfo>();
            // Each period goes to exactly one of four lists, chosen by executeOnce for the repeat
            // type and by the power parsed from its describe string. For example, a period whose
            // week array is all zeros with power 1 lands in the on-once list, and one with week[2]
            // equal to 1 and power 0 lands in the off-week list.
            for (PeriodInfo info : listPeriod) {
                if (executeOnce(info)) {
                    SplitAirconTimerTool.SplitAirconTimerInfo desInfo = SplitAirconTimerTool.getTimerDescribe(info.getDescribe());
                    // Any power value other than 1 counts as off.
                    if (desInfo.power == 1) {
                        listOnOnce.add(info);
                    } else {
                        listOffOnce.add(info);
                    }
                } else {
                    SplitAirconTimerTool.SplitAirconTimerInfo desInfo = SplitAirconTimerTool.getTimerDescribe(info.getDescribe());
                    if (desInfo.power == 1) {
                        listOnWeek.add(info);
                    } else {
                        listOffWeek.add(info);
                    }
                }
            }

            // All four adapters are refilled on every call, so a period that changed power or
            // repeat type disappears from its old list.
            mAdapterOnOnce.freshAdapter(listOnOnce);

            mAdapterOnWeek.freshAdapter(listOnWeek);

            mAdapterOffOnce.freshAdapter(listOffOnce);

            mAdapterOffWeek.freshAdapter(listOffWeek);
        }
    }

    // A timer with no weekday selected runs only once
    private boolean executeOnce(PeriodInfo periodInfo) {
        boolean executeOnce = true;
        int[] week = periodInfo.getWeek();
        // The first 1 ends the scan; an empty week array also gives true.
        for (int i = 0; i < week.length; i++) {
            if (week[i] == 1) {
                executeOnce = false;
                break;
            }
        }
        return executeOnce;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is cleared before querying, so one time zone change triggers one reload, which
        // rebuilds the list in the new local time.
        if (DateTimeReceiver.getTimeZoneChange()) {
            DateTimeReceiver.setTimeZoneChange(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // On Honeycomb and later the query runs on the thread pool, so it does not wait
                // behind other AsyncTasks in the serial queue.
                new QueryTimerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new QueryTimerTask().execute();
            }
        }
    }

    @Override
    public void onDestroy() {
        this.unregisterDateTimeReceiver();
        super.onDestroy();
    }

    private class QueryTimerTask extends AsyncTask<Void, Void, ByteResult> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ByteResult doInBackground(Void... params) {
            ByteResult byteResult = null;

            // Sends the query-all-timers command to the device held in BaseApplication; a null
            // reply leaves byteResult null.
            String jsonResult = BaseApplication.mBlNetwork.requestDispatch(BLNetworkParser.setTimeData(((ManageDevice) BaseApplication.mControlDevice),
                    TimerParse.getInstance().queryAllTimerList()));
            if (jsonResult != null) {
                byteResult = BLNetworkParser.getByteResult(jsonResult);
            }

            return byteResult;
        }

        @Override
        protected void onPostExecute(final ByteResult result) {
            super.onPostExecute(result);

            // Only code 0 refreshes; a null reply or an error code is dropped without a message,
            // and the current lists stay shown.
            if (result != null && result.getCode() == 0) {
                AllTimerListResult timerList = TimerParse.getInstance().parseAllTimerList(result.getData());
                // Times in the device reply are converted to local time before they reach
                // freshListView.
                timerList = ServerTimeUtils.parseToLocalTimerList(timerList);
                freshListView(timerList);
            }
        }
    }

    private class DeleteTimerTask extends AsyncTask<Integer, Void, ByteResult> {

        /**
         * Created in onPreExecute on the UI thread and dismissed in onPostExecute whatever the
         * outcome.
         */
        private MyProgressDialog mMyProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mMyProgressDialog = MyProgressDialog.createDialog(MoveAirconTimerListActivity.this);
            mMyProgressDialog.setMessage(R.string.saving);
            mMyProgressDialog.show();
        }

        @Override
        protected ByteResult doInBackground(Integer... params) {
            ByteResult byteResult = null;

            // params[0] goes with the delete command, and the reply data is parsed as a full timer
            // list in the same way as the query's reply.
            String jsonResult = BaseApplication.mBlNetwork.requestDispatch(BLNetworkParser.setTimeData(((ManageDevice) BaseApplication.mControlDevice), TimerParse.getInstance()
                    .deleteTask(2, params[0])));
            if (jsonResult != null) {
                byteResult = BLNetworkParser.getByteResult(jsonResult);
            }

            return byteResult;
        }

        @Override
        protected void onPostExecute(final ByteResult result) {
            super.onPostExecute(result);
            mMyProgressDialog.dismiss();
            // Code 0 refreshes from the returned list, any other code shows the message
            // ErrCodeParseUnit gives for it, and no reply at all shows a network error.
            if (result != null && result.getCode() == 0) {
                AllTimerListResult timerList = TimerParse.getInstance().parseAllTimerList(result.getData());
                timerList = ServerTimeUtils.parseToLocalTimerList(timerList);
                freshListView(timerList);
            } else if (result != null) {
                CommonUnit.toastShow(MoveAirconTimerListActivity.this, ErrCodeParseUnit.parser(MoveAirconTimerListActivity.this, result.getCode()));
            } else {
                CommonUnit.toastShow(MoveAirconTimerListActivity.this, R.string.err_network);
            }
        }
    }
}
