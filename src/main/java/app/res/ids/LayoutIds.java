package app.res.ids;

import app.res.R;

/** Layouts of the app's web login. */
public final class LayoutIds {
	public static final int ssoWebView = R.layout.d_sso_web_view;

	private LayoutIds() {
	}
}
