package app.analytics;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Carries tracker commands between the app's processes: send() broadcasts a command inside the
 * app's package, and every process with a tracker hands it to its listeners, in the order they
 * were added, until one of them reports it handled.
 */
class ProcessMessenger extends BroadcastReceiver {

	interface MessageListener {
		/** Returns true when the command was handled. */
		boolean onMessage(String command, String data);
	}

	protected final EventTracker tracker;
	protected final String action;
	protected final List<MessageListener> listeners = new CopyOnWriteArrayList<MessageListener>();

	ProcessMessenger(EventTracker tracker) {
		this.tracker = tracker;
		Application application = tracker.config.application;
		this.action = application.getPackageName() + ".p4plife.MESSAGE";
		IntentFilter filter = new IntentFilter(this.action);
		if (Build.VERSION.SDK_INT >= 33) {
			application.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			application.registerReceiver(this, filter);
		}
	}

	void addListener(MessageListener listener) {
		this.listeners.add(listener);
	}

	void send(String command, String data) {
		Application application = this.tracker.config.application;
		Intent intent = new Intent(this.action);
		intent.setPackage(application.getPackageName());
		intent.putExtra("command", command);
		intent.putExtra("data", data);
		application.sendBroadcast(intent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String command = intent.getStringExtra("command");
		if (command == null) return;
		String data = intent.getStringExtra("data");
		for (MessageListener listener : this.listeners) {
			if (listener.onMessage(command, data)) {
				return;
			}
		}
	}
}
