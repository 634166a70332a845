/*
 * Holds fixed title and message resource ids as constants.
 */
package pay.res;

public final class TitleMessageIds {
	public static final int titleResId = 2131034119;
	public static final int messageResId = 2131034120;
}
