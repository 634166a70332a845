package pdf.reader.res;

import de.rponline.smartphone.R;

/**
 * Strings of the PDF reader.
 */
public final class StringIds {
	public static final int savingThumbnail = R.string.pdf_saving_thumbnail;
	public static final int thumbnailSaved = R.string.pdf_thumbnail_saved;
	public static final int dialogButton = R.string.pdf_dialog_button;
	public static final int savingPages = R.string.pdf_saving_pages;
	public static final int videoPlayer = R.string.pdf_video_player;
}
