package app.res.common;

import de.rponline.smartphone.R;

/**
 * The in-app message dialog layout whose web views keep a transparent background.
 */
public final class LayoutRes {
	public static final int in_app_message_dialog2 = R.layout.in_app_message_dialog2;
}
