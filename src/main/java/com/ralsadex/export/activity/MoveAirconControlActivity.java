/*
 * Drives the control screen for one portable air conditioner whose state is held in
 * BaseApplication.mControlInfo. Button and arrow taps clone that state, change fields on the copy,
 * and hand it to control(), which sends it through TCLControlTask and, on success, stores the
 * device's reply as the new shared state and redraws through initView(). While the screen is
 * resumed, a RefreshAirThread polls the device, and UDP or XMPP status messages also update the
 * state; both are ignored while mInControl or mSkipRefresh is set, so a fresh command's result is
 * not overwritten. Temperature taps are gathered by a 500 ms TempTimer into one command, and the
 * timer button loads the timer list through QueryTimerTask for ManageDevice targets only.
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

import com.norvidor.parse.tclmoveac.BLTclMoveAirconParse;
import com.norvidor.parse.tclmoveac.TCLMoveAirconInfo;
import com.norvidor.sdk.timerparse.AllTimerListResult;
import com.norvidor.sdk.timerparse.TimerParse;
import com.ralsadex.export.BaseApplication;
import com.ralsadex.export.R;
import com.ralsadex.export.common.CommonUnit;
import com.ralsadex.export.common.ServerTimeUtils;
import com.ralsadex.export.common.TCLDataParse;
import com.ralsadex.export.common.TCLMoveAirconFuncUtils;
import com.ralsadex.export.db.data.ManageDevice;
import com.ralsadex.export.net.BLNetworkParser;
import com.ralsadex.export.net.ByteResult;
import com.ralsadex.export.net.ErrCodeParseUnit;
import com.ralsadex.export.net.TCLControlTask;
import com.ralsadex.export.net.TCLSendUnit;
import com.ralsadex.export.net.data.XmppMsg;
import com.ralsadex.export.tcldata.parse.TCLMoveAirconSendParse;
import com.ralsadex.export.tcldata.parse.TclDeviceSendTool;
import com.ralsadex.export.tool.TemperatureTranser;
import com.ralsadex.export.view.MyProgressDialog;
import com.ralsadex.smart_home.communication_lib.interfaces.TCLDevice;

import java.util.Timer;
import java.util.TimerTask;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MoveAirconControlActivity extends TitleControlActivity {
    private FrameLayout mLayoutControl;
    private FrameLayout mLayoutFunc;
    /**
     * mLayoutOpen and mLayoutClose are shown one at a time, chosen by the power field in initView.
     */
    private FrameLayout mLayoutOpen;
    private FrameLayout mLayoutClose;

    private ImageView mIvControlLeft;
    private ImageView mIvControlRight;
    /**
     * The Celsius and Fahrenheit unit images are selected by initView according to tempUit;
     * exactly one of them is selected whenever the temperature is drawn.
     */
    private ImageView mIvTempunC;
    private ImageView mIvTempunF;
    private ImageView mIvClose;
    private ImageView mIvSpecIcon;
    private RelativeLayout mLayoutSpec;
    private RelativeLayout mLayoutTemp;
    private TextView mTvSpecTag;
    private TextView mTvMode;
    private TextView mTvTemp;
    private TextView mTvErr;

    private Button mBtnSwing;
    private Button mBtnPower;
    private Button mBtnSleep;
    private Button mBtnFanSpeed;
    private Button mBtnMode;
    private Button mBtnTimer;

    private LayoutInflater mInflater;
    /**
     * Holds either a ManageDevice or a TCLDevice; mIsManageDevice records which, and every cast
     * and every choice of transport in this class follows that flag.
     */
    private Object mDevice;


    /**
     * Pending Celsius target during a burst of arrow taps, in displayed degrees rather than the
     * stored 32-minus form; TempTimer turns it back into the stored form.
     */
    private int mtemp;
    /**
     * Pending Fahrenheit target during a burst of arrow taps, seeded from the text shown in
     * mTvTemp on the first tap.
     */
    private int mFahrenheit;
    /**
     * Non-null while a temperature burst is waiting to be sent; each tap cancels it and schedules
     * a new one, so only the last tap's 500 ms delay leads to a send.
     */
    private Timer mTimerTemp;
    private RefreshAirThread mRefreshAirThread;
    private Timer mSkipRefreshTimer;
    /**
     * Loop flag for RefreshAirThread, set in onResume and cleared in onPause.
     */
    private boolean mRefreshing;
    /**
     * True for 3 seconds after each successful control, set and cleared only through skipRefresh.
     */
    private boolean mSkipRefresh = false;
    /**
     * True from the moment control() sends a request until one of its callbacks runs; while set,
     * further control calls are refused and status updates are ignored.
     */
    private boolean mInControl = false;
    /**
     * While true, initView leaves the temperature text alone, so the value the user is stepping
     * through is not replaced by the device's older value.
     */
    private boolean mInControlTemp = false;
    /**
     * Recomputed on every initView call; set to false only by the two error branches that lock the
     * controls.
     */
    private boolean mButtonIsActive = true;
    private boolean mIsManageDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.control_layout);
        // findView must run first, because init() and setListener() use the views it looks up,
        // including those inside the two inflated layouts.
        findView();
        init();
        setListener();
        // Draws the first state from BaseApplication.mControlInfo; with a null state only the
        // controls are enabled.
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws from the shared state, which may have changed while another activity was in
        // front.
        initView();
        // 刷新
        mRefreshing = true;
        // onPause sets the field to null, so each resume starts a new thread and a thread left
        // over from an earlier resume sees it is no longer current and leaves its loop.
        if (mRefreshAirThread == null) {
            mRefreshAirThread = new RefreshAirThread();
            mRefreshAirThread.start();
        }
        // Paired with stopTCLReceiver in onPause.
        startTCLReceiver();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag and setting the field to null both end the thread's loop; the
        // interrupt only wakes it from its sleep sooner.
        mRefreshing = false;
        if (mRefreshAirThread != null) {
            mRefreshAirThread.interrupt();
            mRefreshAirThread = null;
        }
        stopTCLReceiver();
    }

    private void findView() {
        mLayoutControl = (FrameLayout) findViewById(R.id.layout_control);
        mLayoutFunc = (FrameLayout) findViewById(R.id.layout_func);

        mIvControlLeft = (ImageView) findViewById(R.id.iv_control_left);
        mIvControlRight = (ImageView) findViewById(R.id.iv_control_right);

        // 中间控制区域
        mInflater = LayoutInflater.from(this);
        // Attaching to mLayoutControl makes the inflated views reachable through findViewById on
        // the activity.
        mInflater.inflate(R.layout.split_aircon_control_layout, mLayoutControl,
                true);

        // 底部功能区域
        mInflater = LayoutInflater.from(this);
        mInflater.inflate(R.layout.move_aircon_func_layout, mLayoutFunc, true);

        // These ids belong to the two inflated layouts, so these lookups must come after both
        // inflate calls.
        mLayoutOpen = (FrameLayout) findViewById(R.id.layout_open);
        mLayoutClose = (FrameLayout) findViewById(R.id.layout_close);

        // 顶部状态显示
        mIvClose = (ImageView) findViewById(R.id.iv_close);
        mTvMode = (TextView) findViewById(R.id.tv_mode);
        mTvTemp = (TextView) findViewById(R.id.tv_temp);
        mIvTempunC = (ImageView) findViewById(R.id.iv_tempun_c);
        mIvTempunF = (ImageView) findViewById(R.id.iv_tempun_f);
        mTvErr = (TextView) findViewById(R.id.tv_err);
        mLayoutTemp = (RelativeLayout) findViewById(R.id.layout_temp);
        mLayoutSpec = (RelativeLayout) findViewById(R.id.layout_spec);
        mIvSpecIcon = (ImageView) findViewById(R.id.iv_spec_icon);
        mTvSpecTag = (TextView) findViewById(R.id.tv_spec_tag);

        mBtnPower = (Button) findViewById(R.id.btn_power);
        mBtnTimer = (Button) findViewById(R.id.btn_timer);
        mBtnFanSpeed = (Button) findViewById(R.id.btn_fan_speed);
        mBtnSwing = (Button) findViewById(R.id.btn_swing);
        mBtnMode = (Button) findViewById(R.id.btn_mode);
        mBtnSleep = (Button) findViewById(R.id.btn_sleep);
    }

    private void init() {
        // Expects BaseApplication.mControlDevice to be set before this activity starts; any object
        // that is not a ManageDevice is cast to TCLDevice.
        mDevice = BaseApplication.mControlDevice;
        if (mDevice instanceof ManageDevice) {
            mIsManageDevice = true;
        } else {
            mIsManageDevice = false;
        }
        setBackground(R.drawable.bg_move_aircon);
        if (mIsManageDevice) {
            setTitle(((ManageDevice) mDevice).getDeviceName());
            // The timer button is drawn selected only for ManageDevice, matching its click
            // handler, which opens timers only for that type.
            mBtnTimer.setSelected(true);
        } else {
            setTitle(((TCLDevice) mDevice).getDeviceName());
            mBtnTimer.setSelected(false);
        }
        setBackVisible();
    }

    private void setListener() {
        // Left arrow steps the target temperature down by one degree and delays the send so quick
        // taps become one command.
        mIvControlLeft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The shared object is only read here, so it is not cloned; TempTimer clones it
                // when it sends.
                TCLMoveAirconInfo preInfo = (TCLMoveAirconInfo) BaseApplication.mControlInfo;
                // Does nothing while the unit is off.
                if (preInfo.power != 0) {
                    // only cool (3) and heat (1) allow temperature adjustment
                    if (preInfo.mode != 3
                                && preInfo.mode != 1) {
                        CommonUnit.toastShow(MoveAirconControlActivity.this, R.string.forbidden);
                    } else {
                        mInControlTemp = true;
                        // First tap of a burst: hides the special-mode panel, shows the
                        // temperature, and seeds the pending value from the device state.
                        if (mTimerTemp == null) {
                            mLayoutSpec.setVisibility(View.GONE);
                            mLayoutTemp.setVisibility(View.VISIBLE);
                            if (preInfo.tempUit == 0) {
                                // Worked example: stored temp 8 shows 24, and one tap gives 23;
                                // with stored temp 14 in mode 3 the shown 18 drops to 17, is below
                                // 18, and is clamped back to 18 with a toast.
                                mtemp = 32 - preInfo.temp;
                                mtemp--;
                                int min = preInfo.mode == 3 ? 18 : 13;
                                if (mtemp < min) {
                                    CommonUnit.toastShow(MoveAirconControlActivity.this, R.string.min_value);
                                    mtemp = min;
                                }
                                mTvTemp.setText(String.valueOf(mtemp));
                            } else {
                                // Relies on mTvTemp holding the whole number initView wrote from
                                // the device state.
                                String textTemp = mTvTemp.getText().toString();
                                mFahrenheit = Integer.parseInt(textTemp);
                                mFahrenheit--;
                                // Fahrenheit floor is 64 in mode 3 and 55 in mode 1.
                                int min = preInfo.mode == 3 ? 64 : 55;
                                if (mFahrenheit < min) {
                                    CommonUnit.toastShow(MoveAirconControlActivity.this, R.string.min_value);
                                    mFahrenheit = min;
                                }
                                mTvTemp.setText(String.valueOf(mFahrenheit));
                            }

                            // mTimerTemp is assigned before new TempTimer() is built, because the
                            // task records the current timer in mOwnTimer when it is constructed.
                            mTimerTemp = new Timer();
                            mTimerTemp.schedule(new TempTimer(), 500);
                        } else {
                            // Later taps in the same burst step from the pending value and clamp
                            // at the floor without a toast.
                            if (preInfo.tempUit == 0) {
                                mtemp--;
                                int min = preInfo.mode == 3 ? 18 : 13;
                                if (mtemp < min) {
                                    mtemp = min;
                                }
                                mTvTemp.setText(String.valueOf(mtemp));
                            } else {
                                mFahrenheit--;
                                int min = preInfo.mode == 3 ? 64 : 55;
                                if (mFahrenheit < min) {
                                    mFahrenheit = min;
                                }
                                mTvTemp.setText(String.valueOf(mFahrenheit));
                            }

                            // Cancelling and rescheduling restarts the 500 ms window; three taps
                            // 200 ms apart send one command 500 ms after the third, three degrees
                            // lower.
                            mTimerTemp.cancel();
                            mTimerTemp = new Timer();
                            mTimerTemp.schedule(new TempTimer(), 500);
                        }
                    }
                }
            }
        });

        // Right arrow mirrors the left arrow, stepping up with ceilings of 32 or 27 Celsius and 90
        // or 81 Fahrenheit for mode 3 and mode 1.
        mIvControlRight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TCLMoveAirconInfo preInfo = (TCLMoveAirconInfo) BaseApplication.mControlInfo;
                if (preInfo.power != 0) {
                    if (preInfo.mode != 3
                            && preInfo.mode != 1) {
                        CommonUnit.toastShow(MoveAirconControlActivity.this, R.string.forbidden);
                    } else {
                        mInControlTemp = true;
                        if (mTimerTemp == null) {
                            mLayoutSpec.setVisibility(View.GONE);
                            mLayoutTemp.setVisibility(View.VISIBLE);
                            if (preInfo.tempUit == 0) {
                                // Worked example: stored temp 5 in mode 1 shows 27, one tap gives
                                // 28, which exceeds the ceiling of 27 and is clamped back with a
                                // toast.
                                mtemp = 32 - preInfo.temp;
                                mtemp++;
                                int max = preInfo.mode == 3 ? 32 : 27;
                                if (mtemp > max) {
                                    CommonUnit.toastShow(MoveAirconControlActivity.this, R.string.max_value);
                                    mtemp = max;
                                }
                                mTvTemp.setText(String.valueOf(mtemp));
                            } else {
                                String textTemp = mTvTemp.getText().toString();
                                mFahrenheit = Integer.parseInt(textTemp);
                                mFahrenheit++;
                                int max = preInfo.mode == 3 ? 90 : 81;
                                if (mFahrenheit > max) {
                                    CommonUnit.toastShow(MoveAirconControlActivity.this, R.string.max_value);
                                    mFahrenheit = max;
                                }
                                mTvTemp.setText(String.valueOf(mFahrenheit));
                            }
                            // Assigned before the task is built for the same reason as the left
                            // arrow: TempTimer captures this timer as its own.
                            mTimerTemp = new Timer();
                            mTimerTemp.schedule(new TempTimer(), 500);
                        } else {
                            if (preInfo.tempUit == 0) {
                                mtemp++;
                                int max = preInfo.mode == 3 ? 32 : 27;
                                if (mtemp > max) {
                                    mtemp = max;
                                }
                                mTvTemp.setText(String.valueOf(mtemp));
                            } else {
                                mFahrenheit++;
                                int max = preInfo.mode == 3 ? 90 : 81;
                                if (mFahrenheit > max) {
                                    mFahrenheit = max;
                                }
                                mTvTemp.setText(String.valueOf(mFahrenheit));
                            }

                            // Same restart of the 500 ms window as the left arrow.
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
                // Works on a clone so the shared state stays as it is until the device confirms;
                // succCallback then replaces it with the reply.
                TCLMoveAirconInfo tclInfo = TCLDataParse
                        .cloneTCLMoveAirconInfo((TCLMoveAirconInfo) BaseApplication.mControlInfo);
                // This image only powers the unit on, using the same helper as the power button's
                // off-to-on path.
                TCLMoveAirconFuncUtils.powerOn(tclInfo);
                control(tclInfo);
            }
        });

        // 开关
        mBtnPower.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                TCLMoveAirconInfo tclInfo = TCLDataParse
                        .cloneTCLMoveAirconInfo((TCLMoveAirconInfo) BaseApplication.mControlInfo);
                // Off-to-on goes through powerOn; on-to-off clears the feature flags below and
                // writes the normal timer fields, keeping mouldProof only in modes 3 and 2.
                if (tclInfo.power == 0) {
                    TCLMoveAirconFuncUtils.powerOn(tclInfo);
                } else {
                    tclInfo.power = 0;
                    if (tclInfo.mode != 3 && tclInfo.mode != 2) {
                        tclInfo.mouldProof = 0;
                    }
                    tclInfo.fun3D = 0;
                    tclInfo.powerful = 0;
                    tclInfo.updownPan = 0;
                    tclInfo.leftRightPan = 0;

                    tclInfo.humanSensetivefun = 0;

                    tclInfo.health = 0;
                    tclInfo.econemy = 0;
                    tclInfo.electricalHeating = 0;
                    tclInfo.sleepMode = 0;
                    tclInfo.normalTimerSwitchFlag = 1;
                    tclInfo.normalTimerOn = 0;
                    tclInfo.normalTimerOff = 0;
                }
                control(tclInfo);
            }
        });

        // 定时
        mBtnTimer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // executeOnExecutor puts the query on the thread pool so it does not wait behind
                // other AsyncTasks on the default serial executor.
                if (mIsManageDevice) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new QueryTimerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new QueryTimerTask().execute();
                    }
                } else {
                    CommonUnit.toastShow(MoveAirconControlActivity.this, R.string.not_supported);
                }
            }
        });

        // 风速
        mBtnFanSpeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TCLMoveAirconInfo tclInfo = TCLDataParse
                        .cloneTCLMoveAirconInfo((TCLMoveAirconInfo) BaseApplication.mControlInfo);
                // Ignored while off; in mode 2 the button is refused unless sleep is on.
                if (tclInfo.power != 0) {

                    if (tclInfo.mode == 2
                            && tclInfo.sleepMode == 0) {
                        CommonUnit.toastShow(MoveAirconControlActivity.this, R.string.forbidden);
                    } else {
                        // Mode 2 with sleep on reaches here, forces wind 0, and the sleepMode
                        // reset below then turns sleep off.
                        if (tclInfo.mode == 2) {
                            tclInfo.wind = 0;
                        } else {
                            // auto(0) -> low(2) -> mid(3) -> high(5)
                            if (tclInfo.wind == 0) {
                                tclInfo.wind = 2;
                            } else if (tclInfo.wind == 2) {
                                tclInfo.wind = 3;
                            } else if (tclInfo.wind == 3) {
                                tclInfo.wind = 5;
                            } else if (tclInfo.wind == 5) {
                                // In mode 7 the cycle skips 0, so high goes back to low: 5 becomes
                                // 2 rather than 0; wind values outside 0, 2, 3 and 5 stay
                                // unchanged.
                                if (tclInfo.mode == 7) {
                                    tclInfo.wind = 2;
                                } else {
                                    tclInfo.wind = 0;
                                }
                            }
                        }
                        // Every fan change turns sleep off, and if powerful was on it is cleared
                        // together with both swing flags.
                        tclInfo.sleepMode = 0;
                        if (tclInfo.powerful == 1) {
                            tclInfo.powerful = 0;
                            tclInfo.leftRightPan = 0;
                            tclInfo.updownPan = 0;
                        }
                        control(tclInfo);
                    }
                }
            }
        });

        // 摆风
        mBtnSwing.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TCLMoveAirconInfo tclInfo = TCLDataParse
                        .cloneTCLMoveAirconInfo((TCLMoveAirconInfo) BaseApplication.mControlInfo);
                if (tclInfo.power != 0) {
                    // Refused when swingEnable is 0; otherwise 3D swing switches to left-right
                    // swing only, and without 3D the left-right flag toggles.
                    if (tclInfo.swingEnable == 0) {
                        CommonUnit.toastShow(MoveAirconControlActivity.this, R.string.forbidden);
                    } else {
                        if (tclInfo.fun3D == 1) {
                            tclInfo.fun3D = 0;
                            tclInfo.leftRightPan = 1;
                            tclInfo.updownPan = 0;
                        } else {
                            if (tclInfo.leftRightPan == 1) {
                                tclInfo.leftRightPan = 0;
                            } else {
                                tclInfo.leftRightPan = 1;
                                // Turning left-right swing on also clears humanSensetivefun.
                                tclInfo.humanSensetivefun = 0;
                            }
                        }
                        control(tclInfo);
                    }
                }
            }
        });

        // 模式
        mBtnMode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only read, so not cloned; the mode screen opens only while the unit is on.
                TCLMoveAirconInfo tclInfo = (TCLMoveAirconInfo) BaseApplication.mControlInfo;
                if (tclInfo.power != 0) {
                    Intent intent = new Intent(MoveAirconControlActivity.this,
                            MoveAirconModeActivity.class);
                    MoveAirconControlActivity.this.startActivity(intent);
                }
            }
        });

        // 睡眠
        mBtnSleep.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TCLMoveAirconInfo tclInfo = TCLDataParse
                        .cloneTCLMoveAirconInfo((TCLMoveAirconInfo) BaseApplication.mControlInfo);
                if (tclInfo.power != 0) {

                    // Refused when sleepEnable is 0; sleep can always be switched off, but
                    // switching it on is refused in mode 7, with powerful on, or with
                    // humanSensetivefun set.
                    if (tclInfo.sleepEnable == 0) {
                        CommonUnit.toastShow(MoveAirconControlActivity.this, R.string.forbidden);
                    } else {
                        if (tclInfo.sleepMode != 0) {
                            tclInfo.sleepMode = 0;
                            control(tclInfo);
                        } else {
                            if (tclInfo.mode == 7 || tclInfo.powerful == 1
                                    || tclInfo.humanSensetivefun != 0) {
                                CommonUnit.toastShow(MoveAirconControlActivity.this, R.string.forbidden);
                            } else {
                                tclInfo.sleepMode = 1;
                                // Turning sleep on clears econemy, and in mode 2 it sets wind to
                                // 2.
                                tclInfo.econemy = 0;
                                if (tclInfo.mode == 2) {
                                    tclInfo.wind = 2;
                                }
                                control(tclInfo);
                            }
                        }
                    }
                }
            }
        });
    }

    private void initView() {
        // Draws every control from the shared state; with a null state only setUiActive(true)
        // runs.
        TCLMoveAirconInfo tclInfo = (TCLMoveAirconInfo) BaseApplication.mControlInfo;
        // Reset on each call so that controls locked by an error come back once the device stops
        // reporting it.
        mButtonIsActive = true;
        if (tclInfo != null) {
            // 特殊模式(强劲、节能)
            if (tclInfo.powerful == 1) {
                mLayoutTemp.setVisibility(View.GONE);
                mLayoutSpec.setVisibility(View.VISIBLE);
                mIvSpecIcon.setImageResource(R.drawable.spec_super);
                mTvSpecTag.setText(R.string.super_mode);
            } else if (tclInfo.econemy == 1) {
                mLayoutTemp.setVisibility(View.GONE);
                mLayoutSpec.setVisibility(View.VISIBLE);
                mIvSpecIcon.setImageResource(R.drawable.spec_eco);
                mTvSpecTag.setText(R.string.eco);
            } else {
                mLayoutSpec.setVisibility(View.GONE);
                mLayoutTemp.setVisibility(View.VISIBLE);
                if (!mInControlTemp) {
                    // Modes 8, 2 and 7 hide the temperature; while a tap burst is pending this
                    // whole block is skipped and the shown value stays.
                    if (tclInfo.mode == 8 || tclInfo.mode == 2 || tclInfo.mode == 7) {
                        mLayoutTemp.setVisibility(View.GONE);
                    } else {
                        mLayoutTemp.setVisibility(View.VISIBLE);
                        if (tclInfo.tempUit == 0) {
                            // Stored temp is 32 minus the degrees: stored 8 shows 24, and
                            // TempTimer reverses it as 32 - mtemp.
                            mTvTemp.setText(String.valueOf(32 - tclInfo.temp));
                            mIvTempunC.setSelected(true);
                            mIvTempunF.setSelected(false);
                        } else {
                            // Fahrenheit text is derived from the Celsius-scale value plus the
                            // fahrenheit field; TempTimer uses fahrenheit2sendFormat for the
                            // reverse.
                            mTvTemp.setText(String.valueOf(TemperatureTranser.sendFormat2fahrenheit(32 - tclInfo.temp
                                    , tclInfo.fahrenheit)));
                            mIvTempunC.setSelected(false);
                            mIvTempunF.setSelected(true);
                        }
                    }
                }
            }

            // 开关机
            if (tclInfo.power == 1) {
                mLayoutOpen.setVisibility(View.VISIBLE);
                mLayoutClose.setVisibility(View.GONE);

                // 摇风、模式
                mBtnSwing.setSelected(true);
                mBtnMode.setSelected(true);

                // 风速

                switch (tclInfo.wind) {
                    case 0:
                        mBtnFanSpeed.setBackgroundResource(R.drawable.shape_split_aircon_fan_auto);
                        mBtnFanSpeed.setText(R.string.wind_auto);
                        mBtnFanSpeed.setTextColor(getResources().getColor(
                                R.color.split_aircon_fan_auto));
                        break;
                    case 2:
                        mBtnFanSpeed.setBackgroundResource(R.drawable.shape_split_aircon_fan_low);
                        mBtnFanSpeed.setText(R.string.wind_low);
                        mBtnFanSpeed.setTextColor(getResources().getColor(
                                R.color.split_aircon_fan_low));
                        break;
                    case 3:
                        mBtnFanSpeed.setBackgroundResource(R.drawable.shape_split_aircon_fan_mid);
                        mBtnFanSpeed.setText(R.string.wind_mid);
                        mBtnFanSpeed.setTextColor(getResources().getColor(
                                R.color.split_aircon_fan_mid));
                        break;
                    case 5:
                        mBtnFanSpeed.setBackgroundResource(R.drawable.shape_split_aircon_fan_high);
                        mBtnFanSpeed.setText(R.string.wind_high);
                        mBtnFanSpeed.setTextColor(getResources().getColor(
                                R.color.split_aircon_fan_high));
                        break;
                }

            } else {
                mLayoutOpen.setVisibility(View.GONE);
                mLayoutClose.setVisibility(View.VISIBLE);

                // 自动摇风
                mBtnSwing.setSelected(false);
                // 模式
                mBtnMode.setSelected(false);
                // 风速
                mBtnFanSpeed.setBackgroundResource(R.drawable.shape_circle_func_unselected);
                mBtnFanSpeed.setText(R.string.wind);
                mBtnFanSpeed.setTextColor(getResources().getColor(
                        R.color.text_half_white));
            }

            // Runs after the power branch, so the swing button's final selection always follows
            // leftRightPan.
            if (tclInfo.leftRightPan == 1) {
                mBtnSwing.setSelected(true);
            } else {
                mBtnSwing.setSelected(false);
            }

            // 模式
            switch (tclInfo.mode) {
                case 2:
                    mTvMode.setText(R.string.mode_dry);
                    mTvMode.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.icon_dry_small, 0, R.drawable.icon_dry_small, 0);
                    break;

                case 3:
                    mTvMode.setText(R.string.mode_cool);
                    mTvMode.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.icon_cool_small, 0, R.drawable.icon_cool_small, 0);
                    break;

                case 1:
                    mTvMode.setText(R.string.mode_heat);
                    mTvMode.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.icon_heat_small, 0, R.drawable.icon_heat_small, 0);
                    break;

                case 8:
                    mTvMode.setText(R.string.mode_auto);
                    mTvMode.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.icon_auto_small, 0, R.drawable.icon_auto_small, 0);
                    break;

                case 7:
                    mTvMode.setText(R.string.mode_fan);
                    mTvMode.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.icon_fan_small, 0, R.drawable.icon_fan_small, 0);
                    break;
            }

            if (tclInfo.sleepMode != 0) {
                mBtnSleep.setSelected(true);
            } else {
                mBtnSleep.setSelected(false);
            }

            // 错误码
            if (tclInfo.fullWaterErr == 1) {
                mTvErr.setText("Ft");
                mButtonIsActive = false;

            } else if (tclInfo.indoorTempSensorErr == 1
                    || tclInfo.indoorCoilerSensorErr == 1) {

                mTvErr.setText("PF");
                mButtonIsActive = false;

            } else if (tclInfo.defrostAlarm == 1) {
                mTvErr.setText("Lt");
            } else {
                mTvErr.setText("");
            }

        }
        // Runs even when the state is null, which leaves every control enabled.
        setUiActive(mButtonIsActive);
    }

    // 处理是否不可调节
    private void setUiActive(boolean isActive) {

        // Each view is null-checked, so the call does nothing for a view that a lookup did not
        // find.
        if (mIvControlLeft != null) {
            mIvControlLeft.setEnabled(isActive);
        }

        if (mIvControlRight != null) {
            mIvControlRight.setEnabled(isActive);
        }

        if (mBtnPower != null) {
            mBtnPower.setEnabled(isActive);
        }

        if (mBtnTimer != null) {
            mBtnTimer.setEnabled(isActive);
        }

        if (mBtnFanSpeed != null) {
            mBtnFanSpeed.setEnabled(isActive);
        }

        if (mBtnSwing != null) {
            mBtnSwing.setEnabled(isActive);
        }

        if (mBtnMode != null) {
            mBtnMode.setEnabled(isActive);
        }

        if (mBtnSleep != null) {
            mBtnSleep.setEnabled(isActive);
        }

        if (mIvClose != null) {
            mIvClose.setEnabled(isActive);
        }

    }

    /**
     * Control with no follow-up; a tap made while another request is pending is dropped without
     * notice.
     */
    private void control(final TCLMoveAirconInfo tclInfo) {
        control(tclInfo, null);
    }


    private void control(final TCLMoveAirconInfo tclInfo, final ControlCallBack callback) {
        // Only one control request may be in flight at a time; taps made while one is pending are
        // dropped, and their failedCallback runs. Both callbacks must clear mInControl, or every
        // later control is ignored.
        if (!mInControl) {
            mInControl = true;
            TCLControlTask.controlMoveAircon(this, mDevice, tclInfo,
                    new TCLControlTask.TCLControlCallBack() {

                        @Override
                        public void succCallback(Object info) {
                            // Starting the 3 second window before mInControl is cleared leaves no
                            // moment in which a poll or status message could replace the state
                            // stored on the next line.
                            skipRefresh();
                            // The reply object becomes the shared state, so every later clone
                            // starts from it.
                            BaseApplication.mControlInfo = info;
                            if (callback != null) {
                                // Runs before initView, so TempTimer's callback clears
                                // mInControlTemp first and initView can then redraw the
                                // temperature from the new state.
                                callback.succCallback();
                            }
                            initView();
                            mInControl = false;
                        }

                        @Override
                        public void failedCallback(int errCode) {
                            // On failure the shared state is left unchanged and no redraw happens
                            // here.
                            CommonUnit.toastShow(MoveAirconControlActivity.this,
                                    ErrCodeParseUnit.parser(MoveAirconControlActivity.this, errCode));
                            if (callback != null) {
                                callback.failedCallback();
                            }
                            mInControl = false;
                        }
                    });
        } else if (callback != null) {
            // Reporting failure lets TempTimer's callback clear mInControlTemp even though nothing
            // was sent.
            callback.failedCallback();
        }
    }

    /**
     * Callbacks carry no data; on success the new state is already in BaseApplication.mControlInfo
     * when succCallback runs.
     */
    public interface ControlCallBack {
        public void succCallback();

        public void failedCallback();
    }

    /**
     * Background poller that rereads the device state every 3 seconds for a ManageDevice or every
     * 10 seconds otherwise, for as long as it stays the current thread.
     */
    class RefreshAirThread extends Thread {
        @Override
        public void run() {
            super.run();
            // The query bytes are built once and reused on every pass.
            byte[] queryInfoData = BLTclMoveAirconParse.getInstance()
                    .getMoveAirconInfoBytes();
            // The loop ends when onPause clears mRefreshing, or when a later resume replaced
            // this thread. The interrupt from onPause only shortens the sleep.
            while (mRefreshing && mRefreshAirThread == this) {
                try {
                    // The sleep comes first, so the first poll happens one interval after resume;
                    // after an interrupt the current pass still sends its query before the loop
                    // condition is checked again.
                    Thread.sleep(mIsManageDevice ? 3000 : 10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (mIsManageDevice) {
                    // ManageDevice path: wraps the query in a request string, sends it
                    // synchronously through mBlNetwork, and treats only code 0 as a usable reply.
                    String sendData = BLNetworkParser.setData(
                            (ManageDevice) mDevice, queryInfoData);
                    String returnMSG = BaseApplication.mBlNetwork.requestDispatch(sendData);
                    ByteResult result = BLNetworkParser
                            .getByteResult(returnMSG);
                    if (result != null && result.getCode() == 0) {
                        // A reply is discarded while a control is in flight or in the
                        // post-control window, so it cannot overwrite the state the control
                        // callback sets.
                        if (!mInControl && !mSkipRefresh) {
                            // Parsed on this thread and replaces the shared state; the redraw is
                            // posted to the UI thread because views must be touched there.
                            BaseApplication.mControlInfo = BLTclMoveAirconParse
                                    .getInstance().parseMoveAirconInfo(
                                            result.getData());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    initView();
                                }
                            });
                        }
                    }
                } else {
                    // TCLDevice path: sends queryStatus(1) through TCLSendUnit and treats any
                    // non-null string as a reply.
                    String result = TCLSendUnit.send((TCLDevice) mDevice, TclDeviceSendTool.queryStatus(1));
                    if (result != null) {
                        if (!mInControl && !mSkipRefresh) {
                            // Hands the current shared object and the reply to the parser instead
                            // of assigning a new object.
                            TCLMoveAirconSendParse.getInstance().getQueryStatus(
                                    (TCLMoveAirconInfo) BaseApplication.mControlInfo, result);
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
     * Runs on its Timer's thread 500 ms after the last arrow tap and sends the collected
     * temperature as one control.
     */
    private class TempTimer extends TimerTask {
        /**
         * Captured at construction, which the tap handlers arrange to happen after mTimerTemp
         * points to the timer this task runs on.
         */
        private final Timer mOwnTimer = mTimerTemp;

        @Override
        public void run() {
            final TCLMoveAirconInfo newTCLInfo = (TCLMoveAirconInfo) BaseApplication.mControlInfo;
            // Checks the mode again when it fires, because a poll or status message may have
            // replaced the shared state during the 500 ms window.
            if (newTCLInfo.mode == 1 || newTCLInfo.mode == 3) {
                final TCLMoveAirconInfo tclInfo = TCLDataParse
                        .cloneTCLMoveAirconInfo(newTCLInfo);
                if (tclInfo.tempUit == 0) {
                    // Reverses the display form: a pending 23 is stored as 9.
                    tclInfo.temp = 32 - mtemp;
                } else {
                    int[] frs = TemperatureTranser
                            .fahrenheit2sendFormat(mFahrenheit);
                    // Index 0 is used on the same 32-minus scale as a Celsius value, and index 1
                    // goes into the fahrenheit field, matching what initView reads.
                    tclInfo.temp = 32 - frs[0];
                    tclInfo.fahrenheit = frs[1];
                }

                // A temperature change also cancels powerful and its two swing flags, as the fan
                // button does.
                if (tclInfo.powerful == 1) {
                    tclInfo.powerful = 0;
                    tclInfo.updownPan = 0;
                    tclInfo.leftRightPan = 0;
                }

                // control() is posted to the UI thread because it uses mInControl and its
                // callbacks call initView, which touches views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        control(tclInfo, new ControlCallBack() {
                            @Override
                            public void succCallback() {
                                mInControlTemp = false;
                            }

                            @Override
                            public void failedCallback() {
                                mInControlTemp = false;
                            }
                        });
                    }
                });
            } else {
                // The mode no longer allows temperature changes: the pending value is dropped, the
                // display is redrawn from the device state, and a toast explains why.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initView();
                        CommonUnit.toastShow(MoveAirconControlActivity.this, R.string.forbidden);
                        mInControlTemp = false;
                    }
                });
            }
            // Posted after the runnables above, so on the UI thread it runs after them.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clearing the timer makes the next tap start a fresh burst from the device's
                    // current temperature instead of the old mtemp; a timer that a tap started
                    // meanwhile is kept.
                    if (mTimerTemp == mOwnTimer) {
                        mTimerTemp = null;
                    }
                }
            });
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
        // Messages that do not parse, or whose msgid is not statusUpdateMsg, are ignored.
        XmppMsg msg = TclDeviceSendTool.getMsg(message);
        if (msg != null) {
            if ("statusUpdateMsg".equals(msg.msgid)) {
                // Same guard as the poller: updates are dropped while a control is pending or
                // during the 3 second window after one.
                if (!mInControl && !mSkipRefresh) {
                    // The whole raw message, not the parsed msg, is handed to the status parser
                    // together with the current shared object.
                    TCLMoveAirconSendParse.getInstance().getQueryStatus(
                            (TCLMoveAirconInfo) BaseApplication.mControlInfo, message);
                    initView();
                }
            }
        }
    }

    /**
     * Opens or extends a 3 second quiet window; two successes 2 seconds apart keep updates muted
     * until 3 seconds after the second.
     */
    private void skipRefresh() {
        mSkipRefresh = true;
        Log.d("_broadlink", "mSkipRefresh" + mSkipRefresh + "");
        // Cancelling the previous timer stops its task from clearing the flag before the new
        // window ends.
        if (mSkipRefreshTimer != null) {
            mSkipRefreshTimer.cancel();
        }
        mSkipRefreshTimer = new Timer();
        mSkipRefreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's thread once the 3 seconds pass.
                mSkipRefresh = false;
                mSkipRefreshTimer = null;
                Log.d("_broadlink", "mSkipRefresh" + mSkipRefresh + "");
            }
        }, 3000);
    }

    /**
     * Shows a progress dialog, fetches all timers of the ManageDevice in the background, then
     * opens the timer list screen or shows an error toast.
     */
    private class QueryTimerTask extends AsyncTask<Void, Void, ByteResult> {

        private MyProgressDialog mMyProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mMyProgressDialog = MyProgressDialog.createDialog(MoveAirconControlActivity.this);
            mMyProgressDialog.setMessage(R.string.waiting);
            mMyProgressDialog.show();
        }

        @Override
        protected ByteResult doInBackground(Void... params) {
            byte[] queryData = TimerParse.getInstance().queryAllTimerList();
            // Uses setTimeData rather than setData to wrap the timer query; the network call runs
            // on the background thread.
            String returnMsg = BaseApplication.mBlNetwork.requestDispatch(BLNetworkParser.setTimeData((ManageDevice) mDevice, queryData));
            ByteResult result = null;
            // A null reply leaves the result null, which onPostExecute reports as a network error.
            if (returnMsg != null) {
                result = BLNetworkParser.getByteResult(returnMsg);
            }
            return result;
        }

        @Override
        protected void onPostExecute(ByteResult result) {
            super.onPostExecute(result);
            // UI work is skipped entirely when the activity is already finishing.
            if (!isFinishing()) {
                mMyProgressDialog.dismiss();
                Log.w("MoveAirconControlActivity", "onPostExecute......");
                if (result != null) {
                    if (result.getCode() == 0) {
                        Log.w("MoveAirconControlActivity", "onPostExecute......result.getCode()= " + result.getCode());
                        // The parsed timer list is converted with
                        // ServerTimeUtils.parseToLocalTimerList before it is passed on.
                        AllTimerListResult allTimerListResult = ServerTimeUtils.parseToLocalTimerList(TimerParse.getInstance().parseAllTimerList(result.getData()));
                        Intent intent = new Intent(MoveAirconControlActivity.this, MoveAirconTimerListActivity.class);
                        intent.putExtra("ALL_TIMER_LIST", allTimerListResult);
                        // Flags for the timer screen come from the current shared state: Celsius
                        // when tempUit is 0, auto and heat enabled when their fields equal 1.
                        intent.putExtra("IS_CELSIUS", ((TCLMoveAirconInfo) BaseApplication.mControlInfo).tempUit == 0);
                        intent.putExtra("AUTO_ENABLE", ((TCLMoveAirconInfo) BaseApplication.mControlInfo).modeAutoEnable == 1);
                        intent.putExtra("HEAT_ENABLE", ((TCLMoveAirconInfo) BaseApplication.mControlInfo).modeHeatEnable == 1);
                        startActivity(intent);
                    } else {
                        CommonUnit.toastShow(MoveAirconControlActivity.this, ErrCodeParseUnit.parser(MoveAirconControlActivity.this, result.getCode()));
                    }
                } else {
                    CommonUnit.toastShow(MoveAirconControlActivity.this, R.string.err_network);
                }
            }
        }
    }
}
