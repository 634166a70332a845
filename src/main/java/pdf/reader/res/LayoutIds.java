package pdf.reader.res;

import de.rponline.smartphone.R;

/**
 * Layouts of the PDF reader and its page index.
 */
public final class LayoutIds {
	public static final int reader = R.layout.pdf_reader;
	public static final int mediaImage = R.layout.pdf_media_image;
	public static final int pdfIndex = R.layout.pdf_index;
	public static final int pdfIndexItem = R.layout.pdf_index_item;
}
