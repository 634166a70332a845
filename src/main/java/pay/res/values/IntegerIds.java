package pay.res.values;

import de.rponline.smartphone.R;

/**
 * Box sizes (pixels) of the page renders that the PDF reader shares.
 */
public final class IntegerIds {
	public static final int thumbWidthResId = R.integer.pdf_share_width;
	public static final int thumbHeightResId = R.integer.pdf_share_height;
	public static final int thumbQualityResId = R.integer.pdf_share_box_height;
}
