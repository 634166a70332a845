/*
 * Collects app, device, locale and account values from the App singleton, ClientSettings and
 * AppConfig and adds them to outgoing requests. appendAppParams writes them as URI query
 * parameters, adding each only when the URI lacks that name, while putAppParams writes the same
 * keys into a map and overwrites existing entries. Both read every value first and swallow any
 * failure, so the result holds whatever was added before the error. The user agent, device string
 * and version code are computed once and then served from fields.
 */
package com.obnomex.p4p;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import app.analytics.TrackingManager;

import java.util.Locale;
import java.util.Map;

public class AppInfo implements TrackingManager.Listener {
	/**
	 * Built lazily by getUserAgent; volatile so a string set on one thread is seen by others, and
	 * two threads racing on the first call each build one, with the later write kept.
	 */
	protected volatile String cachedUserAgent;
	protected volatile String cachedDeviceInfo;

	AppInfo() {

	}

	public String getSessionId() {
		return ClientSettings.getInstance().getUserId();
	}

	public String getAppPackageName() {
		return App.getInstance().getPackageName();
	}

	public String getAppKey() {
		return AppConfig.instance.appVersionName;
	}

	/**
	 * -1 means not yet read; a failed lookup leaves it at -1, so the next call tries again.
	 */
	protected int versionCode = -1;

