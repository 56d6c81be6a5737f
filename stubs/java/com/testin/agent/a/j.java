// Stand-in for the crash-report SDK's HTTP client, as called by d.java: POSTs a report body and
// returns the answer, or null when there is no URL (no report server configured) or the post fails.
package com.testin.agent.a;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class j {
	public static String a(String url, String body, String kind, int net) {
		if (url == null || url.length() == 0)
			return null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			conn.setRequestProperty("kind", kind);
			conn.setRequestProperty("net", String.valueOf(net));
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) > 0)
				buf.write(b, 0, n);
			in.close();
			return buf.toString("UTF-8");
		} catch (Exception ex) {
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
