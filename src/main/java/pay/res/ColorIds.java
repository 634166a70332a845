/*
 * Holds a single fixed color resource id as a constant.
 */
package pay.res;

public final class ColorIds {
	public static final int colorResId = 2131886286;
}
