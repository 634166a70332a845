/*
 * Fixes the server stage to LIVE as a static constant.
 */
package pay.res;

import com.obnomex.p4p.AppConfig;

public final class ServerEnvironment {
	public static final AppConfig.ServerStage environment = AppConfig.ServerStage.LIVE;
}
