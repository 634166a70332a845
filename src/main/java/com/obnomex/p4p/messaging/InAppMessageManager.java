/*
 * Keeps a process-wide queue of pending actions, such as push confirmations triggered by
 * notification intents, and drains it on a background executor with at most one scheduled run per
 * 2000 ms window; it also starts the two-step channel request through InAppRequest. An action
 * travels from enqueue into ProcessQueueTask, which detaches the queue, starts a SendMessageTask
 * for each action whose prepare succeeds and re-enqueues the rest. SendMessageTask re-enqueues a
 * failed action only while consumeAttempt reports attempts left. InAppRequest results arrive as
 * P4PHttp_asyncReqDone events and reach the listener through onChannelsResult.
 */
package com.obnomex.p4p.messaging;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obnomex.events.EventPoster;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.P4PHttp.P4PCall;
import com.obnomex.p4p.P4PHttp.P4PResponse;
import com.obnomex.util.gui.LoadingIndicator;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs requests to the in-app messages system and sends
 * queued push message confirmations in the background.
 */
public class InAppMessageManager  implements EventReceiver {
	/**
	 * Time of the most recent or next scheduled queue run; it may lie in the future while a
	 * delayed run is pending.
	 */
	protected long lastRunMillis = 0;
	/**
	 * Track IDs already queued for confirmation in this process, so a repeated intent is not
	 * confirmed twice.
	 */
	protected HashSet<String> trackIds = new HashSet<String>();

	protected InAppRequest currentRequest;
	protected ScheduledExecutorService executor;
	protected Deque<PendingAction> pendingQueue;

	private static InAppMessageManager instance;

	protected InAppMessageManager() {
		this.currentRequest = null;
		this.executor = App.getSecondaryExecutor();
		this.pendingQueue = new ArrayDeque<PendingAction>();

		// The init-done event triggers one extra queue pass; see uiEvent.
		EventPoster.register("evAppInitDone", this);
	}

	public static InAppMessageManager getInstance() {
		if (instance == null) {
			instance = new InAppMessageManager();
		}
		return instance;
	}

	/**
	 * Under the same lock as enqueue, force swaps in an empty queue, so actions added while the
	 * returned one is processed go to the new queue instead of being touched concurrently; without
	 * force the live queue itself is returned.
	 */
	private synchronized Deque<PendingAction> swapQueue(boolean force) {
		Deque<PendingAction> temp = this.pendingQueue;
		if (force) {
			this.pendingQueue = new ArrayDeque<PendingAction>();
		}
		return temp;
	}

	protected synchronized void enqueue(PendingAction action) {
		// push adds at the head and ProcessQueueTask polls from the head, so the newest actions
		// are handled first.
		this.pendingQueue.push(action);

		// A queue run is scheduled at most once per 2000 ms; actions enqueued inside that window
		// are processed by a run scheduled for the end of the window.
		long now = App.getInstance().getCurrentMillis();
		if (now - this.lastRunMillis >2000 ) {
			this.lastRunMillis = now;
			executor.execute(new ProcessQueueTask());
		} else if (this.lastRunMillis <= now) {
			this.lastRunMillis += 2000;
			executor.schedule(new ProcessQueueTask(), this.lastRunMillis - now, TimeUnit.MILLISECONDS);
		}
	}

	public String getBaseUrl() {
		// Any failure while walking the app state yields null; PushConfirm.prepare treats a null
		// or empty base as not ready.
		try {
			String baseUrl = App.getInstance().getAppState().getData().getMessagingUrl();
			return baseUrl;
		}
		catch (Throwable t) {
			return null;
		}
	}

	/**
	 * @return Complete URL for confirming in-app messages
	 */
	public String getConfirmUrl() {
		return getBaseUrl() + "/msg/inappmsg/confirm";
	}

	/**
	 * @return Complete URL for fetching in-app messages
	 */
	public String getFetchUrl() {
		return getBaseUrl() + "/msg/inappmsg/get";
	}

	/**
	 * Makes initial asynchronous request, returns immediately. Calls
	 * <code>onChannelsResult()</code> on the receiver object when the
	 * actual request has completed.
	 * 
	 * @param receiver Object to be notified on completion
	 * @param callbacks Callbacks object to handle gui
	 * @throws IllegalArgumentException On bad params
	 */
	public void requestChannels(InAppListener receiver, LoadingIndicator callbacks) {
		if (receiver == null || callbacks == null) {
			throw new IllegalArgumentException("Must provide both interfaces properly implemented!");
		}

		// A new call replaces the tracked request; an earlier InAppRequest is not cancelled here.
		currentRequest = new InAppRequest(receiver, callbacks);
		try {
			currentRequest.request();
			// Progress is shown only after the call was enqueued without throwing; on a throw the
			// listener gets onChannelsResult at once with a request whose isOk is false.
			callbacks.showProgress();
		} catch (Throwable t) {
			currentRequest.notifyFailure();
			currentRequest = null;
		}
	}

