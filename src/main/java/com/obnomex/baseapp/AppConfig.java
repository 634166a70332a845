package com.obnomex.baseapp;

/**
 * Fixed values of this app build (CloneApp). APP_KEY is the app id the config server lists the app
 * under; APP_TITLE goes where AppConfig takes the path of the companies config on the root URL.
 */
public class AppConfig {

	public static final class Values {
		public static final String APP_KEY = "newsapp-demo";
		public static final String APP_TITLE = "/pdf/companies_v2.json";
	}
}
