package app.res.drawable;

import de.rponline.smartphone.R;

/**
 * Drawables of media marks on PDF pages.
 */
public final class Drawables {
	public static final int mediaPlaceholder = R.drawable.pdf_media_placeholder;
}
