package app.res.common;

/**
 * Web view backgrounds of the in-app message dialog.
 */
public final class ColorResources {
	public static final int transparent = android.R.color.transparent;
	public static final int white = android.R.color.white;
}
