package app.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Whole-file text storage of the offline product index (UTF-8). */
public class FileStore {

	public static String read(String path) throws IOException {
		File file = new File(path);
		byte[] buffer = new byte[(int) file.length()];
		InputStream in = new FileInputStream(file);
		try {
			int offset = 0;
			while (offset < buffer.length) {
				int read = in.read(buffer, offset, buffer.length - offset);
				if (read < 0) break;
				offset += read;
			}
		} finally {
			in.close();
		}
		return new String(buffer, "UTF-8");
	}

	/** Writes text to path, making its directory when missing. Returns false on failure. */
	public static boolean write(String text, String path) {
		File file = new File(path);
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		try {
			OutputStream out = new FileOutputStream(file);
			out.write(text.getBytes("UTF-8"));
			out.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
