package app.viewer;

import de.rponline.smartphone.R;

/** Strings of the document viewer and its downloads. */
public final class StringIds {
	public static final int fallbackErrorMessage = R.string.fallbackErrorMessage;
	public static final int downloadFailedMessage = R.string.downloadFailedMessage;
	public static final int defaultDownloadError = R.string.defaultDownloadError;
	public static final int downloadCompleteMessage = R.string.downloadCompleteMessage;
	public static final int storageErrorMessage = R.string.storageErrorMessage;
	public static final int percentFormat = R.string.percentFormat;
}
