// Stand-in for the crash-report SDK's crash record, as used by d.java (c(): the type as a number
// string).
package com.testin.agent.b;

public class a {
	private final int a;
	private final String b;
	private final String c;
	private final long d = System.currentTimeMillis();

	public a(int type, String content, String ext) {
		a = type;
		b = content;
		c = ext;
	}

	/** The crash text (a stack trace or a submitted message). */
	public String a() {
		return b;
	}

	/** Extra text given with the crash. */
	public String b() {
		return c;
	}

	public String c() {
		return String.valueOf(a);
	}

	/** When the crash was recorded (ms). */
	public long d() {
		return d;
	}
}
