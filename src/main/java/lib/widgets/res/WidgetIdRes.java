package lib.widgets.res;

import de.rponline.smartphone.R;

/** View ids of the widget download progress dialog. */
public final class WidgetIdRes {
    public static final int pbImgDownload = R.id.pbImgDownload;
    public static final int tvDownloadProgress = R.id.tvDownloadProgress;
    public static final int tvDownloadCancel = R.id.tvDownloadCancel;
}
