package pdf.reader.res;

import de.rponline.smartphone.R;

/**
 * Boolean resources of the PDF reader.
 */
public final class BoolIds {
	public static final int twoPane = R.bool.pdf_two_pane;
}
