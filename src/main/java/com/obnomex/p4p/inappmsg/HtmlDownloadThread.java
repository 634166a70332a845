/*
 * Downloads an HTML message's page into index.html inside the message folder, either on a new
 * thread or on the caller's thread. The file is deleted again when no 200 response was copied, so
 * an existing file means a completed download.
 */
package com.obnomex.p4p.inappmsg;

import com.obnomex.util.HttpClient;

import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

class HtmlDownloadThread extends Thread {

	InappMessage message;

	public HtmlDownloadThread(InappMessage message) {
		this.message = message;
	}

	/**
	 * Copies in 10240-byte chunks until read returns -1. Exceptions are swallowed, so the caller
	 * cannot tell a partial copy from a full one.
	 */
	public static void copyStream(InputStream input, OutputStream output) {
		try {
			byte[] buffer = new byte[10240];

			int bytesRead = 0;
			while ((bytesRead = input.read(buffer, 0,
					10240)) != -1) {
				output.write(buffer, 0, bytesRead);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * True starts a separate thread and returns at once; false runs the download to completion on
	 * the calling thread.
	 */
	public void execute(boolean createNew) {
		if (createNew)
			start();
		else
			run();
	}

	@Override
	public void run() {
		FileOutputStream fos = null;
		InputStream in = null;
		File save = null;
		boolean done = false;
		try {

			File outputDir = message.getFolder();

			if (!outputDir.isDirectory()) {
				outputDir.mkdirs();
			}

			save = new File(outputDir, "index.html");

			if (!save.exists()) {
				save.createNewFile();
			}

			// The file is opened, truncating it, before the request. A failed or non-200 response
			// deletes index.html again so that getUrl does not treat it as cached.
			fos = new FileOutputStream(save);

			final Response resp = HttpClient.getDefaultClient().newCall(
					new Request.Builder().url(message.getText())
							.build()).execute();
			if (resp.code()==200) {
				in = resp.body().byteStream();

				copyStream(in, fos);
				done = true;
			}

		} catch (Throwable t) {

		}
		finally {
			try {
				in.close();
			} catch (Throwable t) {
				
			}
			try {
				fos.close();
			} catch (Throwable t) {
				
			}
			if (!done && save != null) {
				save.delete();
			}
		}
	}

}
