package lib.ui.res;

import de.rponline.smartphone.R;

/**
 * View ids of the gallery page layout.
 */
public final class IdRes {
	public static final int galleryPagePictureView = R.id.galleryPagePictureView;
	public static final int galleryInfoNumber = R.id.galleryInfoNumber;
	public static final int galleryInfoCredit = R.id.galleryInfoCredit;
	public static final int galleryInfoDescription = R.id.galleryInfoDescription;
}
