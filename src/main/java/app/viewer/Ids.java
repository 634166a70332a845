package app.viewer;

import de.rponline.smartphone.R;

/** View ids of the document viewer layouts (brochure viewer and download progress dialog). */
public final class Ids {
	public static final int webView = R.id.webView;
	public static final int errorLayout = R.id.errorLayout;
	public static final int errorText = R.id.errorText;

	public static final int layout = R.id.layout;
	public static final int titleText = R.id.titleText;
	public static final int messageText = R.id.messageText;
	public static final int cancelButton = R.id.cancelButton;
	public static final int progressBar = R.id.progressBar;
}
