/*
 * Collects analytics events in a local store and uploads them in batches to a configured URL.
 * Builder.start creates the single EventTracker, whose constructor wires up the messenger, session
 * tracker, event store and send schedule. trackEvent builds a JSON event, and dispatchEvent either
 * stores it and asks scheduleSend for an upload or forwards it as a "sendEventMultiprocess"
 * message. Uploads run on one scheduler thread: sendEventsNow posts a form with device data,
 * global params and a batch of events, then reports the outcome to the store. Tracking and sending
 * return early while TrackingManager reports tracking disabled.
 */
package app.analytics;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.app.NotificationManagerCompat;

import com.obnomex.p4p.AppConstants;

import pay.res.HttpSetup;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventTracker implements ProcessMessenger.MessageListener, TrackingManager.Listener {
	public final static String TAG = "e";

	/**
	 * 240 * 60 = 14400 seconds, or four hours; secondsPerDay below is 86400.
	 */
	public static int sessionTimeoutSeconds = 240 * 60;
	public static int secondsPerDay = 24 * 3600;
	public static int MILLIS_PER_SECOND = 1000;	
	/**
	 * All three values are in milliseconds (60 000 ms = 60 s) and are applied in buildHttpClient.
	 */
	public static int connectTimeout = 60 * 1000, readTimeout = 60 * 1000, writeTimeout = 60 * 1000;
	public final static MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

	/**
	 * Set by init from Builder.start, or to a tracker without config on old SDK levels. It is null
	 * until then, so callers of getInstance need a started Builder first.
	 */
	protected static EventTracker instance = null;

	/**
	 * A single thread, so send tasks and session-end tasks run one at a time, in submission or due
	 * order.
	 */
	protected ScheduledExecutorService scheduler;

	protected ProcessMessenger processMessenger;

	/**
	 * Filled by Options.putParams before each send and serialized as the "cp" form field.
	 */
	protected Map<String, Object> globalParams = new HashMap<String, Object>();
	protected Builder config;

	protected OkHttpClient httpClient;
	protected EventStore eventStore;
	protected SessionTracker sessionTracker;
	protected SendSchedule sendSchedule;
	/**
	 * Epoch seconds of the last send attempt. It starts at 0, so the first scheduleSend sees a
	 * huge elapsed time and sends at once.
	 */
	protected long lastSendTime;

	public static EventTracker getInstance() {
		return instance;
	}

	protected EventTracker() {
		this.config = null;
	}

	/**
	 * Order matters here. ProcessMessenger must exist before SessionTracker, whose constructor
	 * registers on tracker.processMessenger and reads config.application.
	 * TrackingManager.getInstance must also be non-null, which the Builder constructor ensures.
	 */
	protected EventTracker(Builder config) {
		this.config = config;

		this.scheduler = Executors.newSingleThreadScheduledExecutor();

		this.processMessenger = new ProcessMessenger(this);
		this.processMessenger.addListener(this);

		this.sessionTracker = new SessionTracker(this);
		this.eventStore = new EventStore(this);
		this.sendSchedule = new SendSchedule(this);

		TrackingManager.getInstance().addListener(this);
	}

	protected static void init(Builder config) {
		instance = new EventTracker(config);
	}

	public static Builder createConfig(Application application, Options options, boolean production) {
		return new Builder(application, options, production);
	}

	/**
	 * True when a marker file named after the package exists in the app's external files dir. Any
	 * failure, including an unset instance or config, yields false.
	 */
	public static boolean isTesterDevice() {
		try {
			File externalFilesDir = instance.config.application.getExternalFilesDir(null);
			File file = new File(externalFilesDir, "is_p4plife_tester_" + instance.config.application.getPackageName());
			return file.exists();
		} catch (Throwable e) {
		}
		return false;
	}

	@Override
	public boolean onMessage(String command, String data) {
		if (command.equals("sendEventMultiprocess")) {
			if (this.config.singleProcess) {
				try {
					JSONObject event = new JSONObject(data);
					this.eventStore.addEvent(event);
					this.scheduleSend(false);
				} catch (Throwable e) {
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Computes wait as the interval minus the seconds since the last send. Example: with interval
	 * 300 and the last send 120 s ago, wait is 180 and sendEventsNow is scheduled 180 s out. Force
	 * or wait ≤ 0 runs it at once. sendEventsNow rechecks the timing, so a surplus task does
	 * nothing if another send happened meanwhile.
	 */
	public void scheduleSend(final boolean force) {
		if (TrackingManager.getInstance().isTrackingDisabled()) return;
		if (this.sendSchedule == null) return;
		if (!this.sendSchedule.isEnabled()) return;
		if (!this.sendSchedule.isReady()) return;

		long now = nowSeconds();
		long elapsed = now - getLastSendTime();
		long wait = this.sendSchedule.getIntervalSeconds() - elapsed;

		if (force || wait <= 0) {
			this.scheduler.execute(new Runnable() {
				@Override
				public void run() {
					EventTracker.this.sendEventsNow(force);
				}
			});
		} else {
			this.scheduler.schedule(new Runnable() {
				@Override
				public void run() {
					EventTracker.this.sendEventsNow(force);
				}
			}, wait, TimeUnit.SECONDS);
		}
	}

	public String getCarrierCode() {
		// Concatenates the mobile country and network codes as decimal strings, e.g. mcc 310 and
		// mnc 260 give "310260".
		Configuration config = this.config.application.getResources().getConfiguration();
		return Integer.toString(config.mcc) + Integer.toString(config.mnc);
	}

	public String getLanguageCode() {
		return Locale.getDefault().getLanguage();
	}


	public String getPushEnabled() {
		boolean enabled = NotificationManagerCompat.from(this.config.application).areNotificationsEnabled();
		return enabled ? "1" : "0";
	}

	/**
	 * Built once and cached, so timeout fields changed afterwards have no effect.
	 * HttpSetup.configure gets the builder last, just before build.
	 */
	OkHttpClient buildHttpClient() {
		if (this.httpClient != null) return this.httpClient;

		OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
		builder.connectTimeout(EventTracker.connectTimeout, TimeUnit.MILLISECONDS);
		builder.readTimeout(EventTracker.readTimeout, TimeUnit.MILLISECONDS);
		builder.writeTimeout(EventTracker.writeTimeout, TimeUnit.MILLISECONDS);
		HttpSetup.configure(builder);
		this.httpClient = builder.build();
		return this.httpClient;
	}

	/**
	 * firstInstallTime is in milliseconds, and dividing by 1000 gives epoch seconds to match
	 * nowSeconds. Returns -1 on failure, in which case sendEventsNow omits install_date.
	 */
	public long getInstallDate() {
		try {
			PackageInfo packageInfo = this.config.application.getPackageManager().getPackageInfo(this.config.application.getPackageName(), 0);
			long install_date = packageInfo.firstInstallTime / 1000L;
			return install_date;
		} catch (Throwable e) {
		}
		return -1;
	}

	/**
	 * Synchronized because scheduleSend reads this on whatever thread calls it, while
	 * sendEventsNow writes it on the scheduler thread.
	 */
	protected synchronized long getLastSendTime() {
		return this.lastSendTime;
	}

	protected synchronized void updateLastSendTime() {
		this.lastSendTime = nowSeconds();
	}

	final public void trackSimpleEvent(String category) {
		// A bare null argument reaches trackEvent as a null params array, so no p-keys are added.
		this.trackEvent(category, null);
	}

	/**
	 * Events carry t (epoch seconds), c (category), n (network type) and p1..p11 for params by
	 * position. A null param leaves its key out but keeps later positions: trackEvent("x", null,
	 * 5) yields p2="5" and no p1. More than 11 params throws before the try block, so the caller
	 * sees the exception; later failures are only logged.
	 */
	public void trackEvent(String category, Object... params) {
		if (TrackingManager.getInstance().isTrackingDisabled()) {
			return;	
		}
		if (this.config == null) {
			this.logInfo("NOT INITIALIZED -> dropping event: " + category);
			return;
		}
		if (params != null && params.length > paramKeys.length) {
			throw new IllegalArgumentException("MAX_PARAM_NUMBER exceeded ( " + params.length + " )");
		}
		try {
			JSONObject event = new JSONObject();
			event.put("t", Long.toString(nowSeconds()));
			event.put("c", category);
			event.put("n", Integer.toString(getNetworkType()));

			if (params != null) {
				for (int paramIndex = 0; paramIndex < params.length; paramIndex++) {
					if (params[paramIndex] != null) {
						event.put(paramKeys[paramIndex], params[paramIndex].toString());
					}
				}
			}
			logInfo("trackEvent: " + event);
			this.dispatchEvent(event);
		} catch (Throwable e) {
			this.logError("trackEvent", e);
		}
	}

	/**
	 * Returns 0 when disconnected or on error, 2 for mobile, 3 for Wi-Fi and 1 for any other
	 * connected type.
	 */
	public int getNetworkType() {
		try {
			ConnectivityManager cm = (ConnectivityManager) this.config.application.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			if (activeNetwork != null && activeNetwork.isConnected()) {
				if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
					return 2;
				} else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
					return 3;
				}
				return 1;
			}
		} catch (Throwable e) {
			this.logError("getNetworkType", e);
		}
		return 0;
	}

	/**
	 * Epoch seconds, used for event times, last-send bookkeeping and the form's time field.
	 */
	public long nowSeconds() {
		return System.currentTimeMillis() / 1000L;
	}

	byte[] getXorKey() {
		// placeholder key
		return new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
	}

	/**
	 * Logs only when a config exists with debug set, so a tracker without config logs nothing.
	 */
	public void logInfo(String message) {
		if (this.config != null && this.config.debug) {
			Log.i(TAG, message);
		}
	}

	public void logError(String message, Throwable e) {
		if (this.config != null && this.config.debug) {
			Log.e(TAG, message, e);
		}
	}

	// XOR stream whose key is re-mixed with the last encrypted byte after each full key length
	InputStream openDecryptingStream(File file) throws FileNotFoundException {
		// The key is copied so mixing never alters getXorKey's array, and each stream starts from
		// the same key. Each byte is decoded as key[index] XOR the stored byte. Example with a
		// 2-byte key {0x0F, 0x30}: stored bytes 0x4E, 0x72 decode to 0x41, 0x42, after which the
		// key becomes {0x7D, 0x42}.
		final byte[] xorKey = getXorKey();
		final FileInputStream fileIn = new FileInputStream(file);
		final BufferedInputStream buffered = new BufferedInputStream(fileIn);
		final byte[] key = new byte[xorKey.length];
		System.arraycopy(xorKey, 0, key, 0, xorKey.length);

		InputStream s = new InputStream() {
			int index = 0;

			@Override
			public int read() throws IOException {
				int b = buffered.read();
				// The -1 returned at end of stream passes through unchanged, and index and key do
				// not advance.
				if (b >= 0) {
					// The raw stored byte is kept for key mixing, matching the encrypted byte the
					// writer mixes in, so reader and writer keys stay in step.
					int buffer = b;
					b = ((key[index] ^ b));
					// key[index] is a signed byte and sign-extends, so the XOR can be negative.
					// Masking keeps the result in 0..255 so it is never mistaken for -1, end of
					// stream.
					b &= 0xFF;
					index += 1;
					if (index >= key.length) {
						index = 0;
						for (int keyIndex = 0; keyIndex < key.length; keyIndex++) {
							key[keyIndex] = (byte) (key[keyIndex] ^ buffer);
							key[keyIndex] &= 0xFF;
						}
					}
				}
				return b;
			}

			@Override
			public void close() throws IOException {
				fileIn.close();
			}
		};
		return s;
	}

	/**
	 * Mirrors openDecryptingStream: each output byte is key[index] XOR the input byte.
	 * FileOutputStream truncates an existing file, so every stream rewrites the whole file from a
	 * fresh key copy, and a reader must decode from the file's start.
	 */
	OutputStream openEncryptingStream(File file) throws IOException {
		final byte[] xorKey = getXorKey();
		if (!file.exists()) {
			file.createNewFile();
		}
		if (file.canWrite() == false) {		
		}
		final FileOutputStream fileOut = new FileOutputStream(file);
		final BufferedOutputStream buffered = new BufferedOutputStream(fileOut);
		final byte[] key = new byte[xorKey.length];
		System.arraycopy(xorKey, 0, key, 0, xorKey.length);

		OutputStream s = new OutputStream() {
			int index = 0;

			@Override
			public void write(int in) throws IOException {
				byte b = (byte) (in & 0xFF);
				byte encrypt = (byte) (((key[index]) ^ b) & 0xFF);
				buffered.write(encrypt);
				index += 1;
				if (index >= key.length) {
					index = 0;
					for (int keyIndex = 0; keyIndex < key.length; keyIndex++) {
						key[keyIndex] = (byte) (key[keyIndex] ^ encrypt);
						key[keyIndex] &= 0xFF;
					}
				}
			}

			@Override
			public void flush() throws IOException {
				buffered.flush();
			}

			@Override
			public void close() throws IOException {
				buffered.flush();
				buffered.close();
				fileOut.close();
			}
		};
		return s;
	}

	/**
	 * In single-process mode the event goes straight to the store. Otherwise it is sent as a
	 * "sendEventMultiprocess" message, which onMessage stores only where config.singleProcess is
	 * true.
	 */
	protected void dispatchEvent(JSONObject event) {
		if (this.config.singleProcess) {
			if (TrackingManager.getInstance().isTrackingDisabled()) {
				return;
			}
			this.eventStore.addEvent(event);
			this.scheduleSend(false);
		} else {
			this.processMessenger.send("sendEventMultiprocess", event.toString());
		}
	}

	/**
	 * Rechecks the gates and the interval because it may run long after scheduleSend queued it. An
	 * empty batch, an exception or a status other than "ok" all report false to the store. Success
	 * schedules another non-forced send, so remaining events follow after the interval.
	 */
	protected void sendEventsNow(final boolean force) {
		if (TrackingManager.getInstance().isTrackingDisabled()) return;
		if (this.sendSchedule == null) return;
		if (!this.sendSchedule.isEnabled()) return;
		if (!this.sendSchedule.isReady()) return;

		try {
			long now = nowSeconds();
			long elapsed = now - getLastSendTime();
			long wait = this.sendSchedule.getIntervalSeconds() - elapsed;

			if (!force && wait > 0) {
				logInfo("sendEventsImpl needs to wait " + wait + " seconds..");
				return;
			}
			final String udid = this.config.options.getUdid();
			// Lets the app refresh the shared globalParams map before it is serialized as cp
			// below.
			this.config.options.putParams(this.globalParams);
			logInfo("sendEventsImpl( force=" + force + " ) attempt to send..");

			// Updated before the batch is read, so scheduleSend calls made during this upload
			// compute a fresh wait instead of stacking immediate sends.
			this.updateLastSendTime();

			final JSONArray eventsJson = this.eventStore.getEvents(this.sendSchedule.getBatchSize());
			if (eventsJson.length() == 0) {
				logInfo(" -> nothing to send..");
				this.eventStore.onSendResult(false);
				return;
			}

			final OkHttpClient httpClient = buildHttpClient();
			final Request.Builder builder = new Request.Builder();
			builder.url(this.sendSchedule.getUrl());

			if (this.config.userAgent != null) {
				builder.header("User-Agent", this.config.userAgent);
			}

			final FormBody.Builder formBuilder = new FormBody.Builder();
			formBuilder.add("udid", udid);
			formBuilder.add("application_id", this.config.appId);
			formBuilder.add("pkg", this.config.packageName);
			formBuilder.add("libv", "android-1");
			formBuilder.add("os", Build.VERSION.RELEASE);
			formBuilder.add("sys", "Android");
			formBuilder.add("app", this.config.appVersion);
			formBuilder.add("dev", this.config.deviceInfo);
			formBuilder.add("lang", getLanguageCode());
			formBuilder.add("car", getCarrierCode());
			formBuilder.add("time", Long.toString(nowSeconds()));
			formBuilder.add("push", getPushEnabled());

			long install_date = getInstallDate();
			if (install_date > -1) {
				formBuilder.add("install_date", Long.toString(install_date));
			}

			// cp holds every non-null global param as a string. The tester key is set to "1" on
			// tester devices and removed otherwise, overriding any tester value the app supplied.
			JSONObject cp = new JSONObject();
			for (String key : globalParams.keySet()) {
				Object value = globalParams.get(key);
				if (value != null) {
					cp.put(key, value.toString());
				}
			}
			if (EventTracker.isTesterDevice()) {
				cp.put("tester", "1");
			} else {
				cp.remove("tester");	
			}
			formBuilder.add("cp", cp.toString());
			formBuilder.add("ev", eventsJson.toString());

			final Request request = builder.post(formBuilder.build()).build();
			final Response response = httpClient.newCall(request).execute();
			response.code();

			response.headers().getDate("Last-Modified");
			String str = response.body().string();
			JSONObject read = new JSONObject(str);
			// A missing status counts as "error", and only "ok" in any letter case counts as
			// success. A non-JSON body throws and lands in the catch as a failure.
			String status = read.optString("status", "error");
			boolean success = status.equalsIgnoreCase("ok");

			this.eventStore.onSendResult(success);
			if (success) {
				this.scheduleSend(false);
			}
		} catch (Throwable e) {
			this.logError("sendEventsImpl", e);
			this.eventStore.onSendResult(false);
		}
	}

	/**
	 * Eleven keys, so trackEvent accepts at most 11 params, each mapped by position.
	 */
	private final static String[] paramKeys = new String[] { "p1", "p2", "p3", "p4", "p5", "p6", "p7", "p8", "p9", "p10", "p11" };

	/**
	 * Collects settings until start. The setters are ignored once started, and start hands this
	 * Builder to the tracker as its config.
	 */
	public static class Builder {

		protected Options options;
		protected Application application;
		protected String appId = null;
		protected String packageName = null;
		protected String appVersion = null;
		protected String deviceInfo = null;
		/**
		 * Cache for getDeviceInfo, so screen metrics are read once per Builder.
		 */
		protected String deviceInfoCache = null;
		protected File eventsFile, configFile;
		protected String baseUrl;
		protected String userAgent;
		protected boolean debug = false;

		protected boolean singleProcess = true;
		protected boolean started = false;
		protected boolean production;

		/**
		 * Format is manufacturer;model;SxL;dpi, built from getScreenSize, e.g. a screen of 411x891
		 * dp at 420 dpi ends in ";411x891;420".
		 */
		public String getDeviceInfo() {
			if (this.deviceInfoCache == null) {
				String manufacturer = Build.MANUFACTURER;
				String model = Build.MODEL;
				int[] screenSize = getScreenSize();
				this.deviceInfoCache = manufacturer + ";" + model + ";" + screenSize[0] + "x" + screenSize[1] + ";" + screenSize[2];
			}
			return this.deviceInfoCache;
		}

		/**
		 * Returns {short side in dp, long side in dp, densityDpi}, using real metrics on API 17+.
		 * Pixels are divided by density and rounded: 1080x2340 px at density 2.625 gives 411 and
		 * 891 dp, short side first regardless of rotation. On any failure the array stays {0, 0,
		 * 0}.
		 */
		public int[] getScreenSize() {
            int[] res = new int[3];
            try {
                final WindowManager wm = (WindowManager) this.application.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    display.getRealMetrics(metrics);
                }

                DisplayMetrics displayMetrics = this.application.getResources().getDisplayMetrics();
                float dY = displayMetrics.density;


                int height = Math.round(metrics.heightPixels / dY);
                int width = Math.round(metrics.widthPixels / dY);

                int screenHeightPx;
                int screenWidthPx;

                int dpi = metrics.densityDpi;
                if (width > height) {
                    screenHeightPx = height;
                    screenWidthPx = width;
                } else {
                    screenHeightPx = width;
                    screenWidthPx = height;
                }
                res[0] = screenHeightPx;
                res[1] = screenWidthPx;
                res[2] = dpi;
            } catch (Throwable e) {
            }
            return res;
        }

		/**
		 * Ensures TrackingManager exists, since the EventTracker constructor registers with it.
		 * Production and staging use different event and config file names, so their data stay
		 * apart.
		 */
		protected Builder(Application context, Options options, boolean production) {
			this.application = context;
			if (TrackingManager.getInstance() == null) {
				TrackingManager.init(context);
			}
			this.options = options;
			this.eventsFile = new File(context.getFilesDir(), production ? "p4plife.anq" : "p4plife-sta.anq");
			this.configFile = new File(context.getFilesDir(), production ? "p4plife.anc" : "p4plife-sta.anc");
			this.userAgent = null;
			this.production = production;
		}

		public Builder setAppId(String appId) {
			if (this.started) return this;
			this.appId = appId;
			return this;
		}

		public Builder setDebug(boolean debug) {
			if (this.started) return this;
			this.debug = debug;
			return this;
		}

		public Builder disableMultiprocess() {
			if (this.started) return this;
			this.singleProcess = true;
			return this;
		}

		/**
		 * Runs once and fills defaults. appId and packageName come from the app package, and
		 * baseUrl is the chosen endpoint plus appId plus ".config.json". appVersion is
		 * versionName(versionCode), or "0.0.0(0)" on failure. Below API 15 the instance gets no
		 * config, so trackEvent drops every event.
		 */
		public void start() {
			if (this.started) return;
			this.started = true;
			if (AppConstants.endpoints == null) {
				AppConstants.init();
			}

			this.baseUrl = this.production ? AppConstants.endpoints.production : AppConstants.endpoints.staging;
			if (this.packageName == null) {
				this.packageName = this.application.getPackageName();
			}
			if (this.appId == null) {
				this.appId = this.application.getPackageName();
			}

			this.baseUrl += this.appId + ".config.json";

			if (this.appVersion == null) {
				this.appVersion = "0.0.0(0)";
				try {
					PackageInfo packageInfo = this.application.getPackageManager().getPackageInfo(this.application.getPackageName(), 0);
					this.appVersion = packageInfo.versionName + "(" + packageInfo.versionCode + ")";
				} catch (Throwable e) {
				}
			}

			if (this.deviceInfo == null) {
				this.deviceInfo = getDeviceInfo();
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				EventTracker.init(this);
			} else {
				EventTracker.instance = new EventTracker();
			}

		}

	}

	
	
	/**
	 * What the app supplies to the tracker: the device id sent as "udid" and the custom params
	 * ("cp") put into the global params before each send.
	 */
	public interface Options {
		String getUdid();

		void putParams(Map<String, Object> params);
	}
}
