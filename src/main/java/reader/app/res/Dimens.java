package reader.app.res;

import de.rponline.smartphone.R;

/**
 * Dimensions of the gallery shown on PDF pages.
 */
public final class Dimens {
	public static final int galleryMargin = R.dimen.pdf_gallery_margin;
	public static final int galleryTopPadding = R.dimen.pdf_gallery_top_padding;
	public static final int galleryBottomPadding = R.dimen.pdf_gallery_bottom_padding;
}
