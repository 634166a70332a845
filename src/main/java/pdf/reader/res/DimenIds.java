package pdf.reader.res;

import de.rponline.smartphone.R;

/**
 * Dimension resources of the PDF reader's page layout and page exports.
 */
public final class DimenIds {
	public static final int pageGap = R.dimen.pdf_page_gap;
	public static final int portraitWidth = R.dimen.pdf_portrait_width;
	public static final int thumbnailHeight = R.dimen.pdf_thumbnail_height;
	public static final int landscapeWidth = R.dimen.pdf_landscape_width;
	public static final int maxTileWidth = R.dimen.pdf_max_tile_width;
	public static final int landscapeHeight = R.dimen.pdf_landscape_height;
}
