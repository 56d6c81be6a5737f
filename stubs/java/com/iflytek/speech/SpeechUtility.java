// Stand-in for the speech engine's service entry (com.iflytek.speech), as used by
// SpeechRecognizerUtil: the engine here is installed and offers dictation ("iat").
package com.iflytek.speech;

import android.content.Context;

public class SpeechUtility {
	private static SpeechUtility utility;
	private String appid;

	public static synchronized SpeechUtility getUtility(Context context) {
		if (utility == null)
			utility = new SpeechUtility();
		return utility;
	}

	public String[] queryAvailableEngines() {
		// This stub always offers dictation, whereas the SDK asks the installed speech service.
		return new String[] { "iat" };
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}
}
