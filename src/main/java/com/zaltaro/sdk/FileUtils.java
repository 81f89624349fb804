/*
 * Reads text from a URL, and reads and writes files under the SD card's root folder.
 */
package com.zaltaro.sdk;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Every file path is taken relative to the external storage root. Network reads go through open,
 * which returns the body only for HTTP 200. getStringFromUrl and readSDFile both decode through
 * read, and file writes go through write2SDFromInput, which first creates parent folders. Both
 * read and write2SDFromInput close the stream they are given.
 */
public class FileUtils {

	File sdFile(String path) {
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	InputStream open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Ten-second limits on connecting and on each read.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		// Any other status, such as 404 or 500, throws with the code and the URL.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
		}
		return conn.getInputStream();
	}

	public String getStringFromUrl(String url) throws IOException {
		return read(open(url));
	}

	public String readSDFile(String path) throws IOException {
		return read(new FileInputStream(sdFile(path)));
	}

	public void write2SDFromString(String path, String content) throws IOException {
		write2SDFromInput(path, new java.io.ByteArrayInputStream(content.getBytes("UTF-8")));
	}

	public void write2SDFromInput(String path, InputStream in) throws IOException {
		File file = sdFile(path);
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			copy(in, out);
		} finally {
			in.close();
			out.close();
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			copy(in, out);
		} finally {
			in.close();
		}
		// Decoding waits until all bytes are in, so a UTF-8 character split across two 8192-byte
		// reads still decodes whole.
		return out.toString("UTF-8");
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}
}
