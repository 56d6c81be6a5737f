// Stand-in for the speech engine's init callback (com.iflytek.speech), as used by
// SpeechRecognizerUtil.
package com.iflytek.speech;

public interface InitListener {
	void onInit(ISpeechModule module, int code);
}
