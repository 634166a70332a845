package pay.ui.res;

import de.rponline.smartphone.R;

/**
 * Attribute set of the tintable image view: its tint colour (list).
 */
public final class Attrs {
	public static final int[] TINT_STYLEABLE = R.styleable.TintableImageView;
	public static final int TINT_COLOR = R.styleable.TintableImageView_tint;
}
