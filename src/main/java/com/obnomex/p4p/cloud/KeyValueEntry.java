/*
 * Holds one cloud key/value pair: an unchangeable key, a string value, and synced and deleted
 * flags, tied to a CloudManager. Equality and hash code use only key and value, so entries that
 * differ only in their flags compare equal. toJson and fromJson exchange key, val, isSync and
 * isDeleted. Within this class, markDeleted is the only way to set deleted, and it clears synced
 * as well.
 */
package com.obnomex.p4p.cloud;

import org.json.JSONObject;

public class KeyValueEntry
{
	protected final String key;

	protected String value;

	/**
	 * Holds the parsed long after the first successful getLongValue call.
	 */
	protected Long cachedValue;

	protected boolean synced;

	protected boolean deleted;

	protected CloudManager manager;

	public KeyValueEntry(CloudManager manager, String key, String value)
	{
		// Entries built this way start unsynced.
		this(manager, key, value, false);
	}

	public KeyValueEntry(CloudManager manager, String key, String value,
			boolean synced)
	{
		super();
		this.key = key;
		this.value = value;
		this.manager = manager;
		this.synced = synced;
	}
	

	/**
	 * Erwartet output von toJson
	 */
	public static KeyValueEntry fromJson(JSONObject o){
		if(o==null)return null;
		try {
			KeyValueEntry kve = new KeyValueEntry(
					CloudManager.getInstance()
					, o.getString("key")
					, o.isNull("val") ? null : o.getString("val")
					, o.getBoolean("isSync"));
			
			boolean isDeleted = o.getBoolean("isDeleted");
			if(isDeleted){
				kve.markDeleted();
			}
			
			return kve;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}

	public synchronized void markDeleted()
	{
		deleted = true;
		synced = false;
	}

	public boolean isDeleted()
	{
		return deleted;
	}

	public boolean isSynced()
	{
		return synced;
	}

	public String getKey()
	{
		return key;
	}

	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		// Comparing exact classes means a subclass instance is never equal to a KeyValueEntry.
		if ((o == null) || (KeyValueEntry.class != (o.getClass())))
			return false;

		KeyValueEntry kv1 = (KeyValueEntry) o;

		if (!key.equals(kv1.key))
			return false;

		if ((value != null) ? (!value.equals(kv1.value)) : (kv1.value != null))
			return false;

		return true;
	}

	public boolean isUnsynced()
	{
		return !synced;
	}

	public void setSynced(final boolean synced)
	{
		this.synced = synced;
	}

	public JSONObject toJson() {
		try {
			return new JSONObject()
			.put("key", this.key)
			.put("val", this.value)
			.put("isSync",this.synced)
			.put("isDeleted",this.deleted);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}
	public int hashCode()
	{
		int result;
		result = key.hashCode();
		// Example: key "a" (hash 97) with a null value gives 97*31 + 0 = 3007.
		result = 31 * result + ((value != null) ? value.hashCode() : 0);
		return result;
	}

	public synchronized String getValue()
	{
		return value;
	}
	
	public long getLongValue(long def){
		// Only successful parses are cached. For example, "42" is parsed once and then returned
		// from the cache, while "abc" or a null value makes parseLong throw on every call and
		// returns def each time.
		if(cachedValue!=null)return cachedValue;
		else try{
			cachedValue = Long.parseLong(getValue());
			return cachedValue;
		}catch(Throwable t){
			return def;
		}
	}
}