	public boolean handleIntent(Activity act, Intent intent ) {
		if( intent == null ) {
			return false;
		}
		try {
			Bundle extras = intent.getExtras();

			if( extras == null ) {
				return false;
			}
			// The extra is expected to hold a JSON object; any extraction or parse failure falls
			// through to return false.
			String acction = extras.getString("acction");

			if( acction == null ) {
				return false;
			}
			JSONObject m = new JSONObject(acction);
			String trackId = m.optString("trackId", null );

			// Returns true whenever the extra parses, even without a trackId; only track IDs not
			// seen before are queued.
			if( trackId != null && !trackIds.contains(trackId) ) {
				trackIds.add(trackId);
				enqueue(new PushConfirm(trackId) );
			}
			return true;
		}
		catch( Throwable t ) {
			// we got a parsing or format exception
		}
		return false;
	}

	public static interface InAppListener {
		public void onChannelsResult(InAppRequest request);
	}

	protected class ProcessQueueTask implements Runnable {
		@Override
		public void run() {
			try {
				Deque<PendingAction> tmp1 = swapQueue(true);
				{
					PendingAction action;
					if (!tmp1.isEmpty()) {
						action = tmp1.pollFirst();
						while (action != null) {

							// Actions not ready yet go back through enqueue, which puts them in
							// the fresh queue and schedules a later run under the 2000 ms
							// throttle.
							if (action.prepare()) {
								SendMessageTask task = new SendMessageTask(action);
								executor.execute(task);
							} else {
								enqueue(action);
							}

							if (!tmp1.isEmpty()) {
								action = tmp1.pollFirst();
							} else {
								break;
							}
						}
					}
				}
				// Drains whatever is still left in the detached queue with the same rule.
				while(true){
					PendingAction action = tmp1.pollFirst();
					if(action==null) break;

					if (action.prepare()) {
						SendMessageTask task = new SendMessageTask(action);
						executor.execute(task);
					} else {
						enqueue(action);
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	protected class SendMessageTask implements Runnable {
		PendingAction action;

		SendMessageTask(PendingAction action) {
			this.action = action;
		}

		@Override
		public void run() {
			try {
				// consumeAttempt runs only after a failed execute; with the default single attempt
				// it returns false, so a failed action is dropped rather than retried, which holds
				// for PushConfirm because it never raises remaining.
				if ( !action.execute() && action.consumeAttempt() ) {
					enqueue(action);
				}
			} catch(Throwable t) {
				t.printStackTrace();
			}
		}
	}

	@Override
	public boolean uiEvent(String name, Object event) {
		boolean result = false;

		// Gives queued actions, including ones put back after a failed prepare, another pass once
		// the app reports init done.
		if (name.equals("evAppInitDone")) {
			executor.execute(new ProcessQueueTask());
			result = true;
		}

		return result;
	}

	/**
	 * Represents an asynchronous request for the in-app message channels.
	 */
	public static class InAppRequest implements EventReceiver {
		/**
		 * The GET from request() and the POST from requestWithChannels; completion events are
		 * matched by identity against these, and whichever completes nulls the other, so isReady
		 * looks at the one that answered.
		 */
		protected volatile P4PCall firstRequest;
		protected volatile P4PCall secondRequest;
		/**
		 * Weak references, so a pending request does not keep the listener or loading indicator
		 * alive; uiEvent ignores events once either is gone.
		 */
		protected WeakReference<InAppListener> listenerRef;
		protected WeakReference<LoadingIndicator> callbackRef;
		/**
		 * Body of the channels parameter sent by requestWithChannels, filled through setInApp.
		 */
		protected JSONObject requestParams;
		/**
		 * Parsed body of the last successful response; stays null until one arrives.
		 */
		protected JSONObject json;
		protected SimpleDateFormat dateFormat = null;

		protected InAppRequest(InAppListener receiver, LoadingIndicator callbacks) {
			listenerRef = new WeakReference<InAppListener>(receiver);
			callbackRef = new WeakReference<LoadingIndicator>(callbacks);
			EventPoster.register("P4PHttp_asyncReqDone", this);
			requestParams = new JSONObject();
		}
		
		/**
		 * @return True if request response has completed successfully
		 */
		public boolean isReady() {
			if (json == null)
				return false;

			if (secondRequest != null)
				return secondRequest.getResponse() != null && secondRequest.getResponse().isOk();
			else if (firstRequest != null)
				return firstRequest.getResponse() != null && firstRequest.getResponse().isOk();
			else
				return false;
		}

		/**
		 * @return The "inapp" value of the response, or -1 if there is none
		 */
		public int getInAppValue() { 
			if (json == null)
				return -1;

			return json.optInt("inapp", -1);
		}

		public void request() {
			String udid = App.getInstance().getStorage().getUdid();
			String baseUrl = InAppMessageManager.getInstance().getBaseUrl();
			// The udid is appended to the query string as is.
			String url = baseUrl + "/channels?udid=" + udid;

			firstRequest = App.getInstance().getSettings().newAuthenticatedGet(url).buildCall();
			firstRequest.enqueue();
		}

		protected void notifyFailure() {
			// Success and failure reach the same callback; the listener tells them apart with isOk
			// or isReady.
			InAppListener listener = listenerRef.get();

			if (listener != null) {
				listener.onChannelsResult(InAppRequest.this);
			}
		}
		
		protected void notifySuccess() {
			InAppListener listener = listenerRef.get();

			if (listener != null) {
				listener.onChannelsResult(InAppRequest.this);
			}
		}

		public void requestWithChannels(InAppListener receiver, LoadingIndicator callbacks) {
			if (receiver == null || callbacks == null) {
				throw new IllegalArgumentException("Must provide both interfaces properly implemented!");
			}

			String udid = App.getInstance().getStorage().getUdid();
			String applicationId = AppConfig.instance.getOverrideAgent();
			// Example: after setInApp(true) this is the text {"inapp":1}.
			String channels = requestParams.toString();
			String baseUrl = InAppMessageManager.getInstance().getBaseUrl();
			String url = baseUrl + "/channels";

			Map<String, String> params = new HashMap<String, String>();
			params.put("udid", udid);
			params.put("application_id", applicationId);
			params.put("channels", channels);

			// The listener and indicator passed here replace the ones from construction, so the
			// POST result goes to them.
			listenerRef = new WeakReference<InAppListener>(receiver);
			callbackRef = new WeakReference<LoadingIndicator>(callbacks);

			secondRequest = App.getInstance().getSettings().newAuthenticatedPost(url).addPostParams(params).buildCall();
			secondRequest.enqueue();

			callbacks.showProgress();
		}

		public InAppRequest setInApp(boolean active) {
			try {
				requestParams.put("inapp", active ? 1 : 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return this;
		}

		public boolean isOk() {
			if ( isReady() ) {
				// Needs both a completed, HTTP-ok call and a status field equal to OK in any
				// letter case; a missing status counts as error.
				return json.optString("status", "error").equalsIgnoreCase("OK");
			} else {
				return false;
			}
		}

		@Override
		public boolean uiEvent(String name, Object event) {
			// An event is handled only while both weak references are alive; the method returns
			// this ours flag whichever call the event belongs to.
			boolean ours = (listenerRef.get() != null && callbackRef.get() != null);
			LoadingIndicator callbacks = callbackRef.get();

			// Events matching neither call fall through without side effects.
			if ( ours && event == firstRequest ) {
				secondRequest = null;

				if (callbacks != null) {
					callbacks.dismissProgress();
				}

				P4PResponse resp = firstRequest.getResponse();

				if ( resp.isOk() ) {
					try {
						String str = resp.getBodyString();
						// An unparsable body leaves json holding its previous value.
						json = new JSONObject(str);
						notifySuccess();
						return ours;
					} catch( Throwable t ) {
						// an unparsable response is reported as a failure
					}
				}
				notifyFailure();
			} else if ( ours && event == secondRequest ) {
				firstRequest = null;

				if (callbacks != null) {
					callbacks.dismissProgress();
				}

				P4PResponse resp = secondRequest.getResponse();

				if ( resp.isOk() ) {
					try {
						String str = resp.getBodyString();
						json = new JSONObject(str);
						notifySuccess();
						return ours;
					} catch( Throwable t ) {
						// an unparsable response is reported as a failure
					}
				}
				notifyFailure();
			}
			return ours;
		}
	}
}
