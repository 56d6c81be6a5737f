/*
 * Download accessor for APK files. It adds an optional short toast to the parent's exception
 * handling. onException first runs the superclass handling and then, when mToastError is true,
 * picks a network or system message from the exception type. It posts the toast through the
 * inherited mHandler.
 */
package com.ralsadex.export.data.http;

import android.content.Context;
import android.widget.Toast;

import com.ralsadex.export.R;

import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;

/**
 * APK下载类
 */
public class ApkAccessor extends DownloadAccessor {
    /**
     * Defaults to true, so failures show a toast unless setToastError(false) is called first.
     */
    private boolean mToastError = true;

    public ApkAccessor(Context context) {
        super(context);
    }

    @Override
    protected void onException(Exception e) {
        super.onException(e);
        if (mToastError) {
            int msgId;
            // Socket, interrupted-I/O (which includes socket timeouts), unknown-host and
            // unknown-service failures count as network errors. Every other exception gets the
            // system message.
            if (e instanceof SocketException //
                    || e instanceof InterruptedIOException //
                    || e instanceof UnknownHostException //
                    || e instanceof UnknownServiceException) {
                msgId = R.string.err_network;
            } else {
                msgId = R.string.err_system;
            }

            // The anonymous Runnable needs a final copy of the chosen id.
            final int toastMsgId = msgId;
            // The toast is built inside the posted Runnable, so it runs on mHandler's thread
            // rather than the thread that raised the exception.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, toastMsgId, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public boolean isToastError() {
        return mToastError;
    }

    public void setToastError(boolean toastError) {
        this.mToastError = toastError;
    }
}
