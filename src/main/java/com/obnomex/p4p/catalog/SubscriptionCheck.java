/*
 * Abstract base for a purchase or subscription validated against a server. Subclasses supply
 * fetchStatus, the server date and token, and extra persisted fields. A static registry keyed by
 * id holds checks that loaded stored state or validated successfully, and registering a check also
 * adds it as a source to the app's PurchaseStore. validate retries fetchStatus and then records,
 * saves and reports the outcome. isValid grants access for a validity period after checkedAt, then
 * for a grace period from the first failure. checkedAt, failedAt and the subclass extras are
 * persisted as bytes under 10000 plus id.
 */
package com.obnomex.p4p.catalog;

import android.util.Log;
import android.util.SparseArray;

import com.obnomex.p4p.App;
import com.obnomex.p4p.ClientSettings;
import com.obnomex.p4p.AppConfig;
import com.obnomex.util.HttpClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * This represents a long-term subscription or an in-app purchase that
 * has to be validated remotely
 */

public abstract class SubscriptionCheck implements IssueFilter {

	/**
	 * Every access in this class locks on it, since SparseArray is not synchronized.
	 */
	public static final SparseArray<SubscriptionCheck> registry = new SparseArray<SubscriptionCheck>();

	public enum CheckResult{VALID, INVALID, FAILED_TO_CHECK}

	/**
	 * Date of the last VALID result; null when never validated.
	 */
	private Date checkedAt = null;
	/**
	 * Start of the grace period, set at the first failure after a valid check; null while checks
	 * succeed.
	 */
	private Date failedAt = null;
	private int id = 0;
	protected String aboType = null;
	/**
	 * While true, sendResult reports a pending status and clearStatusFlag leaves the status flag
	 * alone; sendResult resets it.
	 */
	protected boolean reportPending;
	/**
	 * Volatile so isRunning and cancel see updates across threads.
	 */
	private volatile boolean running = false;
	private volatile boolean cancelled = false;

	/**
	 * With reportPending false, stored state is loaded. Only if that succeeds is this instance
	 * registered, replacing any different instance with the same id, both in the registry and as a
	 * database source. With reportPending true nothing is loaded or registered.
	 */
	public SubscriptionCheck(int id, boolean reportPending){
		if(id<0) throw new IllegalArgumentException("supplied id must be >= 0!");
		this.id = id;
		this.reportPending = reportPending;
		if(!reportPending){
			boolean loaded = load();
			if(loaded){
				synchronized(registry){
					SubscriptionCheck old = registry.get(this.id);
					if(old==null){
						registry.put(this.id, this);
						App.getInstance().getDatabase().addSource(this);
					}
					else if(old != this){
						registry.remove(this.id);
						registry.put(this.id, this);
						App.getInstance().getDatabase().removeSource(old);
						App.getInstance().getDatabase().addSource(this);
					}
				}
			}
		}
	}

	public static boolean addValidTo(PurchaseStore db){
		List<SubscriptionCheck> checks = SubscriptionCheck.getValid();
		// Returns false, adding nothing, when no registered check is currently valid.
		if(checks.isEmpty()) return false;
		else{
			for(SubscriptionCheck check : checks)
				db.addSource(check);
		}
		return true;
	}

	private int storageKey(){
		// Id 5 is stored under 10005.
		return 10000+id;
	}

	public static List<SubscriptionCheck> getAll(){
		ArrayList<SubscriptionCheck> result = new ArrayList<SubscriptionCheck>();
		synchronized(registry){
			for(int i=0; i<registry.size(); i++){
				SubscriptionCheck check = registry.get(registry.keyAt(i));
				result.add(check);
			}
		}
		return result;
	}

	public static List<SubscriptionCheck> getValid(){
		ArrayList<SubscriptionCheck> result = new ArrayList<SubscriptionCheck>();
		synchronized(registry){
			for(int i=0; i<registry.size(); i++){
				SubscriptionCheck check = registry.get(registry.keyAt(i));
				// isValid may set failedAt and save while the registry lock is held.
				if(check.isValid()) result.add(check);
			}
		}
		return result;
	}

