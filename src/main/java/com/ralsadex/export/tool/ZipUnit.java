/*
 * Extracts an archive entry by entry, with one stream pair per entry. Each pair is closed before
 * the next entry, and the archive is closed at the end even on failure.
 */
package com.ralsadex.export.tool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unpacks zip archives.
 */
public class ZipUnit {

	/**
	 * Unpacks every entry of the zip file into folder, keeping the entries' relative paths.
	 */
	public static void upZipFile(String zipFile, String folder) throws IOException {
		File dir = new File(folder);
		dir.mkdirs();
		ZipFile zf = new ZipFile(zipFile);
		try {
			for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();
				// The entry name is joined to the folder as given, so an entry a/b.txt is written
				// to folder/a/b.txt.
				File out = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				// Parent folders are made for each file, because an archive need not list a folder
				// entry before the files inside it.
				out.getParentFile().mkdirs();
				InputStream in = zf.getInputStream(entry);
				OutputStream os = new FileOutputStream(out);
				try {
					byte[] buffer = new byte[8192];
					int len;
					while ((len = in.read(buffer)) > 0) {
						os.write(buffer, 0, len);
					}
				} finally {
					in.close();
					os.close();
				}
			}
		} finally {
			zf.close();
		}
	}
}
