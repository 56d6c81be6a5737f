/*
 * Lets the user create or edit one scheduled period for the device held in
 * BaseApplication.mControlDevice, choosing a start time, humidity, mode, fan speed and repeat
 * weekdays. onCreate binds the views, loads the PeriodInfo passed in the intent (or builds
 * defaults for a new one), wires the controls and draws the starting state. The edited values live
 * in the mHour/mMin/mHumidity/mMode/mFan fields and, for weekdays, only in the selected state of
 * the seven day views until saving. The confirm button runs SavePeriodTask, which builds a
 * TCLDesiccantInfo command, packs it into the PeriodInfo and sends an add or edit request. On a
 * zero result code it hands the refreshed timer list back through setResult(200) and closes the
 * screen.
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
public class DesiccantTimerOnSetActivity extends TitleActivity {
    /**
     * Intent extra key for a Serializable PeriodInfo to edit; when the extra is absent the screen
     * creates a new period instead.
     */
    public static final String PERIOD_TASK = "PERIOD_TASK";

    private TimerParse mTimerParse;

    private ManageDevice mDevice;

    private PeriodInfo mPeriodInfo;
    /**
     * Picks addPeriodTask over editPeriodTask when saving, and lets an edited timer that keeps its
     * own hour and minute skip the duplicate-time check.
     */
    private boolean mNewTask;

    private ImageView mIvTimeHourAdd;
    private ImageView mIvTimeHourMinus;
    private ImageView mIvTimeMinAdd;
    private ImageView mIvTimeMinMinus;
    private TextView mTvHour;
    private TextView mTvMin;

    private ImageView mIvHumidityAdd;
    private ImageView mIvHumidityMinus;
    private TextView mTvHumidity;

    private TextView mTvModeContinuous;
    private TextView mTvModeBasement;
    private TextView mTvModeLive;
    private TextView mTvModeBedroom;

    private TextView mTvFanHigh;
    private TextView mTvFanMid;
    private TextView mTvFanLow;

    private TextView mTvWeekMon;
    private TextView mTvWeekTue;
    private TextView mTvWeekWed;
    private TextView mTvWeekTur;
    private TextView mTvWeekFri;
    private TextView mTvWeekSat;
    private TextView mTvWeekSun;

    /**
     * Kept in 0..23 by addHour and minusHour wrapping.
     */
    private int mHour;
    /**
     * Kept in 0..59; wrapping past either end carries into the hour.
     */
    private int mMin;
    /**
     * The steppers keep this between 35 and 80, while the mode presets set 15, 45, 50 or 55.
     */
    private int mHumidity;
    /**
     * Values 1 to 4 match the four mode views; 5 marks a custom humidity set with the steppers and
     * highlights no mode view.
     */
    private int mMode;
    /**
     * 1 is low, 2 is mid and 3 is high, matching the three fan views.
     */
    private int mFan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // findView must run before setListener and initView, which use the bound views, and init
        // must run before initView so the fields hold the values to draw.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.desiccant_timer_on_set_layout);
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

        mIvHumidityAdd = (ImageView) findViewById(R.id.iv_humidity_add);
        mIvHumidityMinus = (ImageView) findViewById(R.id.iv_humidity_minus);
        mTvHumidity = (TextView) findViewById(R.id.tv_humidity);

        mTvModeContinuous = (TextView) findViewById(R.id.tv_mode_continuous);
        mTvModeBasement = (TextView) findViewById(R.id.tv_mode_basement);
        mTvModeLive = (TextView) findViewById(R.id.tv_mode_live);
        mTvModeBedroom = (TextView) findViewById(R.id.tv_mode_bedroom);

        mTvFanHigh = (TextView) findViewById(R.id.tv_fan_high);
        mTvFanMid = (TextView) findViewById(R.id.tv_fan_mid);
        mTvFanLow = (TextView) findViewById(R.id.tv_fan_low);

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
        mDevice = (ManageDevice) BaseApplication.mControlDevice;
        mTimerParse = TimerParse.getInstance();
        mPeriodInfo = (PeriodInfo) getIntent().getSerializableExtra(PERIOD_TASK);
        // No extra means a new period, filled with defaults rather than read from an existing
        // describe string.
        if (mPeriodInfo == null) {
            mPeriodInfo = new PeriodInfo();
            mNewTask = true;
            Calendar calendar = Calendar.getInstance();
            // Calendar.add carries across the hour and day, so at 23:57 the default start becomes
            // 00:02.
            calendar.add(Calendar.MINUTE, 5);
            mHour = calendar.get(Calendar.HOUR_OF_DAY);
            mMin = calendar.get(Calendar.MINUTE);
            mHumidity = 26;
            mMode = 1;
            mFan = 1;
            // Seven zeros select no weekday, so freshWeekView clears every day view for a new
            // period.
            mPeriodInfo.setWeek(new int[7]);
        } else {
            mNewTask = false;
            mHour = mPeriodInfo.getHour();
            mMin = mPeriodInfo.getMinute();
            // Recovers humidity, mode and fan from the describe string that SavePeriodTask writes
            // with DesiccantTimerTool.setTimerDescribe.
            DesiccantTimerTool.DesiccantTimerInfo info = DesiccantTimerTool.getTimerDescribe(mPeriodInfo.getDescribe());
            mHumidity = info.humidity;
            mMode = info.mode;
            mFan = info.wind;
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
        mIvHumidityAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving mode 1 starts from 35, so the first press shows 40; otherwise the value
                // goes up by 5, for example 45 to 50, and the mode becomes custom.
                if (mMode == 1) {
                    mHumidity = 35;
                }
                mMode = 5;
                mHumidity += 5;
                // Caps the stepper at 80, so 80 plus 5 stays at 80.
                if (mHumidity > 80) {
                    mHumidity = 80;
                }
                freshHumidityView();
                freshModeView();
            }
        });
        mIvHumidityMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving mode 1 starts from 40, so the first press shows the floor of 35.
                if (mMode == 1) {
                    mHumidity = 40;
                }
                mMode = 5;
                mHumidity -= 5;
                // Keeps the lower bound at 35, so 35 minus 5 stays at 35.
                if (mHumidity < 35) {
                    mHumidity = 35;
                }
                freshHumidityView();
                freshModeView();
            }
        });
        mTvModeContinuous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMode = 1;
                // In mode 1 the humidity view shows "CO" instead of this number, but the value is
                // still what SavePeriodTask sends.
                mHumidity = 15;
                freshModeView();
                freshHumidityView();
            }
        });
        mTvModeBasement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMode = 2;
                mHumidity = 45;
                freshModeView();
                freshHumidityView();
            }
        });
        mTvModeLive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMode = 3;
                mHumidity = 50;
                freshModeView();
                freshHumidityView();
            }
        });
        mTvModeBedroom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMode = 4;
                mHumidity = 55;
                freshModeView();
                freshHumidityView();
            }
        });
        mTvFanHigh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFan = 3;
                freshFanView();
            }
        });
        mTvFanMid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFan = 2;
                freshFanView();
            }
        });
        mTvFanLow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFan = 1;
                freshFanView();
            }
        });
        mTvWeekMon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The view's selected state is the only record of the choice until SavePeriodTask
                // reads it into a week array.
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
        // Saving is allowed when the timer repeats on at least one weekday. A one-shot timer is
        // allowed when it keeps the edited timer's own time, or when ServerTimeUtils reports no
        // local timer at the same hour and minute.
        setRightButtonClickListener(R.string.sure, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because && binds tighter than ||, the clause with !mNewTask counts as one test:
                // an edited timer whose hour and minute are both unchanged.
                if (mTvWeekMon.isSelected() || mTvWeekTue.isSelected()
                        || mTvWeekWed.isSelected() || mTvWeekTur.isSelected()
                        || mTvWeekFri.isSelected() || mTvWeekSat.isSelected() || mTvWeekSun.isSelected()
                        || !mNewTask && mHour == mPeriodInfo.getHour() && mMin == mPeriodInfo.getMinute()
                        || !ServerTimeUtils.localHasSameTimer(mHour, mMin)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        // executeOnExecutor runs the task on the shared thread pool instead of the
                        // default serial executor of newer platform versions.
                        new SavePeriodTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new SavePeriodTask().execute();
                    }
                } else {
                    // Reached only when no weekday is selected, the time is new or changed, and a
                    // local timer already uses that hour and minute.
                    CommonUnit.toastShow(DesiccantTimerOnSetActivity.this, R.string.has_same_timer);
                }
            }
        });
    }

    private void initView() {
        // Draws every control once from the fields set in init; after this each handler redraws
        // only the parts it changes.
        freshTimeView();
        freshHumidityView();
        freshModeView();
        freshFanView();
        freshWeekView();
    }

    private void addHour() {
        mHour++;
        // Wraps forward, so 23 becomes 0.
        if (mHour > 23) {
            mHour = 0;
        }
        freshTimeView();
    }

    private void minusHour() {
        mHour--;
        // Wraps backward, so 0 becomes 23.
        if (mHour < 0) {
            mHour = 23;
        }
        freshTimeView();
    }

    private void addMin() {
        mMin++;
        // Carries into the hour, so 12:59 becomes 13:00 and 23:59 becomes 00:00 through addHour's
        // wrap.
        if (mMin > 59) {
            mMin = 0;
            addHour();
        }
        freshTimeView();
    }

    private void minusMin() {
        mMin--;
        // Borrows from the hour, so 13:00 becomes 12:59 and 00:00 becomes 23:59.
        if (mMin < 0) {
            mMin = 59;
            minusHour();
        }
        freshTimeView();
    }

    private void freshTimeView() {
        // Pads to two digits, so hour 7 and minute 5 show as 07 and 05.
        mTvHour.setText(String.format("%02d", mHour));
        mTvMin.setText(String.format("%02d", mMin));
    }

    private void freshHumidityView() {
        // Mode 1 shows the text "CO" in place of a humidity number.
        if (mMode == 1) {
            mTvHumidity.setText("CO");
        } else {
            mTvHumidity.setText(String.valueOf(mHumidity));
        }
    }

    private void freshModeView() {
        // Exactly one mode view is selected for modes 1 to 4; mode 5 clears all four, and any
        // other value leaves the views as they were.
        switch (mMode) {
            case 1:
                mTvModeContinuous.setSelected(true);
                mTvModeBasement.setSelected(false);
                mTvModeLive.setSelected(false);
                mTvModeBedroom.setSelected(false);
                break;
            case 2:
                mTvModeContinuous.setSelected(false);
                mTvModeBasement.setSelected(true);
                mTvModeLive.setSelected(false);
                mTvModeBedroom.setSelected(false);
                break;
            case 3:
                mTvModeContinuous.setSelected(false);
                mTvModeBasement.setSelected(false);
                mTvModeLive.setSelected(true);
                mTvModeBedroom.setSelected(false);
                break;
            case 4:
                mTvModeContinuous.setSelected(false);
                mTvModeBasement.setSelected(false);
                mTvModeLive.setSelected(false);
                mTvModeBedroom.setSelected(true);
                break;
            case 5:
                mTvModeContinuous.setSelected(false);
                mTvModeBasement.setSelected(false);
                mTvModeLive.setSelected(false);
                mTvModeBedroom.setSelected(false);
                break;
        }
    }

    private void freshFanView() {
        // A value outside 1 to 3 leaves the fan views as they were.
        switch (mFan) {
            case 1:
                mTvFanHigh.setSelected(false);
                mTvFanMid.setSelected(false);
                mTvFanLow.setSelected(true);
                break;
            case 2:
                mTvFanHigh.setSelected(false);
                mTvFanMid.setSelected(true);
                mTvFanLow.setSelected(false);
                break;
            case 3:
                mTvFanHigh.setSelected(true);
                mTvFanMid.setSelected(false);
                mTvFanLow.setSelected(false);
                break;
        }
    }

    private void freshWeekView() {
        // Index 0 is Sunday and indexes 1 to 6 are Monday to Saturday, the same layout
        // SavePeriodTask writes; the array needs at least seven entries.
        int[] weeks = mPeriodInfo.getWeek();
        if (weeks[1] == 1) {
            mTvWeekMon.setSelected(true);
        } else {
            mTvWeekMon.setSelected(false);
        }
        if (weeks[2] == 1) {
            mTvWeekTue.setSelected(true);
        } else {
            mTvWeekTue.setSelected(false);
        }
        if (weeks[3] == 1) {
            mTvWeekWed.setSelected(true);
        } else {
            mTvWeekWed.setSelected(false);
        }
        if (weeks[4] == 1) {
            mTvWeekTur.setSelected(true);
        } else {
            mTvWeekTur.setSelected(false);
        }
        if (weeks[5] == 1) {
            mTvWeekFri.setSelected(true);
        } else {
            mTvWeekFri.setSelected(false);
        }
        if (weeks[6] == 1) {
            mTvWeekSat.setSelected(true);
        } else {
            mTvWeekSat.setSelected(false);
        }
        if (weeks[0] == 1) {
            mTvWeekSun.setSelected(true);
        } else {
            mTvWeekSun.setSelected(false);
        }
    }

    private class SavePeriodTask extends AsyncTask<Void, Void, ByteResult> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute.
         */
        private MyProgressDialog mMyProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread before doInBackground, so the dialog is on screen
            // while the request runs.
            mMyProgressDialog = MyProgressDialog.createDialog(DesiccantTimerOnSetActivity.this);
            mMyProgressDialog.setMessage(R.string.saving);
            mMyProgressDialog.show();
        }

        @Override
        protected ByteResult doInBackground(Void... params) {
            TCLDesiccantInfo info = new TCLDesiccantInfo();
            // Power and buzzing are always sent as 1; only mode, humidity and fan come from the
            // user's choices.
            info.power = 1;
            info.mode = mMode;
            info.humidity = mHumidity;
            info.wind = mFan;
            info.buzzing = 1;

            // The chosen time is written into the shared mPeriodInfo here, at save time, not while
            // the user edits.
            mPeriodInfo.setHour(mHour);
            mPeriodInfo.setMinute(mMin);
            // A fresh array replaces the old week, so a day unselected by the user is cleared
            // instead of kept.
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
            // Every saved period is enabled, whether it is new or edited.
            mPeriodInfo.setEnable(1);
            // The encoded device command and the describe string are stored together; init later
            // reads humidity, mode and fan back from the describe string.
            mPeriodInfo.setCmd(BLTclDesiccantParse.getInstance().setDesiccantInfo(info));
            mPeriodInfo.setDescribe(DesiccantTimerTool.setTimerDescribe(info));
            // Runs after hour, minute and week are set, so the add or edit payload below is built
            // from whatever this call leaves in mPeriodInfo.
            ServerTimeUtils.parseToServerPeriodInfo(mPeriodInfo);

            byte[] modifyData;
            if (mNewTask) {
                modifyData = mTimerParse.addPeriodTask(mPeriodInfo);
            } else {
                modifyData = mTimerParse.editPeriodTask(mPeriodInfo);
            }
            String dataStr = BaseApplication.mBlNetwork.requestDispatch(BLNetworkParser.setTimeData(mDevice, modifyData));
            // A null reply from requestDispatch becomes a null result, which onPostExecute reports
            // as a network error.
            return dataStr != null ? BLNetworkParser.getByteResult(dataStr) : null;
        }

        @Override
        protected void onPostExecute(ByteResult byteResult) {
            super.onPostExecute(byteResult);
            // Skips the dialog and all feedback once the activity is closing.
            if (!isFinishing()) {
                mMyProgressDialog.dismiss();
                // Code 0 means success; the reply data holds the device's full timer list, which
                // is converted for local use and returned to the caller.
                if (byteResult != null && byteResult.getCode() == 0) {
                    AllTimerListResult result = ServerTimeUtils.parseToLocalTimerList(TimerParse.getInstance()
                            .parseAllTimerList(byteResult.getData()));
                    Intent intent = new Intent();
                    intent.putExtra("ALL_TIMER_LIST", result);
                    CommonUnit.toastShow(DesiccantTimerOnSetActivity.this, R.string.saving_succ);
                    // The result code 200 and the ALL_TIMER_LIST extra are what the calling screen
                    // receives before back() closes this one.
                    setResult(200, intent);
                    back();
                } else if (byteResult != null) {
                    // A nonzero code is turned into a message by ErrCodeParseUnit, and the screen
                    // stays open so the user can retry.
                    CommonUnit.toastShow(DesiccantTimerOnSetActivity.this, ErrCodeParseUnit.parser(
                            DesiccantTimerOnSetActivity.this, byteResult.getCode()));
                } else {
                    CommonUnit.toastShow(DesiccantTimerOnSetActivity.this, R.string.err_network);
                }
            }
        }
    }
}
