/*
 * Sends one control change to a TCL split air conditioner, portable air conditioner or
 * dehumidifier, and reports the result through TCLControlCallBack. Each public method prepares the
 * caller's info object and builds a command in one of two formats, depending on whether device is
 * a ManageDevice. It then hands that command to tclControl. The AsyncTask shows a progress dialog,
 * sends the command on a pool thread, and on the UI thread either decodes the reply or checks it
 * is non-empty before calling succCallback or failedCallback. For a non-ManageDevice,
 * BaseApplication.mControlInfo must already hold the current state, of the same info type as the
 * change.
 */
package com.ralsadex.export.net;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.norvidor.parse.tcldesiccant.BLTclDesiccantParse;
import com.norvidor.parse.tcldesiccant.TCLDesiccantInfo;
import com.norvidor.parse.tclmoveac.BLTclMoveAirconParse;
import com.norvidor.parse.tclmoveac.TCLMoveAirconInfo;
import com.norvidor.parse.tclsplitac.BLTclSplitAirconParse;
import com.norvidor.parse.tclsplitac.TCLSplitAirconInfo;
import com.ralsadex.export.BaseApplication;
import com.ralsadex.export.R;
import com.ralsadex.export.data.DeviceType;
import com.ralsadex.export.db.data.ManageDevice;
import com.ralsadex.export.tcldata.parse.TCLDesiccantSendParse;
import com.ralsadex.export.tcldata.parse.TCLMoveAirconSendParse;
import com.ralsadex.export.tcldata.parse.TCLSplitAirconSendParse;
import com.ralsadex.export.tcldata.parse.TclDeviceSendTool;
import com.ralsadex.export.view.MyProgressDialog;
import com.ralsadex.smart_home.communication_lib.interfaces.TCLDevice;

@TargetApi(11)
public class TCLControlTask {
    /**
     * Sets buzzing to 1 and celsiusHalf to 0 on the caller's own object before encoding, so the
     * caller sees these changes too. A ManageDevice gets a passthrough JSON with the encoded
     * bytes. Any other device gets a command built from mControlInfo and the new info, and it must
     * be a TCLDevice or the cast in doInBackground fails.
     */
    public static void controlSplitAircon(Context context, Object device, TCLSplitAirconInfo info, TCLControlCallBack successCallBack) {
        String command = null;
        info.buzzing = 1;
        info.celsiusHalf = 0;
        if (device instanceof ManageDevice) {
            command = BLNetworkParser.setData(((ManageDevice)device), BLTclSplitAirconParse.getInstance().setSplitAirconInfo(info));
        } else {
            command = TCLSplitAirconSendParse.getInstance().parseToSendXml((TCLSplitAirconInfo) BaseApplication.mControlInfo, info);
        }

        tclControl(context, device, info, command, successCallBack);
    }

    /**
     * Follows the same flow as controlSplitAircon, but only buzzing is forced to 1.
     */
    public static void controlDesiccant(Context context, Object device, TCLDesiccantInfo tclDesiccantInfo, TCLControlCallBack successCallBack) {
        String command = null;
        tclDesiccantInfo.buzzing = 1;

        if (device instanceof ManageDevice) {
            command = BLNetworkParser.setData(((ManageDevice)device), BLTclDesiccantParse.getInstance().setDesiccantInfo(tclDesiccantInfo));
        } else {
            command = TCLDesiccantSendParse.getInstance().parseToSendXml(((TCLDesiccantInfo) BaseApplication.mControlInfo), tclDesiccantInfo);
        }

        tclControl(context, device, tclDesiccantInfo, command, successCallBack);
    }

    /**
     * Follows the same flow as controlSplitAircon, using the portable air conditioner encoder.
     * Buzzing and celsiusHalf are forced to the same values.
     */
    public static void controlMoveAircon(Context context, Object device, TCLMoveAirconInfo info, TCLControlCallBack successCallBack) {
        String command = null;
        info.buzzing = 1;
        info.celsiusHalf = 0;

        if (device instanceof ManageDevice) {
            command = BLNetworkParser.setData(((ManageDevice)device), BLTclMoveAirconParse.getInstance().setMoveAirconInfo(info));
        } else {
            command = TCLMoveAirconSendParse.getInstance().parseToSendXml((TCLMoveAirconInfo) BaseApplication.mControlInfo, info);
        }
        tclControl(context, device, info, command, successCallBack);
    }

