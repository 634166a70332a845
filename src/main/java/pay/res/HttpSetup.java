package pay.res;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

/** App-wide setup that every HTTP client factory applies last, just before it builds its client. */
public final class HttpSetup {
	/** One connection pool for all clients, so the app's clients share their open connections. */
	private static final ConnectionPool POOL = new ConnectionPool();

	private HttpSetup() {
	}

	public static void configure(OkHttpClient.Builder builder) {
		builder.connectionPool(POOL);
	}
}
