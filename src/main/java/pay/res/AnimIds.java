package pay.res;

/** Transition animations of the library's screens. */
public final class AnimIds {
	public static final int slideIn = R.anim.d_slide_in_right;
	public static final int slideOut = R.anim.d_slide_out_right;
	public static final int closeExit = R.anim.d_slide_out_right;
	public static final int articleOpenEnter = R.anim.d_slide_in_right;
	public static final int articleOpenExit = R.anim.d_fade_out;
	public static final int articleCloseEnter = R.anim.d_fade_in;
	public static final int articleCloseExit = R.anim.d_slide_out_right;
	public static final int html5OpenEnter = R.anim.d_slide_in_right;
	public static final int html5CloseExit = R.anim.d_slide_out_right;
	public static final int indexClose = R.anim.d_slide_out_right;
	public static final int enterAnimResId = R.anim.d_slide_in_right;
	public static final int pushInAnimation = R.anim.d_slide_in_right;
	public static final int pushOutAnimation = R.anim.d_slide_out_left;
	public static final int popInAnimation = R.anim.d_slide_in_left;
	public static final int popOutAnimation = R.anim.d_slide_out_right;

	private AnimIds() {
	}
}
