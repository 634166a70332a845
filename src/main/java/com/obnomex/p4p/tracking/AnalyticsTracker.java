/*
 * Sends analytics events through the EventTracker singleton for logins, logouts, issue opens, page
 * views, purchases and issue downloads. Two stored preference flags are read on each call: the
 * autologin flag is appended as "1"/"0" to most events, and the anonymized flag falls back to a
 * constructor default. Download results arrive as "evZipDirReady" and "evZipDirDlError" posts
 * through uiEvent, which is registered in the constructor. The issue ids and timestamps recorded
 * by markPending supply those download events' manual flag and start time. Exceptions are
 * swallowed in every tracking call except trackLogin and trackLogout.
 */
package com.obnomex.p4p.tracking;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.util.SparseArray;

import app.analytics.EventTracker;
import com.obnomex.events.EventPoster;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.download.CacheEntry;

import java.io.File;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalyticsTracker implements EventReceiver{

	public static enum ProductType{
		ABO,
		AUTORENEWAL,
		BUNDLE,
		COUPON,
		FREEISSUE,
		PRINTABO,
		PROBEABO,
		SINGLE,
	}

	/**
	 * A purchase payload built by chaining. The constructor stores is_restored and is_renewal as
	 * "0", so both keys are always present, while is_sandbox stays absent until withSandbox is
	 * called. Flags are the strings "1"/"0", not booleans. A null string argument leaves its key
	 * out. Errors from put are ignored, and each with* returns this.
	 */
	public static class PurchaseEvent extends JSONObject{

		public PurchaseEvent(String tid){
			try{ 
				this.put("transaction_id", tid);
				this.put("is_restored", "0");
				this.put("is_renewal", "0");
			}
			catch (Throwable t) {}
		}

		public PurchaseEvent withGpToken(String token){
			if (token==null)
				return this;
			try{ 
				this.put("gp_token", token);
			}
			catch (Throwable t) {}
			return this;
		}

		public PurchaseEvent withRenewal(boolean renewal){
			try{ 
				this.put("is_renewal", renewal?"1":"0");
			}
			catch (Throwable t) {}
			return this;
		}

		public PurchaseEvent withRestored(boolean restored){
			try{ 
				this.put("is_restored", restored?"1":"0");
			}
			catch (Throwable t) {}
			return this;
		}

		public PurchaseEvent withSandbox(boolean sandbox){
			try{ 
				this.put("is_sandbox", sandbox?"1":"0");
			}
			catch (Throwable t) {}
			return this;
		}

		public PurchaseEvent withOriginalProduct(String originalProduct){
			if (originalProduct==null)
				return this;
			try{ 
				this.put("original_store_product", originalProduct);
			}
			catch (Throwable t) {}
			return this;
		}

		public PurchaseEvent withAmount(String amount){
			if (amount==null)
				return this;
			try{ 
				this.put("amount", amount);
			}
			catch (Throwable t) {}
			return this;
		}

		public PurchaseEvent withCurrency(String currency){
			if (currency==null)
				return this;
			try{ 
				this.put("currency", currency);
			}
			catch (Throwable t) {}
			return this;
		}

	}

	/**
	 * Issue ids passed to markPending as marked. uiEvent removes an id once a non-preview download
	 * succeeds or fails.
	 */
	protected HashSet<Integer> pendingIssues = new HashSet<Integer>();
	/**
	 * The last timestamp given to markPending for each issue id, kept even after unmarking.
	 * Download events read it and fall back to the current unix time when it is absent.
	 */
	protected SparseArray<Long> timestamps = new SparseArray<Long>();

	protected App app;
	protected SharedPreferences prefs;
	/**
	 * Used only while the anonymized preference has never been stored.
	 */
	protected final boolean anonymizedDefault;

	public AnalyticsTracker(App app, boolean anonymizedDefault){

		this.app = app;
		this.anonymizedDefault = anonymizedDefault;
		this.prefs = App.getAppPreferences();

		// Without these registrations uiEvent never receives download results.
		EventPoster.register("evZipDirReady", this);
		EventPoster.register("evZipDirDlError", this);

	}

	protected String autologinParam(){
		return this.isAutologin()?"1":"0";
	}

	public boolean isAutologin(){
		return this.prefs.getBoolean("p4pTrackingAutologin", false);
	}

	public boolean isAnonymized(){
		return this.prefs.getBoolean("p4pTrackingAnonymized", this.anonymizedDefault);
	}

	/**
	 * Returns the constant's own text. A null pType throws in the switch before the empty-string
	 * fallback is reached.
	 */
	public String productTypeName(ProductType pType){
		switch (pType){
		case ABO: 		 	return "ABO";
		case AUTORENEWAL:	return "AUTORENEWAL";
		case BUNDLE: 		return "BUNDLE";
		case COUPON: 		return "COUPON";
		case FREEISSUE: 	return "FREEISSUE";
		case PRINTABO: 		return "PRINTABO";
		case PROBEABO: 		return "PROBEABO";
		case SINGLE: 		return "SINGLE";
		}
		return "";
	}

	/**
	 * The id prefixes are checked first, in order and case-sensitively, so they win over duration.
	 * Dates are in milliseconds, and 36 hours is 129,600,000 ms. A 24-hour span (86,400,000) gives
	 * SINGLE and a 30-day span gives ABO. A span of exactly 36 hours, or zero or less, gives null.
	 */
	public static ProductType productTypeOf(String pId, long pEnd, long pStart){
		long dur = pEnd-pStart;
		if (pId.startsWith("freeIssue."))
			return ProductType.FREEISSUE;
		if (pId.startsWith("probeAbo."))
			return ProductType.PROBEABO;
		if (pId.startsWith("Coupon-"))
			return ProductType.COUPON;
		if (pId.startsWith("PrintAbo."))
			return ProductType.PRINTABO;
		if (dur>0 && dur<1000*60*60*36) //under 1.5days, so probably single
			return ProductType.SINGLE;
		if (dur>1000*60*60*36) //over 1.5 days, so probably abo
			return ProductType.ABO;
		return null;
	}

	/**
	 * The timestamp is stored whether the id is being marked or unmarked.
	 */
	public void markPending(int pendingIssueId, boolean markOrUnmark, long timestamp){
		if (markOrUnmark)
			this.pendingIssues.add(pendingIssueId);
		else
			this.pendingIssues.remove(pendingIssueId);
		this.timestamps.put(pendingIssueId, timestamp);
	}

	@SuppressLint("ApplySharedPref")
	public void setAnonymized(boolean anonymized){
		// commit writes before returning, so the next isAnonymized call sees the new value.
		this.prefs.edit().putBoolean("p4pTrackingAnonymized", anonymized).commit();
	}

	/**
	 * Stored like setAnonymized; the flag is sent with every event as the autologin parameter.
	 */
	@SuppressLint("ApplySharedPref")
	public void setAboStatusFlag(boolean autologin){
		this.prefs.edit().putBoolean("p4pTrackingAutologin", autologin).commit();
	}

	public void trackLogin(boolean success, JSONArray aboCurrents, Date aboExpiry, String boId){
		String abocs = aboCurrents.toString();
		// Milliseconds become seconds, and a null expiry is sent as 0.
		long aboexp = aboExpiry==null?0:aboExpiry.getTime()/1000l;
		boId=boId==null?"":boId;
		EventTracker.getInstance().trackEvent("login", success?1:0, abocs, aboexp, boId, this.autologinParam());
	}

	public void trackLogout(boolean success){
		EventTracker.getInstance().trackEvent("logout", success?1:0);
	}

	public void trackOpenIssue(int issue_id, int issue_date, int printDate, String issue_type){
		try{
			// The issue type becomes 1 for "html" and 0 otherwise. A null type throws, is caught,
			// and no event is sent.
			EventTracker.getInstance().trackEvent("open_issue", "", issue_id, issue_date, printDate, issue_type.equals("html")?1:0, this.autologinParam());
		}catch (Throwable t) {}
	}

	/**
	 * One page of an issue seen in a reader; failures are swallowed like in trackOpenIssue.
	 */
	public void trackPageView(int issue_id, int group_id, int page, String issue_type){
		try{
			EventTracker.getInstance().trackEvent("page_view", "", issue_id, group_id, page, issue_type.equals("html")?1:0, this.autologinParam());
		}catch (Throwable t) {}
	}

	public void trackDownloadFailure(File dir, int error_code, String info){
		try {
			// The directory name must be the numeric issue id. Otherwise parseInt throws and
			// nothing is tracked.
			int issue_id = Integer.parseInt(dir.getName());
			Issue is = App.getInstance().getAppState().getPrefs().findIssue(issue_id);
			NetworkMonitor.NetworkType nType = NetworkMonitor.getInstance().getNetworkType();
			// Mobile networks are reported as "3G", and any type other than WIFI or mobile as
			// "UNKNOWN".
			String ntypeStr = "UNKNOWN";
			if (nType==NetworkMonitor.NetworkType.WIFI)
				ntypeStr="WIFI";
			else if (nType==NetworkMonitor.NetworkType.MOBILE)
				ntypeStr="3G";
			// The flag is 1 only when the issue was marked pending and GlobalAppMonitor reports
			// inactive.
			int manual = pendingIssues.contains(is.getId()) && !GlobalAppMonitor.isActive()?1:0;
			EventTracker.getInstance().trackEvent("download_fail", manual, issue_id, is.getReleaseDateFull(), error_code, info, ntypeStr, this.autologinParam());
		} catch (Throwable t) {}
	}

	public void trackPurchase(String productId, ProductType productType, int quantity, int paidCents, Date dtStart, Date dtEnd, PurchaseEvent purchaseEvent){
		try {
			// An explicit type wins over one derived from the id and date span. A null date, or a
			// null derived type reaching productTypeName, throws and drops the event.
			ProductType pType = productType==null?productTypeOf(productId,dtEnd.getTime(),dtStart.getTime()):productType;
			long dtS = dtStart.getTime()/1000;
			long dtE = dtEnd.getTime()/1000;
			EventTracker.getInstance().trackEvent("purchase", productId, quantity, productTypeName(pType), "android", paidCents, dtS, dtE, purchaseEvent.toString(), this.autologinParam());
		}catch (Throwable t) {
		}
	}

	@Override
	public boolean uiEvent(String uid, Object data){
		try{
			// The ready event name is compared ignoring case, but the error name must match
			// exactly.
			if (uid.equalsIgnoreCase("evZipDirReady")){
				CacheEntry cEntry = (CacheEntry)data;
				Issue is = App.getInstance().getAppState().getPrefs().findIssue(cEntry.getNumber());
				//download success, preview
				boolean preview = Issue.isPreviewTitle(cEntry.getTitle());
				// The entry counts as manual when its title equals the issue's file path, or
				// through the locked-entry rule below.
				boolean manualFail = cEntry.getTitle().equals(is.getFilePath());
				// A locked entry on an Akamai issue counts as manual,
				// unless its title carries the failed marker.
				boolean manualProblem = is.isAkamai() && cEntry.isLocked() && !cEntry.getTitle().contains("&AKAMAIFAILED=1");
				boolean manual = manualFail || manualProblem;
				boolean manualOld = pendingIssues.contains(is.getId()) && !GlobalAppMonitor.isActive();
				// A preview download leaves the id pending, so a later full download is still
				// reported as pending.
				if (!preview)
					pendingIssues.remove(is.getId());
				String[] tDir = App.getInstance().getIssueFilePaths(is);
				JSONArray tmpArr = new JSONArray();
				for (int i=0;i<tDir.length;i++){
					tmpArr.put(tDir[i]);
				}
				// Sends "free" when the issue has no file paths, so the array is never empty.
				if (tmpArr.length()==0)
					tmpArr.put("free");
				// The timestamp falls back to the current unix time when markPending was never
				// called for this issue number.
				EventTracker.getInstance().trackEvent("download", manualOld?1:0, is.getId(), is.getReleaseDateFull(), manual?1:0, preview?1:0, tmpArr, cEntry.isPreview()?1:0, timestamps.get(cEntry.getNumber(),App.getInstance().getCurrentUnixTime()), this.autologinParam());
			}
			else if (uid.equals("evZipDirDlError")){
				CacheEntry cEntry = (CacheEntry)data;
				Issue is = App.getInstance().getAppState().getPrefs().findIssue(cEntry.getNumber());
				boolean preview = Issue.isPreviewTitle(cEntry.getTitle());
				boolean manualOld = pendingIssues.contains(is.getId()) && !GlobalAppMonitor.isActive();
				if (!preview)
					pendingIssues.remove(is.getId());
				String errorString = cEntry.getSubtitle();
				NetworkMonitor.NetworkType nType = NetworkMonitor.getInstance().getNetworkType();
				String ntypeStr = "UNKNOWN";
				if (nType==NetworkMonitor.NetworkType.WIFI)
					ntypeStr="WIFI";
				else if (nType==NetworkMonitor.NetworkType.MOBILE)
					ntypeStr="3G";
				EventTracker.getInstance().trackEvent("download_fail", manualOld?1:0, is.getId(), is.getReleaseDateFull(), preview?1:0, errorString, ntypeStr, cEntry.isPreview()?1:0, timestamps.get(cEntry.getNumber(),App.getInstance().getCurrentUnixTime()), this.autologinParam());
			}

		}catch (Throwable t){}

		// Returns true for every event, whether handled, unrecognised or failed.
		return true;
	}

}
