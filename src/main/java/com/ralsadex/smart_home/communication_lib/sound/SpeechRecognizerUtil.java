/*
 * Wraps the iFlytek SpeechRecognizer for short Chinese dictation and reports to the caller's
 * CallBack. The constructor builds the init and recognition listeners and stores context and
 * callback. Then init checks that a speech engine is installed and creates the recognizer,
 * throwing if none is found. start sets parameters, arms a 2000 ms timer that calls stop, and
 * begins listening. Parsed text goes to onResult, while a null result and engine errors go to
 * onError as one of the codes below. doDestroy cancels the timer, stops listening and releases the
 * recognizer.
 */
package com.ralsadex.smart_home.communication_lib.sound;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.iflytek.speech.ISpeechModule;
import com.iflytek.speech.InitListener;
import com.iflytek.speech.RecognizerListener;
import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechRecognizer;
import com.iflytek.speech.SpeechUtility;

import java.util.Timer;
import java.util.TimerTask;

/*****
 * 
 *        功能描述：语音识别
 *  
 *******/
public class SpeechRecognizerUtil {

	private final String TAG = "SpeechRecognizerUtil";

	// 讯飞语音识别需要
	private static final String IFT_APP_KEY = "YOUR_IFLYTEK_APP_ID";
	
	/**
	 * These are the codes passed to CallBack.onError: NO_RESULT for a null result, NO_NETWORK and
	 * NO_DATA for two specific engine error codes, and UNKNOW for every other engine error.
	 */
	public static final int NO_RESULT = 0;
	public static final int NO_NETWORK = 1;
	public static final int NO_DATA = 2;
	public static final int UNKNOW=3;

	// 语音识别相关
	private SpeechRecognizer speechRecognizer;
	private Timer stopTimer;
	private InitListener mInitListener;
	private RecognizerListener mRecognizerListener;

	private Context context;
	/**
	 * May be null; each call site checks it before invoking it.
	 */
	private CallBack callBack;

	public static interface CallBack {
		// 语音识别成功回调
		void onResult(String result);

		// 语音识别错误回调
		void onError(int errorCode);
	}

	public SpeechRecognizerUtil(Context context, CallBack callBack) throws Exception {
		mInitListener = new InitListener() {
			@Override
			public void onInit(ISpeechModule module, int code) {
				Log.i(TAG, "SpeechRecognizer init() code = " + code);
			}
		};

		// 语音识别回调
		mRecognizerListener = new RecognizerListener.Stub() {
			@Override
			public void onVolumeChanged(int volume) throws RemoteException {
				Log.i(TAG, "onVolumeChanged!");
			}

			@Override
			public void onResult(RecognizerResult results, boolean isLast) throws RemoteException {
				if (results == null) {
					Log.i(TAG, "onResult : 没有识别结果");
					if (SpeechRecognizerUtil.this.callBack != null)
						SpeechRecognizerUtil.this.callBack.onError(NO_RESULT);
				} else {
					// Each non-empty result is passed on as it arrives, so one session can call
					// onResult several times; isLast is not consulted.
					String text = JsonParser.parseIatResult(results.getResultString());
					// Empty parsed text triggers no callback at all, only a log line when a
					// callback is set.
					if (!"".equals(text)) {
						if (SpeechRecognizerUtil.this.callBack != null) {
							SpeechRecognizerUtil.this.callBack.onResult(text);
						}
						Log.i(TAG, "onResult : " + text);
					} else {
						if (SpeechRecognizerUtil.this.callBack != null) {
							Log.i(TAG, "onResult is null string !");
						}
					}
				}
			}

			@Override
			public void onError(int errorCode) throws RemoteException {
				Log.i(TAG, "onError : " + errorCode);
				// Engine code 20001 maps to NO_NETWORK and 10118 to NO_DATA, matching the logged
				// messages; any other code becomes UNKNOW.
				if (errorCode == 20001) {
					if (SpeechRecognizerUtil.this.callBack != null) {
						SpeechRecognizerUtil.this.callBack.onError(NO_NETWORK);
					}
					Log.i(TAG, "onError : has no network!");
				} else if (errorCode == 10118) {
					if (SpeechRecognizerUtil.this.callBack != null) {
						SpeechRecognizerUtil.this.callBack.onError(NO_DATA);
					}
					Log.i(TAG, "onError : no data!");
				} else {
					if (SpeechRecognizerUtil.this.callBack != null)
						SpeechRecognizerUtil.this.callBack.onError(UNKNOW);
					Log.i(TAG, "onError code : "+errorCode);
				}
			}

			@Override
			public void onEndOfSpeech() throws RemoteException {
				Log.i(TAG, "onEndOfSpeech!");
			}

			@Override
			public void onBeginOfSpeech() throws RemoteException {
				Log.i(TAG, "onBeginOfSpeech!");
			}
		};

		this.context = context;
		this.callBack = callBack;
		// Runs last, after both listeners exist, because init passes mInitListener to the
		// SpeechRecognizer constructor.
		this.init();
	}

