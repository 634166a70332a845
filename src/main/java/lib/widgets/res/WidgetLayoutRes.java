package lib.widgets.res;

import de.rponline.smartphone.R;

/** Layouts of the widget download progress dialog. */
public final class WidgetLayoutRes {
    public static final int fragment_progress_dialog = R.layout.fragment_progress_dialog;
}