	public static boolean requestCheck(int[] docIds, String subscriptionId, boolean reportPending){
		try{
			String udid = ClientSettings.getInstance().getDeviceHash();
			String appId = ClientSettings.getInstance().getUserId();
			String app = AppConfig.instance.appKey;
			// For example, "Android-" plus the OS version, cut to 16 characters.
			String os = ""+(App.getInstance().isDemoMode()?"Amazon-":"Android-")+AppConfig.instance.osVersion();
			if(os.length()>16) os = os.substring(0, 16);
			String suffix = ";"+AppConfig.instance.appVersion(App.getInstance());
			// The device string is kept to at most 32 characters. With suffix ";1.2.3" (6), max is
			// 26; MODEL "ABC-100" gives "ABC-100;1.2.3" (13), leaving 19. A manufacturer "Maker"
			// (5) fits whole, giving "Maker;ABC-100;1.2.3". A longer manufacturer is cut to
			// remaining minus one characters so the total is exactly 32, and it is dropped when 3
			// or fewer characters remain.
			int maxDeviceLength = 32-suffix.length();
			String dev = android.os.Build.MODEL;
			if(dev.length() < maxDeviceLength) {
				dev = dev + suffix;
				int stillRemaining = 32 - dev.length();
				if (stillRemaining > android.os.Build.MANUFACTURER.length()) {
					dev = android.os.Build.MANUFACTURER + ";" + dev;
				} else if (stillRemaining > 3) {
					dev = android.os.Build.MANUFACTURER.substring(0, stillRemaining - 1) + ";" + dev;
				}
			}
			else
				dev = dev.substring(0, maxDeviceLength) + suffix;
			String langCode = java.util.Locale.getDefault().toString();
			String country = ClientSettings.getInstance().getLanguage2();
			String app_id = AppConfig.instance.getOverrideAgent();

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("udid", udid);
			params.put("country", country);
			params.put("language", langCode);
			params.put("device", dev);
			params.put("os", os);
			params.put("app", app);
			params.put("application_id", app_id);
			params.put("sys", AppConfig.instance.storeName());
			if(appId!=null) params.put("appid", appId);
			JSONArray docs = new JSONArray();
			for(int i=0; i<docIds.length; i++) docs.put(docIds[i]);
			// Sent as JSON array text, for example "[12,34]".
			params.put("pdf_place_id", docs.toString());

			if(subscriptionId != null){
				// The subscription id is cut to its first 12 characters.
				if(subscriptionId.length()>12) subscriptionId = subscriptionId.substring(0, 12);
				params.put("abotype", subscriptionId);
			}
			params.put("status", reportPending?"1":"0");


			// The result is whether the post succeeded. Any throwable above is printed and turns
			// into false.
			return HttpClient.postForm(
					App.getInstance().getAppState().getData().getAboCheckUrl(),
					params).isOk();
		}
		catch(Throwable e){
			e.printStackTrace();
			return false;
		}
	}

	protected Date getNow(){
		// All timestamps and period checks in this class use this server date.
		return ClientSettings.getInstance().getServerDate();
	}

	protected void sendResult(){
		JSONArray docs = new JSONArray();
		try {
			// Collects group ids of issues whose latest document this check accepts. An exception
			// while scanning is swallowed, so the list may be partial or empty.
			for(ProductGroup pg : App.getInstance().getAppState().getPrefs().getIssueList()){
				if(this.accepts(pg.getLatestDocument())){
					docs.put(pg.getGroupId());
				}
			}
		}
		catch (Throwable e){
		}
		Date serverDate = getServerDate();
		String serverToken = getServerToken();
		App.getInstance().getStatisticsManager()
				.trackLogin(reportPending, docs, serverDate, serverToken);
		// Cleared after reporting, so later results are not sent as pending and clearStatusFlag
		// can take effect.
		reportPending = false;
	}

	protected void setStatusFlag(){
		App.getInstance().getStatisticsManager().setAboStatusFlag(true);
	}

	protected void clearStatusFlag(){
		if(!reportPending)
			App.getInstance().getStatisticsManager().setAboStatusFlag(false);
	}

	public CheckResult validate(){

		// Reset before fetching, so an aboType from an earlier run does not survive unless it is
		// set again during this one.
		this.aboType = null;
		CheckResult result = CheckResult.FAILED_TO_CHECK;
		running = true;
		cancelled = false;
		// fetchStatus runs up to getMaxRetries times. The loop stops early on any definite answer
		// or a cancel and otherwise sleeps getRetryDelay ms between tries, also after the last one.
		for(int i=0; i<getMaxRetries() && !cancelled; i++){
			result = fetchStatus();
			if(result!=CheckResult.FAILED_TO_CHECK) break;
			try { Thread.sleep(getRetryDelay()); } catch(Throwable e){}
			Log.e("ExtAbo", "check retry "+(i+1));}
		running = false;
		// A cancelled check leaves the stored state as it was.
		if(cancelled) return CheckResult.FAILED_TO_CHECK;
		switch(result){
			case VALID:
				checkedAt = getNow();
				failedAt = null;
				// Registers this instance and drops a different one with the same id from the
				// database. addSource runs in every case, including when this instance was already
				// registered.
				synchronized(registry){
					SubscriptionCheck old = registry.get(id);
					if(old==null)
						registry.put(id, this);
					else{
						if(old != this){
							registry.remove(id);
							registry.put(id, this);
							App.getInstance().getDatabase().removeSource(old);
						}
					}
					App.getInstance().getDatabase().addSource(SubscriptionCheck.this);
				}
				// Stores the new checkedAt and the cleared failedAt under storageKey.
				save();
				App.getInstance().notifyDocAccessUpdated();
				sendResult();
				break;
			case INVALID:
				clear();
				App.getInstance().notifyDocAccessUpdated();
				clearStatusFlag();
				break;
			case FAILED_TO_CHECK:
			default:
				// Only the first failure after a valid check records failedAt, so the grace period
				// counts from that first failure and not from the latest one.
				if(checkedAt!=null && failedAt==null){
					failedAt = getNow();
					save();
				}
		}

		return result;
	}

