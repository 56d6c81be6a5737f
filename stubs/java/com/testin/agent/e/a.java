// Stand-in for the crash-report SDK's report writer, as called by d.java: the report texts of a
// crash, and the local store (files dir/testin/<time>-<type>.log) that com.testin.agent.b.c reads.
package com.testin.agent.e;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

public class a {
	/** The folder holding the stored reports. */
	public static File a(Context context) {
		return new File(context.getFilesDir(), "testin");
	}

	/** Stores the crash's report text. */
	public static void a(Context context, com.testin.agent.b.a crash) {
		File dir = a(context);
		dir.mkdirs();
		String text = "10".equals(crash.c()) ? a(crash) : b(crash);
		try {
			FileOutputStream out = new FileOutputStream(new File(dir, crash.d() + "-" + crash.c() + ".log"));
			out.write(text.getBytes("UTF-8"));
			out.close();
		} catch (Exception ex) {
			com.testin.agent.a.d.a(ex);
		}
	}

	/** Text of a submitted message. */
	public static String a(com.testin.agent.b.a crash) {
		String ext = crash.b();
		return crash.a() + (ext == null || ext.length() == 0 ? "" : "\n" + ext);
	}

	/** Text of an exception: when, then the stack trace. */
	public static String b(com.testin.agent.b.a crash) {
		return "time: " + g.a(crash.d()) + "\n" + a(crash);
	}
}
