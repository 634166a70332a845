package pay.ui.res;

import de.rponline.smartphone.R;

/**
 * Backgrounds of the message dialog's tabs: the first, middle and last of a row.
 */
public final class DrawableIds {
	public static final int firstButtonBg = R.drawable.msg_tab_first_bg;
	public static final int middleButtonBg = R.drawable.msg_tab_middle_bg;
	public static final int lastButtonBg = R.drawable.msg_tab_last_bg;
}
