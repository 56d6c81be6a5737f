package com.ralsadex.smart_home.communication_lib.sound;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the speech engine's recognition result JSON.
 */
public class JsonParser {

	/**
	 * Joins the first candidate word of each "ws" entry, e.g. {"ws":[{"cw":[{"w":"turn"}]},
	 * {"cw":[{"w":" on"}]}]} gives "turn on". A result that does not parse gives what was read.
	 */
	public static String parseIatResult(String json) {
		StringBuilder ret = new StringBuilder();
		try {
			JSONArray words = new JSONObject(json).getJSONArray("ws");
			for (int i = 0; i < words.length(); i++) {
				JSONArray items = words.getJSONObject(i).getJSONArray("cw");
				// Only candidate 0 of each word is taken. A missing key throws, and the catch
				// keeps the words joined before it; for example, a failure at the second ws entry
				// returns only the first word.
				ret.append(items.getJSONObject(0).getString("w"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret.toString();
	}
}
