package pay.res.values;

import de.rponline.smartphone.R;

/**
 * Icons of the PDF reader's page selection.
 */
public final class ImageIds {
	public static final int singlePageIconResId = R.drawable.pdf_single_page;
	public static final int multiPageIconResId = R.drawable.pdf_multi_page;
}