	protected abstract CheckResult fetchStatus();

	/**
	 * Removes whichever instance is registered under this id, which need not be this one, and
	 * deletes its stored bytes. The in-memory checkedAt and failedAt are left unchanged.
	 */
	public void clear(){
		synchronized(registry){
			SubscriptionCheck check = registry.get(id);
			registry.remove(id);
			if(check!=null) App.getInstance().getDatabase().removeSource(check);
			PurchaseStore db = App.getInstance().getDatabase();
			if(db!=null){
				db.unsetBin(storageKey());
				db.save();
			}
		}
	}

	public void revoke(){
		clear();
		App.getInstance().notifyDocAccessUpdated();
		// Unlike the INVALID path of validate, revoke sets the status flag instead of clearing it.
		setStatusFlag();
	}

	protected abstract Date getServerDate();
	protected abstract String getServerToken();

	public boolean isRunning(){ return running; }

	/**
	 * Stops a running validate before its next try.
	 */
	public void cancel(){ cancelled = true; }

	public int getMaxRetries(){ return 3; }

	public int getRetryDelay(){ return 5000; }

	public String getAboType() {return aboType;}

	/**
	 * 86,400,000 ms (one day), measured from checkedAt.
	 */
	public long getValidityPeriod(){ return 24*60*60*1000;}

	/**
	 * 604,800,000 ms (seven days), measured from failedAt.
	 */
	public long getGracePeriod(){ return 7*24*60*60*1000;}

	/**
	 * Calling this can have a side effect. Take checkedAt 30 hours ago with failedAt null:
	 * failedAt becomes now, it is saved, and true is returned. True is then returned until seven
	 * days after failedAt. A checkedAt equal to now or in the future also takes the failure path.
	 */
	public boolean isValid(){
		if(checkedAt!=null){
			long timeSinceCheck = getNow().getTime()-checkedAt.getTime();
			if(timeSinceCheck>0 && timeSinceCheck < getValidityPeriod()) return true;
			else{
				if(failedAt==null){
					failedAt = getNow();
					save();
					return true;
				}
				else{
					long timeSinceLastFail = getNow().getTime()-failedAt.getTime();
					if(timeSinceLastFail>0 && timeSinceLastFail < getGracePeriod()){
						return true;
					}
				}
			}
		}
		return false;
	}

	public boolean needsCheck(){
		// True when never checked, after any recorded failure, when checkedAt lies in the future,
		// or once the validity period has passed.
		return checkedAt==null || failedAt!=null ||
				getNow().getTime()-checkedAt.getTime()<0 || // last checked in the future?!
				getNow().getTime()-checkedAt.getTime()>getValidityPeriod();
	}

	protected abstract boolean readExtra(DataInput dataInput) throws IOException;

	/**
	 * Layout: checkedAt and failedAt as millisecond longs (0 for null), then the subclass extras.
	 * Returns false when nothing is stored or any read throws; the result of readExtra is ignored.
	 */
	public final synchronized boolean load(){
		try{
			int storageKey = storageKey();
			byte[] data = App.getInstance().getDatabase().getBin(storageKey);
			if(data!=null){
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
				long t = dis.readLong();
				if(t==0) checkedAt = null;
				else checkedAt = new Date(t);
				t = dis.readLong();
				if(t==0) failedAt = null;
				else failedAt = new Date(t);
				readExtra(dis);
				return true;
			}
			else return false;
		}catch(Throwable e){
			return false;}
	}

	protected abstract boolean writeExtra(DataOutput dataOutput) throws IOException;

	/**
	 * Writes the same layout that load reads and returns the database's save result; any throwable
	 * gives false.
	 */
	public final synchronized boolean save(){
		try{
			PurchaseStore db = App.getInstance().getDatabase();
			int storageKey = storageKey();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeLong(checkedAt==null? 0 : checkedAt.getTime());
			dos.writeLong(failedAt==null? 0 : failedAt.getTime());
			writeExtra(dos);
			db.setBin(storageKey, bos.toByteArray());
			return db.save();
		}catch(Throwable e){
			return false;}
	}
}
