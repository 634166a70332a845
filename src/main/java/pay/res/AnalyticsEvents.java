package pay.res;

/** String resources of the library's dialogs, notifications and tracked events. */
public final class AnalyticsEvents {
	// app dialogs
	public static final int exitAppMessage = R.string.exitAppMessage;
	public static final int closeButton = R.string.closeButton;
	public static final int closeScreenMessage = R.string.closeScreenMessage;
	public static final int appExitNotice = R.string.appExitNotice;
	public static final int startupMessage = R.string.startupMessage;
	public static final int startupButton = R.string.startupButton;
	public static final int updateUnavailableMessage = R.string.updateUnavailableMessage;
	public static final int issueUpdateTitle = R.string.issueUpdateTitle;
	public static final int versionInfoFormat = R.string.versionInfoFormat;
	public static final int progressMessage = R.string.progressMessage;
	// in-app browser
	public static final int unknownErrorString = R.string.unknownErrorString;
	public static final int errorMessageFormat = R.string.errorMessageFormat;
	public static final int okButtonString = android.R.string.ok;
	// auto-download notifications
	public static final int channelName = R.string.channelName;
	public static final int channelDescription = R.string.channelDescription;
	// events of the web purchase and redeem flows
	public static final int purchaseCompletedLabel = R.string.purchaseCompletedLabel;
	public static final int purchaseCompletedCategory = R.string.purchaseCompletedCategory;
	public static final int redeemCompletedLabel = R.string.redeemCompletedLabel;
	public static final int redeemCompletedCategory = R.string.redeemCompletedCategory;
	// rate prompt
	public static final int rateTitle = R.string.rateTitle;
	public static final int appName = R.string.app_name;
	public static final int rateMessage = R.string.rateMessage;
	public static final int rateNow = R.string.rateNow;
	public static final int rateLater = R.string.rateLater;
	public static final int rateNever = R.string.rateNever;
	// issue list and selection
	public static final int ok = android.R.string.ok;
	public static final int cancel = android.R.string.cancel;
	public static final int errorMessage = R.string.errorMessage;
	public static final int offlineMessage = R.string.offlineMessage;
	public static final int confirmMessage = R.string.confirmMessage;
	public static final int positiveButton = R.string.positiveButton;
	public static final int negativeButton = R.string.negativeButton;
	// reader
	public static final int genericError = R.string.genericError;
	public static final int loadError = R.string.loadError;
	public static final int closeLabel = R.string.closeLabel;
	public static final int singlePageFormat = R.string.singlePageFormat;
	public static final int pageRangeFormat = R.string.pageRangeFormat;
	public static final int confirmTitle = R.string.confirmTitle;
	public static final int confirmNegativeButton = R.string.confirmNegativeButton;
	public static final int confirmPositiveButton = R.string.confirmPositiveButton;
	public static final int pageFormatResId = R.string.singlePageFormat;
	public static final int pageRangeFormatResId = R.string.pageRangeFormat;
	public static final int titleFormatResId = R.string.titleFormat;
	public static final int pageFileNameFormatResId = R.string.pageFileNameFormat;
	public static final int progressMessageResId = R.string.shareProgressMessage;
	public static final int subjectFormatResId = R.string.shareSubjectFormat;
	public static final int appNameResId = R.string.app_name;
	public static final int chooserTitleResId = R.string.shareChooserTitle;
	public static final int noAppMessageResId = R.string.noAppMessage;
	public static final int okButtonResId = android.R.string.ok;
	public static final int articlePageTitle = R.string.articlePageTitle;

	private AnalyticsEvents() {
	}
}
