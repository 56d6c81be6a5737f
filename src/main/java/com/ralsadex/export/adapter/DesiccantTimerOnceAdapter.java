/*
 * Shows timer periods as list rows with the time, a humidity or "CO" label, the mode and the fan
 * speed, and dims the row when a period is disabled. freshAdapter loads the periods and creates
 * one swipe-state holder per period index, and getView reads that holder to show or hide each
 * row's delete button. A left fling reveals the button, and a tap either opens an edit screen or
 * hides the button again. Confirming a delete runs DeleteTimerTask, which sends a delete request
 * for that index and passes the device's returned timer list to the OnEditReturn listener.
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
import com.ralsadex.export.activity.DesiccantTimerOffSetActivity;
import com.ralsadex.export.activity.DesiccantTimerOnSetActivity;
import com.ralsadex.export.common.CommonUnit;
import com.ralsadex.export.common.ServerTimeUtils;
import com.ralsadex.export.db.data.ManageDevice;
import com.ralsadex.export.net.BLNetworkParser;
import com.ralsadex.export.net.ByteResult;
import com.ralsadex.export.net.ErrCodeParseUnit;
import com.ralsadex.export.timer.DesiccantTimerTool;
import com.ralsadex.export.view.MyProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DesiccantTimerOnceAdapter extends BaseAdapter{
	private LayoutInflater mInflater;
	private Activity mContext;
	/**
	 * Swipe state keyed by PeriodInfo.getIndex(), not list position, so a revealed delete button
	 * stays with its task across refreshes and view recycling. Entries are added by freshAdapter
	 * and removed only after a successful delete.
	 */
	private Map<Integer, ViewFlagHolder> mMapFlagHolder;
	private List<PeriodInfo> mListPeriod;
	/**
	 * Receives the refreshed timer list after a delete. When it is null, a successful delete does
	 * nothing visible and the flag holder is kept.
	 */
	private OnEditReturn mOnEditReturn;
	
	public DesiccantTimerOnceAdapter (Activity context) {
		mContext = context;
		mInflater=LayoutInflater.from(mContext);
		mMapFlagHolder = new HashMap<Integer, DesiccantTimerOnceAdapter.ViewFlagHolder>();
		mListPeriod = new ArrayList<PeriodInfo>();
	}
	
	@Override
	public int getCount() {
		return mListPeriod.size();
	}

	@Override
	public PeriodInfo getItem(int pos) {
		return mListPeriod.get(pos);
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Inflates the row and looks up its child views once, then reuses them from the tag when
		// the view is recycled.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_timer_once_layout, null);
			viewHolder = new ViewHolder();
			viewHolder.root = (RelativeLayout) convertView.findViewById(R.id.layout_root);
			viewHolder.time = (TextView) convertView.findViewById(R.id.tv_time);
			viewHolder.temp = (TextView) convertView.findViewById(R.id.tv_center);
			viewHolder.mode = (TextView) convertView.findViewById(R.id.tv_mid_right);
			viewHolder.wind = (TextView) convertView.findViewById(R.id.tv_right);
			viewHolder.btnDelete = (Button) convertView.findViewById(R.id.btn_delete);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		final PeriodInfo period = getItem(pos);		
		// Relies on freshAdapter having put a holder for this index; the status checks below read
		// it.
		final ViewFlagHolder flagHolder = mMapFlagHolder.get(period.getIndex());
		final DesiccantTimerTool.DesiccantTimerInfo info = DesiccantTimerTool.getTimerDescribe(period.getDescribe());
		
		int color;
		// An enable value of 1 gets full white and the normal arrow. Any other value dims the row
		// with half_white and the grey arrow.
		if (period.getEnable() == 1) {
			color = mContext.getResources().getColor(R.color.white);
			viewHolder.wind.setCompoundDrawablesWithIntrinsicBounds(
					0, 0, R.drawable.timer_list_right, 0);
		} else {
			color = mContext.getResources().getColor(R.color.half_white);
			viewHolder.wind.setCompoundDrawablesWithIntrinsicBounds(
					0, 0, R.drawable.timer_list_right_grey, 0);
		}
		
		viewHolder.time.setTextColor(color);
		viewHolder.temp.setTextColor(color);
		viewHolder.mode.setTextColor(color);
		viewHolder.wind.setTextColor(color);
		// Zero-padded clock text: for example, hour 7 and minute 5 show 07:05.
		viewHolder.time.setText(String.format("%02d:%02d", 
					period.getHour(), period.getMinute()));		
		// Mode 1 shows the literal "CO". Any other mode shows the humidity with a percent sign, so
		// 55 becomes 55%.
		if (info.power == 1) {
			if (info.mode == 1) {
				viewHolder.temp.setText("CO");
			} else {
				viewHolder.temp.setText(info.humidity+"%");
			}
			
			// Mode codes 1 to 5 map to labels. Any other code clears the text so a recycled row
			// keeps no stale label.
			switch (info.mode) {
			case 1:
				viewHolder.mode.setText(R.string.mode_continuous);
				break;

			case 2:
				viewHolder.mode.setText(R.string.mode_basement);
				break;
				
			case 3:
				viewHolder.mode.setText(R.string.mode_live);
				break;
				
			case 4:
				viewHolder.mode.setText(R.string.mode_bedroom);
				break;
				
			case 5:
				viewHolder.mode.setText(R.string.mode_adjustable);
				break;
				
			default:
				viewHolder.mode.setText("");
				break;
			}
			
			// Wind codes 1, 2 and 3 map to low, mid and high. Other values clear the text.
			switch (info.wind) {
			
			case 1:
				viewHolder.wind.setText(R.string.wind_low);
				break;

			case 2:
				viewHolder.wind.setText(R.string.wind_mid);
				break;
				
			case 3:
				viewHolder.wind.setText(R.string.wind_high);
				break;

			default:
				viewHolder.wind.setText("");
				break;
			}
		} else {
			// With power off, the centre columns are blank and the right column shows the
			// power-off label.
			viewHolder.temp.setText("");
			viewHolder.mode.setText("");
			viewHolder.wind.setText(R.string.power_off);
		}
		
		// Visibility is reset from the stored state on every bind, because a recycled view may
		// still show another row's button.
		if (flagHolder.status == ViewFlagHolder.STATE_NORMAL) {
			viewHolder.btnDelete.setVisibility(View.GONE);
		} else {
			viewHolder.btnDelete.setVisibility(View.VISIBLE);
		}
		
		// Listeners are rebuilt on every bind so that they capture this row's period, flagHolder
		// and info.
		viewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				new AlertDialog.Builder(mContext)
				.setTitle(R.string.hint).setMessage(R.string.delete_task_hint)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// executeOnExecutor runs the task on the thread pool instead of queuing it
						// behind other AsyncTasks. Plain execute is used below that API level.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			        		new DeleteTimerTask(period.getIndex())
				        			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
			        	} else {
			        		new DeleteTimerTask(period.getIndex()).execute(new Void[]{});
			        	}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
			}
		});
		
		final ViewHolder rowHolder = viewHolder;
		final GestureDetector gestureNormal = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener () {
			
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// In normal state, a tap opens the on or off editing screen according to
				// info.power and passes the period with request code 100. In delete state, a tap
				// only hides the button.
				if (flagHolder.status == ViewFlagHolder.STATE_NORMAL) {
					Intent intent;
					if (info.power == 1) {
						intent = new Intent(mContext, DesiccantTimerOnSetActivity.class);
					} else {
						intent = new Intent(mContext, DesiccantTimerOffSetActivity.class);
					}
					intent.putExtra("PERIOD_TASK", period);
					mContext.startActivityForResult(intent, 100);
				} else {
					flagHolder.status = ViewFlagHolder.STATE_NORMAL;
					rowHolder.btnDelete.setVisibility(View.GONE);
				}
				return true;
			}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				// Only a leftward fling (negative X velocity) from normal state reveals delete.
				// The button's width then animates from 0 to 50dp over 100 ms, and requestLayout
				// applies each new width.
				if (velocityX < 0
						&& flagHolder.status == ViewFlagHolder.STATE_NORMAL) {
					flagHolder.status = ViewFlagHolder.STATE_DELETE;
					rowHolder.btnDelete.setVisibility(View.VISIBLE);
					ValueAnimator valueAnimator = ValueAnimator.ofInt(0, CommonUnit.dip2px(mContext, 50));
					valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						
						@Override
						public void onAnimationUpdate(ValueAnimator animator) {
							int width = (Integer) animator.getAnimatedValue();
							rowHolder.btnDelete.getLayoutParams().width = width;
							rowHolder.btnDelete.requestLayout();
						}
					});
					valueAnimator.setDuration(100).start();
				}
				return true;
			}
		});
		
		// Returning true claims the whole touch stream, including ACTION_DOWN, which
		// GestureDetector needs before it can report taps and flings.
		viewHolder.root.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureNormal.onTouchEvent(event);
				return true;
			}
		});
		return convertView;
	}
	
	/**
	 * A null list is ignored. Existing holders are kept so that swipe state persists, and holders
	 * for indexes that have left the list stay in the map.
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
	
	public void setOnEditReturn(OnEditReturn onEditReturn) {
		this.mOnEditReturn = onEditReturn;
	}
	
	private class DeleteTimerTask extends AsyncTask<Void, Void, ByteResult>{

		private int mIndex;
		private MyProgressDialog mMyProgressDialog;
		
		public DeleteTimerTask(int index) {
			this.mIndex = index;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mMyProgressDialog = MyProgressDialog.createDialog(mContext);
			mMyProgressDialog.setMessage(R.string.saving);
			mMyProgressDialog.show();
		}
		
		@Override
		protected ByteResult doInBackground(Void... params) {
			// Builds the delete command for mIndex, wraps it for the current control device and
			// sends it. A null reply yields a null result.
			String resultStr = BaseApplication.mBlNetwork.requestDispatch(
					BLNetworkParser.setTimeData((ManageDevice)BaseApplication.mControlDevice, 
							TimerParse.getInstance().deleteTask(2, mIndex)));
			
			if (resultStr != null) {
				return BLNetworkParser.getByteResult(resultStr);
			} else {
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(ByteResult result) {
			super.onPostExecute(result);
			mMyProgressDialog.dismiss();
			// Code 0 means success: the reply data is parsed into the full timer list and handed
			// to the listener, while this adapter's list changes only on the next freshAdapter
			// call. A non-zero code shows its parsed error text, and a null result shows the
			// network error.
			if (result != null && result.getCode() == 0) {
				if (mOnEditReturn != null) {
					mMapFlagHolder.remove(mIndex);
					mOnEditReturn.onReturn(ServerTimeUtils.parseToLocalTimerList(
							TimerParse.getInstance().parseAllTimerList(result.getData())));
				}
			} else if (result != null) {
				CommonUnit.toastShow(mContext, ErrCodeParseUnit.parser(mContext, result.getCode()));
			} else {
				CommonUnit.toastShow(mContext, R.string.err_network);
			}
			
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
	
	/**
	 * STATE_NORMAL hides the row's delete button and STATE_DELETE shows it.
	 */
	class ViewFlagHolder {
		final static int STATE_NORMAL = 0;
		final static int STATE_DELETE = 1; 
		int status = STATE_NORMAL;
	}
	
	public interface OnEditReturn {
		public void onReturn(AllTimerListResult result);
	}
}
