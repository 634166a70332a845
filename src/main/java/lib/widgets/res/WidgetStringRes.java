package lib.widgets.res;

import de.rponline.smartphone.R;

/** Strings of the widget download progress dialog. */
public final class WidgetStringRes {
    public static final int download_percentage = R.string.download_percentage;
}
