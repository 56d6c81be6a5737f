/*
 * Lists devices of three kinds, ManageDevice keyed by its MAC and TCLDevice or TclOwnDevice keyed
 * by device id, and lets each row switch between a normal, an edit and a delete state. The per-row
 * state lives in mMapFlagHolder under that key, not in the recycled views, so it survives
 * scrolling; freshDevice fills the list and creates the holders that getView and freshView look
 * up. Gestures on a row change the state and call freshView to redraw it. A tap opens the matching
 * control screen through loginDevice. Lock, delete and rename run as AsyncTasks that reach the
 * network and database off the UI thread, then update the list and views in onPostExecute.
 */
package com.ralsadex.export.adapter;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvidor.parse.tcldesiccant.BLTclDesiccantParse;
import com.norvidor.parse.tcldesiccant.TCLDesiccantInfo;
import com.norvidor.parse.tclmoveac.BLTclMoveAirconParse;
import com.norvidor.parse.tclmoveac.TCLMoveAirconInfo;
import com.norvidor.parse.tclsplitac.BLTclSplitAirconParse;
import com.norvidor.parse.tclsplitac.TCLSplitAirconInfo;
import com.ralsadex.export.BaseApplication;
import com.ralsadex.export.R;
import com.ralsadex.export.account.AccountManager;
import com.ralsadex.export.activity.DesiccantControlActivity;
import com.ralsadex.export.activity.MoveAirconControlActivity;
import com.ralsadex.export.activity.SplitAirconControlActivity;
import com.ralsadex.export.common.CommonUnit;
import com.ralsadex.export.data.DeviceType;
import com.ralsadex.export.db.data.ManageDevice;
import com.ralsadex.export.db.data.TclOwnDevice;
import com.ralsadex.export.db.data.dao.ManageDeviceDao;
import com.ralsadex.export.db.data.dao.TclOwnDeviceDao;
import com.ralsadex.export.net.AsyncTaskCallBack;
import com.ralsadex.export.net.BLNetworkParser;
import com.ralsadex.export.net.ByteResult;
import com.ralsadex.export.net.ErrCodeParseUnit;
import com.ralsadex.export.net.TCLSendUnit;
import com.ralsadex.export.tcldata.parse.TCLDesiccantSendParse;
import com.ralsadex.export.tcldata.parse.TCLMoveAirconSendParse;
import com.ralsadex.export.tcldata.parse.TCLSplitAirconSendParse;
import com.ralsadex.export.tcldata.parse.TclDeviceSendTool;
import com.ralsadex.export.view.MyProgressDialog;
import com.ralsadex.smart_home.communication_lib.impl.UDPDevice;
import com.ralsadex.smart_home.communication_lib.impl.XmppComm;
import com.ralsadex.smart_home.communication_lib.impl.XmppDevice;
import com.ralsadex.smart_home.communication_lib.interfaces.CommFac;
import com.ralsadex.smart_home.communication_lib.interfaces.TCLDevice;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Marks the class as built for Honeycomb APIs, since it uses ValueAnimator and
 * AsyncTask.executeOnExecutor, both from API 11.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DeviceAdapter extends BaseAdapter {

	/**
	 * Held as an Activity because it is used to create progress dialogs and call startActivity;
	 * the constructor's cast fails with ClassCastException for any other Context.
	 */
	private Activity mContext;

	private LayoutInflater mInflater;

	/**
	 * Every element must be a ManageDevice, TCLDevice or TclOwnDevice, because every type switch
	 * here casts anything that is not one of the first two to TclOwnDevice.
	 */
	private List<Object> mDeviceList;

	/**
	 * Key is getDeviceMac for ManageDevice and getDeviceId otherwise. freshDevice adds entries,
	 * resetViewState rebuilds them and DeleteDeviceAsyncTask removes them.
	 */
	private Map<String, ViewFlagHolder> mMapFlagHolder;

	/**
	 * Goes up when a rename field gains focus and down when it loses it; while it is not zero,
	 * freshDevice ignores new lists, so an open rename is not wiped by a refresh.
	 */
	private int mEditFocusCount;

	public DeviceAdapter(Context context) {
		mContext = (Activity) context;
		mInflater = LayoutInflater.from(context);
		mDeviceList = new ArrayList<Object>();
		mMapFlagHolder = new HashMap<String, ViewFlagHolder>();
		mEditFocusCount = 0;
	}

	@Override
	public int getCount() {
		return mDeviceList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDeviceList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the position as the id, so ids are not stable once the list is refreshed or an item
		// is deleted.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		// Inflates a row only when there is nothing to recycle and caches its child views in a
		// ViewHolder stored as the tag; recycled rows take the cached views from the tag.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.device_list_item_layout,
					null);

			viewHolder.layoutNormal = (RelativeLayout) convertView
					.findViewById(R.id.layout_normal);
			viewHolder.layoutEdit = (RelativeLayout) convertView
					.findViewById(R.id.layout_edit);
			viewHolder.ivLock = (ImageView) convertView
					.findViewById(R.id.iv_lock);
			viewHolder.tvName = (TextView) convertView
					.findViewById(R.id.tv_name);
			viewHolder.tvState = (TextView) convertView
					.findViewById(R.id.tv_state);
			viewHolder.btnDelete = (Button) convertView
					.findViewById(R.id.btn_delete);
			viewHolder.etName = (EditText) convertView
					.findViewById(R.id.et_name);
			viewHolder.btnCommit = (Button) convertView
					.findViewById(R.id.btn_commit);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Finds this device's flag holder under the same key freshDevice used.
		final Object obj = getItem(position);
		ViewFlagHolder flagHolder;
		if (obj instanceof ManageDevice) {
			ManageDevice device = (ManageDevice) obj;
			flagHolder = mMapFlagHolder.get(device.getDeviceMac());
		} else if (obj instanceof TCLDevice) {
			TCLDevice device = (TCLDevice) obj;
			flagHolder = mMapFlagHolder.get(device.getDeviceId());
		} else {
			TclOwnDevice device = (TclOwnDevice) obj;
			flagHolder = mMapFlagHolder.get(device.getDeviceId());
		}
		// Final copies let the anonymous listeners below capture them; because every listener is
		// bound again on each getView call, a recycled row always acts on the device it now shows.
		final ViewFlagHolder holder = flagHolder;

		final ViewHolder itemHolder = viewHolder;

		// A recycled row drops the watcher of the device it showed before.
		viewHolder.etName.removeTextChangedListener(viewHolder.nameWatcher);
		// Copies each keystroke into the holder's tempText, so a draft name outlives view
		// recycling and freshView can put it back into the field.
		viewHolder.nameWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				holder.tempText = s.toString();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

		};
		viewHolder.etName.addTextChangedListener(viewHolder.nameWatcher);

		// Keeps mEditFocusCount in step with focus, so freshDevice knows whether a rename is in
		// progress.
		viewHolder.etName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mEditFocusCount++;
				} else {
					mEditFocusCount--;
				}
			}
		});

		// From Honeycomb on, AsyncTask.execute runs tasks one at a time on a single worker, so the
		// thread pool is chosen to let this task run beside others.
		viewHolder.ivLock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new ChangeDeviceLockTask(obj)
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					new ChangeDeviceLockTask(obj)
							.execute();
				}
			}
		});

		viewHolder.btnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					new DeleteDeviceAsyncTask(obj)
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					new DeleteDeviceAsyncTask(obj)
							.execute();
				}
			}
		});

		// A TclOwnDevice cannot be renamed from here and only gets the network-error toast; for
		// other devices the listener returns the row to normal once the rename succeeds.
		viewHolder.btnCommit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (obj instanceof TclOwnDevice) {
					CommonUnit.toastShow(mContext, R.string.err_network);
				} else {
					OnEditSuccListener listener = new OnEditSuccListener() {
						@Override
						public void editSucc() {
							holder.viewState = ViewFlagHolder.STATE_NORMAL;
							freshView(itemHolder, obj);
						}
					};
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						new EditDeviceAsyncTask(obj,
								itemHolder.etName.getText().toString(),
								listener)
								.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						new EditDeviceAsyncTask(obj,
								itemHolder.etName.getText().toString(),
								listener)
								.execute();
					}
				}
			}
		});

		// A long press enters edit only from the normal state and fills tempText with the name now
		// shown, so the field opens with it. Returning true uses up the press.
		viewHolder.layoutNormal.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (holder.viewState == ViewFlagHolder.STATE_NORMAL) {
					holder.viewState = ViewFlagHolder.STATE_EDIT;
					holder.tempText = itemHolder.tvName.getText().toString();
					freshView(itemHolder, obj);
				}
				return true;
			}
		});

		// Tapping the edit area outside its own controls leaves edit without saving.
		viewHolder.layoutEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				holder.viewState = ViewFlagHolder.STATE_NORMAL;
				freshView(itemHolder, obj);
			}
		});

		// A single tap opens the device when the row is normal and otherwise returns it to normal.
		// A leftward fling (negative velocityX) from normal enters the delete state and grows the
		// delete button from width 0 to 80dp, converted by dip2px, over 100 ms.
		final GestureDetector gestureNormal = new GestureDetector(mContext,
				new GestureDetector.SimpleOnGestureListener() {

					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						if (holder.viewState == ViewFlagHolder.STATE_NORMAL) {
							loginDevice(obj);
						} else {
							holder.viewState = ViewFlagHolder.STATE_NORMAL;
							freshView(itemHolder, obj);
						}
						return true;
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {

						if (velocityX < 0
								&& holder.viewState == ViewFlagHolder.STATE_NORMAL) {
							holder.viewState = ViewFlagHolder.STATE_DELETE;
							freshView(itemHolder, obj);
							ValueAnimator va = ValueAnimator.ofInt(0,
									CommonUnit.dip2px(mContext, 80));
							va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
								@Override
								public void onAnimationUpdate(
										ValueAnimator animator) {
									int currentValue = (Integer) animator
											.getAnimatedValue();
									itemHolder.btnDelete.getLayoutParams().width = currentValue;
									itemHolder.btnDelete.requestLayout();
								}
							});
							va.setDuration(100).start();
						}
						return true;
					}
				});

		// Returns false so the touch still reaches the long-click listener on the same layout; the
		// detector only watches the events.
		viewHolder.layoutNormal.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureNormal.onTouchEvent(event);
				return false;
			}
		});

		freshView(viewHolder, obj);
		return convertView;
	}

	/**
	 * Redraws one row from its device and flag holder. The lock icon is always set, while the
	 * layout switch, name and status need a holder and are skipped when none exists.
	 */
	private void freshView(ViewHolder viewHolder, Object obj) {
		String deviceName;
		boolean deviceLock;
		ViewFlagHolder flagHolder;

		if (obj instanceof ManageDevice) {
			ManageDevice device = (ManageDevice) obj;
			flagHolder = mMapFlagHolder.get(device.getDeviceMac());
			// A stored name equal to this marker is shown as the localized default name.
			if ("_tcl/default/name_".equals(device.getDeviceName())) {
				deviceName = mContext.getString(R.string.device_default_name);
			} else {
				deviceName = device.getDeviceName();
			}
			// A ManageDevice stores its lock as an int where 1 means locked; any other value
			// counts as unlocked.
			if (device.getDeviceLock() == 1) {
				deviceLock = true;
			} else {
				deviceLock = false;
			}
		} else if (obj instanceof TCLDevice) {
			TCLDevice device = (TCLDevice) obj;
			flagHolder = mMapFlagHolder.get(device.getDeviceId());
			deviceName = device.getDeviceName();
			deviceLock = device.isDeviceLock();
		} else {
			TclOwnDevice device = (TclOwnDevice) obj;
			flagHolder = mMapFlagHolder.get(device.getDeviceId());
			deviceName = device.getDeviceName();
			deviceLock = device.isDeviceLock();
		}
		viewHolder.ivLock
				.setImageResource(deviceLock ? R.drawable.device_lock
						: R.drawable.device_unlock);

		if (flagHolder == null) {
			return;
		}
		// In edit, the text field is filled from tempText rather than the device name, so an
		// unsaved draft reappears when the row is redrawn.
		if (flagHolder.viewState == ViewFlagHolder.STATE_EDIT) {
			viewHolder.layoutNormal.setVisibility(View.GONE);
			viewHolder.layoutEdit.setVisibility(View.VISIBLE);
			viewHolder.etName.setText(flagHolder.tempText);
		} else {
			viewHolder.layoutNormal.setVisibility(View.VISIBLE);
			viewHolder.layoutEdit.setVisibility(View.GONE);
			// Normal hides the delete button and shows the name and connection status; the delete
			// state leaves the normal layout visible and only shows the button, whose width the
			// fling animation sets.
			if (flagHolder.viewState == ViewFlagHolder.STATE_NORMAL) {
				viewHolder.btnDelete.setVisibility(View.GONE);
				viewHolder.tvName.setText(deviceName);
				if (obj instanceof ManageDevice) {
					// The status comes from a blocking requestDispatch call made while the row is
					// drawn. "LOCAL" and "REMOTE" map to their labels and any other reply counts
					// as offline; when mBlNetwork is null the status text is left as it was.
					if (BaseApplication.mBlNetwork != null) {
						String sendData = BLNetworkParser
								.getDeviceState(((ManageDevice) obj)
										.getDeviceMac());
						String returnMSG = BaseApplication.mBlNetwork
								.requestDispatch(sendData);
						String sState = BLNetworkParser.getStringParam("status",
								returnMSG);
						
						if ("LOCAL".equals(sState)) {
							viewHolder.tvState.setText(R.string.new_off_local);
						} else if ("REMOTE".equals(sState)) {
							viewHolder.tvState.setText(R.string.new_off_remote);
						} else {
							viewHolder.tvState.setText(R.string.new_off_line);
						}
					}
				} else if (obj instanceof UDPDevice) {
					// TCL devices get their status from their class alone: UDPDevice is local,
					// XmppDevice is remote, and anything else is shown as offline.
					viewHolder.tvState.setText(R.string.new_off_local);
				} else if (obj instanceof XmppDevice) {
					viewHolder.tvState.setText(R.string.new_off_remote);
				} else {
					// 宽云
					viewHolder.tvState.setText(R.string.new_off_line);
				}
			} else {
				viewHolder.btnDelete.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * One per inflated row, stored as its tag. nameWatcher is kept so it can be removed when the
	 * row is bound to another device.
	 */
	class ViewHolder {
		RelativeLayout layoutNormal;
		RelativeLayout layoutEdit;
		ImageView ivLock;
		TextView tvName;
		TextView tvState;
		Button btnDelete;
		EditText etName;
		TextWatcher nameWatcher;
		Button btnCommit;
	}

	/**
	 * 控制设备
	 * 
	 * @param obj
	 */
	private void loginDevice(Object obj) {
		if (obj instanceof ManageDevice) {
			final ManageDevice device = (ManageDevice) obj;
			// Set before the request so the control screen that opens on success can find the
			// device.
			BaseApplication.mControlDevice = device;
			String sendData = null;
			if (device.getDeviceType() == DeviceType.TCL_AIR
					|| device.getDeviceType() == DeviceType.TCL_AIRV2) {
				sendData = BLNetworkParser
						.setData(device, BLTclSplitAirconParse.getInstance()
								.getSplitAirconInfoBytes());
			} else if (device.getDeviceType() == DeviceType.TCL_DESICCANT) {
				// 如果是除湿机
				sendData = BLNetworkParser
						.setData(device, BLTclDesiccantParse.getInstance()
								.getDesiccantInfoBytes());
			} else if (device.getDeviceType() == DeviceType.TCL_MOVE_AIRCON) {
				// 如果是移动空调
				sendData = BLNetworkParser
						.setData(device, BLTclMoveAirconParse.getInstance()
								.getMoveAirconInfoBytes());
			}
			// sendData stays null for any device type not handled above, and then nothing is sent
			// and nothing is shown.
			if (sendData != null) {
				BaseApplication.mNetUnit.sendData(sendData,
						new AsyncTaskCallBack() {
							MyProgressDialog mMyProgressDialog;

							// Set when the user cancels the dialog; a reply that arrives later is
							// then dropped, and the dialog is not dismissed again.
							boolean mIsCancel;

							@Override
							public void onPreExecute() {
								mIsCancel = false;
								mMyProgressDialog = MyProgressDialog
										.createDialog(mContext);
								mMyProgressDialog
										.setMessage(R.string.logining);
								mMyProgressDialog
										.setOnCancelListener(new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(
													DialogInterface dialog) {
												mIsCancel = true;
											}
										});
								mMyProgressDialog.show();
							}

							@Override
							public void onPostExecute(String returnMSG) {
								if (!mIsCancel) {
									mMyProgressDialog.dismiss();
									ByteResult result = BLNetworkParser
											.getByteResult(returnMSG);
									// Code 0 means success. A non-zero code becomes a message
									// through ErrCodeParseUnit, and an unparsable reply (null
									// result) is reported as a network error.
									if (result != null && result.getCode() == 0) {
										if (device.getDeviceType() == DeviceType.TCL_AIR
												|| device.getDeviceType() == DeviceType.TCL_AIRV2) {
											TCLSplitAirconInfo tclInfo = BLTclSplitAirconParse
													.getInstance()
													.parseSplitAirconInfo(
															result.getData());
											BaseApplication.mControlInfo = tclInfo;
											Intent intent = new Intent(
													mContext,
													SplitAirconControlActivity.class);
											mContext.startActivity(intent);
									
										} else if (device.getDeviceType() == DeviceType.TCL_DESICCANT) {
											TCLDesiccantInfo tclInfo = BLTclDesiccantParse.getInstance().parseDesiccantInfo(result.getData());
											BaseApplication.mControlInfo = tclInfo;
											Intent intent = new Intent(mContext,
													DesiccantControlActivity.class);
											mContext.startActivity(intent);
										} else if (device.getDeviceType() == DeviceType.TCL_MOVE_AIRCON) {
											TCLMoveAirconInfo tclInfo = BLTclMoveAirconParse
													.getInstance()
													.parseMoveAirconInfo(
															result.getData());
											BaseApplication.mControlInfo = tclInfo;
											Intent intent = new Intent(
													mContext,
													MoveAirconControlActivity.class);
											mContext.startActivity(intent);
										}
									} else if (result != null) {
										CommonUnit
												.toastShow(
														mContext,
														ErrCodeParseUnit
																.parser(mContext,
																		result.getCode()));
									} else {
										CommonUnit.toastShow(mContext,
												R.string.err_network);
									}
								}
							}
						});
			}
		} else if (obj instanceof TCLDevice) {
			TCLDevice device = (TCLDevice) obj;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new QueryTCLDeviceTask(device).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new QueryTCLDeviceTask(device).execute();
			}
		} else {
			CommonUnit.toastShow(mContext, R.string.err_network);
		}
	}

	/***
	 * 删除宽云数据库的设备
	 */
	private void deleteTCLOwnDeviceDB(TclOwnDevice device) {
		try {
			TclOwnDeviceDao dao = BaseApplication.mDatabaseHelper
					.getTclOwnDeviceDao();
			dao.deleteById(device.getDeviceId());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the given devices into the adapter's own list and adds a fresh normal-state holder
	 * only for keys that lack one. Existing rows keep their state, and holders of devices no
	 * longer listed stay in the map. The call is ignored for null or while a rename field has
	 * focus.
	 */
	public void freshDevice(List<Object> listDevice) {
		if (listDevice == null || mEditFocusCount != 0) {
			return;
		}
		mDeviceList.clear();
		mDeviceList.addAll(listDevice);
		for (Object obj : mDeviceList) {
			String mac;
			if (obj instanceof ManageDevice) {
				mac = ((ManageDevice) obj).getDeviceMac();
			} else if (obj instanceof TCLDevice) {
				mac = ((TCLDevice) obj).getDeviceId();
			} else {
				mac = ((TclOwnDevice) obj).getDeviceId();
			}
			if (mMapFlagHolder.get(mac) == null) {
				mMapFlagHolder.put(mac, new ViewFlagHolder());
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Returns every listed device to the normal state and drops holders of devices no longer
	 * listed. It does not call notifyDataSetChanged, so rows already on screen keep their look
	 * until they are redrawn.
	 */
	public void resetViewState() {
		mMapFlagHolder.clear();
		for (Object obj : mDeviceList) {
			String mac;
			if (obj instanceof ManageDevice) {
				mac = ((ManageDevice) obj).getDeviceMac();
			} else if (obj instanceof TCLDevice) {
				mac = ((TCLDevice) obj).getDeviceId();
			} else {
				mac = ((TclOwnDevice) obj).getDeviceId();
			}
			mMapFlagHolder.put(mac, new ViewFlagHolder());
		}
	}

	/**
	 * The UI state of one device's row, kept apart from the recycled views. tempText holds the
	 * draft name while in edit.
	 */
	class ViewFlagHolder {
		static final int STATE_NORMAL = 0;
		static final int STATE_EDIT = 1;
		static final int STATE_DELETE = 2;
		int viewState;
		String tempText;

		ViewFlagHolder() {
			viewState = STATE_NORMAL;
		}
	}

	/**
	 * Lets the rename task return the row to normal on the UI thread once the server accepts the
	 * new name.
	 */
	private interface OnEditSuccListener {
		void editSucc();
	}

	/**
	 * 删除设备
	 */
	private class DeleteDeviceAsyncTask extends
			AsyncTask<Void, Void, Void> {

		private Object mObj;

		MyProgressDialog mMyProgressDialog;

		public DeleteDeviceAsyncTask(Object obj) {
			mObj = obj;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mMyProgressDialog = MyProgressDialog.createDialog(mContext);
			mMyProgressDialog.setMessage(R.string.waiting);
			mMyProgressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The local record is removed first; an SQLException is only printed, and the app's
			// map and the network delete still go ahead.
			if (mObj instanceof ManageDevice) {
				final ManageDevice device = (ManageDevice) mObj;
				// 删除本地数据库设备
				try {
					ManageDeviceDao dao = BaseApplication.mDatabaseHelper
							.getManageDeviceDao();
					dao.deleteById(device.getDeviceMac());
				} catch (SQLException e) {
					e.printStackTrace();
				}

				BaseApplication.mMapManageDevice.remove(device.getDeviceMac());
				String sendData = BLNetworkParser.deleteDevice(device
						.getDeviceMac());
				BaseApplication.mBlNetwork.requestDispatch(sendData);
			} else if (mObj instanceof TCLDevice) {
				TCLDevice device = (TCLDevice) mObj;
				// transId turns the TCLDevice id into the key used by mMapTclOwnDevice and the
				// TclOwnDevice table.
				final String id = TclOwnDevice.transId(device.getDeviceId());
				// 解绑定设备
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (AccountManager.isLogin()) {
							XmppComm.getInstance().sendMessageForResult(
									TclDeviceSendTool.unbindDevice(
											AccountManager.getLoginUserName(),
											id), null);
						}
					}
				}).start();
				// off the list before its record goes, or a refresh would store it again
				XmppComm.getInstance().removeDevice(id);
				TclOwnDevice ownDevice = BaseApplication.mMapTclOwnDevice
						.get(id);
				BaseApplication.mMapTclOwnDevice.remove(id);
				deleteTCLOwnDeviceDB(ownDevice);
			} else {
				// A TclOwnDevice is removed only from the app's map and the local database, with
				// no network call.
				TclOwnDevice device = (TclOwnDevice) mObj;
				BaseApplication.mMapTclOwnDevice.remove(device.getDeviceId());
				deleteTCLOwnDeviceDB(device);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			// Removes the same object from the list and its flag holder from the map before
			// notifying, so a later refresh does not find a stale delete state for it.
			mDeviceList.remove(mObj);
			if (mObj instanceof ManageDevice) {
				mMapFlagHolder.remove(((ManageDevice) mObj).getDeviceMac());
			} else if (mObj instanceof TCLDevice) {
				mMapFlagHolder.remove(((TCLDevice) mObj).getDeviceId());
			} else {
				mMapFlagHolder.remove(((TclOwnDevice) mObj).getDeviceId());
			}
			notifyDataSetChanged();
			mMyProgressDialog.dismiss();
		}
	}

	/**
	 * doInBackground returns the raw reply String for a TCLDevice and a ByteResult for a
	 * ManageDevice, so onPostExecute casts by mIsTCLDevice.
	 */
	private class EditDeviceAsyncTask extends
			AsyncTask<Void, Void, Object> {
		MyProgressDialog mMyProgressDialog;

		private Object mObj;
		private boolean mIsTCLDevice;
		private String mName;
		private OnEditSuccListener mListener;

		public EditDeviceAsyncTask(Object obj, String name,
				OnEditSuccListener listener) {
			mObj = obj;
			mName = name;
			mListener = listener;
			if (obj instanceof TCLDevice) {
				mIsTCLDevice = true;
			} else {
				mIsTCLDevice = false;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mMyProgressDialog = MyProgressDialog.createDialog(mContext);
			mMyProgressDialog.setMessage(R.string.waiting);
			mMyProgressDialog.show();
		}

		@Override
		protected Object doInBackground(Void... params) {
			Object o;
			if (mIsTCLDevice) {
				TCLDevice device = (TCLDevice) mObj;
				// On a TCL reply of "ok", the new name is applied to the live device, to its
				// TclOwnDevice entry and to the stored record.
				String sendMsg = TclDeviceSendTool.editDeviceName(mName);
				String tResult = TCLSendUnit.send(device, sendMsg);
				o = tResult;
				if (tResult != null) {
					String code = TclDeviceSendTool.getSetMessageResult(tResult);
					if ("ok".equals(code)) {
						device.setDeviceName(mName);
						TclOwnDevice tclOwnDevice = BaseApplication.mMapTclOwnDevice
								.get(TclOwnDevice.transId(device.getDeviceId()));
						tclOwnDevice.setDeviceName(mName);
						try {
							TclOwnDeviceDao dao = BaseApplication.mDatabaseHelper
									.getTclOwnDeviceDao();
							dao.createOrUpdate(tclOwnDevice);
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				ManageDevice device = (ManageDevice) mObj;
				// The current lock value is sent with the new name, so renaming does not change
				// the lock.
				String sendData = BLNetworkParser.updateDevice(
						device.getDeviceMac(), mName, device.getDeviceLock());
				String returnMSG = BaseApplication.mBlNetwork
						.requestDispatch(sendData);

				ByteResult bResult = BLNetworkParser.getByteResult(returnMSG);
				if (bResult != null) {
					// The name is saved only when the code is 0 and a listener exists; getView
					// always passes one.
					if (bResult.getCode() == 0 && mListener != null) {
						device.setDeviceName(mName);
						try {
							ManageDeviceDao dao = BaseApplication.mDatabaseHelper
									.getManageDeviceDao();
							dao.createOrUpdate(device);
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				}
				o = bResult;
			}
			return o;
		}

		@Override
		protected void onPostExecute(Object r) {
			super.onPostExecute(r);
			if (mIsTCLDevice) {
				String result = (String) r;
				// A null TCL reply shows no toast, and only the dialog is dismissed.
				if (result != null) {
					String code = TclDeviceSendTool.getSetMessageResult(result);
					if ("ok".equals(code)) {
						mListener.editSucc();
					} else {
						CommonUnit.toastShow(mContext, R.string.err_network);
					}
				}
			} else {
				ByteResult result = (ByteResult) r;
				if (result != null && result.getCode() == 0
						&& mListener != null) {
					mListener.editSucc();
					CommonUnit.toastShow(mContext, R.string.edit_success);
				} else if (result != null) {
					CommonUnit
							.toastShow(
									mContext,
									ErrCodeParseUnit.parser(mContext,
											result.getCode()));
				} else {
					CommonUnit.toastShow(mContext, R.string.err_network);
				}
			}
			mMyProgressDialog.dismiss();
		}
	}

	/**
	 * Toggles a device's lock. The new value is sent first, and the model and database change only
	 * after the device accepts it; onPostExecute redraws the list so freshView shows the icon, and
	 * a failure leaves everything unchanged without a message.
	 */
	private class ChangeDeviceLockTask extends
			AsyncTask<Void, Void, Void> {

		private Object mObj;
		private MyProgressDialog mMyProgressDialog;

		public ChangeDeviceLockTask(Object obj) {
			mObj = obj;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mMyProgressDialog = MyProgressDialog
					.createDialog(mContext);
			mMyProgressDialog.setMessage(R.string.waiting);
			mMyProgressDialog.show();
		}

		@Override
		protected Void doInBackground(
				Void... params) {
			if (mObj instanceof ManageDevice) {
				final ManageDevice device = (ManageDevice) mObj;
				boolean lock;
				// The value sent is the inverse of the current one: a stored lock of 1 sends 0,
				// and anything else sends 1.
				if (device.getDeviceLock() == 1) {
					lock = false;
				} else {
					lock = true;
				}
				String sendData = BLNetworkParser.updateDevice(
						device.getDeviceMac(), device.getDeviceName(),
						lock ? 1 : 0);
				String returnMSG = BaseApplication.mBlNetwork
						.requestDispatch(sendData);

				if (BLNetworkParser.getResultCode(returnMSG) == 0) {

					device.setDeviceLock((lock ? 1 : 0));
					try {
						ManageDeviceDao dao = BaseApplication.mDatabaseHelper
								.getManageDeviceDao();
						dao.createOrUpdate(device);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			} else if (mObj instanceof TCLDevice) {
				final TCLDevice device = (TCLDevice) mObj;
				boolean lock;
				if (device.isDeviceLock()) {
					lock = false;
				} else {
					lock = true;
				}
				String result = TCLSendUnit.send(device,
						TclDeviceSendTool.editDeviceLock(lock));
				try {
					String code = TclDeviceSendTool.getSetMessageResult(result);
					if ("ok".equals(code)) {
						device.setDeviceLock(lock);
						final String id;
						// Builds the TclOwnDevice key: a UDPDevice id is only lowercased, while
						// other ids are lowercased and cut at the first "@", so "Dev1@host"
						// becomes "dev1".
						if (device instanceof UDPDevice) {
							id = device.getDeviceId().toLowerCase();
						} else {
							id = device.getDeviceId().toLowerCase()
									.split("@")[0];
						}
						TclOwnDevice ownDevice = BaseApplication.mMapTclOwnDevice
								.get(id);
						ownDevice.setDeviceLock(lock);
						TclOwnDeviceDao dao = BaseApplication.mDatabaseHelper
								.getTclOwnDeviceDao();
						dao.createOrUpdate(ownDevice);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mMyProgressDialog.dismiss();
			notifyDataSetChanged();
		}

	}

	/**
	 * 查询数据线程
	 * 
	 */
	private class QueryTCLDeviceTask extends
			AsyncTask<Void, Void, String> {

		private TCLDevice mDevice;

		private MyProgressDialog mMyProgressDialog;

		private boolean mIsCancel;

		public QueryTCLDeviceTask(TCLDevice device) {
			mDevice = device;
			// The constructor runs on the caller's thread, so CommFac.currDevice is set and the
			// dialog created before the task starts.
			CommFac.currDevice = mDevice;
			mIsCancel = false;
			mMyProgressDialog = MyProgressDialog.createDialog(mContext);
			mMyProgressDialog.setMessage(R.string.waiting);
			mMyProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							mIsCancel = true;
						}
					});
		}

		@Override
		protected void onPreExecute() {
			mMyProgressDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			// The reply String, possibly null, is parsed on the UI thread in onPostExecute.
			return TCLSendUnit.send(mDevice, TclDeviceSendTool.queryStatus(1));
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// After a cancel, the reply is dropped and no screen opens.
			if (!mIsCancel) {
				mMyProgressDialog.dismiss();
				try {
					// Its return value is unused; an exception from it or from any parser below is
					// caught and shown as a network error.
					TclDeviceSendTool.getMsg(result);
					BaseApplication.mControlDevice = mDevice;
					// The device type is lowercased before it is compared, so a type string that
					// differs only in case still matches; an unknown type opens nothing.
					if (DeviceType.TCLType.SPLIT_AIRCON.equals(mDevice.getDeviceType().toLowerCase())) {
						BaseApplication.mControlInfo = TCLSplitAirconSendParse
								.getInstance().getQueryStatus(
										new TCLSplitAirconInfo(), result);
						Intent intent = new Intent(mContext,
								SplitAirconControlActivity.class);
						mContext.startActivity(intent);
					} else if (DeviceType.TCLType.MOVE_AIRCON.equals(mDevice.getDeviceType()
							.toLowerCase())) {
						BaseApplication.mControlInfo = TCLMoveAirconSendParse
								.getInstance().getQueryStatus(
										new TCLMoveAirconInfo(), result);
						Intent intent = new Intent(mContext,
								MoveAirconControlActivity.class);
						mContext.startActivity(intent);
					} else if (DeviceType.TCLType.DESICCANT.equals(mDevice.getDeviceType()
							.toLowerCase())) {
						BaseApplication.mControlInfo = TCLDesiccantSendParse
								.getInstance().getQueryStatus(
										new TCLDesiccantInfo(), result);
						Intent intent = new Intent(mContext,
								DesiccantControlActivity.class);
						mContext.startActivity(intent);
					}
				} catch (Exception e) {
					CommonUnit.toastShow(mContext, R.string.err_network);
				}
			}
		}
	}
}
