package lib.common.analytics;

import java.util.Map;

/** Supplies the user key and the common parameters that the analytics manager adds to each event. */
public interface AnalyticsParamProvider {
	String getUserKey();

	void fillAnalyticsParams(Map<String, Object> params);
}
