/*
 * Holds a single fixed icon resource id as a constant.
 */
package pay.res;

public final class IconIds {
	public static final int iconResId = 2131623936;
}