    /**
     * The command travels as the single execute argument. On API 11 and later the shared AsyncTask
     * thread pool lets several controls run in parallel.
     */
    private static void tclControl(Context context, Object device, Object info, String command, TCLControlCallBack successCallBack) {

        if (Build.VERSION.SDK_INT >= 11) {
            new TCLControlAsyncTask(context, device, info, successCallBack).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, command);
        } else {
            new TCLControlAsyncTask(context, device, info, successCallBack).execute(command);
        }
    }

    private static class TCLControlAsyncTask extends AsyncTask<String, Void, String> {
        private Context mContext;

        private Object mDevice;
        private Object mInfo;
        /**
         * Set once in the constructor, this flag picks both the send path and the way the reply is
         * handled.
         */
        private boolean mIsManageDevice;
        private TCLControlCallBack mControlCallBack;
        MyProgressDialog mMyProgressDialog;

        public TCLControlAsyncTask(Context context, Object device, Object info, TCLControlCallBack successCallBack) {
            super();
            this.mContext = context;
            this.mDevice = device;
            this.mInfo = info;
            this.mControlCallBack = successCallBack;
            if (device instanceof ManageDevice) {
                mIsManageDevice = true;
            } else {
                mIsManageDevice = false;
            }
        }


        @Override
        public void onPreExecute() {
            mMyProgressDialog = MyProgressDialog.createDialog(mContext);
            mMyProgressDialog.setMessage(R.string.waiting);
            mMyProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            String msg = null;

            // ManageDevice commands go through the network library. Other devices are sent
            // directly, and TclDeviceSendTool extracts the result from the raw reply.
            if (mIsManageDevice) {
                msg = BaseApplication.mBlNetwork.requestDispatch(params[0]);
            } else {
                String result = TCLSendUnit.send((TCLDevice) mDevice, params[0]);
                msg = TclDeviceSendTool.getSetMessageResult(result);
            }

            return msg;
        }

        @Override
        public void onPostExecute(String returnMSG) {
            mMyProgressDialog.dismiss();
            if (mIsManageDevice) {
                // getByteResult returns null for an empty reply, and that is reported as TIME_OUT.
                // Code 0 decodes the returned bytes into the info class that matches the device
                // type. For a type outside these checks, info stays null and neither callback is
                // called.
                ByteResult result = BLNetworkParser.getByteResult(returnMSG);
                if (result != null) {
                    Object info = null;
                    if (result.getCode() == 0) {
                        if (((ManageDevice) mDevice).getDeviceType() == DeviceType.TCL_AIR || ((ManageDevice) mDevice).getDeviceType() == DeviceType.TCL_AIRV2) {//分体机
                            info = BLTclSplitAirconParse.getInstance().parseSplitAirconInfo(result.getData());
                        } else if (((ManageDevice) mDevice).getDeviceType() == DeviceType.TCL_MOVE_AIRCON) {//移动空调
                            info = BLTclMoveAirconParse.getInstance().parseMoveAirconInfo(result.getData());
                        } else if (((ManageDevice) mDevice).getDeviceType() == DeviceType.TCL_DESICCANT) {//除湿
                            info = BLTclDesiccantParse.getInstance().parseDesiccantInfo(result.getData());
                        }
                        if ((mControlCallBack != null) && (info != null)) {
                            mControlCallBack.succCallback(info);
                        }
                    }else{
                        // A nonzero device code, such as -7 for DEVICE_RESET, is passed through
                        // unchanged, so ErrCodeParseUnit can turn it into text.
                        if (mControlCallBack != null) {
                            mControlCallBack.failedCallback(result.getCode());
                        }
                    }
                }else {
                    if (mControlCallBack != null) {
                        mControlCallBack.failedCallback(ResultCode.TIME_OUT);
                    }
                }
            } else {
                // On this path any non-empty result counts as success. The callback gets back the
                // same info object that was sent, not a decoded device state.
                if (!TextUtils.isEmpty(returnMSG)) {
                    if (mControlCallBack != null) {
                        mControlCallBack.succCallback(mInfo);
                    }
                }else {
                    if (mControlCallBack != null) {
                        mControlCallBack.failedCallback(ResultCode.TIME_OUT);
                    }
                }
            }
        }
    }

    /**
     * Both methods are called on the UI thread from onPostExecute.
     */
    public interface TCLControlCallBack {
        void succCallback(Object object);

        void failedCallback(int errCode);
    }
}
