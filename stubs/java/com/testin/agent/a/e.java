// Stand-in for the crash-report SDK's reporting thread, as started by d.a(int, String, String):
// builds the crash, hands it to d's report method (which sends it, or stores it when it can't) and
// then releases d's wait (d.e).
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

	/** Reports the crash through the handler. */
	void a() {
		try {
			a.a(new com.testin.agent.b.a(b, c, g));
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
