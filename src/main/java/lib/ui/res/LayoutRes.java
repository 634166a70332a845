package lib.ui.res;

import de.rponline.smartphone.R;

/**
 * Layout of a gallery page.
 */
public final class LayoutRes {
	public static final int gallery_page_fragment = R.layout.gallery_page_fragment;
}
