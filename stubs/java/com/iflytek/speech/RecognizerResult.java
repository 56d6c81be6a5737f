// Stand-in for the speech engine's recognition result (com.iflytek.speech), as used by
// SpeechRecognizerUtil: the result JSON.
package com.iflytek.speech;

public class RecognizerResult {
	private final String resultString;

	public RecognizerResult(String resultString) {
		this.resultString = resultString;
	}

	public String getResultString() {
		return resultString;
	}
}
