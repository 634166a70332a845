/*
 * Brings downloaded HTML template folders up to date with the server on a background thread. run
 * waits briefly for network, then refreshes the main template folder from the app configuration.
 * After that it refreshes one folder per product group that has both a template URL and a
 * modification date. A folder counts as outdated when its last-modified time is earlier than the
 * remote date. After a successful download and extract, the folder's time is set to the remote
 * date, so the next run skips it.
 */
package com.obnomex.p4p;

import android.util.Log;

import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.pdf.PdfReader;
import com.obnomex.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AvHtmlTemplateUpdater extends Thread {

	public static final String TAG = AvHtmlTemplateUpdater.class.getSimpleName();
	
	/**
	 * Holds what one product-group template needs: source URL, target folder, remote date, and a
	 * title used only in log messages.
	 */
	class TemplateDownload {
		String 	url;
		File	targetFile;
		String	title;
		
		Date	remoteDate;
		
		public TemplateDownload(ProductGroup pg) {
			title = pg.getGroupName();
			remoteDate = pg.getAvTemplateZipModified();
			url = pg.getAvTemplateZipUrl();
			targetFile = PdfReader.getIndexedTemplateDir(pg.getGroupId());
		}
		
		/**
		 * A folder that does not exist reports lastModified 0, so it is outdated for any positive
		 * remote time; remoteDate must be non-null, which the filter in run ensures.
		 */
		public boolean isOutdated() {
			return targetFile.lastModified() < remoteDate.getTime();
		}
	}

	List<TemplateDownload> 	downloads = new ArrayList<TemplateDownload>();
	List<ProductGroup> 		templateInfos;
	
	public AvHtmlTemplateUpdater(ProductGroup pg) {
		templateInfos = new ArrayList<ProductGroup>(1);
		templateInfos.add(pg);
	}
    /**
     * Keeps the caller's list itself rather than a copy; it is read only when run iterates it.
     */
    public AvHtmlTemplateUpdater(List<ProductGroup> pgis) {
        templateInfos = pgis;
    }

    public void run() {

        // Wait for network connectivity
        for (int retry = AppConfig.retryCount; retry > 0; retry--) {
            if (!ClientSettings.isNetworkAvailable()) {
                try {
                    Thread.sleep(1000);
                } catch (Throwable e) {
                    ;
                }
            } else {
                break;
            }
        }

        if (!ClientSettings.isNetworkAvailable()) {
            Log.e(TAG, "Cannot update AvHtmlTemplates - no network..");
            return ;
        }

        // Update Main HTML template, if necessary
        try {

            if (App.getInstance().getAppState() != null && App.getInstance().getAppState().getData() != null) {

                com.obnomex.p4p.catalog.AppConfig cfg = App.getInstance().getAppState().getData();
                if (cfg.getAvTemplateZipUrl() != null) {

                    File targetFile = PdfReader.getTemplateDir();

                    // There is a ZIP, check if it needs to be downloaded (or replaced)
                    if (targetFile.lastModified() < cfg.getAvTemplateZipModifiedMillis()) {
                        if (FileUtils.downloadAndExtract(cfg.getAvTemplateZipUrl(), targetFile, true)) {
                            // Mark as downloaded
                            targetFile.setLastModified(cfg.getAvTemplateZipModifiedMillis());
                        } else {
                            // Remove unpacking folder, if an error occurred
                            if (ClientSettings.isNetworkAvailable()) {
                                FileUtils.deleteRecursive(targetFile);
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "Error processing Main AvHtmlTemplate", t);
        }

        // Collect all ProductGroups that have an HTML template
        for (ProductGroup pg : templateInfos) {
            // Groups without a URL or a date are skipped, which keeps isOutdated from
            // dereferencing a null date.
            if (pg.getAvTemplateZipUrl() != null && pg.getAvTemplateZipModified() != null) {
                downloads.add(new TemplateDownload(pg));
            }
        }

        // Check each possibly outdated template
        for (TemplateDownload td : downloads) {
            // Each template has its own try, so one failing download is logged and the remaining
            // templates are still checked.
            try {
                if (td.isOutdated()) {
                    if (FileUtils.downloadAndExtract(td.url, td.targetFile, true)) {
                        // Mark as downloaded
                        td.targetFile.setLastModified(td.remoteDate.getTime());
                        Log.i(TAG, "Downloaded AvHtmlTemplate for " + td.title);
                    } else {
                        Log.e(TAG, "Error downloading AvHtmlTemplate for " + td.title);

                        // Remove unpacking folder, if an error occurred
                        if (ClientSettings.isNetworkAvailable()) {
                            FileUtils.deleteRecursive(td.targetFile);
                        }
                    }
                }
            } catch (Throwable t) {
                Log.e(TAG, "Error processing AvHtmlTemplate for " + td.title, t);
            }
        }

    }
}
