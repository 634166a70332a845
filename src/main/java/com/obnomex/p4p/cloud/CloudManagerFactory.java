/*
 * Builds the CloudManager for the signed-in user, or reuses the previous one when appId (the user
 * id) and ssoId (the email) are unchanged. Service and content URLs come from app config
 * parameters with a trailing slash added when missing. A new instance gets its own storage
 * directory and starts initializing. Any failure is posted as a MISC_ERROR with a null manager,
 * and create returns null.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.p4p.App;
import com.obnomex.p4p.ClientSettings;
import com.obnomex.p4p.catalog.AppConfig;

import java.io.File;

public class CloudManagerFactory {
	public CloudManager create(CloudManager oldInstance) {
		try {
			AppConfig  cfg = App.getInstance().getAppState().getData();
			final String pitcService = cfg.getParameter("PITCService");
			final String serviceUrl = pitcService.endsWith("/")? pitcService:pitcService+"/";
			final String pitcContent = cfg.getParameter("PITCContentUrl");
			final String contentUrl = pitcContent.endsWith("/")? pitcContent:pitcContent+"/";
			final String appId = ClientSettings.getInstance().getUserId();
			final String ssoId = ClientSettings.getInstance().getEmail();
			// Two null ssoIds count as equal. For example, appId "u1" with ssoId null before and
			// after reuses the old instance, while a null ssoId becoming "a@b" builds a new one.
			if (oldInstance != null && oldInstance.getAppId().equals(appId) && ((ssoId == null && oldInstance.getSsoId() == null) || (ssoId != null && ssoId.equals(oldInstance.getSsoId())))) {
				// The CloudManager with the same user
				// configuration is already available: sync it and reuse it
				oldInstance.syncNow();
				return oldInstance;
			}
			final File rootDir = App.getInstance().getStorageDir();
			final String salt = ClientSettings.getInstance().getDeviceHash();
			// The directory name is "cm" plus an md5 of ssoId-or-appId and the device hash, so
			// each identity on each device keeps separate stores.
			final File baseDir = new File(rootDir, "cm" + ClientSettings.md5((ssoId == null ? appId : ssoId) + salt));
			if (!baseDir.exists()) {
				baseDir.mkdirs();
			}
			
			// Fully qualified because the imported AppConfig name already refers to the catalog
			// class.
			final String appKey = com.obnomex.p4p.AppConfig.instance.appKey;
			final String cryptKey = com.obnomex.p4p.AppConfig.instance.cacheApiKey;
			final CloudManager newInstance = new CloudManager(baseDir,
															 appKey, cryptKey, serviceUrl, contentUrl, appId, ssoId);

			// merge the local data into the SSO account if a new SSO id is used
			if ((oldInstance != null && oldInstance.getAppId().equals(newInstance.getAppId()))
					&& (oldInstance.getSsoId() == null && newInstance.getSsoId() != null)) {
				// Merging applies only when the same appId gains an ssoId. Both the merge and
				// init() queue on the new instance's single IO thread, so the merge request runs
				// before the first load and sync.
				newInstance.mergeTo(oldInstance);
			}

			newInstance.init();
			return newInstance;
		} catch (Throwable t) {
			CloudManagerException.postError(null, t);
		}
		return null;
	}
}
