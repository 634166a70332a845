/*
 * Turns activity start and stop callbacks into session_start and session_end events, counting
 * started components across processes through ProcessMessenger messages. The first start with no
 * active session begins one. When the count falls to zero, an end task runs 10 s later on the
 * tracker's scheduler. It ends the session only if no component has restarted and no newer end
 * task is pending. Ending also forces a send.
 */
package app.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.TimeUnit;

class SessionTracker implements Application.ActivityLifecycleCallbacks, ProcessMessenger.MessageListener {

	/**
	 * Started minus stopped components, as reported by componentStart and componentStop messages.
	 */
	protected int activeComponents = 0;
	protected boolean sessionActive = false;
	/**
	 * Counts scheduled end tasks; only the last to run may end the session. Example: stop at 0 s,
	 * start at 4 s, stop at 6 s. The task at 10 s drops this to 1 and does nothing, and the one at
	 * 16 s reaches 0 and ends the session.
	 */
	protected int pendingEndTasks = 0;
	protected EventTracker tracker;
	protected Runnable endSessionTask = new Runnable() {

		@Override
		public synchronized void run() {
			synchronized (SessionTracker.this) {
				SessionTracker.this.pendingEndTasks -= 1;
				if (SessionTracker.this.pendingEndTasks == 0 && SessionTracker.this.activeComponents == 0) {
					SessionTracker.this.endSession();
				}
			}
		}
	};

	@Override
	public boolean onMessage(String command, String data) {
		if (command.equals("componentStart")) {
			componentStarted(data);
			return true;
		} else if (command.equals("componentStop")) {
			componentStopped(data);
			return true;
		}
		return false;
	}

	/**
	 * Needs tracker.config and tracker.processMessenger already set, which the EventTracker
	 * constructor does first.
	 */
	SessionTracker(EventTracker tracker) {
		this.tracker = tracker;
		this.tracker.config.application.registerActivityLifecycleCallbacks(this);
		this.tracker.processMessenger.addListener(this);
	}

	public synchronized void componentStarted(String data) {
		// A restart within the 10 s grace period leaves sessionActive true, so no new
		// session_start is tracked.
		if (this.activeComponents == 0 && !this.sessionActive) {
			this.startSession();
		}
		this.activeComponents += 1;
		this.tracker.logInfo("SessionTracker.componentStart(" + data + ") -> ActiveComponentsCount=" + this.activeComponents);
	}

	public synchronized void componentStopped(String data) {
		this.activeComponents -= 1;
		if (this.activeComponents == 0) {
			this.pendingEndTasks += 1;
			this.tracker.scheduler.schedule(this.endSessionTask, 10, TimeUnit.SECONDS);
		}
		this.tracker.logInfo("SessionTracker.componentStop(" + data + ") -> ActiveComponentsCount=" + this.activeComponents);
	}

	protected synchronized void endSession() {
		this.sessionActive = false;
		this.tracker.trackSimpleEvent("session_end");
		this.tracker.sendSchedule.updateSession();
		this.tracker.scheduleSend(true);
	}

	protected synchronized void startSession() {
		this.sessionActive = true;
		this.tracker.trackSimpleEvent("session_start");
		this.tracker.sendSchedule.updateSession();
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

	}


	@Override
	public void onActivityDestroyed(Activity activity) {

	}

	@Override
	public void onActivityPaused(Activity activity) {

	}

	@Override
	public void onActivityResumed(Activity activity) {

	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onActivityStarted(Activity activity) {
		this.tracker.processMessenger.send("componentStart", activity.getClass().getName());
	}

	@Override
	public void onActivityStopped(Activity activity) {
		this.tracker.processMessenger.send("componentStop", activity.getClass().getName());
	}
}
