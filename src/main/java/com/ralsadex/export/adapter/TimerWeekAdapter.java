/*
 * Lists a device's timer periods as rows showing a time, a set of weekdays and an on/off switch,
 * with a delete button revealed by swiping left. freshAdapter fills the item list and a map of
 * per-index ViewFlagHolder entries, and getView reads that map to decide whether each row shows
 * its delete button. Touches on a row go through a GestureDetector that changes that state or
 * reports a tap to the OnClick listener. Deleting and switching a period run as AsyncTasks that
 * send timer commands to BaseApplication's current control device and report the outcome to the
 * OnEditReturn listener.
 */
package com.ralsadex.export.adapter;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.ralsadex.export.view.MyProgressDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ValueAnimator and executeOnExecutor come from API 11, and the annotation marks the class as
 * targeting that level.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class TimerWeekAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<PeriodInfo> mListPeriod;

	private Activity mContext;

	/**
	 * Row state is keyed by PeriodInfo.getIndex(), not by list position, so it follows the item
	 * through refreshes and view recycling; getView expects an entry for every shown item's index.
	 */
	private Map<Integer, ViewFlagHolder> mMapFlagHolder = null;

	private OnClick mOnClick;
	private OnEditReturn mOnEditReturn;
	/**
	 * Drawable for the "on" switch; 0, the default, means timer_switch_on is used.
	 */
	private int mSwitchIcon;

	public TimerWeekAdapter(Activity context) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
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
		// The id is just the position, with no link to the period's own index.
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// Inflates only when ListView has no recycled row to offer; otherwise the ViewHolder kept
		// in the tag is reused, avoiding findViewById on every bind.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_timer_week_layout,
					null);
			viewHolder = new ViewHolder();
			viewHolder.root = (RelativeLayout) convertView
					.findViewById(R.id.layout_root);
			viewHolder.time = (TextView) convertView.findViewById(R.id.tv_time);
			viewHolder.week = (TextView) convertView.findViewById(R.id.tv_week);
			viewHolder.enable = (ImageView) convertView
					.findViewById(R.id.iv_enable);
			viewHolder.btnDelete = (Button) convertView
					.findViewById(R.id.btn_delete);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final PeriodInfo period = getItem(position);

		// Always present for items that came in through freshAdapter, which adds a holder for each
		// new index.
		final ViewFlagHolder flagHolder = mMapFlagHolder.get(period.getIndex());

		// For example, hour 7 and minute 5 give "07:05".
		viewHolder.time
				.setText(String.format("%02d:%02d", period.getHour(), period.getMinute()));
		viewHolder.week.setText(getWeekString(period.getWeek()));
		// The button state is set on every bind because a recycled row may still show another
		// item's button.
		if (flagHolder.status == ViewFlagHolder.STATE_NORMAL) {
			viewHolder.btnDelete.setVisibility(RelativeLayout.GONE);
		} else {
			viewHolder.btnDelete.setVisibility(RelativeLayout.VISIBLE);
		}

		// Final copy so that the anonymous listeners below can reach this row's views.
		final ViewHolder rowHolder = viewHolder;
		if (period.getEnable() == 1) {
			if(mSwitchIcon != 0){
				viewHolder.enable.setImageResource(mSwitchIcon);
			}else{
				viewHolder.enable.setImageResource(R.drawable.timer_switch_on);
			}
		} else {
			viewHolder.enable.setImageResource(R.drawable.timer_switch_off);
		}

		// Listeners are set again on every bind, so on a recycled row they capture the item it now
		// shows rather than the previous one.
		viewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				new AlertDialog.Builder(mContext)
				.setTitle(R.string.hint)
				.setMessage(R.string.delete_task_hint)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
							// THREAD_POOL_EXECUTOR lets the task run alongside others; below API
							// 11 execute() is used, since executeOnExecutor does not exist there.
							new DeleteTimerTask(period.getIndex()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}else{
							new DeleteTimerTask(period.getIndex()).execute();
						}
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
			}
		});

		// Tap opens the item or hides the delete button; a left fling reveals it
		final GestureDetector gestureNormal = new GestureDetector(mContext,
				new GestureDetector.SimpleOnGestureListener() {

					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						if (flagHolder.status == ViewFlagHolder.STATE_NORMAL) {
							if (mOnClick != null) {
								mOnClick.enter(period);
							}
						} else {
							flagHolder.status = ViewFlagHolder.STATE_NORMAL;
							rowHolder.btnDelete
									.setVisibility(RelativeLayout.GONE);
						}
						return true;
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						// A negative velocityX means a leftward fling; a fling while the button
						// already shows does nothing.
						if (velocityX < 0
								&& flagHolder.status == ViewFlagHolder.STATE_NORMAL) {
							flagHolder.status = ViewFlagHolder.STATE_DELETE;

							rowHolder.btnDelete
									.setVisibility(RelativeLayout.VISIBLE);
							// Grows the button width from 0 to 50dp over 100 ms, setting its
							// layout params on each frame and calling requestLayout so that each
							// new width is laid out.
							ValueAnimator valueAnimator = ValueAnimator
									.ofInt(0,
											CommonUnit.dip2px(mContext, 50));
							valueAnimator
									.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

										@Override
										public void onAnimationUpdate(
												ValueAnimator animation) {
											int currentValue = (Integer) animation
													.getAnimatedValue();
											rowHolder.btnDelete
													.getLayoutParams().width = currentValue;
											rowHolder.btnDelete
													.requestLayout();
										}
									});
							valueAnimator.setDuration(100).start();
						}
						return true;
					}
				});
		viewHolder.root.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureNormal.onTouchEvent(event);
				// Returning true claims the whole gesture, so the detector receives the move and
				// up events after the down and can report taps and flings.
				return true;
			}
		});


		viewHolder.enable.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					new SwitchPeriodEnableTask(period).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}else{
					new SwitchPeriodEnableTask(period).execute();
				}
			}
		});
		return convertView;
	}


	/**
	 * A null list leaves the data and the view unchanged. The list is replaced wholesale while
	 * existing flag holders are kept, so a row swiped open stays open after a refresh that keeps
	 * its index.
	 */
	public void freshAdapter(List<PeriodInfo> listPeriod){
		if(listPeriod == null){
			return;
		}
		mListPeriod.clear();
		mListPeriod.addAll(listPeriod);
		for(PeriodInfo p : mListPeriod){
			if(mMapFlagHolder.get(p.getIndex()) == null){
				mMapFlagHolder.put(p.getIndex(), new ViewFlagHolder());
			}
		}
		this.notifyDataSetChanged();
	}


	private String getWeekString(int[] week) {

		String result = "";

		// Any length other than seven yields an empty string.
		if (week.length != 7) {
			return result;
		}

		// week[1] to week[6] are Monday to Saturday and week[0] is Sunday, printed last; only a
		// value of exactly 1 counts. For example, {0,1,1,1,1,1,0} gives week_pre followed by the
		// Monday to Friday names, each followed by a space, while seven set days give the everyday
		// string instead.
		boolean everyDay = true;
		StringBuffer sbWeek = new StringBuffer();

		sbWeek.append(mContext.getString(R.string.week_pre));
		if (week[1] == 1) {
			sbWeek.append(mContext.getString(R.string.week_mon_s)).append(" ");
		} else {
			everyDay = false;
		}

		if (week[2] == 1) {
			sbWeek.append(mContext.getString(R.string.week_tue_s)).append(" ");
		} else {
			everyDay = false;
		}

		if (week[3] == 1) {
			sbWeek.append(mContext.getString(R.string.week_wed_s)).append(" ");
		} else {
			everyDay = false;
		}

		if (week[4] == 1) {
			sbWeek.append(mContext.getString(R.string.week_tur_s)).append(" ");
		} else {
			everyDay = false;
		}

		if (week[5] == 1) {
			sbWeek.append(mContext.getString(R.string.week_fri_s)).append(" ");
		} else {
			everyDay = false;
		}

		if (week[6] == 1) {
			sbWeek.append(mContext.getString(R.string.week_sat_s)).append(" ");
		} else {
			everyDay = false;
		}

		if (week[0] == 1) {
			sbWeek.append(mContext.getString(R.string.week_sun_s)).append(" ");
		} else {
			everyDay = false;
		}

		if (everyDay) {
			result = mContext.getString(R.string.everyday);
		} else {
			result = sbWeek.toString();
		}
		return result;
	}

	private class ViewHolder {
		RelativeLayout root;
		TextView time;
		TextView week;
		ImageView enable;
		Button btnDelete;
	}

	/**
	 * Per-item swipe state, kept apart from ViewHolder because row views are recycled between
	 * items.
	 */
	class ViewFlagHolder {
		final static int STATE_NORMAL = 0;
		final static int STATE_DELETE = 1;
		int status = STATE_NORMAL;
	}

	/**
	 * Receives the device's timer list after an edit; from SwitchPeriodEnableTask it is null
	 * whenever the query or the edit fails.
	 */
	public interface OnEditReturn {
		public void onReturn(AllTimerListResult resultAllTimer);
	}

	/**
	 * Called on a tap of a row whose delete button is hidden.
	 */
	public interface OnClick {
		public void enter(PeriodInfo periodInfo);
	}

	private class DeleteTimerTask extends AsyncTask<Void, Void, ByteResult> {

		private MyProgressDialog mMyProgressDialog;
		private int mIndex;

		public DeleteTimerTask(int index) {
			this.mIndex = index;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is shown here and dismissed in onPostExecute, both on the UI thread.
			mMyProgressDialog = MyProgressDialog.createDialog(mContext);
			mMyProgressDialog.setMessage(R.string.saving);
			mMyProgressDialog.show();
		}

		@Override
		protected ByteResult doInBackground(Void... params) {
			// Runs off the UI thread: builds a delete command for this index, wraps it for the
			// current control device and waits for the reply.
			String result = BaseApplication.mBlNetwork
					.requestDispatch(BLNetworkParser.setTimeData((ManageDevice) BaseApplication.mControlDevice,
							TimerParse.getInstance().deleteTask(
									2, mIndex)));
			if (result != null) {
				return BLNetworkParser.getByteResult(result);
			}
			return null;
		}

		@Override
		protected void onPostExecute(ByteResult result) {
			super.onPostExecute(result);
			mMyProgressDialog.dismiss();

			// Code 0 is success, and the reply data is parsed as the full timer list. The holder
			// for the deleted index is dropped only when a listener is set.
			if (result != null && result.getCode() == 0) {
				if (mOnEditReturn != null) {
					mMapFlagHolder.remove(mIndex);
					mOnEditReturn.onReturn(ServerTimeUtils.parseToLocalTimerList(TimerParse.getInstance()
							.parseAllTimerList(result.getData())));
				}
			} else if (result != null) {
				// A non-zero code shows a message mapped from that code; a null reply shows the
				// network error instead.
				CommonUnit.toastShow(mContext, ErrCodeParseUnit.parser(mContext,
						result.getCode()));
			} else {
				CommonUnit.toastShow(mContext, R.string.err_network);
			}
		}

	}


	private class SwitchPeriodEnableTask extends
			AsyncTask<Void, Void, AllTimerListResult> {

		private MyProgressDialog mMyProgressDialog;
		private PeriodInfo mPeriodInfo;

		public SwitchPeriodEnableTask(PeriodInfo periodInfo) {
			this.mPeriodInfo = periodInfo;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mMyProgressDialog = MyProgressDialog.createDialog(mContext);
			mMyProgressDialog.setMessage(R.string.saving);
			mMyProgressDialog.show();
		}

		@Override
		protected AllTimerListResult doInBackground(Void... params) {
			// The first request fetches this period's stored task command, whose bytes are needed
			// to build the edit.
			String result = BaseApplication.mBlNetwork
					.requestDispatch(BLNetworkParser.setTimeData((ManageDevice) BaseApplication.mControlDevice,
							TimerParse.getInstance().queryTaskCmd(
									2,
									mPeriodInfo.getIndex())));
			if (result != null) {
				ByteResult byteResult = BLNetworkParser.getByteResult(result);
				if (byteResult != null && byteResult.getCode() == 0) {
					// Byte 4 holds the length of the task command that follows it
					byte[] responseData = byteResult.getData();
					if (responseData == null || responseData.length < 5) {
						return null;
					}
					// The & 0xFF reads the byte as unsigned, so 0xC8 gives 200 rather than -56,
					// and a length running past the buffer returns null. For example, 12 bytes
					// with byte 4 equal to 7 copies bytes 5 to 11.
					int dataLength = responseData[4] & 0xFF;
					if (dataLength > responseData.length - 5) {
						return null;
					}
					byte[] cmdData = new byte[dataLength];
					System.arraycopy(responseData, 5, cmdData, 0,
							dataLength);

					// This changes the adapter's own list item, before the edit request is sent; a
					// failed edit turns it back.
					mPeriodInfo
							.setEnable(mPeriodInfo.getEnable() == 1 ? 0 : 1);
					// The fetched command bytes go into the item so that the edit carries them
					// along with the new enable value.
					mPeriodInfo.setCmd(cmdData);

					result = BLNetworkParser
							.setTimeData((ManageDevice) BaseApplication.mControlDevice,
									TimerParse.getInstance()
											.editPeriodTask(ServerTimeUtils.parseToServerPeriodInfo(mPeriodInfo)));
					result = BaseApplication.mBlNetwork.requestDispatch(result);
					if (result != null) {
						byteResult = BLNetworkParser.getByteResult(result);
						if (byteResult != null && byteResult.getCode() == 0) {
							// The success reply holds the whole timer list, which becomes the
							// task's result.
							return ServerTimeUtils.parseToLocalTimerList(TimerParse.getInstance().parseAllTimerList(byteResult.getData()));
						}
					}
					mPeriodInfo.setEnable(mPeriodInfo.getEnable() == 1 ? 0 : 1);
					ServerTimeUtils.parseToLocalTimerList(mPeriodInfo);
					System.out.println("");
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(AllTimerListResult result) {
			super.onPostExecute(result);
			mMyProgressDialog.dismiss();
			// The listener is called on every outcome, receiving null on failure, and no toast is
			// shown, unlike in DeleteTimerTask.
			if (mOnEditReturn != null) {
				mOnEditReturn.onReturn(result);
			}
		}
	}

	/**
	 * Takes effect the next time getView binds an enabled row.
	 */
	public void setSwitchIcon(int resId) {
		this.mSwitchIcon = resId;
	}

	public void setOnEditReturn(OnEditReturn onEditReturn) {
		this.mOnEditReturn = onEditReturn;
	}

	public void setOnClick(OnClick onClick) {
		this.mOnClick = onClick;
	}
}
