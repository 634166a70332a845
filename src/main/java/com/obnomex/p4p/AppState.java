/*
 * Holds one snapshot of the loaded app data: a status code, creation time, locale and country
 * code, plus the config, issue catalog and optional section lists. StateLoadTask fills these
 * through the setters. Loading code creates a state with a status, fills its sections and then
 * hands it to App. The invalidate() flag and the restored flag tell later runs whether the state
 * may be reused and whether server work is needed.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.catalog.AdSlotList;
import com.obnomex.p4p.catalog.CategoryList;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.p4p.catalog.IssueCatalog;
import com.obnomex.p4p.catalog.Placeholder;
import com.obnomex.p4p.catalog.ProductCatalog;
import com.obnomex.p4p.catalog.ProductList;
import com.obnomex.p4p.catalog.PurchaseList;
import com.obnomex.p4p.catalog.StringList;

import java.util.Locale;
import java.util.Vector;

public class AppState {
	/**
	 * Taken from App's clock at construction; getAgeMillis measures it against
	 * System.currentTimeMillis().
	 */
	private long timestamp;
	private String locale;
	private String countryCode;
	/**
	 * StateLoadTask uses 1 or 2 for loaded states, 3 when the login result asks for a reset, 100
	 * for an update state, and negative values on its failure paths.
	 */
	private int status = 0;

	/**
	 * Cleared by invalidate(); StateLoadTask does this when the account switches, so the old state
	 * is no longer reused.
	 */
	private boolean valid = true;
	/**
	 * Set only by the two-argument constructor. finishState skips its update threads and server
	 * sync for restored states.
	 */
	private boolean restored = false;
	
	private Issue item;
	private Vector<Issue> items;

	private com.obnomex.p4p.catalog.AppConfig data;
	private IssueCatalog prefs;

	private AdSlotList fileInfo = null;
	private PurchaseList config = null;
	private StringList prices = null;
	private CategoryList details = null;
	private ProductCatalog priceInfo;
	private ProductList extra;

	/**
	 * Filled by StateLoadTask.finishState only for a fresh state, with network and logging
	 * enabled; otherwise it stays null.
	 */
	PrintAboApi.SessionInfo loginResult;
	
	/**
	 * The country code stays null when the ClientSettings singleton does not exist yet.
	 */
	public AppState( int state ) {
		this.status = state;
		this.timestamp = App.getInstance().getCurrentMillis();
		this.locale = Locale.getDefault().toString();

		if( ClientSettings.getInstance() != null ) {
			setCountryCode(ClientSettings.getInstance().getLanguage2());
		}
	}

	public AppState( int state, boolean restored) {
		this(state);
		this.restored = restored;
	}

	public boolean isFresh() {
		return !isRestored();
	}

	/**
	 * For example, a state stamped at 1000 ms and read at 4000 ms is 3000 ms old; StateLoadTask
	 * reuses a status-1 state only while this is below its timeout.
	 */
	public long getAgeMillis() {
		return System.currentTimeMillis() - timestamp;
	}

	public ProductCatalog getPriceInfo() { return priceInfo; }

	public ProductList getExtra() { return extra; }

	public String getCountryCode() {
		return countryCode;
	}

	public String getLocale() {
		return this.locale;
	}

	public com.obnomex.p4p.catalog.AppConfig getData() {
		return data;
	}

	public IssueCatalog getPrefs() {
		return prefs;
	}

	public Vector<Issue> getItems() {
		return items;
	}

	public Issue getItem() {
		return item;
	}

	public int getStatus() {
		return status;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void invalidate() {
		valid = false;
	}

	public boolean isRestored() {
		return restored;
	}

	public boolean isValid() {
		return valid;
	}

	/** A loaded state (not an error, reset or update request) with its config and catalog. */
	public boolean isReady() {
		return status > 0 && status < 100 && data != null && prefs != null;
	}

	/** The app-id account endpoints of the loaded server config. */
	public ServiceConfig getServiceConfig() {
		// Each call creates a new wrapper that reads data only when its getters run; if no config
		// was set, both getters throw NullPointerException.
		return new ServiceConfig(data);
	}

	public static class ServiceConfig {
		private final com.obnomex.p4p.catalog.AppConfig data;

		ServiceConfig(com.obnomex.p4p.catalog.AppConfig data) {
			this.data = data;
		}

		/** Registers the device under an app id; the answer says whether the app id is valid. */
		public String getAccountCheckEndpoint() {
			return data.getRegisterDeviceUrl();
		}

		public String getUnregisterEndpoint() {
			return data.getUnregisterDeviceUrl();
		}
	}

	@SuppressWarnings("UnusedDeclaration")
	public void setCatalog(Placeholder catalog) {
	}

	public void setFileInfo(AdSlotList state) {
		this.fileInfo = state;
	}

	public void setPrices(StringList prices) {
		this.prices = prices;
	}

	public void setPriceInfo(ProductCatalog state) {
		this.priceInfo = state;
	}

	public void setConfig(PurchaseList config) {
		this.config = config;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setData(com.obnomex.p4p.catalog.AppConfig data) {
		this.data = data;
	}

	public void setExtra(ProductList extra) {
		this.extra = extra;
	}

	public void setDetails(CategoryList details) {
		this.details = details;
	}

	public void setPrefs(IssueCatalog prefs) {
		this.prefs = prefs;
	}

	public void setItems(Vector<Issue> items) {
		this.items = items;
	}

	public void setItem(Issue issue) {
		this.item = issue;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}

	@Override
	public String toString() {
		return "AppState{" +
				"mTimestamp=" + timestamp +
				", mLocaleCode='" + locale + '\'' +
				", mStatusCode=" + status +
				", mInitCountryCode='" + countryCode + '\'' +
				", mValid=" + valid +
				", mIsRestoredState=" + restored +
				'}';
	}
}
