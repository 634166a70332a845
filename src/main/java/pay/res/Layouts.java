package pay.res;

/** Layouts of the PDF demo app's issue list. */
public final class Layouts {
	public static final int layoutPdfList = R.layout.p_pdf_list;
	public static final int layoutPdfItem = R.layout.p_pdf_item;
}
