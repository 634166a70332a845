/*
 * Fixed integer resource ids for the buy, redeem, cancel and close buttons, plus a page highlight
 * color taken from the generated R class.
 */
package pay.res;

public final class ButtonIds {
	public static final int buyButtonResId = 2131099891;
	public static final int redeemButtonResId = 2131099895;
	public static final int cancelButtonResId = 2131099937;
	public static final int closeButtonResId = 2131099941;
	public static final int currentPageHighlight = R.color.pdf_current_page;
}
