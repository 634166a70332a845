package com.obnomex.util;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.AppConfig;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class FileUtils {
	
	public static final FilenameFilter zipFilter = new FilenameFilter() {
		
		@Override
		public boolean accept(File dir, String filename) {
			// Matches the extension regardless of case.
			return filename.toLowerCase().endsWith(".zip");
		}
	};
	
	public static final FilenameFilter jsonFilter= new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String filename) {
				return filename.toLowerCase().endsWith(".json");
			}
	};
	
	
	public static boolean deleteRecursive(File fileOrDirectory) {
		try {
			if (fileOrDirectory.exists() && fileOrDirectory.isDirectory()) {
				File list[] = fileOrDirectory.listFiles();
				if (list != null) {
					for (int i = 0; i < list.length; i++) {
						File child = list[i];
						if (child.isDirectory()) {
							deleteRecursive(child);
						} else {
							child.delete();
						}
	
					}
				}
				fileOrDirectory.delete();
				// Returns true once a directory was processed, even if deletions failed. A plain
				// file or a missing path returns false and is not deleted.
				return true;
			}
		} catch (Throwable t) {
			
		}
		return false;
	
	}
	
	/**
	 * download a binary from url, expect to be zip-archive, unpack and store contents in destDir (mkdirs if directory-path)
	 * 
	 */
	public static boolean downloadAndExtract(String url, File destDir, boolean deleteZip) {
		return downloadAndExtractAuthorized(url, null, null, destDir, deleteZip);
	
	}
	
	public static boolean downloadAndExtractAuthorized(String url, String username, String password, File destDir, boolean deleteZip) {
		try {
			if (destDir.isDirectory() || destDir.mkdirs()) {
				File tmpZip = new File(destDir, "_tmpFile");
	
				// Credentials are used only when both are non-null.
				if (username!=null && password!=null) {
					if (!FileUtils.downloadFileAuthorized(url, username, password, tmpZip, true)) {
						return false;
					}
				} else if (!FileUtils.downloadFile(url, tmpZip, true)) {
					return false;
				}
	
				if (deleteZip) {
					// Clears everything in destDir except the downloaded zip before extracting.
					// Without deleteZip, existing contents stay and _tmpFile is left behind.
					FileUtils.clearDirectoryExcept(destDir, new String[] { tmpZip.getName() });
				}
				return FileUtils.unzip(tmpZip, destDir, deleteZip);
			}
		} catch (Throwable t) {
	
		}
		return false;
	
	}
	
	public static boolean downloadFile(String url, File dest, boolean overwrite) {
		return downloadFileAuthorized(url, null, null, dest, overwrite);
	}
	
	public static boolean downloadFileAuthorized(String url, String username, String password, File dest, boolean overwrite) {
		InputStream is = null;
		FileOutputStream os = null;
		try {
	
			// A directory, or an existing file without overwrite, is refused before any request is
			// made.
			if (dest.isDirectory() || (dest.exists() && !overwrite)) {
				return false;
			}
			// A bare file name has no parent, and the resulting exception returns false.
			if (!dest.getParentFile().exists()) {
				if (!dest.getParentFile().mkdirs()) {
					return false;
				}
			}
			if (!dest.getParentFile().isDirectory()) {				
				return false;
			}
	
			byte[] buffer = new byte[100 * 1000];
			Response resp = null;
			// With no credentials the client authenticates with the configured base values. If
			// only one of them is null, it is passed on as null.
			if (username==null && password==null) {
				OkHttpClient httpClient = HttpClient.getClientWithAuth(AppConfig.instance.baseUrlX, AppConfig.instance.baseUrlY);	
				resp = httpClient.newCall(new Request.Builder().url(url).header("User-Agent",AppConfig.instance.buildUserAgent()).build()).execute();			
			} else {
				OkHttpClient httpClient = HttpClient.getClientWithAuth(username, password);	
				resp = httpClient.newCall(new Request.Builder().url(url).header("User-Agent",AppConfig.instance.buildUserAgent()).build()).execute();			
			}
			
			int status =resp.code();
			if (status >= 400) {
				throw new Exception("Bad HTTP response-" + status + " "
						+ resp.message());
			}
	
			is = resp.body().byteStream();
			os = new FileOutputStream(dest);
			int r = is.read(buffer);
			// OkHttp reports -1 when the length is unknown, and the progress events pass it on as
			// is.
			long totalSize = resp.body().contentLength();
			long totalRead = 0;
			while (r > 0) {
				os.write(buffer, 0, r);
				totalRead += r;
				EventPoster.post("ev_downloadFileSync_update", url, totalSize, totalRead);
				// The first chunk comes from a single read and later ones from readFully. The loop
				// ends when a read returns 0 or -1.
				r = readFully(is, buffer);
	
				try {
					// Pauses 5 ms per chunk, e.g. 10 MB in 100 chunks of 100000 bytes adds at
					// least half a second.
					Thread.sleep(5);
				} catch (Exception ex) {
				};
			}
			return true;
		} catch (Throwable t) {
			try {
				// Any failure, including an HTTP status of 400 or above, removes the partial file.
				dest.delete();
			} catch (Throwable t2) {
			}
			return false;
		} finally {
			try {
				is.close();
			} catch (Throwable t2) {
			}
			try {
				os.close();
			} catch (Throwable t2) {
			}
		}
	}
	
	/**
	 * writes data to file using UTF-8 encoding
	 * 
	 * @param file
	 * @param data
	 * @return
	 */
	public static boolean writeText(File file, String data) {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// Closing the writer also closes out, so the second close in finally has no effect.
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "utf-8"));
			writer.write(data);
			writer.close();
			return true;
		} catch (Throwable t) {
			return false;
		} finally {
			try {
				out.close();
			} catch (Throwable t) {
			}
		}
	}
	
	public static boolean writeTextToChild(File dir, String filename, String data) {
		return writeText(new File(dir, filename), data);
	}
	
	/**
	 * Create InputStream that decrypts data read from file
	 * 
	 * @param aInputFile
	 * @param aKey
	 *            AES key
	 * @throws NoSuchPaddingException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws FileNotFoundException
	 */
	public static InputStream openEncryptedInput(File aInputFile, String aKey) throws FileNotFoundException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException {
	
		FileInputStream fos = new FileInputStream(aInputFile);
		BufferedInputStream in = new BufferedInputStream(fos);
	
		// getBytes() uses the platform default charset, so a key with non-ASCII characters must be
		// read with the same charset it was written with. Key and transformation must match
		// openEncryptedOutput.
		byte[] key = AesKeyUtils.normalizeKey(aKey.getBytes());
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
	
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec);
		return new CipherInputStream(in, cipher);
	}
	
	/**
	 * openEncryptedOutput()
	 * 
	 * Create OutputStream that writes encrypted data to file
	 * 
	 * @param aOutputFile
	 * @param aKey
	 *            AES key
	 * @throws NoSuchPaddingException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static OutputStream openEncryptedOutput(File aOutputFile, String aKey) throws IOException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException {
	
		if (!aOutputFile.exists()) {
			aOutputFile.createNewFile();
		}
		aOutputFile.canWrite();
		// An existing file is truncated.
		FileOutputStream fos = new FileOutputStream(aOutputFile);
		BufferedOutputStream out = new BufferedOutputStream(fos);
	
		byte[] key = AesKeyUtils.normalizeKey(aKey.getBytes());
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
	
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
		// The caller must close the returned stream, since closing writes the final cipher block.
		return new CipherOutputStream(out, cipher);
	}
	
	
	/**
	 * recursively deletes the contents of a directory. Returns false if any child could not be deleted;
	 * if deleteSelf is set, returns whether the directory itself was deleted.
	 * @param dir
	 * @return
	 */
	public static boolean deleteDirectory(File dir, boolean deleteSelf) {
		try {
	
			// A missing path or a plain file returns false without deleting anything.
			if (dir.exists() && dir.isDirectory()) {
				File list[] = dir.listFiles();
				boolean ok = true;
				if (list != null) {
					for (int i = 0; i < list.length; i++) {
						File child = list[i];
						if (child.isDirectory()) {
							if (!deleteDirectory(child, true)) {
								ok = false;
							}
						} else {
							if (!child.delete()) {
								ok = false;
							}
						}
	
					}
				}
				// with deleteSelf the result of deleting dir counts, else the status of the children
				return deleteSelf ? dir.delete() : ok;
			}
		} catch (Throwable t) {
		}
		return false;
	}
	
	
	/**
	 * clears all files and subdirectories in target-dir except for the files named in exceptions
	 * @param dir
	 * @param exceptions file exceptions
	 * @return true if all NON-EXCEPTION-listed files where deleted.
	 */
	public static boolean clearDirectoryExcept(File dir, String[] exceptions) {
		try {
	
			if (dir.exists() && dir.isDirectory()) {
				File list[] = dir.listFiles();
				boolean ok = true;
				if (list != null) {
					for (int i = 0; i < list.length; i++) {
						File child = list[i];
						// The exceptions only apply to files. Subdirectories are always removed,
						// and names are compared exactly.
						if (child.isDirectory()) {
							if (!deleteDirectory(child, true)) {
								ok = false;
							}
						} else {
							boolean delete = true;
							if (exceptions != null && exceptions.length > 0) {
								for (int j = 0; j < exceptions.length; j++) {
									if (exceptions[j].equals(child.getName())) {
										delete = false;
										break;
									}
								}
							}
							if (delete) {
								if (!child.delete()) {
									ok = false;
								}
							}
						}
	
					}
				}
				return ok;
			}
		} catch (Throwable t) {
			
		}
		return false;
	}
	
	
	/**
	 * reads repeatedly until the buffer is full or the stream ends.
	 * @param in
	 * @param buffer
	 * @return number of bytes read, or the result of the first read if it was not positive
	 */
	public static int readFully(InputStream in, byte[] buffer) {
		try {
			int total = buffer.length;
			int rem = total;
			int i = in.read(buffer);
			if (i <= 0)
				return i;
			int pos = 0;
			// Also stops on a 0-byte read. E.g. a 100000-byte buffer filled by reads of 60000 and
			// 40000 bytes returns 100000.
			while (i > 0 && rem > 0) {
				pos += i;
				rem -= i;
				i = in.read(buffer, pos, rem);
			}
			return pos;
		} catch (IOException e) {
			// The IOException reaches the caller unchanged, though it is not declared.
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * unzips the zipFile into destDir or FAILS
	 * 
	 * @param zipFile
	 * @param destDir
	 * @param deleteZipFile
	 *            if true removes the zipFile after successful extraction
	 * @return
	 */
	public static boolean unzip(File zipFile, File destDir, boolean deleteZipFile) {
		if (!destDir.isDirectory()) {
			destDir.mkdirs();
		}
	
		final int BUFFER_SIZE = 8192;
		ZipInputStream zis = null;
		try {
			final byte b[] = new byte[BUFFER_SIZE];
			zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile), BUFFER_SIZE));
			ZipEntry ze = null;
			while ((ze = zis.getNextEntry()) != null) {
				File extractedFile = new File(destDir, ze.getName());
				String destPath = destDir.getCanonicalPath();
				String extractedPath = extractedFile.getCanonicalPath();
				// entries must stay inside destDir
				if (!extractedPath.equals(destPath) && !extractedPath.startsWith(destPath + File.separator)) {
					throw new SecurityException("zt");
				}
	
				if (ze.isDirectory()) {
					if (!extractedFile.isDirectory()) {
						extractedFile.mkdirs();
					}
				} else {
					if (!extractedFile.getParentFile().isDirectory()) {
						extractedFile.getParentFile().mkdirs();
					}
	
					// Existing files are overwritten, not appended.
					FileOutputStream fos = new FileOutputStream(extractedFile, false);
					BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER_SIZE);
					try {
						int n = -1;
						while ((n = zis.read(b, 0, BUFFER_SIZE)) != -1) {
							bos.write(b, 0, n);
						}
						zis.closeEntry();
					} finally {
						bos.flush();
						bos.close();
					}
				}
			}
		} catch (Throwable t) {
			try {
				zis.close();
			} catch (Throwable t2) {
			}
			// Any failure returns false and keeps the zip file. It is deleted only after a full
			// extraction.
			return false;
		}
		try {
			zis.close();
		} catch (Throwable t) {
		}
		if (deleteZipFile) {
			zipFile.delete();
		}
		return true;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
