// Stand-in for the crash-report SDK's report entry, as used by d.java: a kind and a text, sent as
// a JSON object.
package com.testin.agent.c;

import org.json.JSONException;
import org.json.JSONObject;

public class n {
	private String a;
	private String b;

	public void a(String kind) {
		a = kind;
	}

	public void b(String text) {
		b = text;
	}

	public JSONObject a() {
		JSONObject o = new JSONObject();
		try {
			o.put("type", a);
			o.put("content", b);
		} catch (JSONException ex) {
		}
		return o;
	}
}
