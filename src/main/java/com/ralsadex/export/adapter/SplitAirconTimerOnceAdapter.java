/*
 * Drives the list of one-time timer periods for a split air conditioner, showing each row's time,
 * temperature, mode and fan speed, with a swipe-to-delete row gesture. freshAdapter copies a
 * period list in and creates a swipe-state entry for each period index. getView reads that entry,
 * so freshAdapter must run before rows are drawn. A left fling reveals the delete button, and a
 * tap either opens an edit screen or hides the button again. Confirming a delete runs
 * DeleteTimerTask, which sends the request and passes the returned timer list to the OnEditReturn
 * listener.
 */
package com.ralsadex.export.adapter;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvidor.sdk.timerparse.AllTimerListResult;
import com.norvidor.sdk.timerparse.PeriodInfo;
import com.norvidor.sdk.timerparse.TimerParse;
import com.ralsadex.export.BaseApplication;
import com.ralsadex.export.R;
import com.ralsadex.export.activity.SplitAirconTimerOffSetActivity;
import com.ralsadex.export.activity.SplitAirconTimerOnSetActivity;
import com.ralsadex.export.common.CommonUnit;
import com.ralsadex.export.common.ServerTimeUtils;
import com.ralsadex.export.db.data.ManageDevice;
import com.ralsadex.export.net.BLNetworkParser;
import com.ralsadex.export.net.ByteResult;
import com.ralsadex.export.net.ErrCodeParseUnit;
import com.ralsadex.export.timer.SplitAirconTimerTool;
import com.ralsadex.export.tool.TemperatureTranser;
import com.ralsadex.export.view.MyProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ValueAnimator and executeOnExecutor both need Honeycomb or later.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SplitAirconTimerOnceAdapter extends BaseAdapter {

	private Activity mContext;
	private LayoutInflater mInflater;
	private List<PeriodInfo> mListPeriod;
	
	private OnEditReturn mOnEditReturn;
	/**
	 * Keyed by period index rather than list position, so a row's swipe state follows its period
	 * across refreshes; entries are added in freshAdapter and removed after a successful delete.
	 */
	private Map<Integer, ViewFlagHolder> mMapFlagHolder;
	/**
	 * Selects Celsius or Fahrenheit display and is also passed on to the edit screens.
	 */
	private boolean mIsCelsius ;
	
	/**
	 * Per-period swipe state, changed by the row gestures and read when a row is bound.
	 */
	class ViewFlagHolder {
		static final int STATE_NORMAL = 0;
		static final int STATE_DELETE = 1;
		
		int status = STATE_NORMAL;
	}
	
	public SplitAirconTimerOnceAdapter(Activity context,boolean isCelsius) {

		mContext = context;
		mIsCelsius = isCelsius;
		mInflater = LayoutInflater.from(mContext);
		mMapFlagHolder = new HashMap<Integer, ViewFlagHolder>();
		mListPeriod = new ArrayList<PeriodInfo>();
	}

	
	@Override
	public int getCount() {
		return mListPeriod.size();
	}

	@Override
	public PeriodInfo getItem(int position) {
		return mListPeriod.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		
		// Recycled rows reuse their ViewHolder, so every field below must be reset on each bind.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_timer_once_layout, null);
			holder = new ViewHolder();
			holder.root = (RelativeLayout)convertView.findViewById(R.id.layout_root);
			holder.time = (TextView)convertView.findViewById(R.id.tv_time);
			holder.temp = (TextView)convertView.findViewById(R.id.tv_center);
			holder.mode = (TextView)convertView.findViewById(R.id.tv_mid_right);
			holder.wind = (TextView)convertView.findViewById(R.id.tv_right);
			holder.btnDelete = (Button)convertView.findViewById(R.id.btn_delete);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		final PeriodInfo period = getItem(position);
		final ViewFlagHolder flagHolder = mMapFlagHolder.get(period.getIndex());
		
		// Power, temperature, mode, wind and Fahrenheit flag are all decoded from the period's
		// describe string.
		final SplitAirconTimerTool.SplitAirconTimerInfo info = SplitAirconTimerTool.getTimerDescribe(period.getDescribe());
		
		int color;
		// Enabled periods use full white text; disabled ones use half white and a grey arrow.
		if (period.getEnable() == 1) {
			color = mContext.getResources().getColor(R.color.white);
			holder.wind.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.timer_list_right, 0);
		} else {
			color = mContext.getResources().getColor(R.color.half_white);
			holder.wind.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.timer_list_right_grey, 0);
		}
		
		holder.time.setTextColor(color);
		holder.temp.setTextColor(color);
		holder.mode.setTextColor(color);
		holder.wind.setTextColor(color);

		// Zero-padded clock text, e.g. hour 7, minute 5 gives "07:05".
		holder.time.setText(String.format("%02d:%02d", period.getHour(), period.getMinute()));

		if (info.power == 1) {
			//兼容华氏度显示
			if (mIsCelsius) {
				// The stored temperature is an offset from 31, e.g. info.temp 5 displays as 26℃.
				holder.temp.setText(new StringBuilder().append(31 - info.temp).append("℃"));
			} else {
				// Fahrenheit converts the same 31-minus value, passing the decoded Fahrenheit flag
				// along.
				holder.temp.setText(new StringBuilder().append(String.valueOf(TemperatureTranser.sendFormat2fahrenheit(31 - info.temp,info.fahrenheit))).append("℉"));
			}
			switch (info.mode) {
			case 1:
				holder.mode.setText(R.string.mode_heat_s);
				break;
			case 2:
				holder.mode.setText(R.string.mode_dry_s);
				break;
			case 3:
				holder.mode.setText(R.string.mode_cool_s);
				break;
			case 7:
				holder.mode.setText(R.string.mode_fan_s);
				break;
			case 8:
				holder.mode.setText(R.string.mode_auto_s);
				break;
			// Unknown mode codes clear the text so a recycled row shows no stale mode.
			default:
				holder.mode.setText("");
				break;
			}

			switch (info.wind) {
			case 0:
				holder.wind.setText(R.string.wind_auto);
				break;
			case 2:
				holder.wind.setText(R.string.wind_low);
				break;
			case 3:
				holder.wind.setText(R.string.wind_mid);
				break;
			case 5:
				holder.wind.setText(R.string.wind_high);
				break;
			// Unknown wind codes are cleared for the same reason.
			default:
				holder.wind.setText("");
				break;
			}
		} else {
			// A power-off period shows only the power-off label.
			holder.temp.setText("");
			holder.mode.setText("");
			holder.wind.setText(R.string.power_off);
		}
		
		// Visibility must be set on every bind, since a recycled view may still show another row's
		// delete button.
		if (flagHolder.status == ViewFlagHolder.STATE_NORMAL) {
			holder.btnDelete.setVisibility(View.GONE);
		} else {
			holder.btnDelete.setVisibility(View.VISIBLE);
		}
		
		// Set again on each bind so the handler captures this row's period index.
		holder.btnDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				new AlertDialog.Builder(mContext)
				.setTitle(R.string.hint)
				.setMessage(R.string.delete_task_hint)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// The thread pool executor lets the delete run in parallel instead of
						// queuing behind other tasks on the default serial executor.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							new DeleteTimerTask(period.getIndex()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						} else {
							new DeleteTimerTask(period.getIndex()).execute();
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
			}
		});
		
		// Final copy so the gesture callbacks can reach this row's views.
		final ViewHolder rowHolder = holder;
		final GestureDetector gestureNormal = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener(){			
			
			@Override
			public boolean onSingleTapUp(MotionEvent e) {		
				
				// A tap in the normal state opens an edit screen; in the delete state it only
				// hides the button.
				if (flagHolder.status == ViewFlagHolder.STATE_NORMAL) {
					
					Intent intent = null;
					// Powered-on periods open the on-timer editor and all others open the
					// off-timer editor.
					if (info.power == 1) {						
						intent = new Intent(mContext, SplitAirconTimerOnSetActivity.class);
					} else {
						intent = new Intent(mContext, SplitAirconTimerOffSetActivity.class);
					}
					intent.putExtra("PERIOD_TASK", period);
					intent.putExtra("IS_CELSIUS", mIsCelsius);
					// Request code 100; the hosting activity handles the result.
					mContext.startActivityForResult(intent, 100);
				} else {
					flagHolder.status = ViewFlagHolder.STATE_NORMAL;
					rowHolder.btnDelete.setVisibility(View.GONE);
				}
				return true;
			}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
							
				// A negative X velocity means a leftward fling, and it only acts when the button
				// is hidden.
				if (velocityX < 0 && flagHolder.status == ViewFlagHolder.STATE_NORMAL) {
					
					flagHolder.status = ViewFlagHolder.STATE_DELETE;
					rowHolder.btnDelete.setVisibility(View.VISIBLE);
					// Grows the button width from 0 to 50 dp over 100 ms by setting the layout
					// width on each frame.
					ValueAnimator valueAnimator = ValueAnimator.ofInt(0, CommonUnit.dip2px(mContext, 50)).setDuration(100);				
					valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
	    				@Override
	    				public void onAnimationUpdate(ValueAnimator valueAnimator) {
	    					 int curValue = (Integer)valueAnimator.getAnimatedValue();
	    					 rowHolder.btnDelete.getLayoutParams().width = curValue;
	    					 rowHolder.btnDelete.requestLayout();
	    				}
	    			});
					valueAnimator.start();
				}
				return true;
			}
		});
		
		// Every touch goes to the gesture detector and is consumed here, so taps and flings are
		// handled by this row, not by the list's own click handling.
		holder.root.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureNormal.onTouchEvent(event);
				return true;
			}
		});
		
		return convertView;
	}

	/**
	 * A null list is ignored and the current rows stay. Existing flag entries are kept, so an open
	 * delete button survives a refresh.
	 */
	public void freshAdapter(List<PeriodInfo> listPeriod) {

		if (listPeriod != null) {
			mListPeriod.clear();
			mListPeriod.addAll(listPeriod);
			
			for (PeriodInfo period : mListPeriod) {
				if (mMapFlagHolder.get(period.getIndex()) == null) {
					mMapFlagHolder.put(period.getIndex(), new ViewFlagHolder());
				}
			}
			
			notifyDataSetChanged();
		}
	}
	
	private class ViewHolder {
		
		RelativeLayout root;
		TextView time;
		TextView temp;
		TextView mode;
		TextView wind;
		Button btnDelete;
	}
	
	public interface OnEditReturn {
		void onReturn(AllTimerListResult result);
	}
	
	/**
	 * With no listener set, a successful delete neither drops the flag entry nor reports the new
	 * list.
	 */
	public void setOnEditReturn(OnEditReturn onEditReturn) {
		mOnEditReturn = onEditReturn;
	}
	
	/**
	 * Sends one delete request off the UI thread, with a progress dialog shown while it runs.
	 */
	private class DeleteTimerTask extends AsyncTask<Void, Void, ByteResult> {

		private MyProgressDialog mMyProgressDialog;
		private int mIndex;
		
		public DeleteTimerTask(int index) {
			mIndex = index;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Created and shown on the UI thread before the request starts; onPostExecute
			// dismisses it.
			mMyProgressDialog = MyProgressDialog.createDialog(mContext);
			mMyProgressDialog.setMessage(R.string.saving);
			mMyProgressDialog.show();
		}
		
		@Override
		protected ByteResult doInBackground(Void... params) {

			// Builds a delete command for task type 2 at this index, wraps it as timer data for
			// the current control device, and dispatches it synchronously. A null response leaves
			// the result null.
			String data = BaseApplication.mBlNetwork.requestDispatch(BLNetworkParser.setTimeData((ManageDevice)BaseApplication.mControlDevice, TimerParse.getInstance().deleteTask(2, mIndex)));

			ByteResult result = null;
			if (data != null) {
				result = BLNetworkParser.getByteResult(data);
			}
			return result;
		}

		@Override
		protected void onPostExecute(ByteResult result) {
			super.onPostExecute(result);
			mMyProgressDialog.dismiss();

			// Code 0 means success. A nonzero code shows its parsed error text, and a null result
			// shows a network error.
			if (result != null && result.getCode() == 0) {
				
				if (mOnEditReturn != null) {
					mMapFlagHolder.remove(mIndex);
					// The response holds the whole remaining timer list, converted to local time,
					// so the listener gets a full list rather than just the removed index.
					mOnEditReturn.onReturn(ServerTimeUtils.parseToLocalTimerList(TimerParse.getInstance().parseAllTimerList(result.getData())));
				}
			} else if (result != null) {
				CommonUnit.toastShow(mContext, ErrCodeParseUnit.parser(mContext, result.getCode()));
			} else {
				CommonUnit.toastShow(mContext, R.string.err_network);
			}
		}
	}
}