	/*
	 * 初始化
	 */
	private void init() throws Exception {
		// 判断语音包是否导入
		SpeechUtility speechUtility = SpeechUtility.getUtility(context);
		// A null or empty engine list aborts construction with an exception, so a constructed
		// instance has its recognizer set.
		if (speechUtility.queryAvailableEngines() == null || (speechUtility.queryAvailableEngines() != null && speechUtility.queryAvailableEngines().length <= 0)) {
			Log.i(TAG, "初始化错误");
			throw new Exception("未发现语音包");
		}
		SpeechUtility.getUtility(context).setAppid(IFT_APP_KEY);

		if (null == speechRecognizer) {
			speechRecognizer = new SpeechRecognizer(context, mInitListener);
		}
	}

	/*
	 * 开始识别
	 */
	public boolean start() throws Exception {
		if (null == speechRecognizer) {
			throw new Exception("未发现语音包");
		}

		// A start while already listening returns false and changes nothing, leaving the earlier
		// timer armed.
		if (!speechRecognizer.isListening()) {
			setParam();
			// 定时关闭录音; the timer of an earlier session ends here
			if (stopTimer != null) {
				stopTimer.cancel();
			}
			stopTimer = new Timer();
			// Ends recording 2000 ms after start even if the user is still speaking; stop then
			// runs on the timer thread.
			stopTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					stop();
				}
			}, 2000);
			speechRecognizer.startListening(mRecognizerListener);
		} else {
			return false;
		}
		return true;
	}

	/*
	 * 停止识别
	 */
	public void stop() {
		// Does nothing when not listening, so the timer firing after an earlier stop has no
		// effect.
		if (speechRecognizer.isListening()) {
			speechRecognizer.stopListening(mRecognizerListener);
		}
	}

	// 语音识别参数设置
	private void setParam() {
		speechRecognizer.setParameter("language", "zh_cn");// 设置为中文识别
		speechRecognizer.setParameter("vad_bos", "4000");// 设置句子开始检测点
		speechRecognizer.setParameter("vad_eos", "1000");// 设置句子结束点
		String params = "asr_ptt=0";
		params += ",asr_audio_path=/sdcard/iflytek/wavaudio.pcm";
		speechRecognizer.setParameter("params", params);// 设置参数，是否添加标点符号 是否记录语音文件
	}

	/*
	 * 关闭服务
	 */
	public void doDestroy() {
		// The timer is cancelled before the recognizer is destroyed, so no scheduled stop starts
		// afterwards.
		if (stopTimer != null) {
			stopTimer.cancel();
		}
		if (speechRecognizer.isListening()) {
			speechRecognizer.stopListening(mRecognizerListener);
		}
		speechRecognizer.destory();
	}

}
