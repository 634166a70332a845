/*
 * Finds the download size and zip path of an issue for the current device. Both lookups first read
 * the issue's zip JSON, taking the "phone" or "default" section and, within it, the entry for the
 * package type from preferences. Next they try the phone- or tablet-specific issue field, and
 * finally a generic value: the PDF size, or the plain zip path.
 */
package com.obnomex.p4p.catalog;

import com.obnomex.p4p.App;

import org.json.JSONObject;

public class PackageResolver implements Issue.IssueStore {
	
	/**
	 * Picks the device section ("phone" on phones if present, else "default")
	 * and in it the entry for the package type, falling back to "default".
	 */
	private JSONObject selectEntry(JSONObject json, String packageType) {
		JSONObject result = null;
		if (json == null)
			return null;
		// getJSONObject throws when a key is missing, so a JSON without "default" ends in the
		// catch and yields null.
		try {
			JSONObject byModel = null;
			
			if (isPhone() && json.has("phone")) {
				byModel = json.getJSONObject("phone");
			}
			else {
				// default = tablet
				byModel = json.getJSONObject("default");
			}
			
			if (byModel == null)
				return null;
			if (byModel.has(packageType)) {
				result = byModel.getJSONObject(packageType);
			} else {
				result = byModel.getJSONObject("default");
			}
		} catch (Exception e) {

		}
		return result;
	}
	
	@Override
	public int sizeOf(Issue result) {
		JSONObject entry = null;
		int fileSize = -1;

		JSONObject jsonObject = result.getIssueZips();
		if (jsonObject != null) {
			entry = selectEntry(jsonObject, getPackageType(result));
			if (entry != null) {
				fileSize = entry.optInt("size", -1);
			}
		}
		if (fileSize == -1) {
			// use fallbacks
			if (isPhone() && result.getIssueZipPhoneSize() > 0) {
				fileSize = result.getIssueZipPhoneSize();
			} else if (!isPhone() && result.getIssueZipTabletSize() > 0) {
				fileSize = result.getIssueZipTabletSize();
			}
		}
		if (fileSize == -1)
			fileSize = result.getPdfSize();
		return fileSize;
	}

	@Override
	public String zipPathOf(Issue result) {
		JSONObject jsonObject = result.getIssueZips();
		String filePath = null;
		JSONObject entry = null;
		if (jsonObject != null) {
			entry = selectEntry(jsonObject, getPackageType(result));
			if (entry != null) {
				filePath = entry.optString("file", null);
			}
		}
		if (filePath == null) {
			// use fallbacks
			if (isPhone() && result.getIssueZipPhone() != null) {
				filePath = result.getIssueZipPhone();
			} else if (!isPhone() && result.getIssueZipTablet() != null) {
				filePath = result.getIssueZipTablet();
			}
		}
		if (filePath == null) {
			filePath = result.getIssueZip();
		}
		return filePath;
	}
	
	/**
	 * Ignores the issue passed in. It returns the stored preference, or null when none is stored.
	 */
	public String getPackageType(Issue result) {
		return App.getAppPreferences().getString("custom_package_type_key", null);
	}
	
	public boolean isPhone() {
		return !App.getInstance().isTabletDevice();
	}
}
