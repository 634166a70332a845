/*
 * Refreshes the HTML files listed in the app configuration into the file cache on a background
 * thread, after waiting up to AppConfig.retryCount one-second checks for network.
 */
package com.obnomex.p4p;

import com.obnomex.util.HttpClient;

public class PendingDownloadThread extends Thread {

	public static final String TAG = PendingDownloadThread.class.getSimpleName();

	@Override
	public void run() {
		// Wait for network connectivity
		for (int retry = AppConfig.retryCount; retry > 0; retry--)
        {
            if (!ClientSettings.isNetworkAvailable())
            {
                try
                {
                    Thread.sleep(1000);
                } catch (Throwable e) { ; }
            }
            else
                break;
        }

        // Without network the thread ends silently.
        if (!ClientSettings.isNetworkAvailable())
            return ;

		// Refresh the cached HTML files of the app config
        if (App.getInstance().getAppState() != null && App.getInstance().getAppState().getData() != null)
		{
			for (com.obnomex.p4p.catalog.AppConfig.HtmlFile htmlFile : App.getInstance().getAppState().getData().getHtmlFiles())
			{
				try
				{
					// A file is fetched only when the cache reports it older than its configured
					// modified value; a non-OK response keeps the old copy, and any exception
					// skips just that file.
					if (App.getInstance().getFileCache().isOutdated(htmlFile.name, htmlFile.modified))
					{
						HttpClient.HttpResponse<String> response = HttpClient.getText(htmlFile.url);
						if (response.isOk())
						{
							App.getInstance().getFileCache().store(htmlFile.name, response.getBody(), htmlFile.modified);
						}
					}
				} catch (Throwable t)
				{
				}
			}
		}
	}
}
