/*
 * Shows and controls the device held in BaseApplication.mControlDevice, whose state is the shared
 * TCLDesiccantInfo in BaseApplication.mControlInfo. Each user action copies that state, changes a
 * field and sends the copy through control(); a confirmed reply replaces the shared state and
 * initView redraws from it. A RefreshThread polls the device while the screen is resumed, and UDP
 * or XMPP status messages update the same state. Both kinds of update are ignored while a command
 * is pending and for 3 s after a success. Humidity arrow presses are batched: each press moves the
 * target by 5 and restarts a 500 ms HumidityTimer, so only the last target is sent.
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
import android.widget.TextView;

import com.norvidor.parse.tcldesiccant.BLTclDesiccantParse;
import com.norvidor.parse.tcldesiccant.TCLDesiccantInfo;
import com.norvidor.sdk.timerparse.AllTimerListResult;
import com.norvidor.sdk.timerparse.TimerParse;
import com.ralsadex.export.BaseApplication;
import com.ralsadex.export.R;
import com.ralsadex.export.common.CommonUnit;
import com.ralsadex.export.common.ServerTimeUtils;
import com.ralsadex.export.common.TCLDataParse;
import com.ralsadex.export.common.TCLDesiccantFuncUtils;
import com.ralsadex.export.db.data.ManageDevice;
import com.ralsadex.export.net.BLNetworkParser;
import com.ralsadex.export.net.ByteResult;
import com.ralsadex.export.net.ErrCodeParseUnit;
import com.ralsadex.export.net.TCLControlTask;
import com.ralsadex.export.net.TCLSendUnit;
import com.ralsadex.export.net.data.XmppMsg;
import com.ralsadex.export.tcldata.parse.TCLDesiccantSendParse;
import com.ralsadex.export.tcldata.parse.TclDeviceSendTool;
import com.ralsadex.export.view.MyProgressDialog;
import com.ralsadex.smart_home.communication_lib.interfaces.TCLDevice;

import java.util.Timer;
import java.util.TimerTask;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DesiccantControlActivity extends TitleControlActivity {
	private FrameLayout mLayoutControl;
	private FrameLayout mLayoutFunc;
	private ImageView mIvControlLeft;
	private ImageView mIvControlRight;
	private LayoutInflater mInflater;

	private FrameLayout mLayoutOpen;
	private TextView mTvHumidity;
	private TextView mTvMode;
	private FrameLayout mLayoutClose;
	private ImageView mIvClose;
	private TextView mTvAmbientHumidity;

	private Button mBtnPower;
	private Button mBtnTimer;
	private Button mBtnFanSpeed;
	private Button mBtnMode;
	
	/**
	 * Pending batch timer for arrow presses. While it is non-null, a further press steps from
	 * mHumidity instead of from the device value.
	 */
	private Timer mTimerHumidity;
	
	/**
	 * Either a ManageDevice or a TCLDevice; mIsManageDevice selects the cast and the network path
	 * used for queries.
	 */
	private Object mDevice;
	private boolean mIsManageDevice;

	/**
	 * Loop condition for RefreshThread. onResume sets it and onPause clears it.
	 */
	private boolean mRefreshing;
	/**
	 * mInControl is true while a command awaits its reply, and mSkipRefresh for 3 s after a
	 * confirmed command. mInControlHumidity is true from an arrow press until its batched command
	 * ends, and it stops initView from overwriting the shown target.
	 */
	private boolean mSkipRefresh = false, mInControl = false, mInControlHumidity = false;
	private Timer mSkipRefreshTimer;
	private RefreshThread mRefreshThread;
	
	/**
	 * Target built by arrow presses, kept between 35 and 80 in steps of 5.
	 */
	private int mHumidity;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.control_layout);
		// findView must run first, because init, setListener and initView all use the views it
		// looks up.
		findView();
		init();
		setListener();
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The shared state can change while this screen is paused, so it is redrawn on each
		// resume.
		initView();
		
		mRefreshing = true;
		// A thread is only created when none is held. onPause nulls the field, so each resume
		// starts a new one.
		if (mRefreshThread == null) {
			mRefreshThread = new RefreshThread();
			mRefreshThread.start();
		}
		
		startTCLReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mRefreshing = false;
		if (mRefreshThread != null) {
			// The interrupt ends the thread's sleep early. The thread then ends once its loop
			// condition fails.
			mRefreshThread.interrupt();
			mRefreshThread = null;
		}
		
		stopTCLReceiver();
	}

	private void findView() {
		mLayoutControl = (FrameLayout) findViewById(R.id.layout_control);
		mLayoutFunc = (FrameLayout) findViewById(R.id.layout_func);
		mIvControlLeft = (ImageView) findViewById(R.id.iv_control_left);
		mIvControlRight = (ImageView) findViewById(R.id.iv_control_right);
		
		mInflater = LayoutInflater.from(this);
		// Attaching to the containers is what lets the findViewById calls below find the inflated
		// children.
		mInflater.inflate(R.layout.desiccant_control_layout, mLayoutControl, true);
		mInflater = LayoutInflater.from(this);
		mInflater.inflate(R.layout.desiccant_func_layout, mLayoutFunc, true);
		
		mLayoutOpen = (FrameLayout) findViewById(R.id.layout_open);
		mLayoutClose = (FrameLayout) findViewById(R.id.layout_close);
		mIvClose = (ImageView) findViewById(R.id.iv_close);
		mTvMode = (TextView) findViewById(R.id.tv_mode);
		mTvHumidity = (TextView) findViewById(R.id.tv_humidity);
		mTvAmbientHumidity = (TextView) findViewById(R.id.tv_ambient_humidity);
		mBtnPower = (Button) findViewById(R.id.btn_power);
		
		mBtnTimer = (Button) findViewById(R.id.btn_timer);
		mBtnFanSpeed = (Button) findViewById(R.id.btn_fan_speed);
		mBtnMode = (Button) findViewById(R.id.btn_mode);
	}

	private void init() {
		mDevice = BaseApplication.mControlDevice;
		// Any type other than ManageDevice takes the TCLDevice branch and its cast.
		if (mDevice instanceof ManageDevice) {
			mIsManageDevice = true;
		} else {
			mIsManageDevice = false;
		}
		
		setBackground(R.drawable.bg_desiccant);
		
		if (mIsManageDevice) {
			setTitle(((ManageDevice)mDevice).getDeviceName());
			// The timer button looks selected only for ManageDevice, which is the only type its
			// listener supports.
			mBtnTimer.setSelected(true);
		} else {
			setTitle(((TCLDevice)mDevice).getDeviceName());
			mBtnTimer.setSelected(false);
		}
		setBackVisible();	
	}


	private void setListener() {
		mIvControlLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//power
				TCLDesiccantInfo preInfo = (TCLDesiccantInfo)BaseApplication.mControlInfo;
				// The arrows do nothing while the device is off.
				if (preInfo.power == 0) {
					return;
				}
				// This is set first, so that refreshes arriving during the batch keep the pending
				// target on screen.
				mInControlHumidity = true;
				
				if (mTimerHumidity == null) {
					// On the first press of a batch, mode 1 starts from 40 and any other mode
					// starts from the device humidity. For example, a device value of 50 shows 45,
					// which is sent 500 ms later.
					if (preInfo.mode == 1) {
						mHumidity = 40;
					} else {
						mHumidity = preInfo.humidity;
					}
					mHumidity -= 5;
					// Only the first press is refused below 35, with a toast. For example, 35
					// gives 30, which is refused. Later presses are clamped instead.
					if (mHumidity < 35) {
						CommonUnit.toastShow(DesiccantControlActivity.this, R.string.min_value);
						mInControlHumidity = false;
						return;
					}
					
					mTvHumidity.setText(String.valueOf(mHumidity));
					mTimerHumidity = new Timer();
					mTimerHumidity.schedule(new HumidityTimer(), 500);

				} else {
					// A press within 500 ms steps from the pending target. For example, 50 then
					// two more presses gives 45 and then 40, and only 40 is sent.
					mHumidity -= 5;
					if (mHumidity < 35) {
						mHumidity = 35;
					}
					mTvHumidity.setText(String.valueOf(mHumidity));
					// Cancelling the old Timer drops its unsent task. The new HumidityTimer
					// records the new Timer as its own.
					mTimerHumidity.cancel();
					mTimerHumidity = new Timer();
					mTimerHumidity.schedule(new HumidityTimer(), 500);
				}
				
				
			}
		});
		
		mIvControlRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//power
				TCLDesiccantInfo preInfo = (TCLDesiccantInfo)BaseApplication.mControlInfo;
				if (preInfo.power == 0) {
					return;
				}
				mInControlHumidity = true;
				
				if (mTimerHumidity == null) {
					// Mode 1 starts from 35, so the first up press gives 40, the same value the
					// first down press gives from 40 − 5 = 35 on the other side.
					if (preInfo.mode == 1) {
						mHumidity = 35;
					} else {
						mHumidity = preInfo.humidity;
					}
					mHumidity += 5;
					// The first press is refused above 80, and later presses clamp at 80.
					if (mHumidity > 80) {
						CommonUnit.toastShow(DesiccantControlActivity.this, R.string.max_value);
						mInControlHumidity = false;
						return;
					}

					mTvHumidity.setText(String.valueOf(mHumidity));
					mTimerHumidity = new Timer();
					mTimerHumidity.schedule(new HumidityTimer(), 500);

				} else {
					mHumidity += 5;
					if (mHumidity > 80) {
						mHumidity = 80;
					}
					mTvHumidity.setText(String.valueOf(mHumidity));
					mTimerHumidity.cancel();
					mTimerHumidity = new Timer();
					mTimerHumidity.schedule(new HumidityTimer(), 500);
				}
			
			}
		});
		
		mIvClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A copy is changed, so the shared state stays as it is until the device confirms.
				TCLDesiccantInfo info = TCLDataParse.cloneTCLDesiccantInfo((TCLDesiccantInfo)BaseApplication.mControlInfo);
				TCLDesiccantFuncUtils.powerOn(info);
				control(info);
			}
		});
		
		mBtnPower.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TCLDesiccantInfo info = TCLDataParse.cloneTCLDesiccantInfo((TCLDesiccantInfo)BaseApplication.mControlInfo);
				if (info.power == 0) {
					TCLDesiccantFuncUtils.powerOn(info);
				} else {
					// Any nonzero power counts as on, and turning off only zeroes power.
					info.power = 0;
				}
				
				control(info);
			}
		});
		
		mBtnTimer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mIsManageDevice) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						new QueryTimerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						new QueryTimerTask().execute();
					}
				} else {
					CommonUnit.toastShow(DesiccantControlActivity.this, R.string.not_supported);
				}
			}
		});
		
		mBtnFanSpeed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TCLDesiccantInfo info = TCLDataParse.cloneTCLDesiccantInfo((TCLDesiccantInfo)BaseApplication.mControlInfo);
				if (info.power == 0) {
					return;
				}
				
				// Cycles 1 → 2 → 3 → 1. Any other value is sent unchanged.
				if (info.wind == 1) {
					info.wind = 2;
				} else if (info.wind == 2) {
					info.wind = 3;
				} else if (info.wind == 3) {
					info.wind = 1;
				}
				
				control(info);
			}
		});
		
		mBtnMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The state is only read here, so no copy is made.
				TCLDesiccantInfo info = (TCLDesiccantInfo)BaseApplication.mControlInfo;
				if (info.power != 0) {
					Intent intent = new Intent(DesiccantControlActivity.this, DesiccantModeActivity.class);
					startActivity(intent);
				}
			}
		});
		
	}
	
	private void initView() {
		TCLDesiccantInfo info = (TCLDesiccantInfo)BaseApplication.mControlInfo;

		// A null state leaves the views as they are.
		if (info != null) {
			// During an arrow batch the pending target stays shown. Mode 1 shows "CO" rather than
			// a number.
			if (!mInControlHumidity) {
				if (info.mode == 1) {
					mTvHumidity.setText("CO");
				} else {
					mTvHumidity.setText(String.valueOf(info.humidity));
				}
			}
			
			// Only power == 1 shows the running layout, while the listeners treat any nonzero
			// value as on.
			if (info.power == 1) {
				mLayoutOpen.setVisibility(View.VISIBLE);
				mLayoutClose.setVisibility(View.GONE);
				
				mBtnMode.setSelected(true);
				// An unknown wind value is drawn as low.
				switch (info.wind) {
				case 1:
					mBtnFanSpeed.setBackgroundResource(R.drawable.shape_desiccant_fan_low);
					mBtnFanSpeed.setText(R.string.wind_low);
					mBtnFanSpeed.setTextColor(getResources().getColor(R.color.desiccant_fan_low));
					break;
				case 2:
					mBtnFanSpeed.setBackgroundResource(R.drawable.shape_desiccant_fan_mid);
					mBtnFanSpeed.setText(R.string.wind_mid);
					mBtnFanSpeed.setTextColor(getResources().getColor(R.color.desiccant_fan_mid));
					break;
				case 3:
					mBtnFanSpeed.setBackgroundResource(R.drawable.shape_desiccant_fan_high);
					mBtnFanSpeed.setText(R.string.wind_high);
					mBtnFanSpeed.setTextColor(getResources().getColor(R.color.desiccant_fan_high));
					break;
				default:
					mBtnFanSpeed.setBackgroundResource(R.drawable.shape_desiccant_fan_low);
					mBtnFanSpeed.setText(R.string.wind_low);
					mBtnFanSpeed.setTextColor(getResources().getColor(R.color.desiccant_fan_low));
					break;
				}
			} else {
				mLayoutOpen.setVisibility(View.GONE);
				mLayoutClose.setVisibility(View.VISIBLE);
				
				mBtnMode.setSelected(false);
				mBtnFanSpeed.setBackgroundResource(R.drawable.shape_circle_func_unselected);
				mBtnFanSpeed.setText(R.string.wind);
				mBtnFanSpeed.setTextColor(getResources().getColor(R.color.text_half_white));
			}
			
			// An unknown mode is shown as adjustable.
			switch (info.mode) {
			case 1:
				mTvMode.setText(R.string.mode_continuous);
				break;
			case 2:
				mTvMode.setText(R.string.mode_basement);
				break;
			case 3:
				mTvMode.setText(R.string.mode_live);
				break;
			case 4:
				mTvMode.setText(R.string.mode_bedroom);
				break;
			case 5:
				mTvMode.setText(R.string.mode_adjustable);
				break;
			default:
				mTvMode.setText(R.string.mode_adjustable);
				break;
			}
			
			// The first set error flag, in this order, takes the ambient line. The ambient
			// humidity shows only when no flag is set.
			if (info.errWaterBox == 1) {
				mTvAmbientHumidity.setText(R.string.err_water_box);
			} else if (info.errFullOfWaterSensor == 1) {
				mTvAmbientHumidity.setText(R.string.err_full_of_water_sensor);
			} else if (info.errWaterPumpSensor == 1) {
				mTvAmbientHumidity.setText(R.string.err_water_pump_sensor);
			} else if (info.errInnerTubeSensor == 1) {
				mTvAmbientHumidity.setText(R.string.err_inner_tube_sensor);
			} else if (info.errExhaustSensor == 1) {
				mTvAmbientHumidity.setText(R.string.err_exhaust_sensor);
			} else if (info.errHumiditySensor == 1) {
				mTvAmbientHumidity.setText(R.string.err_humidity_sensor);
			} else if (info.errFluorideSensor == 1) {
				mTvAmbientHumidity.setText(R.string.err_fluoride_sensor);
			} else {
				mTvAmbientHumidity.setText(getString(R.string.ambient_humidity_, info.ambientHumidity));
			}
		}
			
	}
	
	private void control(TCLDesiccantInfo tclInfo) {
		control(tclInfo, null);
	}
	
	/**
	 * Only one command may be in flight. A call made while another is pending is dropped, and its
	 * callback's failedCallback runs.
	 */
	private void control(TCLDesiccantInfo tclInfo, final ControlCallBack callback) {
		// A second command while one is pending is not queued.
		if (mInControl) {
			if (callback != null) {
				callback.failedCallback();
			}
			return;
		}
		
		mInControl = true;
		
		TCLControlTask.controlDesiccant(this, mDevice, tclInfo, new TCLControlTask.TCLControlCallBack() {
			@Override
			public void succCallback(Object info) {
				// The skip window starts before the confirmed state is stored, so polls or
				// notifications in the next 3 s cannot overwrite it with older data.
				skipRefresh();
				BaseApplication.mControlInfo = info;
				if (callback != null) {
					callback.succCallback();
				}
				
				initView();
				
				// Cleared last, after the redraw, so nothing else changes the state in between.
				mInControl = false;
			}
			
			@Override
			public void failedCallback(int errCode) {
				// On failure mControlInfo is left unchanged, so the screen keeps the previous
				// state.
				CommonUnit.toastShow(DesiccantControlActivity.this, ErrCodeParseUnit.parser(DesiccantControlActivity.this, errCode));
				
				if (callback != null) {
					callback.failedCallback();
				}
				
				mInControl = false;
			}
		});
		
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
		XmppMsg msg = TclDeviceSendTool.getMsg(message);
		if (msg == null) {
			return;
		}
		
		// Only status updates are handled; any other message id is ignored.
		if ("statusUpdateMsg".equals(msg.msgid)) {
			if (mInControl || mSkipRefresh) {
				return;
			}
			
			// The return value is not used. initView then redraws from mControlInfo.
			TCLDesiccantSendParse.getInstance().getQueryStatus((TCLDesiccantInfo)BaseApplication.mControlInfo, message);
			initView();
		}
	}
	
	private void skipRefresh() {
		mSkipRefresh = true;
		
		Log.d("_broadlink", "mSkipRefresh" + mSkipRefresh);
		
		// Each success cancels the earlier window, so updates resume 3 s after the last confirmed
		// command.
		if (mSkipRefreshTimer != null) {
			mSkipRefreshTimer.cancel();
		}
		mSkipRefreshTimer = new Timer();
		mSkipRefreshTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer's own thread, not the UI thread.
				mSkipRefresh = false;
				mSkipRefreshTimer = null;
				
				Log.d("_broadlink", "mSkipRefresh" + mSkipRefresh);
			}
		}, 3000);
	}

	/**
	 * Polls every 3 s for a ManageDevice and every 10 s otherwise, sleeping before the first
	 * query. onPause clears mRefreshing and interrupts the sleep. The request after that wake-up
	 * still runs once before the loop condition is checked; a thread that a later resume replaced
	 * then ends.
	 */
	class RefreshThread extends Thread {

		@Override
		public void run() {
			super.run();

			// The query bytes are built once and reused on every poll.
			byte[] queryInfoData = BLTclDesiccantParse.getInstance().getDesiccantInfoBytes();
			// The thread ends when the screen pauses or when a later resume has replaced it.
			while (mRefreshing && mRefreshThread == this) {
				try {
					Thread.sleep(mIsManageDevice ? 3000 : 10000);
				} catch (InterruptedException e) {
					// An interrupt from onPause lands here. The request below still runs once
					// before the loop condition is checked.
					e.printStackTrace();
				}

				if (mIsManageDevice) {
					String sendData = BLNetworkParser.setData(((ManageDevice) mDevice), queryInfoData);
					// This request is made on the worker thread, never on the UI thread.
					String returnMSG = BaseApplication.mBlNetwork.requestDispatch(sendData);
					ByteResult result = BLNetworkParser.getByteResult(returnMSG);

					if (result != null && result.getCode() == 0) {
						// This branch replaces mControlInfo with a new object. It is skipped while a
						// command is pending or inside the skip window.
						if (mInControl || mSkipRefresh) {
							// continue goes back to the loop condition and the next sleep,
							// dropping this reply.
							continue;
						}

						TCLDesiccantInfo tclInfo = BLTclDesiccantParse.getInstance().parseDesiccantInfo(result.getData());
						BaseApplication.mControlInfo = tclInfo;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								initView();
							}
						});
					}

				} else {
					// A non-null reply is parsed into the shared state only when no command is
					// pending and no skip window is open.
					String result = TCLSendUnit.send(((TCLDevice) mDevice), TclDeviceSendTool.queryStatus(1));

					if (result != null && !mInControl && !mSkipRefresh) {
						TCLDesiccantSendParse.getInstance().getQueryStatus((TCLDesiccantInfo)BaseApplication.mControlInfo, result);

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

	/**
	 * For a ManageDevice only: fetches every timer behind a progress dialog, then opens the timer
	 * list screen or shows an error.
	 */
	private class QueryTimerTask extends AsyncTask<Void, Void, ByteResult> {
		
		private MyProgressDialog mMyProgressDialog;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mMyProgressDialog = MyProgressDialog.createDialog(DesiccantControlActivity.this);
			mMyProgressDialog.setMessage(R.string.waiting);
			mMyProgressDialog.show();
		}
		
		@Override
		protected ByteResult doInBackground(Void... params) {
			
			// The cast holds because the timer listener starts this task only when mIsManageDevice
			// is true.
			String sendData = BLNetworkParser.setTimeData((ManageDevice) mDevice,
					TimerParse.getInstance().queryAllTimerList());
			String returnMSG = BaseApplication.mBlNetwork.requestDispatch(sendData);
			
			// A null reply becomes a null result, which onPostExecute reports as a network error.
			return returnMSG != null ? BLNetworkParser.getByteResult(returnMSG) : null;
		}
		
		@Override
		protected void onPostExecute(ByteResult result) {
			super.onPostExecute(result);
			
			// Nothing is shown if the activity is finishing.
			if (isFinishing()) {
				return;
			}
			
			mMyProgressDialog.dismiss();
	
			// Code 0 opens the list, another code shows its parsed message, and no result shows a
			// network error.
			if (result != null && result.getCode() == 0) {
				// The parsed timers pass through ServerTimeUtils before they go to the list screen
				// as an extra.
				AllTimerListResult allTimerListResult = ServerTimeUtils.parseToLocalTimerList(
						TimerParse.getInstance().parseAllTimerList(result.getData()));
				
				Intent intent = new Intent(DesiccantControlActivity.this, DesiccantTimerListActivity.class);
				intent.putExtra("ALL_TIMER_LIST", allTimerListResult);
				startActivity(intent);
			} else if (result != null) {
				CommonUnit.toastShow(DesiccantControlActivity.this, ErrCodeParseUnit.parser(DesiccantControlActivity.this, result.getCode()));
			} else {
				CommonUnit.toastShow(DesiccantControlActivity.this, R.string.err_network);
			}
		}
	}
	
	/**
	 * Tells a caller of control() the outcome. failedCallback also runs when the call is dropped
	 * because another command is pending.
	 */
	public interface ControlCallBack {
		public void succCallback();
		public void failedCallback();
	}

	
	/**
	 * Runs on its Timer's thread 500 ms after the last press. It sends a mode-5 copy of the state
	 * with the target humidity, and mode 5 is shown as adjustable.
	 */
	private class HumidityTimer extends TimerTask {
		/**
		 * Taken when the task is built, right after the new Timer is stored, so it names the Timer
		 * that runs this task.
		 */
		private final Timer mOwnTimer = mTimerHumidity;

		@Override
		public void run() {
			// Built from whatever shared state is current when the timer fires, not when the press
			// happened.
			final TCLDesiccantInfo info = TCLDataParse.cloneTCLDesiccantInfo(
					(TCLDesiccantInfo)BaseApplication.mControlInfo);
			info.mode = 5;
			info.humidity = mHumidity;
			// control() is called on the UI thread because it changes the control flags and views.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Both outcomes end the batch so that initView shows the device value again.
					// If the command was dropped, the target is not sent.
					control(info, new ControlCallBack() {
						@Override
						public void succCallback() {
							mInControlHumidity = false;
						}
						@Override
						public void failedCallback() {
							mInControlHumidity = false;
						}
					});
					// Cleared so the next arrow press starts again from the device value, not from
					// mHumidity; a timer that a press started meanwhile is kept.
					if (mTimerHumidity == mOwnTimer) {
						mTimerHumidity = null;
					}
				}
			});
		}
	}
	
}
