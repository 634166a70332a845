// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (firebase-messaging is not available to this build).
// getToken gives this installation's registration token: made once at random and kept in the app's
// preferences, as FCM keeps its token until the app's data is cleared. Like Firebase, it needs the default
// FirebaseApp to be initialized first.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FirebaseMessaging {
	private static FirebaseMessaging instance;

	private final Context context;
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	private FirebaseMessaging(Context context) {
		this.context = context;
	}

	public static synchronized FirebaseMessaging getInstance() {
		if (instance == null) {
			instance = new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
		}
		return instance;
	}

	public Task<String> getToken() {
		return Tasks.call(executor, new Callable<String>() {
			@Override
			public String call() {
				SharedPreferences prefs = context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
				String token = prefs.getString("token", null);
				if (token == null) {
					token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
					prefs.edit().putString("token", token).commit();
				}
				return token;
			}
		});
	}
}
