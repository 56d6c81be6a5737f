/*
 * Hooks that NetUnit calls before a request is sent and then with its reply string.
 */
package com.ralsadex.export.net;

public interface AsyncTaskCallBack {
	public void onPreExecute();
	public void onPostExecute(String returnMSG);
}
