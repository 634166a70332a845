/*
 * Holds the storage root for downloaded issues and the shared icon set, as a process-wide instance
 * created by init. Manifests are read from a media.json in an issue directory and parsed by
 * MediaManifest, with any failure returned as null. Icons come from icons.json in an icons
 * directory beside the storage root and are kept in two maps, one per resolution, keyed by media
 * type.
 */
package com.obnomex.p4p.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obnomex.p4p.App;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.util.TextUtil;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;

public class MediaStore {

	private static MediaStore instance;

	private File baseDir;
	private File iconsDir;
	private Bitmap placeholder;

	private HashMap<String, Icon> iconsStandard = null, iconsRetina = null;

	public MediaStore() {
	}

	/**
	 * Null until init has run; each call to init replaces any earlier instance.
	 */
	public static MediaStore getInstance() {
		return instance;
	}

	public static MediaManifest loadManifest(File baseDir) {
		try {
			File mediaManifestFile = new File(baseDir, "media.json");
			String manifestJson = TextUtil.readFile(mediaManifestFile);
			// Missing manifest text becomes an empty object, which gives a manifest with no pages
			// rather than null.
			if(manifestJson == null) manifestJson = "{}";
			return MediaManifest.parse(manifestJson, baseDir);
		} catch(Throwable t) {
			return null;
		}
	}

	public static void init(File baseDir) {
		instance = new MediaStore();
		instance.baseDir = baseDir;

		// The icons directory is a sibling of baseDir, not inside it.
		instance.iconsDir = new File(baseDir.getParentFile(), "icons");
	}

	public Bitmap getPlaceholder(int idPlaceholder) {
		// Decoded once; later calls return the cached bitmap whatever id they pass.
		if(placeholder == null)
			placeholder = BitmapFactory.decodeResource(App.getInstance().getResources(),
					idPlaceholder);
		return placeholder;
	}

	public MediaManifest loadManifestFor(Issue issue) {
		try {
			// Only downloaded issues yield a manifest. The issue directory is named by the issue
			// id, and the files the manifest names resolve against it.
			if(!issue.isDownloaded()) return null;

			File issueDir = new File(baseDir, Integer.toString(issue.getId()));
			File mediaManifestFile = new File(issueDir, "media.json");
			return MediaManifest.parse(TextUtil.readFile(mediaManifestFile), issueDir);
		} catch(Throwable t) {
			return null;
		}
	}

	public Icon getIcon(String type, boolean retina) {
		try {
			// Both maps are filled together on first use. If loading throws partway, neither is
			// kept and loading is tried again on the next call.
			if(iconsStandard == null || iconsRetina == null) {
				HashMap<String, Icon> newStandard = new HashMap<String, Icon>();
				HashMap<String, Icon> newRetina = new HashMap<String, Icon>();

				File iconManifestFile = new File(getIconsDir(), "icons.json");
				String manifestJson = TextUtil.readFile(iconManifestFile);
				JSONArray jsonArray = new JSONArray(manifestJson);
				for(int i = 0; i < jsonArray.length(); i++) {
					Icon icon = new Icon(jsonArray.getJSONObject(i), getIconsDir());
					// A later icon with the same type and resolution replaces an earlier one.
					if(icon.getResolution() == Icon.Resolution.RETINA) {
						newRetina.put(icon.getType(), icon);
					} else {
						newStandard.put(icon.getType(), icon);
					}
				}
				iconsStandard = newStandard;
				iconsRetina = newRetina;
			}

			if(retina) return  iconsRetina.get(type);
			return iconsStandard.get(type);
		} catch(Throwable t) {
			return null;
		}
	}

	public File getIconsDir() {
		return iconsDir;
	}
}
