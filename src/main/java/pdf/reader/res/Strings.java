package pdf.reader.res;

import de.rponline.smartphone.R;

/**
 * Strings of the PDF reader's interactive overlay.
 */
public final class Strings {
	public static final int BADGE_TEXT = R.string.pdf_crossword_badge;
}
