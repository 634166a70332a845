package com.obnomex.util;

import android.content.Context;

import com.obnomex.p4p.ClientSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An encrypted file of numbered slots, each holding a string or a binary value. The slots live in
 * memory; load() reads and decrypts the file, save() encrypts and writes it.
 */
public class CacheFile {
	private static final int MAGIC = 0x50345043;

	private final File file;
	private final byte[] key;
	private boolean hardwareEnc = false;
	private final TreeMap<Integer, String> strings = new TreeMap<Integer, String>();
	private final TreeMap<Integer, byte[]> bins = new TreeMap<Integer, byte[]>();

	public CacheFile(String path, byte[] key) {
		this.file = new File(path);
		this.key = key != null ? key : new byte[0];
	}

	public CacheFile(Context context, String name, byte[] key) {
		this(new File(context.getFilesDir(), name).getAbsolutePath(), key);
	}

	/**
	 * Binds the file's key to this device's ANDROID_ID as well, so the file cannot be read on another
	 * device and still reads after a system update.
	 */
	public void setHardwareEnc(boolean hardwareEnc) {
		this.hardwareEnc = hardwareEnc;
	}

	public File getFile() {
		return file;
	}

	private Cipher cipher(int mode, byte[] iv) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(key);
		if (hardwareEnc) {
			md.update(String.valueOf(ClientSettings.getDeviceId()).getBytes(StandardCharsets.UTF_8));
		}
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(Arrays.copyOf(md.digest(), 16), "AES"), new IvParameterSpec(iv));
		return c;
	}

	/** Reads the file; false when it is missing or cannot be read with this key. */
	public synchronized boolean load() {
		if (!file.isFile()) return false;
		try {
			byte[] data = readAll(new FileInputStream(file));
			if (data.length < 17) return false;
			byte[] plain = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, 16)).doFinal(data, 16, data.length - 16);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
			if (in.readInt() != MAGIC) return false;
			TreeMap<Integer, String> s = new TreeMap<Integer, String>();
			TreeMap<Integer, byte[]> b = new TreeMap<Integer, byte[]>();
			for (int n = in.readInt(); n > 0; n--) {
				int id = in.readInt();
				s.put(id, new String(readBytes(in), StandardCharsets.UTF_8));
			}
			for (int n = in.readInt(); n > 0; n--) {
				int id = in.readInt();
				b.put(id, readBytes(in));
			}
			strings.clear();
			strings.putAll(s);
			bins.clear();
			bins.putAll(b);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Encrypts all slots and writes them to the file. */
	public synchronized boolean save() {
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bo);
			out.writeInt(MAGIC);
			out.writeInt(strings.size());
			for (java.util.Map.Entry<Integer, String> e : strings.entrySet()) {
				out.writeInt(e.getKey());
				writeBytes(out, e.getValue().getBytes(StandardCharsets.UTF_8));
			}
			out.writeInt(bins.size());
			for (java.util.Map.Entry<Integer, byte[]> e : bins.entrySet()) {
				out.writeInt(e.getKey());
				writeBytes(out, e.getValue());
			}
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			byte[] enc = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(bo.toByteArray());
			File parent = file.getParentFile();
			if (parent != null) parent.mkdirs();
			File tmp = new File(file.getPath() + ".tmp");
			FileOutputStream fo = new FileOutputStream(tmp);
			try {
				fo.write(iv);
				fo.write(enc);
			} finally {
				fo.close();
			}
			return tmp.renameTo(file);
		} catch (Exception e) {
			return false;
		}
	}

	/** Takes over all slots of another file, as when data moves to a new file name. */
	public synchronized boolean loadFrom(CacheFile other) {
		if (other == null) return false;
		synchronized (other) {
			strings.clear();
			strings.putAll(other.strings);
			bins.clear();
			bins.putAll(other.bins);
		}
		return true;
	}

	public synchronized void clear() {
		strings.clear();
		bins.clear();
	}

	public synchronized boolean isEmpty() {
		return strings.isEmpty() && bins.isEmpty();
	}

	public synchronized String getString(int id) {
		return strings.get(id);
	}

	public synchronized String getString(int id, String def) {
		String s = strings.get(id);
		return s != null ? s : def;
	}

	public synchronized void setString(int id, String value) {
		if (value == null) strings.remove(id);
		else strings.put(id, value);
	}

	public synchronized void unsetString(int id) {
		strings.remove(id);
	}

	public synchronized boolean isSetString(int id) {
		return strings.containsKey(id);
	}

	public synchronized boolean getBool(int id, boolean def) {
		String s = strings.get(id);
		return s != null ? "1".equals(s) : def;
	}

	public synchronized void setBool(int id, boolean value) {
		strings.put(id, value ? "1" : "0");
	}

	public synchronized byte[] getBin(int id) {
		return bins.get(id);
	}

	public synchronized void setBin(int id, byte[] value) {
		if (value == null) bins.remove(id);
		else bins.put(id, value);
	}

	public synchronized void unsetBin(int id) {
		bins.remove(id);
	}

	public synchronized boolean isSetBin(int id) {
		return bins.containsKey(id);
	}

	/** The binary slot as a stream, or null when the slot is not set. */
	public synchronized DataInputStream getBinAsStream(int id) {
		byte[] b = bins.get(id);
		return b != null ? new DataInputStream(new ByteArrayInputStream(b)) : null;
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return b;
	}

	private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
		out.writeInt(b.length);
		out.write(b);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) bo.write(buf, 0, n);
			return bo.toByteArray();
		} finally {
			in.close();
		}
	}
}
