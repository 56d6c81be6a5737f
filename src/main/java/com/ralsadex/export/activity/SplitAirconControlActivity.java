/*
 * Shows and changes the state of one split air conditioner kept in BaseApplication.mControlInfo,
 * the object that the poller, push messages and command replies all read and replace. Each button
 * clones that info, edits the fields its rule allows and hands the copy to control(), which sends
 * it through TCLControlTask. The reply becomes the new shared info, and initView redraws every
 * control from it. A background thread polls the device, and UDP or XMPP pushes are applied as
 * well, but both are ignored while a command is in flight or for 3 s after one succeeds.
 * Temperature clicks are batched by a 500 ms timer into one command, and the timer button fetches
 * the device's timer list on a worker before opening the list screen.
 */
package com.ralsadex.export.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.blnetwork.BLNetwork;

import com.norvidor.parse.tclsplitac.BLTclSplitAirconParse;
import com.norvidor.parse.tclsplitac.TCLSplitAirconInfo;
import com.norvidor.sdk.timerparse.AllTimerListResult;
import com.norvidor.sdk.timerparse.TimerParse;
import com.ralsadex.export.BaseApplication;
import com.ralsadex.export.R;
import com.ralsadex.export.common.CommonUnit;
import com.ralsadex.export.common.ServerTimeUtils;
import com.ralsadex.export.common.TCLDataParse;
import com.ralsadex.export.common.TCLSplitAirconFuncUtils;
import com.ralsadex.export.db.data.ManageDevice;
import com.ralsadex.export.net.BLNetworkParser;
import com.ralsadex.export.net.ByteResult;
import com.ralsadex.export.net.ErrCodeParseUnit;
import com.ralsadex.export.net.TCLControlTask;
import com.ralsadex.export.net.TCLSendUnit;
import com.ralsadex.export.net.data.XmppMsg;
import com.ralsadex.export.tcldata.parse.TCLSplitAirconSendParse;
import com.ralsadex.export.tcldata.parse.TclDeviceSendTool;
import com.ralsadex.export.tool.TemperatureTranser;
import com.ralsadex.export.view.MyProgressDialog;
import com.ralsadex.smart_home.communication_lib.interfaces.TCLDevice;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Control screen for one split air conditioner. mDevice is either a ManageDevice, reached through
 * the BroadLink network object, or a TCLDevice, reached through TCLSendUnit, and mIsManageDevice
 * picks the path used for polling and for the timer feature.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SplitAirconControlActivity extends TitleControlActivity {

    /**
     * Taken from BaseApplication.mControlDevice in init and may be null; in that case
     * mIsManageDevice is false and no title is set.
     */
    private Object mDevice;
    /**
     * True only when mDevice is a ManageDevice; it enables the timer button and switches the
     * poller to the BroadLink path.
     */
    private boolean mIsManageDevice;
    private FrameLayout mLayoutControl;
    private FrameLayout mLayoutFunc;
    private ImageView mIvControlLeft;
    private ImageView mIvControlRight;
    /**
     * Loop condition for RefreshAirThread, set in onResume and cleared in onPause.
     */
    private boolean mRefreshing;
    /**
     * The current poller; onPause sets it to null, and the thread's loop compares itself against
     * this field.
     */
    private RefreshAirThread mRefreshAirThread;
    private LayoutInflater mInflater;
    /**
     * Frames for the powered-on and powered-off looks; initView shows exactly one of the two.
     */
    private FrameLayout mLayoutOpen;
    private FrameLayout mLayoutClose;
    private TextView mTvMode;
    private TextView mTvTemp;
    private Button mBtnPower;
    private Button mBtnTimer;
    private Button mBtnFanSpeed;
    private Button mBtnSwing;
    private Button mBtnMode;
    private Button mBtnSuper;
    private Button mBtnEco;
    private Button mBtnSleep;
    private ImageView mIvTempunC;
    private ImageView mIvTempunF;
    /**
     * mLayoutTemp holds the number and its unit, while mLayoutSpec shows a super or eco badge in
     * its place; initView and the temperature clicks switch between them.
     */
    private RelativeLayout mLayoutTemp;
    private RelativeLayout mLayoutSpec;
    private ImageView mIvSpecIcon;
    /**
     * A click on this image powers the unit on.
     */
    private ImageView mIvClose;
    private TextView mTvSpecTag;
    /**
     * Debounce timer for temperature clicks; it is non-null while a click burst is pending and is
     * cleared by the TempTimer that fired.
     */
    private Timer mTimerTemp;
    /**
     * Pending Celsius set point in the device encoding 0..15, where the shown value is 31 - mtemp:
     * 0 shows 31 and 15 shows 16.
     */
    private int mtemp;
    /**
     * Pending Fahrenheit set point as shown on screen, kept within 61..88 by the click handlers.
     */
    private int mFahrenheit;
    /**
     * True for 3 s after a command succeeds; the poller and push messages leave the shared info
     * alone while it is set.
     */
    private boolean mSkipRefresh = false;
    private Timer mSkipRefreshTimer;
    // 降低刷新频率，控制过程中不进行状态刷新，控制过程中的状态由控制成功，回复后的命令进行更新
    private boolean mInControl = false;
    /**
     * Set by a temperature click and cleared when the batched command settles or is refused. While
     * it is true, initView leaves mTvTemp alone, so the pending value stays visible.
     */
    private boolean mInControlTemp = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // findView must run first, because init touches mBtnTimer and because setListener and
        // initView use every view that findView looks up.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.control_layout);
        findView();
        init();
        setListener();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws from the shared info each time the screen comes back to the front, before
        // polling restarts.
        initView();
        mRefreshing = true;
        // A thread left from an earlier resume is kept; onPause sets the field to null, so this
        // normally starts a fresh one.
        if (mRefreshAirThread == null) {
            mRefreshAirThread = new RefreshAirThread();
            mRefreshAirThread.start();
        }
        startTCLReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing both the flag and the field ends the poller's loop. The interrupt only cuts the
        // current sleep short, so the query after the sleep still runs once before the loop
        // condition is checked again.
        mRefreshing = false;
        if (mRefreshAirThread != null) {
            mRefreshAirThread.interrupt();
            mRefreshAirThread = null;
        }
        // Paired with startTCLReceiver in onResume.
        stopTCLReceiver();
    }

    private void findView() {
        /******************共用控件******************/
        mLayoutControl = (FrameLayout) findViewById(R.id.layout_control);
        mLayoutFunc = (FrameLayout) findViewById(R.id.layout_func);
        mIvControlLeft = (ImageView) findViewById(R.id.iv_control_left);
        mIvControlRight = (ImageView) findViewById(R.id.iv_control_right);

        mInflater = LayoutInflater.from(this);
        // Inflated with attachToRoot set to true, so the views of both sub-layouts become children
        // of the frames and the findViewById calls below can reach them.
        mInflater.inflate(R.layout.split_aircon_control_layout, mLayoutControl, true);
        mInflater = LayoutInflater.from(this);
        mInflater.inflate(R.layout.split_aircon_func_layout, mLayoutFunc, true);

        mLayoutOpen = (FrameLayout) findViewById(R.id.layout_open);
        mLayoutClose = (FrameLayout) findViewById(R.id.layout_close);
        mIvClose = (ImageView) findViewById(R.id.iv_close);
        mTvMode = (TextView) findViewById(R.id.tv_mode);
        mTvTemp = (TextView) findViewById(R.id.tv_temp);
        mIvTempunC = (ImageView) findViewById(R.id.iv_tempun_c);
        mIvTempunF = (ImageView) findViewById(R.id.iv_tempun_f);
        mLayoutTemp = (RelativeLayout) findViewById(R.id.layout_temp);
        mLayoutSpec = (RelativeLayout) findViewById(R.id.layout_spec);
        mIvSpecIcon = (ImageView) findViewById(R.id.iv_spec_icon);
        mTvSpecTag = (TextView) findViewById(R.id.tv_spec_tag);

        mBtnPower = (Button) findViewById(R.id.btn_power);
        mBtnTimer = (Button) findViewById(R.id.btn_timer);
        mBtnFanSpeed = (Button) findViewById(R.id.btn_fan_speed);
        mBtnSwing = (Button) findViewById(R.id.btn_swing);
        mBtnMode = (Button) findViewById(R.id.btn_mode);
        mBtnSuper = (Button) findViewById(R.id.btn_super);
        mBtnEco = (Button) findViewById(R.id.btn_eco);
        mBtnSleep = (Button) findViewById(R.id.btn_sleep);

    }

    private void init() {
        // instanceof is false for null, so a missing device takes the TCLDevice branch, whose own
        // null check then skips the title.
        mDevice = BaseApplication.mControlDevice;
        if (mDevice instanceof ManageDevice) {
            mIsManageDevice = true;
        } else {
            mIsManageDevice = false;
        }
        setBackground(R.drawable.bg_split_aircon);
        if (mIsManageDevice) {
            // A device whose stored name equals this placeholder is titled with the localized
            // default name instead.
            if ("_tcl/default/name_".equals(((ManageDevice) mDevice).getDeviceName())) {
                setTitle(R.string.device_default_name);
            } else if (mDevice != null && ((ManageDevice) mDevice).getDeviceName() != null) {
                setTitle(((ManageDevice) mDevice).getDeviceName());
            }
            // The timer button looks enabled only for a ManageDevice; for the other kind, its
            // click handler shows not_supported.
            mBtnTimer.setSelected(true);
        } else {
            if (mDevice != null && ((TCLDevice) mDevice).getDeviceName() != null) {
                setTitle(((TCLDevice)mDevice).getDeviceName());
            }
            mBtnTimer.setSelected(false);
        }
        setBackVisible();
    }


    private void setListener() {

        // The left arrow lowers the set point. It works only with power on and in mode 3 or 1,
        // which initView labels cool and heat. With power off it does nothing, and in other modes
        // it shows the forbidden toast.
        mIvControlLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TCLSplitAirconInfo preInfo = (TCLSplitAirconInfo)BaseApplication.mControlInfo;
                if (preInfo.power != 0) {
                    if (preInfo.mode != 3 && preInfo.mode != 1) {
                        CommonUnit.toastShow(SplitAirconControlActivity.this, R.string.forbidden);
                    } else {
                        mInControlTemp = true;
                        // First click of a burst starts from the device value. In Celsius, mtemp =
                        // temp + 1, capped at 15, so temp 8 (shown as 23) becomes 9 (shown as 22);
                        // at 15 the min_value toast appears and 16 stays. In Fahrenheit, the
                        // number on screen minus one is used, floored at 61.
                        if (mTimerTemp == null) {
                            mLayoutSpec.setVisibility(View.GONE);
                            mLayoutTemp.setVisibility(View.VISIBLE);
                            if (preInfo.tempUit == 0) {
                                mtemp = preInfo.temp;
                                mtemp++;
                                if (mtemp > 15) {
                                    CommonUnit.toastShow(SplitAirconControlActivity.this, R.string.min_value);
                                    mtemp = 15;
                                }
                                mTvTemp.setText(String.valueOf(31 - mtemp));
                            } else {
                                String text = mTvTemp.getText().toString();
                                mFahrenheit = Integer.parseInt(text);
                                mFahrenheit = mFahrenheit - 1;
                                if (mFahrenheit <= 60) {
                                    CommonUnit.toastShow(SplitAirconControlActivity.this, R.string.min_value);
                                    mFahrenheit = 61;
                                }
                                mTvTemp.setText(String.valueOf(mFahrenheit));
                            }
                            // Nothing is sent yet; TempTimer fires 500 ms later with whatever
                            // value the clicks have reached by then.
                            mTimerTemp = new Timer();
                            mTimerTemp.schedule(new TempTimer(), 500);
                        } else {
                            // A later click in the same burst keeps stepping the pending value
                            // without rereading the device and restarts the 500 ms wait, so a
                            // burst of clicks sends one command 500 ms after the last click.
                            if (preInfo.tempUit == 0) {
                                mtemp++;
                                if (mtemp > 15) {
                                    mtemp = 15;
                                }
                                mTvTemp.setText(String.valueOf(31 - mtemp));
                            } else {
                                mFahrenheit = mFahrenheit - 1;
                                if (mFahrenheit <= 60) {
                                    mFahrenheit = 61;
                                }
                                mTvTemp.setText(String.valueOf(mFahrenheit));
                            }
                            // Timer.cancel drops the pending TempTimer before a new one is
                            // scheduled.
                            mTimerTemp.cancel();
                            mTimerTemp = new Timer();
                            mTimerTemp.schedule(new TempTimer(), 500);
                        }
                    }
                }
            }
        });

        // The right arrow mirrors the left one in the other direction: mtemp goes down to 0 (shown
        // as 31) and Fahrenheit goes up to 88, with max_value toasts at the limits on the first
        // click.
        mIvControlRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TCLSplitAirconInfo preInfo = (TCLSplitAirconInfo)BaseApplication.mControlInfo;
                if (preInfo.power != 0) {
                    if (preInfo.mode != 3 && preInfo.mode != 1) {
                        CommonUnit.toastShow(SplitAirconControlActivity.this, R.string.forbidden);
                    } else {
                        mInControlTemp = true;
                        if (mTimerTemp == null) {
                            mLayoutSpec.setVisibility(View.GONE);
                            mLayoutTemp.setVisibility(View.VISIBLE);
                            if (preInfo.tempUit == 0) {
                                mtemp = preInfo.temp;
                                mtemp--;
                                if (mtemp < 0) {
                                    CommonUnit.toastShow(SplitAirconControlActivity.this, R.string.max_value);
                                    mtemp = 0;
                                }
                                mTvTemp.setText(String.valueOf(31 - mtemp));
                            } else {
                                String text = mTvTemp.getText().toString();
                                mFahrenheit = Integer.parseInt(text);
                                mFahrenheit = mFahrenheit + 1;
                                if (mFahrenheit >= 89) {
                                    CommonUnit.toastShow(SplitAirconControlActivity.this, R.string.max_value);
                                    mFahrenheit = 88;
                                }
                                mTvTemp.setText(String.valueOf(mFahrenheit));
                            }
                            mTimerTemp = new Timer();
                            mTimerTemp.schedule(new TempTimer(), 500);
                        } else {
                            if (preInfo.tempUit == 0) {
                                mtemp--;
                                if (mtemp < 0) {
                                    mtemp = 0;
                                }
                                mTvTemp.setText(String.valueOf(31 - mtemp));
                            } else {
                                mFahrenheit = mFahrenheit + 1;
                                if (mFahrenheit >= 89) {
                                    mFahrenheit = 88;
                                }
                                mTvTemp.setText(String.valueOf(mFahrenheit));
                            }
                            mTimerTemp.cancel();
                            mTimerTemp = new Timer();
                            mTimerTemp.schedule(new TempTimer(), 500);
                        }
                    }
                }
            }
        });

        mIvClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Clones the shared info so that a refused or failed command leaves it untouched;
                // powerOn then edits only the clone.
                TCLSplitAirconInfo info = TCLDataParse.cloneTCLSplitAirconInfo((TCLSplitAirconInfo)BaseApplication.mControlInfo);
                TCLSplitAirconFuncUtils.powerOn(info);
                control(info);
            }
        });

        mBtnPower.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Powering off also clears super, eco, sleep, swing, 3D, health, electric heating
                // and human sensing, so the next power-on starts with none of them set.
                TCLSplitAirconInfo info = TCLDataParse.cloneTCLSplitAirconInfo((TCLSplitAirconInfo)BaseApplication.mControlInfo);
                if (info.power == 0) {
                    TCLSplitAirconFuncUtils.powerOn(info);
                } else {
                    info.power = 0;
                    // 制冷、除湿模式下保留防霉设置
                    if (info.mode != 3 && info.mode != 2) {
                        info.mouldProof = 0;
                    }

                    info.fun3D = 0;
                    info.powerful = 0;
                    info.updownPan = 0;
                    info.leftRightPan = 0;
                    info.humanSensetivefun = 0;
                    info.health = 0;
                    info.econemy = 0;
                    info.electricalHeating = 0;
                    info.sleepMode = 0;

                    // 关机后定时器功能关闭
                    info.normalTimerSwitchFlag = 1;
                    info.normalTimerOn = 0;
                    info.normalTimerOff = 0;
                }
                control(info);
            }
        });

        mBtnTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The timer list is read through the BroadLink network object, which only a
                // ManageDevice uses.
                if (mIsManageDevice) {
                    Log.e("SplitAirconControlActivity", "mBtnTimer.setOnClickListener.....1");
                    // executeOnExecutor runs the task on the shared thread pool rather than the
                    // default serial executor, so it does not wait behind other AsyncTasks.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new QueryTimerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new QueryTimerTask().execute();
                    }
                } else {
                    CommonUnit.toastShow(SplitAirconControlActivity.this, R.string.not_supported);
                }
            }
        });

        // Cycles the fan value 0, 2, 3, 5 and back to 0, which initView draws as auto, low, mid
        // and high. In mode 7, labelled fan, 5 wraps to 2 so that auto is skipped. The change is
        // refused in mode 2 or while sleep is on.
        mBtnFanSpeed.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TCLSplitAirconInfo info = TCLDataParse.cloneTCLSplitAirconInfo((TCLSplitAirconInfo)BaseApplication.mControlInfo);
                if (info.power != 0) {
                    if (info.mode == 2 || info.sleepMode != 0) {
                        CommonUnit.toastShow(SplitAirconControlActivity.this, R.string.forbidden);
                    } else {
                        // Any other wind value is sent unchanged.
                        if(info.wind == 0) {
                            info.wind = 2;
                        }else if(info.wind == 2) {
                            info.wind = 3;
                        }else if(info.wind == 3) {
                            info.wind = 5;
                        }else if(info.wind == 5) {
                            if(info.mode == 7) {
                                info.wind = 2;
                            }else {
                                info.wind = 0;
                            }
                        }
                        // Changing the fan speed ends super mode and its swing, just as TempTimer
                        // does for a temperature change.
                        if (info.powerful == 1) {
                            info.powerful = 0;
                            info.leftRightPan = 0;
                            info.updownPan = 0;
                        }
                        control(info);
                    }
                }
            }
        });

        // Opens the swing screen only with power on; with power off the click does nothing.
        mBtnSwing.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (((TCLSplitAirconInfo)BaseApplication.mControlInfo).power != 0) {
                    Intent intent = new Intent(SplitAirconControlActivity.this, SplitAirconSwingActivity.class);
                    startActivity(intent);
                }
            }
        });

        // Uses the same power check as swing; mode changes are made on the mode screen.
        mBtnMode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (((TCLSplitAirconInfo)BaseApplication.mControlInfo).power != 0) {
                    Intent intent = new Intent(SplitAirconControlActivity.this, SplitAirconModeActivity.class);
                    startActivity(intent);
                }
            }
        });

        // Toggles super mode. It is refused while sleep is on or in mode 8, which initView labels
        // auto.
        mBtnSuper.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TCLSplitAirconInfo info = TCLDataParse.cloneTCLSplitAirconInfo((TCLSplitAirconInfo)BaseApplication.mControlInfo);
                if (info.power != 0) {
                    if (info.sleepMode != 0 || info.mode == 8) {
                        CommonUnit.toastShow(SplitAirconControlActivity.this, R.string.forbidden);
                    } else {
                        // Turning super off: in cool or heat the set point returns to 8 (shown as
                        // 23), in dry mode the fan returns to auto, and swing stops in every mode.
                        if (info.powerful == 1) {
                            info.powerful = 0;
                            if (info.mode == 3 || info.mode == 1) {
                                info.temp = 8;
                            }
                            if (info.mode == 2) {
                                info.wind = 0;
                            }
                            info.leftRightPan = 0;
                            info.updownPan = 0;
                        } else {
                            // Turning super on clears eco, forces the auto fan and sets the
                            // extreme set point, 15 in cool (shown as 16) and 0 in heat (shown as
                            // 31), dropping any half-degree or Fahrenheit offset.
                            info.econemy = 0;
                            info.powerful = 1;
                            // Full swing, with up-down at 7 and left-right at 1, is added only
                            // when human sensing and 3D are off and the mode is not dry.
                            if (info.humanSensetivefun == 0 && info.mode != 2 && info.fun3D == 0) {
                                info.updownPan = 7;
                                info.leftRightPan = 1;
                            }
                            info.wind = 0;
                            if (info.mode == 3) {
                                info.temp = 15;
                                info.celsiusHalf = 0;
                                info.fahrenheit = 0;
                            } else if (info.mode == 1) {
                                info.temp = 0;
                                info.celsiusHalf = 0;
                                info.fahrenheit = 0;
                            }
                        }
                        control(info);
                    }
                }
            }
        });

        // Eco can be switched off in any mode but switched on only in cool or heat. Switching it
        // on ends super, resetting the set point to 8 (shown as 23), and also ends sleep.
        mBtnEco.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TCLSplitAirconInfo info = TCLDataParse.cloneTCLSplitAirconInfo((TCLSplitAirconInfo)BaseApplication.mControlInfo);
                if (info.power != 0) {
                    if (info.econemy == 1) {
                        info.econemy = 0;
                        control(info);
                    } else if (info.mode != 3 && info.mode != 1) {
                        CommonUnit.toastShow(SplitAirconControlActivity.this, R.string.forbidden);
                    } else {
                        if (info.powerful == 1) {
                            info.powerful = 0;
                            info.temp = 8;
                        }
                        info.econemy = 1;
                        info.sleepMode = 0;
                        control(info);
                    }
                }
            }
        });

        // Sleep can be switched off in any mode. Switching it on is refused in dry or fan mode,
        // with super on or with human sensing on, and it clears eco.
        mBtnSleep.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TCLSplitAirconInfo info = TCLDataParse.cloneTCLSplitAirconInfo((TCLSplitAirconInfo)BaseApplication.mControlInfo);
                if (info.power != 0) {
                    if (info.sleepMode != 0) {
                        info.sleepMode = 0;
                        control(info);
                    } else if (info.mode == 2 || info.mode == 7 || info.powerful == 1 || info.humanSensetivefun != 0) {
                        CommonUnit.toastShow(SplitAirconControlActivity.this, R.string.forbidden);
                    } else {
                        info.sleepMode = 1;
                        info.econemy = 0;
                        control(info);
                    }
                }
            }
        });
    }

    /**
     * Redraws every control from the shared info and does nothing while that info is null. It is
     * called on the UI thread from resume, from command replies, from push messages and from the
     * poller.
     */
    private void initView() {
        TCLSplitAirconInfo info = (TCLSplitAirconInfo)BaseApplication.mControlInfo;
        if (info != null) {
            // Super replaces the temperature with a badge. The eco block further down runs
            // afterwards, so eco's badge wins when both flags are set.
            if (info.powerful == 1) {
                mLayoutTemp.setVisibility(View.GONE);
                mLayoutSpec.setVisibility(View.VISIBLE);
                mIvSpecIcon.setImageResource(R.drawable.spec_super);
                mTvSpecTag.setText(R.string.super_mode);

            } else {
                mLayoutSpec.setVisibility(View.GONE);
                mLayoutTemp.setVisibility(View.VISIBLE);
                // Skipped during a temperature click burst, so the value the user is stepping to
                // is not overwritten.
                if (!mInControlTemp) {
                    if (info.tempUit == 0) {
                        // In mode 7 the room temperature is shown instead of the set point,
                        // clamped to -20..80. In other modes the set point is shown as 31 - temp,
                        // so temp 8 shows 23.
                        if (info.mode == 7) {
                            int indoorTempC = info.indoorTemp;
                            if (indoorTempC < -20) {
                                indoorTempC = -20;
                            }
                            if (indoorTempC > 80) {
                                indoorTempC = 80;
                            }
                            mTvTemp.setText(String.valueOf(indoorTempC));
                        } else {
                            mTvTemp.setText(String.valueOf(31 - info.temp));
                        }
                        mIvTempunC.setSelected(true);
                        mIvTempunF.setSelected(false);
                    } else {
                        if (info.mode == 7) {
                            // indoorTemp is whole °C, as in the °C branch: times 1.8 plus 32,
                            // rounded and clamped to 0..99; indoorTemp 25 gives 77.
                            int indoorTempF = (int) Math.round((info.indoorTemp * 1.8 + 32));
                            if (indoorTempF<0) {
                                indoorTempF = 0;
                            } else if (indoorTempF > 99) {
                                indoorTempF = 99;
                            }
                            mTvTemp.setText(String.valueOf(indoorTempF));
                        } else {
                            // The set point goes through the same 31 - temp decoding and is then
                            // converted together with its Fahrenheit offset field.
                            mTvTemp.setText(String.valueOf(TemperatureTranser.sendFormat2fahrenheit(31 - info.temp, info.fahrenheit)));
                        }
                        mIvTempunC.setSelected(false);
                        mIvTempunF.setSelected(true);
                    }
                }
            }

            // 开关机状态图标显示
            if (info.power == 1) {
                // Only a power value of 1 draws the open frame and the fan colours; any other
                // value draws the closed look.
                mLayoutOpen.setVisibility(View.VISIBLE);
                mLayoutClose.setVisibility(View.GONE);
                mBtnSwing.setSelected(true);
                mBtnMode.setSelected(true);
                // A wind value outside 0, 2, 3 and 5 leaves the fan button as it was last drawn.
                switch (info.wind) {
                    case 0:
                        mBtnFanSpeed.setBackgroundResource(R.drawable.shape_split_aircon_fan_auto);
                        mBtnFanSpeed.setText(R.string.wind_auto);
                        mBtnFanSpeed.setTextColor(getResources().getColor(R.color.split_aircon_fan_auto));
                        break;
                    case 2:
                        mBtnFanSpeed.setBackgroundResource(R.drawable.shape_split_aircon_fan_low);
                        mBtnFanSpeed.setText(R.string.wind_low);
                        mBtnFanSpeed.setTextColor(getResources().getColor(R.color.split_aircon_fan_low));
                        break;
                    case 3:
                        mBtnFanSpeed.setBackgroundResource(R.drawable.shape_split_aircon_fan_mid);
                        mBtnFanSpeed.setText(R.string.wind_mid);
                        mBtnFanSpeed.setTextColor(getResources().getColor(R.color.split_aircon_fan_mid));
                        break;
                    case 5:
                        mBtnFanSpeed.setBackgroundResource(R.drawable.shape_split_aircon_fan_high);
                        mBtnFanSpeed.setText(R.string.wind_high);
                        mBtnFanSpeed.setTextColor(getResources().getColor(R.color.split_aircon_fan_high));
                        break;

                }
            } else {
                mLayoutOpen.setVisibility(View.GONE);
                mLayoutClose.setVisibility(View.VISIBLE);
                mBtnSwing.setSelected(false);
                mBtnMode.setSelected(false);
                mBtnFanSpeed.setBackgroundResource(R.drawable.shape_circle_func_unselected);
                mBtnFanSpeed.setText(R.string.wind);
                mBtnFanSpeed.setTextColor(getResources().getColor(R.color.text_half_white));
            }

            // 扫风
            if (info.updownPan == 7 || info.leftRightPan == 1) {
                // This overrides the swing selection set in the power block, so the button follows
                // the swing fields whether or not power is on.
                mBtnSwing.setSelected(true);
            } else {
                mBtnSwing.setSelected(false);
            }

            // 模式图标显示
            switch (info.mode) {
                // A mode value outside 1, 2, 3, 7 and 8 leaves the mode label as it was last
                // drawn.
                case 1:
                    mTvMode.setText(R.string.mode_heat);
                    mTvMode.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_heat_small, 0, R.drawable.icon_heat_small, 0);
                    break;
                case 2:
                    mTvMode.setText(R.string.mode_dry);
                    mTvMode.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_dry_small, 0, R.drawable.icon_dry_small, 0);
                    break;
                case 3:
                    mTvMode.setText(R.string.mode_cool);
                    mTvMode.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_cool_small, 0, R.drawable.icon_cool_small, 0);
                    break;
                case 7:
                    mTvMode.setText(R.string.mode_fan);
                    mTvMode.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_fan_small, 0, R.drawable.icon_fan_small, 0);
                    break;
                case 8:
                    mTvMode.setText(R.string.mode_auto);
                    mTvMode.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_auto_small, 0, R.drawable.icon_auto_small, 0);
                    break;
            }

            // 强劲
            if (info.powerful == 1) {
                mBtnSuper.setSelected(true);
            } else {
                mBtnSuper.setSelected(false);
            }

            // 节能
            Log.e("SplitAirconControlActivity ", "info.econemy = " + info.econemy);
            if (info.econemy == 1) {
                mBtnEco.setSelected(true);
                mLayoutTemp.setVisibility(View.GONE);
                mLayoutSpec.setVisibility(View.VISIBLE);
                mIvSpecIcon.setImageResource(R.drawable.spec_eco);
                mTvSpecTag.setText(R.string.eco);
            } else {
                mBtnEco.setSelected(false);
            }

            // 睡眠
            if (info.sleepMode != 0) {
                mBtnSleep.setSelected(true);
            } else {
                mBtnSleep.setSelected(false);
            }
        }
    }

    /**
     * With no callback, a call made while another command is pending does nothing at all, not even
     * a toast.
     */
    private void control(TCLSplitAirconInfo tclInfo) {
        control(tclInfo, null);
    }

    /**
     * Only one command may be in flight. A call made while one is pending is dropped, and its
     * failedCallback runs. Both callbacks clear mInControl; success also starts the skip window and
     * replaces the shared info before redrawing.
     */
    private void control(final TCLSplitAirconInfo tclInfo, final ControlCallBack callback) {
        if(!mInControl) {
            mInControl = true;
            TCLControlTask.controlSplitAircon(this, mDevice, tclInfo, new TCLControlTask.TCLControlCallBack(){
                @Override
                public void succCallback(Object info) {
                    // The skip window opens before the reply replaces the shared info, so a poll
                    // result arriving right afterwards cannot overwrite it.
                    skipRefresh();
                    BaseApplication.mControlInfo = info;
                    // The callback runs before initView. TempTimer's callback clears
                    // mInControlTemp here, so the redraw shows the confirmed temperature instead
                    // of keeping the pending one.
                    if(callback != null) {
                        callback.succCallback();
                    }
                    initView();
                    mInControl = false;
                }
                @Override
                public void failedCallback(int errCode) {
                    // On failure the shared info is not touched; only the error text for errCode
                    // is shown.
                    CommonUnit.toastShow(SplitAirconControlActivity.this, ErrCodeParseUnit.parser(SplitAirconControlActivity.this, errCode));
                    if(callback != null) {
                        callback.failedCallback();
                    }
                    mInControl = false;
                }
            });
        } else if (callback != null) {
            callback.failedCallback();
        }
    }

    @Override
    protected void onUDPNotifyReceiver(String message) {
        receiveMsg(message);
    }

    @Override
    protected void onXmppNotifyReceiver(String message) {
        receiveMsg(message);
    }

    private void receiveMsg(String message) {
        Log.d("_broadlink", message);
        // Only messages that parse with msgid statusUpdateMsg are applied, and never while a
        // command is pending or during the 3 s skip window.
        XmppMsg msg = TclDeviceSendTool.getMsg(message);
        if(msg != null
                && "statusUpdateMsg".equals(msg.msgid)
                && !mInControl
                && !mSkipRefresh) {
            // The parser is handed the current shared info and the raw message, and initView then
            // redraws from the shared info.
            TCLSplitAirconSendParse.getInstance().getQueryStatus((TCLSplitAirconInfo)BaseApplication.mControlInfo, message);
            initView();
        }
    }

    /**
     * Each call cancels an earlier window's timer, so the 3 s count starts again from the latest
     * success. The clearing task runs on the Timer's own thread.
     */
    private void skipRefresh() {
        mSkipRefresh = true;
        if(mSkipRefreshTimer != null) {
            mSkipRefreshTimer.cancel();
        }
        mSkipRefreshTimer = new Timer();
        mSkipRefreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mSkipRefresh = false;
                mSkipRefreshTimer = null;
            }
        }, 3000);
    }

    /**
     * Lets a caller of control() learn how the command ended. failedCallback also runs when
     * control() drops the call because another command is pending.
     */
    public interface ControlCallBack {
        void succCallback();
        void failedCallback();
    }

    /**
     * Polls the device while mRefreshing is set and no later resume replaced it. It sleeps
     * first, so the first poll comes 3 s (ManageDevice) or 10 s (TCL) after start. The query bytes
     * are built once and reused.
     */
    class RefreshAirThread extends Thread {
        public void run() {
            super.run();
            byte[] queryInfoData = BLTclSplitAirconParse.getInstance().getSplitAirconInfoBytes();
            // The identity check stops an old thread that outlives onPause once onResume has
            // started a new one.
            while (mRefreshing && mRefreshAirThread == this) {
                try {
                    Thread.sleep(mIsManageDevice ? 3000 : 10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (mIsManageDevice) {
                    String sendData = BLNetworkParser.setData((ManageDevice) mDevice, queryInfoData);
                    // requestDispatch blocks this worker thread. The reply is parsed into a code
                    // and data bytes, and a null result or a nonzero code is skipped until the
                    // next round.
                    String returnMSG = BaseApplication.mBlNetwork.requestDispatch(sendData);
                    ByteResult result = BLNetworkParser.getByteResult(returnMSG);
                    if (result != null) {
                        if (result.getCode() == 0) {
                            // The parsed reply replaces the shared info unless a command is in
                            // flight or the skip window is open.
                            if(!mInControl && !mSkipRefresh) {
                                // Unlike the TCL path below, this builds a new info object from
                                // the reply bytes and replaces the shared one with it.
                                TCLSplitAirconInfo tclInfo = BLTclSplitAirconParse.getInstance().parseSplitAirconInfo(result.getData());
                                BaseApplication.mControlInfo = tclInfo;
                                // Views may only be touched on the UI thread, so the redraw is
                                // posted there.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        initView();
                                    }
                                });
                            }
                        }
                    }
                } else {
                    // For a TCLDevice, the status query goes through TCLSendUnit, and a null reply
                    // is skipped.
                    String result = TCLSendUnit.send((TCLDevice)mDevice, TclDeviceSendTool.queryStatus(1));
                    if(result != null) {
                        if(!mInControl
                                && !mSkipRefresh) {
                            // Here the parser is given the existing shared info and the reply
                            // string, as in receiveMsg.
                            TCLSplitAirconSendParse.getInstance().getQueryStatus((TCLSplitAirconInfo)BaseApplication.mControlInfo, result);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    initView();
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on the Timer thread 500 ms after the last temperature click and turns the pending value
     * into one command.
     */
    private class TempTimer extends TimerTask {
        /**
         * Captures the timer that scheduled this task. Each click assigns mTimerTemp before
         * constructing the task, so this is always that new timer.
         */
        private final Timer mOwnTimer = mTimerTemp;

        @Override
        public void run() {
            TCLSplitAirconInfo preInfo = (TCLSplitAirconInfo)BaseApplication.mControlInfo;
            // The mode is checked again because a poll or another command during the wait may have
            // changed it; if so, the pending value is dropped and the screen is redrawn from the
            // device.
            if (preInfo.mode != 3 && preInfo.mode != 1) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        initView();
                        CommonUnit.toastShow(SplitAirconControlActivity.this, R.string.forbidden);
                        mInControlTemp = false;
                    }
                });

            } else {
                final TCLSplitAirconInfo info = TCLDataParse.cloneTCLSplitAirconInfo(preInfo);
                if (info.tempUit == 0) {
                    info.temp = mtemp;
                } else {
                    // Converts the shown Fahrenheit value into the device format: element 0 is
                    // stored with the same 31-minus encoding, and element 1 goes into the
                    // Fahrenheit offset field.
                    int[] fahrenheit = TemperatureTranser.fahrenheit2sendFormat(mFahrenheit);
                    info.temp = 31 - fahrenheit[0];
                    info.fahrenheit = fahrenheit[1];
                }
                // A temperature change ends super mode and its swing.
                if (info.powerful == 1) {
                    info.powerful = 0;
                    info.updownPan = 0;
                    info.leftRightPan = 0;
                }
                // control() and its toasts are posted to the UI thread, where the click handlers
                // also call it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        control(info, new ControlCallBack(){
                            public void succCallback() {
                                mInControlTemp = false;
                            };
                            public void failedCallback() {
                                mInControlTemp = false;
                            };
                        });
                    }
                });
            }
            // Posted to the UI thread so that this check and the clicks that assign mTimerTemp run
            // on one thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Cleared so that the next click starts from device state instead of adding
                    // to this value; a timer that a click started meanwhile is kept.
                    if (mTimerTemp == mOwnTimer) {
                        mTimerTemp = null;
                    }
                }
            });
        }
    }

    /**
     * Fetches the device's timer list over the BroadLink network while a progress dialog is shown,
     * then either opens the timer list screen or shows an error.
     */
    private class QueryTimerTask extends AsyncTask <Void, Void, ByteResult>{
        private MyProgressDialog mMyProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mMyProgressDialog = MyProgressDialog.createDialog(SplitAirconControlActivity.this);
            mMyProgressDialog.setMessage(R.string.waiting);
            mMyProgressDialog.show();
        }

        @Override
        protected ByteResult doInBackground(Void... params) {
            Log.e("SplitAirconControlActivity" , "doInBackground.....1");
            // Creates the shared network object on first use if nothing has created it yet.
            if (BaseApplication.mBlNetwork == null) {
                BaseApplication.mBlNetwork = BLNetwork.getInstanceBLNetwork(SplitAirconControlActivity.this);
            }
            // The query frame is wrapped for the ManageDevice with setTimeData. A null reply
            // leaves the result null, which onPostExecute reports as a network error.
            String result = BaseApplication.mBlNetwork.requestDispatch(BLNetworkParser.setTimeData((ManageDevice) mDevice, TimerParse.getInstance().queryAllTimerList()));
            Log.e("SplitAirconControlActivity" , "doInBackground.....2");
            ByteResult byteResult = null;
            if (result != null) {
                Log.e("SplitAirconControlActivity" , "doInBackground.....3");
                byteResult = BLNetworkParser.getByteResult(result);
            }
            return byteResult;
        }

        @Override
        protected void onPostExecute(ByteResult result) {
            super.onPostExecute(result);
            Log.e("SplitAirconControlActivity" , "onPostExecute.....1");
            // Nothing is shown if the activity is already finishing when the reply arrives.
            if (!isFinishing()) {
                Log.e("SplitAirconControlActivity" , "onPostExecute.....2");
                if (result != null && result.getCode() == 0) {
                    Log.e("SplitAirconControlActivity" , "onPostExecute.....3");
                    AllTimerListResult allTimerListResult = TimerParse.getInstance().parseAllTimerList(result.getData());
                    // Timer times are converted to local time before being passed on.
                    AllTimerListResult localTimerList = ServerTimeUtils.parseToLocalTimerList(allTimerListResult);
                    mMyProgressDialog.dismiss();
                    Intent intent = new Intent(SplitAirconControlActivity.this, SplitAirconTimerListActivity.class);
                    // IS_CELSIUS follows the same tempUit == 0 test used for the temperature
                    // display.
                    intent.putExtra("IS_CELSIUS", ((TCLSplitAirconInfo)BaseApplication.mControlInfo).tempUit == 0);
                    intent.putExtra("ALL_TIMER_LIST", localTimerList);
                    startActivity(intent);
                } else if (result != null) {
                    mMyProgressDialog.dismiss();
                    Log.e("SplitAirconControlActivity" , "onPostExecute.....4");
                    CommonUnit.toastShow(SplitAirconControlActivity.this, ErrCodeParseUnit.parser(SplitAirconControlActivity.this, result.getCode()));
                } else {
                    mMyProgressDialog.dismiss();
                    Log.e("SplitAirconControlActivity" , "onPostExecute.....5");
                    CommonUnit.toastShow(SplitAirconControlActivity.this, R.string.err_network);
                }
            }
            Log.e("SplitAirconControlActivity" , "onPostExecute.....6");
        }
    }
}
