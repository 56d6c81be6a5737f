// Stand-in for the speech engine's module type (com.iflytek.speech), as used by
// SpeechRecognizerUtil: what InitListener.onInit is handed.
package com.iflytek.speech;

public interface ISpeechModule {
}
