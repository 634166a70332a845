package app.pay.res;

import de.rponline.smartphone.R;

/**
 * Attribute sets read by views from their XML.
 */
public final class Styleable {
	public static final int[] DimenScaler = R.styleable.DimenScaler;
	public static final int DimenScaler_src_array_id = R.styleable.DimenScaler_src_array_id;
	public static final int DimenScaler_scale_widths = R.styleable.DimenScaler_scale_widths;
	public static final int DimenScaler_scale_heights = R.styleable.DimenScaler_scale_heights;
}
