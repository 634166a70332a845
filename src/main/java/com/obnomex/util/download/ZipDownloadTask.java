/*
 * Downloads a cache entry's pack file over HTTP with resume support, then extracts it into the
 * entry's directory, including one level of nested zip archives, and reports progress on a 0–1000
 * scale. isFinished starts the task once network and external storage are available, either
 * through the manager's queue or directly. doInBackground tries each candidate name's URL until a
 * body stream opens, copies it to the pack file with range-based reconnects, then unzips and
 * returns a result code. The worker thread and the event callback uiEvent share network state
 * through networkAvailable and the task's monitor, which lets uiEvent wake
 * blockOnNetworkConditions. onPostExecute turns the result code into listener callbacks and
 * events, and it calls the manager's onFinished in both branches.
 */
package com.obnomex.util.download;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.obnomex.events.EventPoster;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.ClientSettings;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.util.FileUtils;
import com.obnomex.util.TextUtil;
import com.obnomex.util.HttpClient;
import com.obnomex.util.NetworkMonitor;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.OkHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipDownloadTask extends AsyncTask<Void, Integer, Integer> implements Download, EventReceiver {

	/**
	 * Set only by pause(); stop() clears it, so the copy loop and the result handling can tell a
	 * pause from a stop.
	 */
	private boolean paused = false;
	private boolean queued = true;
	/**
	 * Once set, stop() returns at once, so extraction is never cancelled through stop().
	 */
	private AtomicBoolean unzipStarted = new AtomicBoolean(false);
	/**
	 * Written on the UI thread by onPreExecute and uiEvent and read by the worker thread; it
	 * starts false, so the worker waits until onPreExecute seeds it.
	 */
	private AtomicBoolean networkAvailable = new AtomicBoolean(false);

	private DlManager manager;
	private CacheEntry item;
	private ProgressListener listener;
	/**
	 * Progress runs from 0 to 1000: 0–900 is the download, 900–1000 is extraction.
	 */
	private int progress;
	/**
	 * Starts at -1 so that the first onProgressUpdate always delivers a value.
	 */
	protected int lastReportedProgress = -1;
	private long startTime;
	/**
	 * Used only for the size logged in onPostExecute; downloadedLength is set only when the
	 * download step completes.
	 */
	private long initialFileLength;
	private long downloadedLength;

	private WeakHashMap<ProgressListener, Void> listeners = new WeakHashMap<ProgressListener, Void>();
	/**
	 * A PpdDownloadListener is stored as its own value, and a WeakHashMap value that strongly
	 * references its key keeps that key alive; all other observers get a null value and can be
	 * dropped once nothing else references them.
	 */
	private WeakHashMap<DownloadObserver, Object> readyListeners = new WeakHashMap<DownloadObserver, Object>();

	ZipDownloadTask(DlManager manager, CacheEntry item, boolean queued) {
		this.manager = manager;
		this.item = item;
		this.queued = queued;

		// The entry's stored progress is scaled into the 900-wide download share.
		progress = item.scaledProgress(900);
	}

	/**
	 * Below fileRange it maps bytes into 0–900, e.g. 450 of 1000 gives 405; otherwise it adds
	 * compareRange/sizeContents times 50 (nested zips follow) or 100, e.g. 300 of 600 with nested
	 * zips gives 925. Calling with (1, 1, ...) forces the second branch.
	 */
	private int progressForDownload(long startRange, long fileRange, long compareRange, long sizeContents, boolean queuedContents) {
		if (startRange < fileRange) {
			return (int) (startRange * 900 / fileRange);
		}
		else {
			return (int) (900 + (compareRange * (queuedContents ? 50 : 100) / sizeContents));
		}
	}

	/**
	 * Maps nested-zip extraction into 950–1000, e.g. 20 of 40 bytes gives 975.
	 */
	private int progressForUnzip(long unzipped, long size) {
		return (int) (950 + (unzipped * 50 / size));
	}

	/**
	 * Canonical paths resolve ".." segments and symlinks; appending the separator keeps a sibling
	 * such as "/data/pack2" from matching the base "/data/pack".
	 */
	private static boolean isInsideDirectory(File dir, File test) throws IOException {
		final String base = dir.getCanonicalPath();
		final String path = test.getCanonicalPath();
		return path.equals(base) || path.startsWith(base + File.separator);
	}

	@Override
	public void addObserver(DownloadObserver observer) {
		if (observer == null)
			return;

		synchronized (readyListeners) {
			// Both branches store the observer as a key; only the value differs, and that decides
			// whether the map holds the observer strongly.
			if (observer instanceof PdfPPDService.PpdDownloadListener)
				readyListeners.put(observer, observer);
			else
				readyListeners.put(observer, null);
		}
	}

	@Override
	public int getProgress() {
		return progress;
	}

	/**
	 * Returns true when the entry is already running or a start was just attempted, and false when
	 * the task is cancelled or the network or storage is unavailable. In every branch except the
	 * last an event is posted so observers see the state.
	 */
	@Override
	public synchronized boolean isFinished() {
		if (isCancelled()) {
			EventPoster.post(item.getEventName(), item);
			return false;
		}
		if (item.getState() == 1) {
			EventPoster.post(item.getEventName(), item);
			return true;
		}

		if (manager.isNetworkAvailable() && DlManager.isExternalStorageMounted()) {
			if (queued) {
				if (DlManager.debug)
					Log.d("DlManager", "Start queued download of " + item.getVariant());
				// The task starts only if the manager's enqueue returns 0 and it has never run;
				// otherwise the entry is marked as state 2.
				if (manager.enqueue(item) == 0 && getStatus() == AsyncTask.Status.PENDING) {
					item.setState(1);
					// executeOnExecutor exists only from API 11, so older versions use execute.
					if (Build.VERSION.SDK_INT <= 10) {
						execute((Void)null);
					}
					else {
						executeOnExecutor(DlManager.executor, (Void)null);
					}
				}
				else {
					item.setState(2);
				}
			}
			else {
				if (DlManager.debug)
					Log.d("DlManager", "Start direct download of " + item.getVariant());
				// A direct start also registers the entry as the manager's active one; if the task
				// already ran and the entry is not running, it is paused (cancelled).
				if (getStatus() == AsyncTask.Status.PENDING) {
					item.setState(1);
					manager.setActive(item);
					execute((Void)null);
				}
				else if (item.getState() != 1) {
					pause();
				}
			}
			EventPoster.post(item.getEventName(), item);
			return true;
		}
		return false;
	}

	@Override
	public synchronized void setProgressListener(ProgressListener listener) {
		this.listener = listener;
	}

	@Override
	public CacheEntry getEntry() {
		return item;
	}

	@Override
	public int getMax() {
		return 1000;
	}

	/**
	 * On API 10 and lower it stops the task instead of waiting. Otherwise it waits on this monitor
	 * in 5-second slices until networkAvailable is true: uiEvent's notify wakes it early, and the
	 * timeout re-checks the flag. Any interruption, e.g. from cancel(true), lands in the catch
	 * outside the loop and ends the wait.
	 */
	protected synchronized void blockOnNetworkConditions() {
		if (Build.VERSION.SDK_INT <= 10) {
			if (!networkAvailable.get()) {
				stop();
			}
		}
		else {
			Log.e("DlManager", "blockOnNetworkConditions - enter");
			try {
				while (!networkAvailable.get()) {
					wait(5000L);
				}
			}
			catch (Throwable e) { }
			Log.e("DlManager", "blockOnNetworkConditions - exit");
		}
	}

	/**
	 * cancel(true) interrupts the worker thread; the copy loop sees isPaused or isCancelled and
	 * unwinds.
	 */
	public void pause() {
		paused = true;
		cancel(true);
	}

	@Override
	protected Integer doInBackground(Void... params) {
		// Waits for a usable network before touching the pack file.
		blockOnNetworkConditions();
		final int RANGE_PAGE_MULTIPLIER = 1024 * 128;
		final byte buffer[] = new byte[1024 * 128];
		final File f = item.getPackFile();
		InputStream in = null;
		FileOutputStream fout = null;
		// The bytes already on disk are the resume offset.
		long startRange = f.length();
		initialFileLength = startRange;

		startTime = System.currentTimeMillis();
		long sizeContents = item.getSize();
		// With an unknown size there is no way to tell whether a partial file is complete, so the
		// download restarts from zero.
		if (sizeContents == 0)
			startRange = 0;
		// Half a percent of the size, e.g. about 100 KB for 20 MB, is the byte count between
		// progress publishes; with an unknown size it is 0, so only the 333 ms limit throttles.
		final long nextBufferRangeFlushBorder = sizeContents * 5 / 1000;
		// Counts consecutive reconnects that gained 128 KiB or less.
		int zeroProgressRetryCount = 0;
		Response response = null;
		// Failure text is preset; the success paths overwrite it.
		item.setSubtitle("DOWNLOAD FAILED");

		// A pack file that already has the full size skips straight to extraction.
		if (startRange < sizeContents || sizeContents == 0) {
			String[] urls = item.getNames();
			if (urls == null)
				urls = new String[] { item.getVariant() };
			try {
				String url = item.getVariant();
				boolean skipDjb = false;
				// Each name is a candidate source: the first that yields a body stream ends the
				// loop; any exception is logged and the next name is tried.
				for (int i = 0; i < urls.length; ++i) {
					try {
						// selectName changes what getVariant returns, and writeInfo persists the
						// choice.
						item.selectName(i);
						url = item.getVariant();
						item.writeInfo();
						if (!f.exists())
							f.createNewFile();

						boolean locked = item.isLocked();
						if (locked) {
							url = url.replace("http://", "https://");
							final String deviceHash = ClientSettings.getInstance().getDeviceHash();
							final String userId = ClientSettings.getInstance().getUserId();
							final String local = ClientSettings.getInstance().getEmail();
							if (!url.contains("?"))
								url += "?UDID=" + deviceHash;
							else if (url.endsWith("?") || url.endsWith("&"))
								url += "UDID=" + deviceHash;
							else
								url += "&UDID=" + deviceHash;
							url += "&APPID=" + userId;
							url += "&SSOID=" + (local != null ? local : "");
							// skipDjb is set only after a locked entry got a status of 400 or
							// above, and adds one more flag to the retried URL.
							if (skipDjb) {
								url += "&AKAMAIFAILED=1";
							}
						}
						item.setTitle(url);
						final Request.Builder base = new Request.Builder().url(url);
						base.header("User-Agent", AppConfig.instance.buildUserAgent());
						// The Range header is sent only when resuming from a partial file.
						if (startRange <= 0) {
							if (DlManager.debug)
								Log.d("DlManager", "Starting download for:\n" + f.getParentFile().getName());
						}
						else {
							if (DlManager.debug)
								Log.d("DlManager", "Starting download with range from " + startRange + " for:\n" + f.getParentFile().getName());
							base.header("Range", "bytes=" + startRange + "-");
						}
						final Request req = base.build();
						final OkHttpClient client = HttpClient
								.getClient(AppConfig.instance.connectTimeout, AppConfig.instance.readTimeout);
						blockOnNetworkConditions();
						response = client.newCall(req).execute();
						final int responseStatus = response.code();
						// A 204 for a locked entry ends the loop with no stream, which yields -1
						// or -2 below.
						if (item.isLocked() && responseStatus == 204) {
							i = urls.length;
							continue;
						}
						if (responseStatus >= 400) {
							// For a locked entry the first failure steps i back, so the same name
							// is retried with skipDjb; the thrown exception is caught by the
							// loop's own catch.
							if (!skipDjb && item.isLocked()) {
								i = i - 1;
								skipDjb = true;
							}
							response.body().close();
							throw new Exception("Bad HTTP response-" + responseStatus + " " + response.message());
						}
						// A 200 answer to a range request carries the whole file, so writing starts over.
						if (startRange > 0 && responseStatus == 200) {
							startRange = 0;
						}
						// The final URL after any redirects is kept for reconnects.
						url = response.request().url().toString();
						if (sizeContents == 0) {
							// An unknown size is taken from Content-Length; when that is absent
							// (-1), a 10 MB guess keeps the progress math positive.
							sizeContents = response.body().contentLength();
						}
						if (sizeContents < 0) {
							sizeContents = 1024L * 1024L * 10; // guess 10MB
						}
						if (DlManager.debug)
							Log.d("DlManager", "ResponseStatus:" + response.code() + " " + response.message() + " for:\n" + f.getParentFile().getName());
						in = response.body().byteStream();
						if (in != null) {
							break;
						}
					}
					catch (Throwable th) {
						if (DlManager.debug)
							Log.e("DlManager", "Error in URL selecting loop(" + i + ")", th);
					}
				}
				// No name produced a stream; the result separates a lost network from other
				// failures.
				if (in == null) {
					if (!manager.isNetworkAvailable()) {
						return -2;
					}
					else {
						return -1;
					}
				}
				// Fetch response inputStream and store it into file
				publishProgress(progress = progressForDownload(startRange, sizeContents, 0, 1, false));
				long bytesRead = 0;
				long fileRange = startRange;
				long lastFlushedFileRange;
				long loopStartRange = 0;
				int len = 0;
				long lastWriteWithDelay = System.currentTimeMillis();
				EventPoster.post(item.getEventName(), item);
				// When resuming, the file is opened in append mode, so resumed bytes are added after
				// the existing bytes.
				fout = new FileOutputStream(f, startRange > 0);
				// Each pass copies until the stream ends; on an exception it reconnects with a
				// Range from fileRange and loops again.
				while (true) {
					if (DlManager.debug)
						Log.d("DlManager", "Start dl-loop with startRange:" + loopStartRange + " fileRange: " + fileRange);
					// Marks where this pass started, to measure how much it gained if it fails.
					lastFlushedFileRange = fileRange;
					try {
						len = in.read(buffer);
						// The loop ends when a read returns 0 or less, which is taken as end of
						// stream.
						while (len > 0) {
							fout.write(buffer, 0, len);
							fileRange += len;
							bytesRead += len;
							// Publishes after the byte threshold or at the exact end, but at most
							// every 333 ms.
							if ((bytesRead > nextBufferRangeFlushBorder || fileRange == sizeContents) && System.currentTimeMillis() - lastWriteWithDelay > 333) {
								lastWriteWithDelay = System.currentTimeMillis();
								publishProgress(progress = progressForDownload(fileRange, sizeContents, 0, 1, false));
								bytesRead = 0;
							}
							try {
								// The short sleep paces the copy and gives cancel(true) an
								// interruption point.
								Thread.sleep(5L);
							}
							catch (Exception e) {
							}
							if (isCancelled() || isPaused()) {
								throw new Exception();
							}
							if (!networkAvailable.get()) {
								throw new IOException("break on network conditions");
							}
							len = FileUtils.readFully(in, buffer);
						}
						break;
					}
					catch (Throwable th) {
						try {
							// Cancellation or pause is rethrown, so the handler below closes the
							// streams and the outer catch returns 1.
							if (isCancelled() || isPaused()) {
								throw new Exception();
							}
							boolean retry = false;
							// A pass that gained more than 128 KiB resets the counter and retries;
							// otherwise only three consecutive low-gain retries are allowed, so a
							// fourth failure with e.g. 10 KB gained is rethrown.
							if (fileRange - lastFlushedFileRange > RANGE_PAGE_MULTIPLIER) {
								zeroProgressRetryCount = 0;
								retry = true;
							}
							else if (zeroProgressRetryCount < 3) {
								zeroProgressRetryCount++;
								retry = true;
							}

							if (DlManager.debug)
								Log.e("DlManager", "Ex in dl-loop; retry=" + retry + " zeroProgressRetryCount=" + zeroProgressRetryCount, th);

							try {
								in.close();
							}
							catch (Exception ignore) {
							}
							in = null;
							if (!retry) {
								throw th;
							}

							// Polls connectivity every 2 s for up to two minutes, then waits 2 s
							// more before reconnecting either way.
							boolean connected = NetworkMonitor.getInstance().isConnected();
							long reconnectionStart = System.currentTimeMillis();
							while (!connected) {
								if (System.currentTimeMillis() - reconnectionStart >= 1000 * 60 * 2) {
									break;
								}
								if (DlManager.debug)
									Log.d("DlManager", "No network..");
								try {
									Thread.sleep(2000L);
								}
								catch (Throwable ex) {
								}
								connected = NetworkMonitor.getInstance().isConnected();
							}

							try {
								Thread.sleep(2000L);
							}
							catch (Throwable sl) {
							}
							int retryStatus = 0;
							response = null;
							// retryStatus stays 0 when the call throws, so reconnects repeat until
							// some status arrives or two minutes have passed since
							// reconnectionStart.
							while (true) {
								blockOnNetworkConditions();
								if (isCancelled())
									throw new IOException("cancelled");
								try {
									final Request.Builder base = new Request.Builder().url(url);
									base.header("User-Agent", AppConfig.instance.buildUserAgent());
									if (DlManager.debug)
										Log.d("DlManager", "Retry download after " + ((fileRange - lastFlushedFileRange) / RANGE_PAGE_MULTIPLIER)
												+ " min parts downloaded at last try, range: " + fileRange + " for:\n"
												+ f.getParentFile().getName() + "");
									base.header("Range", "bytes=" + fileRange + "-");
									final Request req = base.build();
									final OkHttpClient client = HttpClient
											.getClient(AppConfig.instance.connectTimeout, AppConfig.instance.readTimeout);
									response = client.newCall(req).execute();
									retryStatus = response.code();
								}
								catch (Throwable ex) {
									if (DlManager.debug)
										Log.e("DlManager", "Error reconnecting; time reconnecting=" + (System.currentTimeMillis() - reconnectionStart), ex);
									try {
										Thread.sleep(2000L);
									}
									catch (Throwable sl) {
									}
								}
								if (retryStatus < 100 && System.currentTimeMillis() - reconnectionStart < 1000 * 60 * 2) {
									continue;
								}
								// Any status below 400 is accepted. The new body is appended at
								// fileRange, or written from the start on a 200 answer.
								if (retryStatus < 400) {
									if (DlManager.debug)
										Log.d("DlManager", "Retry status:" + retryStatus + " " + response.message() + " for:\n" + f.getParentFile().getName());
									in = response.body().byteStream();
									if (retryStatus == 200 && fileRange > 0) {
										fout.close();
										fout = new FileOutputStream(f, false);
										fileRange = 0;
									}
									break;
								}
								throw new Exception("Bad HTTP response-" + retryStatus + " " + response.message());
							}
							// loopStartRange is only used in the debug log at the top of the next
							// pass.
							loopStartRange = lastFlushedFileRange;
						}
						catch (Throwable tt) {
							// Closes both streams and rethrows so the outer catch picks the result
							// code.
							try {
								fout.close();
							}
							catch (Exception ignore) {
							}
							try {
								in.close();
							}
							catch (Exception ignore) {
							}
							fout = null;
							in = null;
							throw tt;
						}
					}
				}
				try {
					fout.close();
				}
				catch (Exception ignore) {
				}
				try {
					in.close();
				}
				catch (Exception ignore) {
				}
				fout = null;
				in = null;
				// Recorded for the size logged in onPostExecute.
				downloadedLength = fileRange;
			}
			catch (Throwable th) {
				// result codes: 3 success, 1 cancelled, -1 failure, -2 no network, -3 SDCARD problem
				if (DlManager.debug)
					Log.e("DlManager", "Error downloading zip", th);

				item.release();

				// Cancellation is checked first, so a pause or stop returns 1 even if storage or
				// network also failed.
				if (this.isCancelled()) {
					return 1;
				}
				else if (!DlManager.isExternalStorageMounted()) {
					return -3;
				}
				else if (!manager.isNetworkAvailable()) {
					return -2;
				}
				else {
					return -1;
				}
			}
			finally {
				// close on a null stream throws NullPointerException, which the empty catch
				// absorbs.
				try {
					fout.close();
				}
				catch (Exception ignore) {
				}
				try {
					in.close();
				}
				catch (Exception ignore) {
				}
			}
		}

		// UnZip step
		item.setSubtitle("OPEN ZIP FILE");
		
		// From here on stop() has no effect.
		unzipStarted.set(true);

		// Names of nested archives, extracted in a second step.
		final Vector<String> zips = new Vector<String>(5);
		long totalSize = 0;
		long unzipped = 0;
		ZipFile zipfile;
		try {
			zipfile = new ZipFile(f);
			Enumeration<? extends ZipEntry> entries = zipfile.entries();
			item.setSubtitle("UNZIP FILE");

			// First pass: creates directories after the containment check, sums file sizes for
			// progress and collects nested .zip names.
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (entry.isDirectory()) {
					File test = new File(item.getDirectory(), entry.getName());
					if (!isInsideDirectory(item.getDirectory(), test))
						throw new SecurityException("zt");
					if (!test.isDirectory())
						test.mkdirs();
				}
				else {
					if (entry.getName().endsWith(".zip")) {
						zips.add(entry.getName());
					}

					totalSize += entry.getSize();
				}
			}
			
			// Second pass writes each file, reusing the download buffer.
			entries = zipfile.entries();
			byte[] data = buffer;
			int count;
			long lastProgressPublish = 0;
			// Cancellation is checked between entries and inside the copy; a mid-entry cancel
			// leaves that file partly written.
			while (entries.hasMoreElements() && !isCancelled()) {
				ZipEntry entry = entries.nextElement();
				if (entry.isDirectory()) {
					continue;
				}

				File test = new File(item.getDirectory(), entry.getName());

				if (!isInsideDirectory(item.getDirectory(), test))
					throw new SecurityException("zt");

				// Parent directories are created because a file entry can appear without its
				// directory entry.
				if (!test.getParentFile().isDirectory()) {
					File dir = test.getParentFile();
					dir.mkdirs();
				}

				fout = new FileOutputStream(test);
				in = zipfile.getInputStream(entry);
				count = in.read(data);
				while (count > 0) {
					if (isCancelled()) {
						break;
					}
					fout.write(data, 0, count);
					unzipped += count;
					// The (1, 1) arguments force the extraction branch: a share of 50 when nested
					// zips follow, otherwise 100.
					progress = progressForDownload(1, 1, unzipped, totalSize, !zips.isEmpty());
					if (System.currentTimeMillis() - lastProgressPublish > 100) {
						publishProgress(progress);
						lastProgressPublish = System.currentTimeMillis();
					}
					count = in.read(data);
				}

				fout.close();
			}

			zipfile.close();

			// All nested archives are opened first so their sizes can be summed before any
			// extraction.
			if (!zips.isEmpty()) {
				// Second Unzip step
				final Vector<ZipFile> subZips = new Vector<ZipFile>(5);
				File subFile;
				totalSize = 0;
				unzipped = 0;
				for (String zipName : zips) {
					subFile = new File(item.getDirectory(), zipName);
					final ZipFile subZip = new ZipFile(subFile);
					subZips.add(subZip);
					entries = subZip.entries();

					while (entries.hasMoreElements()) {
						ZipEntry entry = entries.nextElement();
						if (entry.isDirectory()) {
							File test = new File(item.getDirectory(), entry.getName());

							if (!isInsideDirectory(item.getDirectory(), test))
								throw new SecurityException("zt");

							if (!test.isDirectory())
								test.mkdirs();
						}
						else {
							totalSize += entry.getSize();
						}
					}
				}

				for (ZipFile aTemp : subZips) {
					entries = aTemp.entries();
					while (entries.hasMoreElements() && !isCancelled()) {
						ZipEntry entry = entries.nextElement();
						if (entry.isDirectory()) {
							continue;
						}

						File test = new File(item.getDirectory(), entry.getName());

						if (!isInsideDirectory(item.getDirectory(), test))
							throw new SecurityException("zt");

						if (!test.getParentFile().isDirectory()) {
							File dir = test.getParentFile();
							dir.mkdirs();
						}

						fout = new FileOutputStream(test);
						in = aTemp.getInputStream(entry);
						count = in.read(data);
						while (count > 0 && !isCancelled()) {
							fout.write(data, 0, count);
							unzipped += count;
							progress = progressForUnzip(unzipped, totalSize);
							if (System.currentTimeMillis() - lastProgressPublish > 100) {
								publishProgress(progress);
								lastProgressPublish = System.currentTimeMillis();
							}
							count = in.read(data);
						}

						fout.close();
						// A zip inside a nested archive is unpacked into a sibling directory with
						// dots replaced by underscores, e.g. "maps.zip" into "maps_zip".
						if (test.getName().endsWith(".zip"))
							FileUtils.unzip(test, new File(item.getDirectory(), test.getName().replace('.','_')), true);
					}

					aTemp.close();
				}

				// Nested archives are deleted once extracted.
				for (String zipName : zips) {
					subFile = new File(item.getDirectory(), zipName);
					subFile.delete();
				}
			}

			// On success the pack file is deleted and 3 returned; a cancelled extraction keeps it
			// and returns 1.
			if (!isCancelled()) {
				f.delete();
				item.setSubtitle(null);
				return 3;
			}

			return 1;
		}
		catch (Throwable th) {
			// When storage is unmounted the files are left alone; any other failure deletes the
			// pack file's whole parent directory.
			if (isCancelled()) {
				return 1;
			}
			else if (!DlManager.isExternalStorageMounted()) {
				if (DlManager.debug)
					Log.e("DlManager", "Error unpacking zip ( SDCARD problem )", th);
				return -3;
			}
			else {
				if (DlManager.debug)
					Log.e("DlManager", "Error unpacking zip", th);
				try {
					DlManager.deleteRecursive(f.getParentFile());
				} catch (Throwable th2) {

				}
				return -1;
			}
		}
	}

	public boolean isPaused() {
		return paused;
	}

	@Override
	protected void onPostExecute(Integer resultCode) {
		// Counts only bytes added in this run, not those already on disk.
		long fileSizeDownloaded = downloadedLength - initialFileLength;
		long time = System.currentTimeMillis() - startTime;
		Log.i("DlManager", TextUtil.formatSize(fileSizeDownloaded) + " downloaded(" + (resultCode >= 0 ? "COMPLETE" : "INCOMPLETE") + ") in " + time + "ms");

		if (resultCode < 0) {
			if (listener != null) {
				listener.onStep(this, resultCode);
			}
			synchronized (listeners) {
				final List<ProgressListener> clone = new ArrayList<ProgressListener>();
				for (ProgressListener obj : listeners.keySet()) {
					clone.add(obj);
				}
				for (ProgressListener observer : clone) {
					observer.onStep(this, resultCode);
				}
			}
			EventPoster.post(item.getEventName(), item);
			EventPoster.post("evZipDirDlError", item);
		}
		else {
			item.setSubtitle(null);
			item.setState(3);
			if (listener != null) {
				listener.onProgress(this, progress, 1000);
			}
			synchronized (listeners) {
				final List<ProgressListener> clone = new ArrayList<ProgressListener>();
				for (ProgressListener obj : listeners.keySet()) {
					clone.add(obj);
				}
				for (ProgressListener observer : clone) {
					observer.onProgress(this, progress, 1000);
				}
			}

			synchronized (readyListeners) {
				final List<DownloadObserver> clone = new ArrayList<DownloadObserver>();
				for (DownloadObserver obj : readyListeners.keySet()) {
					clone.add(obj);
				}
				for (DownloadObserver observer : clone) {
					observer.onStateChanged(this);
				}
			}

			EventPoster.post(item.getEventName(), item);
			EventPoster.post("evZipDirReady", item);
		}
		manager.onFinished(this);
	}

	@Override
	protected synchronized void onProgressUpdate(Integer... values) {
		final int progress = values.length > 0 ? values[0] : 0;
		if (this.progress == lastReportedProgress) {
			return;
		}
		lastReportedProgress = this.progress;
		if (listener != null) {
			listener.onProgress(this, this.progress, 1000);
		}
		synchronized (listeners) {
			final List<ProgressListener> clone = new ArrayList<ProgressListener>();
			for (ProgressListener obj : listeners.keySet()) {
				clone.add(obj);
			}
			for (ProgressListener observer : clone) {
				observer.onProgress(this, this.progress, 1000);
			}
		}
		EventPoster.post(item.getEventName(), item);
	}

	@Override
	protected void onPreExecute() {
		EventPoster.register("evNetworkMonitorStatusUpdate", this);
		networkAvailable.set(NetworkMonitor.getInstance().isAvailable());
		if (listener != null) {
			listener.onProgress(this, progress, 1000);
		}
		synchronized (listeners) {
			final List<ProgressListener> clone = new ArrayList<ProgressListener>();
			for (ProgressListener obj : listeners.keySet()) {
				clone.add(obj);
			}
			for (ProgressListener observer : clone) {
				observer.onProgress(this, progress, 1000);
			}
		}
	}

	@Override
	public void stop() {
		if (unzipStarted.get()) return;
		paused = false;
		cancel(true);
		item.setState(0);
		EventPoster.post(item.getEventName(), item);
		manager.onFinished(this);
	}

	@Override
	public boolean uiEvent(String event, Object param) {
		if (getStatus() == AsyncTask.Status.FINISHED)
			return false;

		if (event.equals("evNetworkMonitorStatusUpdate")) {
			boolean before = networkAvailable.get();
			boolean available = NetworkMonitor.getInstance().isAvailable();
			networkAvailable.set(available);
			Log.e("DlManager", "ZipDownload - new network state proper for download: " + available);
			if (!before && available) {
				synchronized (this) {
					notify();
				}
			}
			return true;
		}
		return false;
	}
}
