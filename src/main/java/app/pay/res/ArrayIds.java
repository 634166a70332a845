package app.pay.res;

import de.rponline.smartphone.R;

/**
 * Array resources.
 */
public final class ArrayIds {
	/** Reference screen sizes in pixels (width and height in portrait, width and height in landscape). */
	public static final int dimen_scaler_reference_sizes = R.array.dimen_scaler_reference_sizes;
}
