package pay.res;

/** Row backgrounds of the PDF demo app's issue list. */
public final class Drawables {
	public static final int bgAvailable = R.drawable.p_bg_available;
	public static final int bgDownloaded = R.drawable.p_bg_downloaded;
}
