/*
 * Wires an InappMessageCache to the fetch and sync tasks, giving each task the shared store and
 * the matching URL. Callers fetch new messages, sync a single message or sync all dismissed
 * messages, and read messages straight from the cache.
 */
package com.obnomex.p4p.inappmsg;

import java.util.List;

class InappMessageController {

	private InappMessageCache store;

	private String fetchUrl;
	private String syncUrl;

	InappMessageController(String location, byte[] key, String fetchUrl,
			String syncUrl, boolean secure, int keepLastDays) {
		store = new InappMessageCache(location, key, keepLastDays);
		// The cache is loaded from disk only when secure is set; otherwise it starts empty.
		if (secure)
			store.load();
		this.fetchUrl = fetchUrl;
		this.syncUrl = syncUrl;
	}

	void fetch(InappListener listener, String appId, String udid, boolean sync) {
		MessageFetchTask task = new MessageFetchTask(store, listener, fetchUrl);

		if (sync) {
			task.executeSync(appId, udid);
		} else {
			task.execute(appId, udid);
		}

	}

	void syncMessage(InappListener listener, String appId, String udid,
			InappMessage m, boolean resend) {
		// The resend flag is written into the message's JSON before syncing, so it is persisted
		// along with the message.
		m.setResend(resend);
		InappMessageSyncTask task = new InappMessageSyncTask(store, listener,
				m, syncUrl, resend);
		task.execute(appId, udid);
	}

	List<InappMessage> getMessages() {
		return store.getMessages();
	}

	List<InappMessage> getPendingMessages() {
		return store.getPending();
	}

	/**
	 * Starts one asynchronous sync task per dismissed message, each reusing the resend flag stored
	 * in that message.
	 */
	void syncAll(InappListener listener, String appId, String udid) {
		List<InappMessage> r = store.getDismissed();
		for (InappMessage m : r) {
			InappMessageSyncTask task = new InappMessageSyncTask(store, listener,
					m, syncUrl, m.isResend());
			task.execute(appId, udid);
		}
	}

}
