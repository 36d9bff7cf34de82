/*
 * Small blocking file and stream helpers. readDataAsBytes and writeData close what they open and
 * swallow close errors. readBytes and readDataAsStream leave closing to the caller.
 */
package com.jalvito.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtil {
	public static byte[] readBytes(InputStream inputStream) throws IOException {
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		int bufferSize = 8192;
		byte[] buffer = new byte[bufferSize];
		int len = 0;
		// Reads in 8 KB chunks until end of stream, collecting everything in memory, so the whole
		// stream must fit in memory.
		while ((len = inputStream.read(buffer, 0, bufferSize)) != -1) {
			byteBuffer.write(buffer, 0, len);
		}
		return byteBuffer.toByteArray();
	}

	/**
	 * Strips one leading and one trailing slash, then keeps what follows the last slash, so
	 * "/a/b/c.jpg/" becomes "c.jpg". A string without a slash is returned unchanged.
	 */
	public static String extractFileName(String url) {
		if (url.length() == 0) {
			return url;
		}
		if (url.startsWith("/")) {
			url = url.substring(1);
		}
		if (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}

		int lastSlashIndex = url.lastIndexOf('/');
		if (lastSlashIndex != -1) {
			url = url.substring(lastSlashIndex + 1, url.length());
		}
		return url;
	}

	public static InputStream readDataAsStream(File file) throws IOException {
		return new FileInputStream(file);
	}

	public static byte[] readDataAsBytes(File file) throws IOException {
		InputStream ios = null;
		try {
			ios = new FileInputStream(file);
			// The buffer is sized to file.length() and filled by a single read call.
			byte[] buffer = new byte[(int) file.length()];
			int read = ios.read(buffer);
			if (read == -1) {
				throw new IOException("EOF reached while trying to read the whole file");
			}
			return buffer;
		} finally {
			try {
				close(ios);
			} catch (Exception e) {
			}
		}
	}

	public static boolean writeData(File file, byte[] content) throws IOException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			fos.write(content);
		} finally {
			try {
				close(fos);
			} catch (Exception e) {
			}
		}
		return true;
	}

	public static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
			}
		}
	}

}
