/*
 * Serves as the process's uncaught-exception handler. It turns the throwable into a string and
 * passes it with type 11 to the three-argument a, which starts a thread of class e and spins until
 * field e is true. a(crash) builds a JSON report array, gives it to j.a with the "/cpi/crash" path
 * and reads "en" from the JSON reply. On failure or refusal it passes the crash to e.a.a. Errors
 * raised while reporting go to the static a(Exception).
 */
package com.testin.agent.a;

import android.content.Context;
import android.text.TextUtils;

import com.testin.agent.TestinUncaughtExceptionHandler;
import com.testin.agent.c.n;

import org.json.JSONArray;
import org.json.JSONObject;

public class d implements Thread.UncaughtExceptionHandler {
	/**
	 * a(crash) sets this on its early return and in the finally around the upload. The wait loop
	 * reads it from another thread, hence volatile. Once it is true, the next uncaught exception
	 * kills the process.
	 */
	volatile boolean e=false;
	boolean f=false;
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private static d b;
	Context mContext;
	public static TestinUncaughtExceptionHandler mTestinHandler=null;

	private d(Context context) {
		this.mContext = context;
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	public static d a(Context context) {
		// Lazy singleton without locking; later calls ignore their context argument.
		if (b == null)
			b = new d(context);
		return b;
	}
	
	void a(com.testin.agent.b.a crash){
		n report1 = new n();
		com.testin.agent.b.c db = new com.testin.agent.b.c(mContext);
		n report2=db.b();
		// When e.c.a(mContext) is false, or isReportOnlyWifi() is true while e.g.h() is false, the
		// crash goes to e.a.a and nothing is uploaded.
		if(!com.testin.agent.e.c.a(mContext)  || ( !com.testin.agent.e.g.h() && h.a.isReportOnlyWifi())){
			com.testin.agent.e.a.a(mContext, crash);
			e=true;
			return;
		}
		// Type 11, which uncaughtException uses, builds an "exception" report and 10 builds a
		// "submit" report; any other type sets neither field.
		switch(Integer.valueOf(crash.c())){
		case 11:
			report1.a("exception");
			report1.b(com.testin.agent.e.a.b(crash));
			break;
		case 10:
			report1.a("submit");
			report1.b(com.testin.agent.e.a.a(crash));
		}
		JSONArray reportList = new JSONArray();
		reportList.put(report1.a());
		if (report2 != null) {
			reportList.put(report2.a());
		}

		try {
			com.testin.agent.e.g.a((Long)null);
			int status = com.testin.agent.e.d.f(mContext);
			String rsp = j.a(
					com.testin.agent.e.c.a("/cpi/crash"),
					reportList.toString(), "submore", status);
			// An empty reply passes the crash to e.a.a and leaves db untouched; finally still sets
			// e.
			if(TextUtils.isEmpty(rsp)){
				
				com.testin.agent.e.a.a(mContext, crash);
				return;
			}
			JSONObject jsonRes = new JSONObject(rsp);
			// "en" equal to 0 leads to db.a(-1) for the extra report. Any other value passes the
			// crash to e.a.a and calls db.b(-1).
			switch (jsonRes.getInt("en")) {
			case 0:

				if (report2 != null) {
					db.a(-1);
				}
				break;

			default:
				com.testin.agent.e.a.a(mContext, crash);
				if (report2 != null) {
					db.b(-1);
				}
			}
		} catch (Exception ex) {
			com.testin.agent.e.a.a(mContext, crash);
			a(ex);
		} finally{
			e=true;
		}
	}


	/**
	 * 错误日志上报的异常捕获
	 *@param ex 异常对象
	 *@return void
	 */
	public static void a(Exception ex){
		try{
			// Uses the same Wi-Fi rule as a(crash) and sends the stack text under "et" tagged
			// "sdkcatch". Every failure is swallowed, so errors here never re-enter this method.
			if( com.testin.agent.e.g.h() || !h.a.isReportOnlyWifi()){
				JSONObject err = new JSONObject();
				err.put("et",com.testin.agent.e.g.a(ex));
				String rq = err.toString();
				if( com.testin.agent.e.c.a( h.b)){
					j.a(com.testin.agent.e.c.a("/cpi/crash"), rq, "sdkcatch", 30000);
				}
			}
		}catch(Exception ignored){
		}
	}
	
	/**
	 * 上传崩溃信息
	 */
	public void a(final int type, final String content, final String ext){
		if (mContext == null) {
			a(new Exception("mContext is null"));
			return;
		}
		com.testin.agent.e.g.a((Long)null);
		Thread t= new e(this, type, content, ext);
		t.start();
		// 等待上报完成
		while(!e){
			try{
				Thread.sleep(1);
			}catch(Exception ex){
				a(ex);
			}
		}
	}
	
	public void b(final int type, final String content, final String ext){
		// Starts thread f and returns at once, unlike the three-argument a, which waits.
		if( mContext==null || f)
			return;
		com.testin.agent.e.g.a((Long)null);
		Thread t= new f(this, type, content, ext);
		t.start();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// If e is already true, the process is killed here. Otherwise the crash is reported with
		// type 11, and this call blocks until e is set.
		if(e){
			android.os.Process.killProcess(android.os.Process.myPid());
		}else{
			String ep=com.testin.agent.e.g.a(ex);
			a(11, ep, "");
		}
		// mTestinHandler, when set, is called after a 2000 ms pause. In that case the previous default
		// handler is not called.
		if ( mTestinHandler != null) {
			try {
				Thread.sleep(2000);
			} catch (Exception sleepError) {
				a(sleepError);
			}
			mTestinHandler.testinUncaughtException();
			return;
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
