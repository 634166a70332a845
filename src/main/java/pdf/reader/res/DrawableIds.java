package pdf.reader.res;

import de.rponline.smartphone.R;

/**
 * Drawables of the PDF reader: gallery corner mark and its page dots.
 */
public final class DrawableIds {
	public static final int placeholder = R.drawable.pdf_gallery_corner;
	public static final int placeholderFirst = R.drawable.pdf_gallery_dot;
	public static final int placeholderSecond = R.drawable.pdf_gallery_dot_current;
}
