// Stand-in for the speech engine's recognition callback (com.iflytek.speech), as used by
// SpeechRecognizerUtil (which extends its Stub).
package com.iflytek.speech;

import android.os.RemoteException;

public interface RecognizerListener {
	void onVolumeChanged(int volume) throws RemoteException;

	void onResult(RecognizerResult result, boolean isLast) throws RemoteException;

	void onError(int errorCode) throws RemoteException;

	void onEndOfSpeech() throws RemoteException;

	void onBeginOfSpeech() throws RemoteException;

	/**
	 * A plain abstract class here; in the SDK this is an AIDL Binder stub.
	 */
	public static abstract class Stub implements RecognizerListener {
	}
}
