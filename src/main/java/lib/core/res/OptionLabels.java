package lib.core.res;

import lib.common.res.R;

/** Option lists of the library's dialogs. */
public final class OptionLabels {
	/** The issue update dialog: item 0 updates, item 1 opens. */
	public static final int issueUpdateOptions = R.array.issueUpdateOptions;

	private OptionLabels() {
	}
}
