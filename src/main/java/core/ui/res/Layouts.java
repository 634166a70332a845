package core.ui.res;

import de.rponline.smartphone.R;

/**
 * Layouts of the gallery screens.
 */
public final class Layouts {
	public static final int fragment_gallery_gallery = R.layout.fragment_gallery_gallery;
	public static final int fragment_gallery_item = R.layout.fragment_gallery_item;
}
