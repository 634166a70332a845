package lib.ui.res;

import de.rponline.smartphone.R;

/**
 * Theme of the dialogs that are placed at a requested position.
 */
public final class StyleRes {
	public static final int PositionableDialogTheme = R.style.PositionableDialogTheme;
}
