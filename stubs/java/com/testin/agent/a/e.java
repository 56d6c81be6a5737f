// Stand-in for the crash-report SDK's reporting thread, as started by d.a(int, String, String):
// builds the crash, stores it through com.testin.agent.e.a and then releases d's wait (d.e).
package com.testin.agent.a;

class e extends Thread {
	final d a;
	final int b;
	final String c;
	final String g;

	e(d handler, int type, String content, String ext) {
		a = handler;
		b = type;
		c = content;
		g = ext;
	}

	/** Stores the crash as a report under the handler's context. */
	void a() {
		try {
			com.testin.agent.e.a.a(a.d_2, new com.testin.agent.b.a(b, c, g));
		} catch (Exception ex) {
			d.a(ex);
		}
	}

	@Override
	public void run() {
		try {
			a();
		} finally {
			a.e = true;
		}
	}
}
