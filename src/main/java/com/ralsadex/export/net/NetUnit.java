/*
 * Sends a JSON command string to the network library off the UI thread and reports back through
 * AsyncTaskCallBack. sendData wraps each command in its own AsyncTask. That task's doInBackground
 * calls requestDispatch, and its pre and post hooks forward to the listener on the UI thread.
 */
package com.ralsadex.export.net;

import android.os.AsyncTask;
import android.os.Build;

import com.ralsadex.export.BaseApplication;
import com.ralsadex.export.db.data.ManageDevice;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetUnit {
    /**
     * The field is static, so each new NetUnit replaces the pool used by all instances. Tasks
     * already handed to the old pool stay on it.
     */
    private static ExecutorService FULL_TASK_EXECUTOR;

    public NetUnit() {
        FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();
    }

    public void sendData(String data, AsyncTaskCallBack callBackLisnter) {
        RemoteAsyncTask remoteAsyncTask = new RemoteAsyncTask(data, callBackLisnter);
        // On API 11 and later the task runs on the cached pool, so several requests can proceed in
        // parallel. Older platforms use the default execute.
        if (Build.VERSION.SDK_INT >= 11) {
            remoteAsyncTask.executeOnExecutor(FULL_TASK_EXECUTOR);
        } else {
            remoteAsyncTask.execute();
        }
    }

    private class RemoteAsyncTask extends AsyncTask<Void, Void, String> {
        private ManageDevice device;
        private String data;
        private AsyncTaskCallBack callBackLisnter;

        /**
         * The listener must be non-null, because both UI hooks call it without a check.
         */
        public RemoteAsyncTask(String data, AsyncTaskCallBack callBackLisnter) {
            this.data = data;
            this.callBackLisnter = callBackLisnter;
        }

        @Override
        protected void onPostExecute(String returnMSG) {
            super.onPostExecute(returnMSG);
            callBackLisnter.onPostExecute(returnMSG);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            callBackLisnter.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            return BaseApplication.mBlNetwork.requestDispatch(data);
        }
    }
}
