package lib.common;

import android.content.Context;

/** The library's services of one process, created once after Bootstrap.init. */
public final class CoreServices {
	public static CoreServices instance;

	private final Context context;

	private CoreServices(Context context) {
		this.context = context;
	}

	public static synchronized CoreServices create() {
		if (instance == null) {
			instance = new CoreServices(Bootstrap.getContext());
		}
		return instance;
	}
}
