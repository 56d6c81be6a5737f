// Stand-in for the crash-report SDK's background reporting thread, as started by
// d.b(int, String, String): reports the crash like e, with nobody waiting for it.
package com.testin.agent.a;

class f extends e {
	f(d handler, int type, String content, String ext) {
		super(handler, type, content, ext);
	}

	@Override
	public void run() {
		a();
	}
}
