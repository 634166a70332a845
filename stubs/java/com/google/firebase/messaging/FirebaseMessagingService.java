// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging is not available to this
// build). The app's subclass is started with an intent: action com.google.firebase.messaging.NEW_TOKEN with the
// extra "token" delivers a new registration token, any other intent with extras delivers a message. As with FCM,
// the callbacks run one at a time on a background thread, and the service stops when its work is done.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	public void onMessageReceived(RemoteMessage message) {
	}

	public void onNewToken(String token) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (intent != null) {
						if ("com.google.firebase.messaging.NEW_TOKEN".equals(intent.getAction())) {
							onNewToken(intent.getStringExtra("token"));
						} else if (intent.getExtras() != null) {
							onMessageReceived(new RemoteMessage(intent.getExtras()));
						}
					}
				} finally {
					stopSelf(startId);
				}
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		executor.shutdown();
		super.onDestroy();
	}
}
