/*
 * Stateless static file helpers. copyFile and getStringByFile share one 8 KB copy loop, and both
 * close their streams in finally blocks even when the copy fails.
 */
package com.ralsadex.export.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers.
 */
public class FileUtils {

	/**
	 * Deletes a file, or a folder with everything in it. A missing file is ignored.
	 */
	public static void deleteFile(File file) {
		// listFiles gives null for a plain file or a missing path, so the recursion stops there
		// and only delete runs.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}

	/**
	 * Copies source to target, replacing target and creating its folder when missing.
	 */
	public static void copyFile(File source, File target) throws IOException {
		target.getParentFile().mkdirs();
		InputStream in = new FileInputStream(source);
		try {
			// The nested try blocks close the input stream even if opening the output stream
			// throws.
			OutputStream out = new FileOutputStream(target);
			try {
				copy(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * The whole file as UTF-8 text.
	 */
	public static String getStringByFile(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		// read gives -1 at the end of the stream, which ends the loop; each pass writes only the
		// len bytes just read.
		while ((len = in.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}
	}
}
