// Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging is not available to this build).
// A message is read from the extras of the intent that delivers it, the way FCM's own intents carry it:
// "from" names the sender, the other string extras are the message's data (FCM's own google.* and gcm.*
// keys excluded).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
	private final String from;
	private final Map<String, String> data;

	public RemoteMessage(Bundle bundle) {
		from = bundle.getString("from");
		Map<String, String> map = new HashMap<String, String>();
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			if (!(value instanceof String) || key.equals("from") || key.equals("message_type")
					|| key.equals("collapse_key") || key.startsWith("google.") || key.startsWith("gcm.")) {
				continue;
			}
			map.put(key, (String) value);
		}
		data = Collections.unmodifiableMap(map);
	}

	public String getFrom() {
		return from;
	}

	public Map<String, String> getData() {
		return data;
	}
}
