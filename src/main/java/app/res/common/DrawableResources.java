package app.res.common;

import de.rponline.smartphone.R;

/**
 * Backgrounds of the in-app message dialog's tab buttons: left, centre and right of a row.
 */
public final class DrawableResources {
	public static final int hellomessage_button_background_left = R.drawable.msg_tab_first_bg;
	public static final int hellomessage_button_background_center = R.drawable.msg_tab_middle_bg;
	public static final int hellomessage_button_background_right = R.drawable.msg_tab_last_bg;
}
