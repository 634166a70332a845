package pdf.reader.res;

import de.rponline.smartphone.R;

/**
 * Integer resources of the PDF reader.
 */
public final class IntegerIds {
	public static final int tileCount = R.integer.pdf_tile_count;
}
