// Stand-in for the crash-report SDK's store of unsent reports, as used by d.java: the report files
// that com.testin.agent.e.a writes under the context's files dir, oldest first.
package com.testin.agent.b;

import android.content.Context;

import com.testin.agent.c.n;

import java.io.File;
import java.util.Arrays;

public class c {
	private final File a;
	/** The report b() returned last. */
	private File b;

	public c(Context context) {
		a = com.testin.agent.e.a.a(context);
	}

	/** The oldest stored report, or null when none is stored. */
	public n b() {
		File[] files = a.listFiles();
		if (files == null || files.length == 0)
			return null;
		Arrays.sort(files);
		b = files[0];
		n report = new n();
		report.a(b.getName().endsWith("-10.log") ? "submit" : "exception");
		try {
			report.b(new String(java.nio.file.Files.readAllBytes(b.toPath()), "UTF-8"));
		} catch (Exception ex) {
			return null;
		}
		return report;
	}

	/** The report was sent: remove it (-1: the one b() returned, else its index oldest first). */
	public void a(int index) {
		File file = b;
		if (index >= 0) {
			File[] files = a.listFiles();
			Arrays.sort(files);
			file = index < files.length ? files[index] : null;
		}
		if (file != null)
			file.delete();
		b = null;
	}

	/** The report was not sent: it stays stored for the next try. */
	public void b(int index) {
		b = null;
	}
}
