// Stand-in for the speech engine's recogniser (com.iflytek.speech), as used by
// SpeechRecognizerUtil. There is no microphone: what it "hears" is setting iflytek.heard (default
// nothing). A session runs on its own thread; it ends vad_eos ms after the speech (vad_bos ms when
// nothing is heard) or on stopListening, then calls onResult with the words as result JSON
// {"sn":1,"ls":true,"ws":[{"cw":[{"w":...}]},...]}, or with null when nothing was heard.
package com.iflytek.speech;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

public class SpeechRecognizer implements ISpeechModule {
	private final HashMap<String, String> params = new HashMap<String, String>();
	private boolean listening;
	private boolean destroyed;

	public SpeechRecognizer(Context context, InitListener listener) {
		// This stub calls onInit at once, inside the constructor, and always with code 0, whereas
		// the SDK reports init later, once it has bound to its speech service.
		if (listener != null)
			listener.onInit(this, 0);
	}

	public synchronized boolean setParameter(String key, String value) {
		params.put(key, value);
		return true;
	}

	public synchronized boolean isListening() {
		return listening;
	}

	/** Starts a session; 0, or 1 when one is running or the recogniser is destroyed. */
	public synchronized int startListening(final RecognizerListener listener) {
		if (listening || destroyed)
			return 1;
		listening = true;
		new Thread("SpeechRecognizer") {
			@Override
			public void run() {
				session(listener);
			}
		}.start();
		return 0;
	}

	/** Ends the session now; its result is still delivered. */
	public synchronized void stopListening(RecognizerListener listener) {
		listening = false;
		notifyAll();
	}

	/** Ends any session (its result is still delivered); no session starts after this. */
	public synchronized void destory() {
		destroyed = true;
		listening = false;
		notifyAll();
	}

	private void session(RecognizerListener listener) {
		String heard = System.getProperty("iflytek.heard", "").trim();
		try {
			if (heard.length() > 0)
				listener.onBeginOfSpeech();
			synchronized (this) {
				long end = System.currentTimeMillis() + millis(heard.length() > 0 ? "vad_eos" : "vad_bos");
				long left;
				while (listening && (left = end - System.currentTimeMillis()) > 0)
					wait(left);
				listening = false;
			}
			if (heard.length() == 0) {
				listener.onResult(null, true);
				return;
			}
			listener.onEndOfSpeech();
			// One ws entry per word; each word after the first keeps its leading space.
			JSONArray ws = new JSONArray();
			for (String word : heard.split("(?=\\s)"))
				ws.put(new JSONObject().put("cw", new JSONArray().put(new JSONObject().put("w", word))));
			listener.onResult(new RecognizerResult(new JSONObject().put("sn", 1).put("ls", true).put("ws", ws).toString()), true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private synchronized long millis(String key) {
		try {
			return Long.parseLong(params.get(key));
		} catch (Exception ex) {
			return "vad_eos".equals(key) ? 1000 : 4000;
		}
	}
}
