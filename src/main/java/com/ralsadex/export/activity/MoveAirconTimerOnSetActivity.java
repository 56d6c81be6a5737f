/*
 * Lets the user build or edit one scheduled switch-on for a portable air conditioner: a time of
 * day, mode, temperature, fan speed and a set of weekdays. onCreate binds the views, seeds the
 * fields from a PeriodInfo passed in the intent or from defaults, wires the click handlers and
 * then paints the screen. Each handler edits the int fields mHour, mMin, mTemp, mMode or mFan and
 * calls the matching fresh*View method to redraw. Weekday choices live only in the views' selected
 * state until saving. On confirm, SavePeriodTask encodes the settings into a TCLMoveAirconInfo,
 * stores its command bytes and describe string in the PeriodInfo, and sends an add or edit
 * request; on code 0 it returns the parsed timer list to the caller with result code 200.
 */
package com.ralsadex.export.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.ralsadex.export.tool.TemperatureTranser;
import com.ralsadex.export.view.MyProgressDialog;

import java.util.Calendar;

/**
 * Mode codes are fixed by which view sets them: 1 heat, 2 dry, 3 cool, 7 fan, 8 auto. Fan codes
 * are 0 auto, 2 low, 3 mid and 5 high, and are sent as info.wind.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MoveAirconTimerOnSetActivity extends TitleActivity {

    /**
     * Intent extra key for the Serializable PeriodInfo being edited; when the extra is absent the
     * screen creates a new task.
     */
    public static final String PERIOD_TASK = "PERIOD_TASK";

    private ManageDevice mDevice;
    /**
     * True when no PeriodInfo was passed in. It picks addPeriodTask over editPeriodTask on save,
     * and makes the duplicate-time check apply even when the time is unchanged.
     */
    private boolean mNewTask;
    /**
     * From the IS_CELSIUS extra, default true; selects the temperature ranges, the unit label and
     * how mTemp is encoded for the device.
     */
    private boolean mIsCelsius;
    private boolean mHeatEnable;

    /**
     * Task being built. It is shared by init, freshWeekView, the confirm handler and
     * SavePeriodTask, which overwrites its time, week, enable flag, command and describe before
     * sending.
     */
    private PeriodInfo mPeriodInfo;

    private TimerParse mTimerParse;

    private ImageView mIvTimeHourAdd, mIvTimeHourMinus;
    private ImageView mIvTimeMinAdd, mIvTimeMinMinus;
    private ImageView mIvTempAdd, mIvTempMinus;
    /**
     * Current selections; mTemp is in whole degrees of the chosen unit, not the device's encoded
     * offset.
     */
    private int mHour, mMin, mTemp, mMode, mFan;
    private RelativeLayout mLayoutTempOut;
    private TextView mTvHour, mTvMin, mTvTemp, mTvTempUnit;
    private TextView mTvModeHeat, mTvModeCool, mTvModeFan, mTvModeDry, mTvModeAuto;
    private TextView mTvFanHigh, mTvFanMid, mTvFanLow, mTvFanAuto;
    private TextView mTvWeekMon, mTvWeekTue, mTvWeekWed, mTvWeekTur, mTvWeekFri, mTvWeekSat, mTvWeekSun;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // findView must run first because init sets backgrounds and visibility on the views;
        // initView runs last so it paints the fields init has seeded.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.split_aircon_timer_on_set_layout);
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

        mLayoutTempOut = (RelativeLayout) findViewById(R.id.layout_temp_out);
        mIvTempAdd = (ImageView) findViewById(R.id.iv_temp_add);
        mIvTempMinus = (ImageView) findViewById(R.id.iv_temp_minus);
        mTvTemp = (TextView) findViewById(R.id.tv_temp);
        mTvTempUnit = (TextView) findViewById(R.id.tv_temp_unit);

        mTvModeHeat = (TextView) findViewById(R.id.tv_mode_heat);
        mTvModeCool = (TextView) findViewById(R.id.tv_mode_cool);
        mTvModeFan = (TextView) findViewById(R.id.tv_mode_fan);
        mTvModeDry = (TextView) findViewById(R.id.tv_mode_dry);
        mTvModeAuto = (TextView) findViewById(R.id.tv_mode_auto);

        mTvFanHigh = (TextView) findViewById(R.id.tv_fan_high);
        mTvFanMid = (TextView) findViewById(R.id.tv_fan_mid);
        mTvFanLow = (TextView) findViewById(R.id.tv_fan_low);
        mTvFanAuto = (TextView) findViewById(R.id.tv_fan_auto);

        mTvWeekMon = (TextView) findViewById(R.id.tv_week_mon);
        mTvWeekTue = (TextView) findViewById(R.id.tv_week_tue);
        mTvWeekWed = (TextView) findViewById(R.id.tv_week_wed);
        mTvWeekTur = (TextView) findViewById(R.id.tv_week_tur);
        mTvWeekFri = (TextView) findViewById(R.id.tv_week_fri);
        mTvWeekSat = (TextView) findViewById(R.id.tv_week_sat);
        mTvWeekSun = (TextView) findViewById(R.id.tv_week_sun);
    }

    /**
     * Seeds the editing fields from the intent, or from defaults for a new task. It then gives
     * every choice view the selector background so its selected state shows. It casts
     * BaseApplication.mControlInfo to TCLMoveAirconInfo, so that global must hold one when this
     * screen opens.
     */
    private void init() {
        setBackground(R.drawable.bg_move_aircon);
        setTitle(R.string.timer_set);
        setBackVisible();
        // The device being controlled comes from the application-wide mControlDevice and is the
        // target of the save request.
        mDevice = (ManageDevice) BaseApplication.mControlDevice;
        mTimerParse = TimerParse.getInstance();
        mPeriodInfo = (PeriodInfo) getIntent().getSerializableExtra(PERIOD_TASK);
        mIsCelsius = getIntent().getBooleanExtra("IS_CELSIUS", true);
        mHeatEnable = getIntent().getBooleanExtra("HEAT_ENABLE", true);
        if (mPeriodInfo == null) {
            mPeriodInfo = new PeriodInfo();
            mNewTask = true;
            // Default start is five minutes from now; Calendar.add carries into the hour and day,
            // so 23:57 becomes 00:02.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MINUTE, 5);
            mHour = cal.get(Calendar.HOUR_OF_DAY);
            mMin = cal.get(Calendar.MINUTE);
            // New tasks start in cool mode (3) at 26 ℃ or 79 ℉ with auto fan (0).
            mTemp = mIsCelsius?26:79;
            mMode = 3;
            mFan = 0;
            // freshWeekView reads this array during initView, so a new task needs an all-zero week
            // (no day chosen) before then.
            mPeriodInfo.setWeek(new int[7]);
        } else {
            mNewTask = false;
            mHour = mPeriodInfo.getHour();
            mMin = mPeriodInfo.getMinute();
            // An existing task's settings are recovered from its describe string, not from its
            // command bytes.
            MoveAirconTimerTool.MoveAirconTimerInfo info = MoveAirconTimerTool.getTimerDescribe(mPeriodInfo.getDescribe());
            // The device holds temperature as 32 minus the degree value, so a stored 6 reads back
            // as 26 ℃. For Fahrenheit the same offset is undone and then converted together with
            // info.fahrenheit by TemperatureTranser. The loaded value is not clamped to the mode's
            // range here.
            mTemp = mIsCelsius?32 - info.temp: TemperatureTranser.sendFormat2fahrenheit(32 - info.temp, info.fahrenheit);
            mMode = info.mode;
            mFan = info.wind;
        }
        mTvModeHeat.setBackgroundResource(R.drawable.shape_move_aircon_timer_item_selector);
        mTvModeCool.setBackgroundResource(R.drawable.shape_move_aircon_timer_item_selector);
        mTvModeFan.setBackgroundResource(R.drawable.shape_move_aircon_timer_item_selector);
        mTvModeDry.setBackgroundResource(R.drawable.shape_move_aircon_timer_item_selector);
        mTvModeAuto.setBackgroundResource(R.drawable.shape_move_aircon_timer_item_selector);
        mTvFanHigh.setBackgroundResource(R.drawable.shape_move_aircon_timer_item_selector);
        mTvFanMid.setBackgroundResource(R.drawable.shape_move_aircon_timer_item_selector);
        mTvFanLow.setBackgroundResource(R.drawable.shape_move_aircon_timer_item_selector);
        mTvFanAuto.setBackgroundResource(R.drawable.shape_move_aircon_timer_item_selector);
        mTvWeekMon.setBackgroundResource(R.drawable.shape_move_aircon_timer_item_selector);
        mTvWeekTue.setBackgroundResource(R.drawable.shape_move_aircon_timer_item_selector);
        mTvWeekWed.setBackgroundResource(R.drawable.shape_move_aircon_timer_item_selector);
        mTvWeekTur.setBackgroundResource(R.drawable.shape_move_aircon_timer_item_selector);
        mTvWeekFri.setBackgroundResource(R.drawable.shape_move_aircon_timer_item_selector);
        mTvWeekSat.setBackgroundResource(R.drawable.shape_move_aircon_timer_item_selector);
        mTvWeekSun.setBackgroundResource(R.drawable.shape_move_aircon_timer_item_selector);
        // A flag of 0 on the current device info hides that mode's view, so it can't be picked for
        // the timer.
        if (((TCLMoveAirconInfo)BaseApplication.mControlInfo).modeAutoEnable == 0) {
            mTvModeAuto.setVisibility(View.GONE);
        }
        if (((TCLMoveAirconInfo)BaseApplication.mControlInfo).modeHeatEnable == 0) {
            mTvModeHeat.setVisibility(View.GONE);
        }
    }

    private void setListener() {
        // Hour and minute buttons wrap around a 24-hour clock; the temperature buttons step by one
        // degree and clamp to the current mode's range.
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
                // Upper limit is 27 ℃ or 81 ℉ in heat mode (1) and 32 ℃ or 90 ℉ otherwise; for
                // example, 27 in heat stays 27 after a tap.
                mTemp += 1;
                if (mMode == 1) {
                    if (mIsCelsius) {
                        if (mTemp > 27) {
                            mTemp = 27;
                        }
                    } else {
                        if (mTemp > 81) {
                            mTemp = 81;
                        }
                    }
                } else {
                    if (mIsCelsius) {
                        if (mTemp > 32) {
                            mTemp = 32;
                        }
                    } else {
                        if (mTemp > 90) {
                            mTemp = 90;
                        }
                    }
                }
                freshTempView();
            }
        });
        mIvTempMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lower limit is 13 ℃ or 55 ℉ in heat mode and 18 ℃ or 64 ℉ otherwise.
                mTemp -= 1;
                if (mMode == 1) {
                    if (mIsCelsius) {
                        if (mTemp < 13) {
                            mTemp = 13;
                        }
                    } else {
                        if (mTemp < 55) {
                            mTemp = 55;
                        }
                    }
                } else {
                    if (mIsCelsius) {
                        if (mTemp < 18) {
                            mTemp = 18;
                        }
                    } else {
                        if (mTemp < 64) {
                            mTemp = 64;
                        }
                    }
                }
                freshTempView();
            }
        });
        mTvModeHeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching mode pulls mTemp into the new mode's range, so 30 ℃ in cool becomes 27
                // ℃ in heat. All three views are redrawn because mode decides temperature
                // visibility and which fan choices show.
                mMode = 1;
                if (mIsCelsius) {
                    if (mTemp > 27) {
                        mTemp = 27;
                    } else if (mTemp < 13) {
                        mTemp = 13;
                    }
                } else {
                    if (mTemp > 81) {
                        mTemp = 81;
                    } else if (mTemp < 55) {
                        mTemp = 55;
                    }
                }
                freshTempView();
                freshModeView();
                freshFanView();
            }
        });
        mTvModeCool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cool uses the wider 18–32 ℃ / 64–90 ℉ range, so 13 ℃ carried over from heat
                // rises to 18.
                mMode = 3;
                if (mIsCelsius) {
                    if (mTemp > 32) {
                        mTemp = 32;
                    } else if (mTemp < 18) {
                        mTemp = 18;
                    }
                } else {
                    if (mTemp > 90) {
                        mTemp = 90;
                    } else if (mTemp < 64) {
                        mTemp = 64;
                    }
                }
                freshTempView();
                freshModeView();
                freshFanView();
            }
        });
        mTvModeFan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMode = 7;
                if (mIsCelsius) {
                    if (mTemp > 32) {
                        mTemp = 32;
                    } else if (mTemp < 18) {
                        mTemp = 18;
                    }
                } else {
                    if (mTemp > 90) {
                        mTemp = 90;
                    } else if (mTemp < 64) {
                        mTemp = 64;
                    }
                }
                // Fan mode hides the auto fan choice in freshFanView, so an auto (0) fan is moved
                // to low (2) to keep a visible option selected.
                if (mFan == 0) {
                    mFan = 2;
                }
                freshTempView();
                freshModeView();
                freshFanView();
            }
        });
        mTvModeDry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMode = 2;
                if (mIsCelsius) {
                    if (mTemp > 32) {
                        mTemp = 32;
                    } else if (mTemp < 18) {
                        mTemp = 18;
                    }
                } else {
                    if (mTemp > 90) {
                        mTemp = 90;
                    } else if (mTemp < 64) {
                        mTemp = 64;
                    }
                }
                // Dry mode hides the high, mid and low choices, so the fan is forced to auto (0).
                mFan = 0;
                freshTempView();
                freshModeView();
                freshFanView();
            }
        });
        mTvModeAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Auto clamps like cool; its temperature is hidden by freshTempView but mTemp is
                // still encoded on save.
                mMode = 8;
                if (mIsCelsius) {
                    if (mTemp > 32) {
                        mTemp = 32;
                    } else if (mTemp < 18) {
                        mTemp = 18;
                    }
                } else {
                    if (mTemp > 90) {
                        mTemp = 90;
                    } else if (mTemp < 64) {
                        mTemp = 64;
                    }
                }
                freshTempView();
                freshModeView();
                freshFanView();
            }
        });
        mTvFanHigh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only mFan changes here; the mode and temperature views don't depend on it.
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
        mTvWeekMon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Weekday toggles keep their state only in the view's selected flag;
                // SavePeriodTask reads these flags back into the week array.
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
                // A one-shot timer (no weekday selected) is refused when
                // ServerTimeUtils.localHasSameTimer reports a match for mHour and mMin. An
                // existing task whose time is unchanged skips this check, so re-saving it does not
                // match itself. Repeating timers are never checked.
                if (!mTvWeekMon.isSelected() && !mTvWeekTue.isSelected()
                        && !mTvWeekWed.isSelected() && !mTvWeekTur.isSelected()
                        && !mTvWeekFri.isSelected() && !mTvWeekSat.isSelected()
                        && !mTvWeekSun.isSelected()
                        && (mNewTask || mHour != mPeriodInfo.getHour() || mMin != mPeriodInfo.getMinute())
                        && ServerTimeUtils.localHasSameTimer(mHour, mMin)) {
                    CommonUnit.toastShow(MoveAirconTimerOnSetActivity.this, R.string.has_same_timer);
                } else {
                    // Runs on the thread pool so the save isn't queued behind other AsyncTasks on
                    // the serial executor. The class-level @TargetApi (API 11) covers this call.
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
     * Paints every part of the screen once from the seeded fields; the unit label is set only here
     * because mIsCelsius is assigned only in init.
     */
    private void initView() {
        mTvTempUnit.setText(mIsCelsius?"℃":"℉");
        freshTimeView();
        freshTempView();
        freshModeView();
        freshFanView();
        freshWeekView();
    }

    /**
     * Wraps 23 to 0; the minute is untouched.
     */
    private void addHour() {
        mHour += 1;
        if (mHour > 23) {
            mHour = 0;
        }
        freshTimeView();
    }

    private void minusHour() {
        mHour -= 1;
        if (mHour < 0) {
            mHour = 23;
        }
        freshTimeView();
    }

    /**
     * Rolling past 59 carries into the hour, so 23:59 becomes 00:00; freshTimeView then runs
     * twice, which only repaints.
     */
    private void addMin() {
        mMin += 1;
        if (mMin > 59) {
            mMin = 0;
            addHour();
        }
        freshTimeView();
    }

    /**
     * Going below 0 borrows from the hour, so 00:00 becomes 23:59.
     */
    private void minusMin() {
        mMin -= 1;
        if (mMin < 0) {
            mMin = 59;
            minusHour();
        }
        freshTimeView();
    }

    private void freshTimeView() {
        // Two-digit zero padding, so 7:05 shows as 07 and 05.
        mTvHour.setText(String.format("%02d", mHour));
        mTvMin.setText(String.format("%02d", mMin));
    }

    private void freshTempView() {
        // Dry (2), fan (7) and auto (8) show no temperature; INVISIBLE rather than GONE keeps the
        // layout's space. The text is still updated while hidden, so it is right when a mode shows
        // it again.
        if (mMode == 2 || mMode == 7 || mMode == 8) {
            mLayoutTempOut.setVisibility(View.INVISIBLE);
        } else {
            mLayoutTempOut.setVisibility(View.VISIBLE);
        }
        mTvTemp.setText(String.valueOf(mTemp));
    }

    private void freshModeView() {
        // Exactly one mode view ends selected for the five known codes; any other value leaves the
        // previous selection as it was.
        switch (mMode) {
            case 1:
                mTvModeHeat.setSelected(true);
                mTvModeCool.setSelected(false);
                mTvModeFan.setSelected(false);
                mTvModeDry.setSelected(false);
                mTvModeAuto.setSelected(false);
                break;
            case 3:
                mTvModeHeat.setSelected(false);
                mTvModeCool.setSelected(true);
                mTvModeFan.setSelected(false);
                mTvModeDry.setSelected(false);
                mTvModeAuto.setSelected(false);
                break;
            case 7:
                mTvModeHeat.setSelected(false);
                mTvModeCool.setSelected(false);
                mTvModeFan.setSelected(true);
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
            case 8:
                mTvModeHeat.setSelected(false);
                mTvModeCool.setSelected(false);
                mTvModeFan.setSelected(false);
                mTvModeDry.setSelected(false);
                mTvModeAuto.setSelected(true);
                break;
        }
    }

    private void freshFanView() {
        // Visibility depends on mode, so it must be recomputed after every mode change; each mode
        // handler calls this for that reason.
        if (mMode == 7) {
            mTvFanAuto.setVisibility(View.GONE);
        } else {
            mTvFanAuto.setVisibility(View.VISIBLE);
        }
        if (mMode == 2) {
            mTvFanHigh.setVisibility(View.GONE);
            mTvFanMid.setVisibility(View.GONE);
            mTvFanLow.setVisibility(View.GONE);
        } else {
            mTvFanHigh.setVisibility(View.VISIBLE);
            mTvFanMid.setVisibility(View.VISIBLE);
            mTvFanLow.setVisibility(View.VISIBLE);
        }
        // Any fan code other than 0, 2, 3 or 5 leaves the selection unchanged.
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
        }
    }

    private void freshWeekView() {
        // Index 0 is Sunday and 1–6 are Monday–Saturday; only a value of exactly 1 counts as
        // selected, and the array needs at least seven entries.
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
     * Saves the task off the UI thread: it shows a progress dialog, builds and sends the request
     * in doInBackground, then reports the outcome and closes the screen on success.
     */
    private class SavePeriodTask extends AsyncTask<Void, Void, ByteResult> {
        private MyProgressDialog mMyProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mMyProgressDialog = MyProgressDialog.createDialog(MoveAirconTimerOnSetActivity.this);
            mMyProgressDialog.setMessage(R.string.saving);
            mMyProgressDialog.show();
        }

        @Override
        protected ByteResult doInBackground(Void... params) {
            // Power, buzzing and digital display are always sent as 1; only mode, temperature,
            // unit and fan come from the screen.
            TCLMoveAirconInfo info = new TCLMoveAirconInfo();
            info.power = 1;
            info.mode = mMode;
            if (mIsCelsius) {
                // Encoded as an offset from 32, so 26 ℃ is sent as 6 and 18 ℃ as 14.
                info.temp = 32 - mTemp;
            } else {
                // TemperatureTranser turns the Fahrenheit value into two numbers. The first is
                // offset from 32 like Celsius and the second goes into info.fahrenheit, the
                // reverse of the decoding in init.
                int[] temp = TemperatureTranser.fahrenheit2sendFormat(mTemp);
                info.temp = 32 - temp[0];
                info.fahrenheit = temp[1];
            }
            info.tempUit = mIsCelsius?0:1;
            info.wind = mFan;
            info.buzzing = 1;
            info.digitalShow = 1;
            mPeriodInfo.setHour(mHour);
            mPeriodInfo.setMinute(mMin);
            // Built fresh from the views, with the same Sunday-at-0 layout that freshWeekView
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
            mPeriodInfo.setEnable(1);
            // The command bytes and the describe string come from the same info, so a later edit
            // can rebuild the screen from the describe text alone.
            mPeriodInfo.setCmd(BLTclMoveAirconParse.getInstance().setMoveAirconInfo(info));
            mPeriodInfo.setDescribe(MoveAirconTimerTool.setTimerDescribe(info));
            // Applied after all local fields are set and before encoding, so the add or edit
            // request carries whatever form ServerTimeUtils gives mPeriodInfo.
            ServerTimeUtils.parseToServerPeriodInfo(mPeriodInfo);
            byte[] sendData = null;
            if (mNewTask) {
                sendData = mTimerParse.addPeriodTask(mPeriodInfo);
            } else {
                sendData = mTimerParse.editPeriodTask(mPeriodInfo);
            }
            // A null reply from requestDispatch becomes a null result, which onPostExecute reports
            // as a network error.
            String result = BaseApplication.mBlNetwork.requestDispatch(BLNetworkParser.setTimeData(mDevice, sendData));
            return result != null?BLNetworkParser.getByteResult(result):null;
        }

        @Override
        protected void onPostExecute(ByteResult result) {
            super.onPostExecute(result);
            // Skipped when the activity is already closing, so no toast is shown and no result is
            // set then.
            if (!isFinishing()) {
                mMyProgressDialog.dismiss();
                // Code 0 means success: the returned data goes through
                // TimerParse.parseAllTimerList and ServerTimeUtils.parseToLocalTimerList, and is
                // handed to the caller under ALL_TIMER_LIST with result code 200.
                if (result != null && result.getCode() == 0) {
                    AllTimerListResult allTimerListResult
                            = ServerTimeUtils.parseToLocalTimerList(
                                    TimerParse.getInstance().parseAllTimerList(result.getData()));
                    Intent intent = new Intent();
                    intent.putExtra("ALL_TIMER_LIST", allTimerListResult);
                    CommonUnit.toastShow(MoveAirconTimerOnSetActivity.this, R.string.saving_succ);
                    setResult(200, intent);
                    back();
                } else if (result != null) {
                    // A non-zero code is turned into a message by ErrCodeParseUnit; the screen
                    // stays open so the user can retry.
                    CommonUnit.toastShow(MoveAirconTimerOnSetActivity.this, ErrCodeParseUnit.parser(MoveAirconTimerOnSetActivity.this, result.getCode()));
                } else {
                    CommonUnit.toastShow(MoveAirconTimerOnSetActivity.this, R.string.err_network);
                }
            }
        }

    }

}
