/*
 * Posts a username and email as a UTF-8 form to a password-recovery endpoint and turns the JSON
 * reply into a FindPWDResult. findPwd builds and sends the request, reads the body only on HTTP
 * 200 and hands it to parseJson. Every failure path ends in a null result: null arguments, a
 * non-200 status, a network error or an unparsable reply. One shared instance is created on first
 * use through getInstance.
 */
package com.ralsadex.smart_home.communication_lib.impl;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HttpCommunicationImpl {
	private final String TAG = "HttpCommunicationImpl";
	/**
	 * Read from the "account.url" system property when the instance is built, falling back to the
	 * built-in address when the property is unset.
	 */
	private final String urlFindPWD = System.getProperty("account.url", "http://service.example/earcsservice/check.php?action=findPwd");
	private static HttpCommunicationImpl httpCommunicationInstance = null;

	private HttpCommunicationImpl() {
	}

	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static HttpCommunicationImpl getInstance() {
		if (httpCommunicationInstance == null) {
			httpCommunicationInstance = new HttpCommunicationImpl();
		}
		return httpCommunicationInstance;
	}

	/**
	 * Holds the reply's "status", "info" and "data" fields as parseJson copies them.
	 */
	public static class FindPWDResult {
		public int status;
		public String info;
		public String data;
	}

	/**
	 * 用户找回密码接口
	 */
	public FindPWDResult findPwd(String uName, String eMail) {
		FindPWDResult result = null;
		try {
			// Either argument being null ends the call before any network traffic.
			if (uName == null || eMail == null) {
				return null;
			}

			HttpPost httpPOST = new HttpPost(urlFindPWD);
			// 请求超时
			HttpParams httpParameters = new BasicHttpParams();
			// 20000 ms, i.e. 20 seconds, to establish the connection.
			int timeoutConnection = 20000;// 连接超时
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

			// 转发请求数据
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("username", uName));
			params.add(new BasicNameValuePair("useremail", eMail));

			// The body is form-encoded, for example username=a&useremail=b, with values encoded as
			// UTF-8.
			httpPOST.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpResponse httpResponse = httpClient.execute(httpPOST);

			int resStatusCode = httpResponse.getStatusLine().getStatusCode();
			// Any status other than 200 leaves result null without reading the body.
			if (resStatusCode == HttpStatus.SC_OK) {
				String resStr = EntityUtils.toString(httpResponse.getEntity());
				Log.i(TAG, "resStr : " + resStr);
				result = parseJson(resStr);
			}
			// Each call builds its own client, so its connection manager is shut down once the
			// reply has been handled.
			httpClient.getConnectionManager().shutdown();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception unknown) {
			unknown.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns null for null, empty or whitespace-only text. A top-level value that is not a JSON
	 * object fails the cast and lands in the last catch. For example,
	 * {"status":1,"info":"ok","data":"x"} gives status 1, info "ok" and data "x".
	 */
	private FindPWDResult parseJson(String res) {
		FindPWDResult result = null;
		if (res != null && !res.trim().equals("")) {
			JSONTokener jsonParser = new JSONTokener(res);
			// 此时还未读取任何json文本，直接读取就是一个JSONObject对象。
			try {

				JSONObject info = (JSONObject) jsonParser.nextValue();
				// The result is only created after the cast succeeds, so a failed cast still
				// returns null.
				result = new FindPWDResult();
				result.status = info.getInt("status");
				result.info = info.getString("info");
				result.data = info.getString("data");

				Log.i(TAG, "status : " + result.status + " , info : " + new String(result.info.getBytes("UTF-8")) + " , data : " + result.data);

			} catch (JSONException e) {
				e.printStackTrace();
				// A reply without one of the fields is no result.
				result = null;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception unknown) {
				unknown.printStackTrace();
			}

		}
		return result;
	}
}
