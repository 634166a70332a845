package pay.ui.res;

import de.rponline.smartphone.R;

/**
 * The message dialog's tablet layout: no navigation bar, its own background colour.
 */
public final class Layouts {
	public static final int LAYOUT_TABLET = R.layout.in_app_message_dialog_tablet;
}