	public int getVersionCode() {
		try {
			if (versionCode >= 0) {
				return versionCode;
			}
			versionCode = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), PackageManager.GET_META_DATA).versionCode;
		} catch (Throwable t) {
			//do nothing return -1
		}
		return versionCode;
	}

	public String getMccMnc() {
		Configuration config = App.getInstance().getResources().getConfiguration();
		// Joins the two codes as unpadded decimals, so mcc 123 with mnc 4 gives "1234"; when the
		// configuration holds no codes both are 0 and the result is "00".
		return Integer.toString(config.mcc) + Integer.toString(config.mnc);
	}

	public String getCountryCode() {
		return getLocale().getCountry();
	}

	public String getLanguageCode() {
		return getLocale().getLanguage();
	}

	public Locale getLocale() {
		return Locale.getDefault();
	}

	public String getDeviceModelInfo() {
		if (cachedDeviceInfo == null) {
			String manuf = android.os.Build.MANUFACTURER;
			String model = android.os.Build.MODEL;
			int[] info = getScreenSizeDp();
			// Format is manufacturer;model;shorter x longer dp;densityDpi, e.g. a 360x640 dp
			// screen at 480 dpi ends in "360x640;480". If the screen lookup failed the tail reads
			// "0x0;0", and that value stays cached.
			cachedDeviceInfo = manuf + ";" + model + ";" + info[0] + "x" + info[1] + ";" + info[2];
		}
		return cachedDeviceInfo;
	}

	public int[] getScreenSizeDp() {
		// Slots: shorter side in dp, longer side in dp, density dpi; a failure leaves the unfilled
		// slots at 0.
		int[] info = new int[3];
		try {
			Display display = ((WindowManager) App.getInstance().getSystemService(App.WINDOW_SERVICE)).getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
            if (Build.VERSION.SDK_INT >= 17) {
                // On API 17 and later the real metrics overwrite the first ones, so the full
                // display size is used rather than the area left to the app.
                display.getRealMetrics(metrics);
            }
			float density = App.getInstance().getResources().getDisplayMetrics().density;
			// Pixels divided by the resources' density and rounded, e.g. 1080x1920 px at density
			// 3.0 gives 360x640 dp.
			int height = Math.round(metrics.heightPixels / density);
			int width = Math.round(metrics.widthPixels / density);
			// Sorting the two sides makes the result the same in portrait and landscape.
			if (width > height) {
				info[0] = height;
				info[1] = width;
			} else {
				info[0] = width;
				info[1] = height;
			}
			info[2] = (int) metrics.densityDpi;
		} catch (Throwable e) {
			//do nothing
		}
		return info;
	}

	public String getAccountId() {
		return ClientSettings.getInstance().getUniqueId();
	}

	public String getPlatformName() {
		// Demo mode is tested first, so it decides the name when demo and offline both hold.
		if (App.getInstance().isDemoMode()) {
			return "KindleAndroid";
		} else if (App.getInstance().isOffline()) {
			return "BlackberryAndroid";
		}
		return "android";
	}

	public String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public String getAltSessionId() {
		return ClientSettings.getInstance().getEmail();
	}

	public String getUdid() {
		return ClientSettings.getInstance().getDeviceHash();
	}

	public String getUserAgent() {
		if (cachedUserAgent == null) {
			cachedUserAgent = buildUserAgent(TrackingManager.getInstance().isTrackingEnabled());
		}
		return cachedUserAgent;
	}

	protected String buildUserAgent(boolean trackingEnabled) {
		// Six fields, each followed by a semicolon, and the whole string lowercased, so a country
		// "US" appears as "us".
		return String.format("%1$s;%2$s;%3$s;%4$s;%5$s;%6$s;", getPlatformName(), getOsVersion(), getAppPackageName(), getAppKey(), getLanguageCode(), getCountryCode()).toLowerCase();
	}

	public Uri appendAppParams(Uri uri) {
		Uri.Builder builder = uri.buildUpon();
		try {
			String cUdid = getUdid();
			String cSessionId = getSessionId();
			String cAltSessionId = getAltSessionId();
			String cOverrideAgent = AppConfig.instance.getOverrideAgent();
			String cPlatform = getPlatformName();
			String cLangCode = getLanguageCode();
			String cCountryCode = getCountryCode();
			String cOsVersion = getOsVersion();
			String cDevVer = getDeviceModelInfo();
			String cAppVersion = getAppKey();
			String cMccMnc = getMccMnc();
			String cOldUdid = null;
			String accId = getAccountId();
			if (accId != null) {
				cOldUdid = accId;
			}

			//first set default ones
			builder.appendQueryParameter("p4p_api", "1");
			// p4p_api is appended unconditionally above, so a URI that already carries it ends up
			// with it twice; every later default is added only when the URI has no parameter of
			// that name, so values already in the URI win.
			if (uri.getQueryParameter("udid") == null) {
				builder.appendQueryParameter("udid", cUdid);
			}

			// old_udid carries the account id and is left out when that id is null.
			if (cOldUdid != null && uri.getQueryParameter("old_udid") == null) {
				builder.appendQueryParameter("old_udid", cOldUdid);
			}

			// The session id goes under both spellings, appid and appId, each checked separately.
			if (cSessionId != null) {
				if (uri.getQueryParameter("appid") == null) {
					builder.appendQueryParameter("appid", cSessionId);
				}
				if (uri.getQueryParameter("appId") == null) {
					builder.appendQueryParameter("appId", cSessionId);
				}
			}

			if (cAltSessionId != null) {
				if (uri.getQueryParameter("p4pssoId") == null) {
					builder.appendQueryParameter("p4pssoId", cAltSessionId);
				}
				if (uri.getQueryParameter("ssoId") == null) {
					builder.appendQueryParameter("ssoId", cAltSessionId);
				}
			}
			if (uri.getQueryParameter("application_id") == null) {
				builder.appendQueryParameter("application_id", cOverrideAgent);
			}
			if (uri.getQueryParameter("applicationId") == null) {
				builder.appendQueryParameter("applicationId", cOverrideAgent);
			}
			if (uri.getQueryParameter("sys") == null) {
				builder.appendQueryParameter("sys", cPlatform);
			}
			if (uri.getQueryParameter("os_type") == null) {
				builder.appendQueryParameter("os_type", cPlatform);
			}
			if (uri.getQueryParameter("language") == null) {
				builder.appendQueryParameter("language", cLangCode);
			}
			if (uri.getQueryParameter("os") == null) {
				builder.appendQueryParameter("os", cOsVersion);
			}
			if (uri.getQueryParameter("os_version") == null) {
				builder.appendQueryParameter("os_version", cOsVersion);
			}
			if (uri.getQueryParameter("device_version") == null) {
				builder.appendQueryParameter("device_version", cDevVer);
			}
			if (uri.getQueryParameter("country") == null) {
				builder.appendQueryParameter("country", cCountryCode);
			}
			if (uri.getQueryParameter("app_version") == null) {
				builder.appendQueryParameter("app_version", cAppVersion);
			}
			if (uri.getQueryParameter("app") == null) {
				builder.appendQueryParameter("app", cAppVersion);
			}

			if (uri.getQueryParameter("carrier") == null) {
				builder.appendQueryParameter("carrier", cMccMnc);
			}

		} catch (Throwable t) {
			//best effort
		}
		// Built from whatever was appended before any failure, so an exception midway yields a
		// partly extended URI.
		return builder.build();
	}

	/**
	 * Mutates and returns the given map; unlike appendAppParams it overwrites existing keys, puts
	 * udid even when null and writes no old_udid entry.
	 */
	public Map<String, String> putAppParams(Map<String, String> map) {
		try {
			String cUdid = getUdid();
			String cSessionId = getSessionId();
			String cAltSessionId = getAltSessionId();
			String cOverrideAgent = AppConfig.instance.getOverrideAgent();
			String cPlatform = getPlatformName();
			String cLangCode = getLanguageCode();
			String cCountryCode = getCountryCode();
			String cOsVersion = getOsVersion();
			String cDevVer = getDeviceModelInfo();
			String cAppVersion = getAppKey();
			String cMccMnc = getMccMnc();

			//first set default ones
			map.put("p4p_api", "1");
			map.put("udid", cUdid);
			if (cSessionId != null) {
				map.put("appid", cSessionId);
				map.put("appId", cSessionId);
			}

			if (cAltSessionId != null) {
				map.put("p4pssoId", cAltSessionId);
				map.put("ssoId", cAltSessionId);
			}

			map.put("application_id", cOverrideAgent);
			map.put("applicationId", cOverrideAgent);

			map.put("sys", cPlatform);
			map.put("os_type", cPlatform);

			map.put("language", cLangCode);
			map.put("os", cOsVersion);
			map.put("os_version", cOsVersion);
			map.put("device_version", cDevVer);
			map.put("country", cCountryCode);
			map.put("app_version", cAppVersion);
			map.put("app", cAppVersion);

			map.put("carrier", cMccMnc);

		} catch (Throwable t) {
			//best effort
		}
		// Keys put before a failure stay in the map.
		return map;
	}
}
