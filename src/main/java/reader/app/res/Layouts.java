package reader.app.res;

import de.rponline.smartphone.R;

/**
 * Layouts of the HTML issue reader.
 */
public final class Layouts {
	public static final int htmlReader = R.layout.html_reader;
}
