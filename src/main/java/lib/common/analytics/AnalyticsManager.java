package lib.common.analytics;

import android.content.Context;
import android.util.Log;

/**
 * The running analytics of the process: tracking id, whether tracking is on, and the provider of
 * the user key and common parameters. Built once with {@link #builder} and started by the
 * application.
 */
public final class AnalyticsManager {
	public static final String TAG = "AnalyticsManager";

	private static AnalyticsManager current;

	private final Context context;
	private final AnalyticsParamProvider provider;
	private final boolean autoTrackActivities;
	private final String trackingId;
	private final boolean enabled;
	private final boolean mainProcess;

	private AnalyticsManager(Builder b) {
		this.context = b.context;
		this.provider = b.provider;
		this.autoTrackActivities = b.autoTrackActivities;
		this.trackingId = b.trackingId;
		this.enabled = b.enabled;
		this.mainProcess = b.mainProcess;
	}

	public static Builder builder(Context context, AnalyticsParamProvider provider, boolean autoTrackActivities) {
		return new Builder(context, provider, autoTrackActivities);
	}

	public static final class Builder {
		private final Context context;
		private final AnalyticsParamProvider provider;
		private final boolean autoTrackActivities;
		private String trackingId;
		private boolean enabled = true;
		private boolean mainProcess = true;

		private Builder(Context context, AnalyticsParamProvider provider, boolean autoTrackActivities) {
			this.context = context;
			this.provider = provider;
			this.autoTrackActivities = autoTrackActivities;
		}

		public Builder setTrackingId(String trackingId) {
			this.trackingId = trackingId;
			return this;
		}

		public Builder setEnabled(boolean enabled) {
			this.enabled = enabled;
			return this;
		}

		/** A process other than the main one only keeps the setup; it sends nothing itself. */
		public Builder setNotInMainProcess() {
			this.mainProcess = false;
			return this;
		}

		/** Makes this setup the process's analytics; AnalyticsConfig.init must have run. */
		public AnalyticsManager start() {
			AnalyticsConfig.getContext();
			AnalyticsManager manager = new AnalyticsManager(this);
			synchronized (AnalyticsManager.class) {
				current = manager;
			}
			Log.i(TAG, "started, tracking id " + trackingId + (enabled ? "" : " (disabled)")
					+ (mainProcess ? "" : " (not main process)"));
			return manager;
		}
	}
}
