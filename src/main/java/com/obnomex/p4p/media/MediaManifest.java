/*
 * Wraps a media manifest JSON object whose keys are page numbers counted from 1 and whose values
 * are arrays of media entries placed on that page. parse keeps the object and the issue directory.
 * getMedia turns a zero-based page into the key, builds typed Media objects through parseMedia and
 * caches them per page. Media holds the placement shared by all entries, and each inner subclass
 * resolves its sources against the manifest's base directory. ArticleJsonMedia also serves as an
 * HtmlTemplate.DataSource.
 */
package com.obnomex.p4p.media;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaManifest {

	protected JSONObject json;
	protected File baseDir;
	/**
	 * Parsed lists by zero-based page; only non-null results from parseMedia are stored.
	 */
	protected HashMap<Integer, List<Media>> mediaCache = new HashMap<Integer, List<Media>>();

	MediaManifest() {
	}

	/**
	 * Returns null when jsonString is not a JSON object; baseDir is used to resolve every file
	 * that the media entries name.
	 */
	public static MediaManifest parse(String jsonString, File baseDir) {
		MediaManifest manifest = new MediaManifest();
		try {
			manifest.json = new JSONObject(jsonString);
			manifest.baseDir = baseDir;
			return manifest;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Builds an article outside any page, with index and page 0; a wrong media_type or a missing
	 * required field is printed and gives null.
	 */
	public ArticleJsonMedia createArticle(JSONObject jsonObject, String articleIdString) {
		try {
			return new ArticleJsonMedia(jsonObject, articleIdString);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * page is the zero-based manifest page, and i is the entry's position in the array, counting
	 * skipped entries too. Unknown media types are skipped, but an exception from any single entry
	 * discards the whole list and returns null.
	 */
	public List<Media> parseMedia(JSONArray jsonRowArray, int page) {
		try {
			List<Media> mediaList = new ArrayList<MediaManifest.Media>(5);

			for (int i = 0; i < jsonRowArray.length(); i++) {
				Media media = null;
				JSONObject jsonObject = jsonRowArray.getJSONObject(i);
				String mediaType = jsonObject.getString("media_type");
				if (mediaType.equals("article_html")) {
					media = new ArticleHtmlMedia(jsonObject, i, page);
				} else if (mediaType.equals("video_embedded")
						|| mediaType.equals("video") || mediaType.equals("youtube_video")) {
					media = new VideoMedia(jsonObject, i, page);
				} else if (mediaType.equals("video_embedded_auto") || mediaType.equals("video_auto")) {
					// Only these two types set autoPlay.
					media = new VideoMedia(jsonObject, i, page, true);
				} else if (mediaType.equals("html5")) {
					media = new Html5Media(jsonObject, i, page);
				} else if (mediaType.equals("url") || mediaType.equals("marketing_url")) {
					media = new UrlMedia(jsonObject, i, page);
				} else if (mediaType.equals("pdf_page")) {
					media = new PdfPageMedia(jsonObject, i, page);
				} else if (mediaType.equals("article_json")) {
					media = new ArticleJsonMedia(jsonObject, i, page);
				} else if (mediaType.equals("black_box")) {
					media = new BlackBoxMedia(jsonObject, i, page);
				} else if (mediaType.equals("photo")) {
					media = new PhotoMedia(jsonObject, i, page);
				} else if (mediaType.equals("gallery")) {
					media = new GalleryMedia(jsonObject, i, page);
				} else if (mediaType.equals("gallery_embedded")) {
					media = new GalleryEmbeddedMedia(jsonObject, i,page);
				} else if (mediaType.equals("brightcove")) {
					media = new BrightcoveMedia(jsonObject, i, page);
				}

				if(media != null) mediaList.add(media);
			}
			return mediaList;
		} catch (Throwable t) {
			return null;
		}
	}

	public File getBaseDir() {
		return baseDir;
	}

	/**
	 * Returns the media items for a manifest page, or null if there are none.
	 * Parsed lists are cached per manifest page.
	 */
	public List<Media> getMedia(int manifestPageNumber) {
		List<Media> mediaList = mediaCache.get(manifestPageNumber);
		if(mediaList != null) return mediaList;

		try {
			// Page 0 reads key "1". A missing key or an empty array gives null and nothing is
			// cached; a failed parse is not cached either, so it is retried on the next call.
			JSONArray jsonRowArray = json.getJSONArray(Integer.toString(manifestPageNumber + 1));

			if(jsonRowArray.length() == 0) {
				return null;
			}
			mediaList = parseMedia(jsonRowArray, manifestPageNumber);
			if(mediaList != null) {
				mediaCache.put(manifestPageNumber, mediaList);
			}
			return mediaList;

		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Unlike getMedia, a missing page yields an empty array instead of null, and nothing is parsed
	 * or cached.
	 */
	public JSONArray getMediaArray(int manifestPageNumber) {
		try {
			JSONArray mediaArray = json.getJSONArray(Integer.toString(manifestPageNumber + 1));
			return mediaArray;
		} catch (JSONException je) {
			return new JSONArray();
		}
	}

	public int getPageCount() {
		// The result is the largest numeric key plus one, so keys "1" to "3" give 4. Keys that are
		// not integers are skipped, and an object with no numeric key gives -1.
		int pageCount = -1;

		Iterator<String> iterator = json.keys();
		while(iterator.hasNext()) {
			try {
				String strKey = iterator.next();
				if(strKey != null) {
					int pageNumber = Integer.parseInt(strKey) + 1;
					if(pageNumber > pageCount) pageCount = pageNumber;
				}
			} catch(Throwable t) {
				continue;
			}
		}

		return pageCount;
	}

	public class Media {
		protected JSONObject json;
		protected String mediaType;
		protected int x, y, width, height;
		protected int page;
		protected int mediaIndex = 0;
		protected int manifestPage;
		protected String[] sources;
		protected String source;
		protected JSONObject properties;

		protected RectF bounds = new RectF();
		protected RectF transformedBounds = new RectF();

		/**
		 * The index number tells the object where in the JSON it came from
		 */
		public Media(JSONObject json, int index, int manifestPage) throws JSONException {
			// media_type, width, height, x, y and page must all be present: the get calls throw
			// JSONException otherwise, and parseMedia then drops the whole page.
			this.json = json;
			mediaType = json.getString("media_type");
			width = json.getInt("width");
			height = json.getInt("height");
			x = json.getInt("x");
			y = json.getInt("y");
			page = json.getInt("page");
			mediaIndex = index;
			this.manifestPage = manifestPage;

			if(json.has("media_source")) {
				// Entries go into sources only when media_source is an array; otherwise sources
				// stays null and only source is filled.
				try {
					JSONArray jsonArray = json.getJSONArray("media_source");
					sources = new String[jsonArray.length()];
					for(int i = 0; i < jsonArray.length(); i++) {
						sources[i] = jsonArray.getString(i);
					}
				} catch(Throwable t) {
					//not a json array
				}
				source = json.getString("media_source");
			}
			if(json.has("properties")) properties = json.getJSONObject("properties");
		}

		public int getHeight() {
			return height;
		}

		public int getIndex(){
			return mediaIndex;
		}

		public JSONObject getJson() {
			return json;
		}

		public RectF getBounds() {
			return bounds;
		}

		public String getSource(){
			return source;
		}

		public RectF computeBounds(float screenWidth, float screenHeight) {
			// scaleFactor equals the larger of screenWidth / 768 and screenHeight / 1024. For a
			// 1080 by 1920 screen it is 1.875, so an entry at 100,200 sized 300 by 100 maps to
			// 187.5,375 to 750,562.5. The same bounds object is returned on every call and is
			// overwritten by the next one.
			float scaleFactor = 1 / Math.min(1024f / screenHeight, 768f / screenWidth);
			this.bounds.set(
					x * scaleFactor, y * scaleFactor,
					(x * scaleFactor) + width * scaleFactor, (y * scaleFactor) + height * scaleFactor);
			return this.bounds;
		}

		public RectF offsetBounds(RectF targetRect, Rect pageBounds) {
			// Shifts a copy of targetRect into page-local coordinates: a target at left 150, top
			// 300 with pageBounds at 100,200 gives 50,100. transformedBounds is reused across
			// calls.
			transformedBounds.set(targetRect);
			transformedBounds.offset(-pageBounds.left, -pageBounds.top);
			// This returns the transformedBounds just computed.
			return transformedBounds;
		}

		public int getPage(){
			return page;
		}

		/**
		 * Returns the manifest page this media item came from.
		 */
		public int getManifestPage() {
			return manifestPage;
		}

		public String getMediaType() {
			return mediaType;
		}

		public int getWidth() {
			return width;
		}
	}

	public class UrlMedia extends Media {
		protected UrlMedia(JSONObject json, int index, int page) throws JSONException {
			super(json, index, page);
		}

		public boolean open(Context context) {
			Date now = App.getInstance().getCurrentDate();
			// The validity window is checked only when a current date is known. A blank or
			// unparsable bound is ignored, and a date outside the window returns false without
			// opening anything.
			if(now != null && json != null) {
				Date validFrom = null, validTo = null;
				String strValidFrom = json.optString("urlValidFrom", null);
				String strValidTo = json.optString("urlValidTo", null);
				if(strValidFrom != null && strValidFrom.length() > 0) {
					try {
						validFrom = AppConfig.instance.timestampFormat.parse(strValidFrom);
					} catch(Throwable t) {
					}
				}
				if(strValidTo != null && strValidTo.length() > 0) {
					try {
						validTo = AppConfig.instance.timestampFormat.parse(strValidTo);
					} catch(Throwable t) {
					}
				}
				if(validFrom != null && now.before(validFrom)) return false;
				if(validTo != null && now.after(validTo)) return false;
			}

			// startActivity throws when no activity accepts the intent, which falls through to the
			// next attempt.
			try {
				Intent urlIntent = new Intent(Intent.ACTION_VIEW);
				urlIntent.setData(Uri.parse(source));
				context.startActivity(urlIntent);
				return true;
			} catch(Throwable t) {
			}

			// retry with an explicit scheme
			try {
				Intent urlIntent = new Intent(Intent.ACTION_VIEW);
				urlIntent.setData(Uri.parse("http://" + source));
				context.startActivity(urlIntent);
				return true;
			} catch(Throwable t) {
			}

			return false;
		}
	}

	public class VideoMedia extends Media {

		protected File localFile;
		private boolean autoPlay;

		protected VideoMedia(JSONObject json, int index, int page) throws JSONException {
			this(json, index, page, false);
		}

		protected VideoMedia(JSONObject json, int index, int page, boolean autoPlay) throws JSONException {
			super(json, index, page);
			// The file is resolved even for youtube_video, where play uses source as a URL
			// instead.
			localFile = new File(baseDir, source);
			this.autoPlay = autoPlay;
		}

		public boolean play(Context context, CharSequence chooserTitle) {
			Uri uri = null;
			try {

				// YouTube entries open their source as a URL, and other types open the local file
				// when it exists. Any failure while starting the chooser returns false.
				if(mediaType.equalsIgnoreCase("youtube_video")) {
					uri = Uri.parse(source);
				} else if(localFile.exists()) {
					uri = Uri.parse("file://" + localFile.getAbsolutePath());
				}

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, "video/*");
				context.startActivity(Intent.createChooser(intent, chooserTitle));
				return true;
			} catch(Throwable t) {
				return false;
			}
		}
	}

	public class Html5Media extends Media {
		protected File indexFile;

		protected Html5Media(JSONObject json, int index, int page) throws JSONException {
			super(json, index, page);
			// The content lives in a directory named after source with dots turned into
			// underscores, so promo.zip maps to promo_zip/index.html.
			File htmlMediaDir = new File(baseDir, source.replace('.', '_'));
			indexFile = new File(htmlMediaDir, "index.html");
		}

		public File getIndexFile(){
			return indexFile;
		}
	}

	public class BlackBoxMedia extends Media {

		protected BlackBoxMedia(JSONObject json, int index, int page) throws JSONException {
			super(json, index, page);
		}
	}

	public class PhotoMedia extends Media {

		protected File file;

		protected PhotoMedia(JSONObject json, int index, int page) throws JSONException {
			super(json, index, page);
			file = new File(baseDir, source);
		}

		public File getFile() {
			return file;
		}
	}

	public class GalleryMedia extends Media {

		protected File[] files;
		protected String[] titles;
		protected String[] descriptions;

		public GalleryMedia(JSONObject json, int index, int page) throws JSONException {
			super(json, index, page);

			// With an array media_source, each file's title and description come from the
			// properties object keyed by that file name. With a single source, a properties object
			// under that name supplies both; otherwise the plain string under that name serves as
			// title and description alike. With neither, all three arrays stay null, and entries
			// without properties stay null.
			if(sources != null) {
				files = new File[sources.length];
				titles = new String[sources.length];
				descriptions = new String[sources.length];

				for(int i = 0; i < sources.length; i++) {
					files[i] = new File(baseDir, sources[i]);
					if(properties != null) {
						JSONObject property = properties.optJSONObject(sources[i]);
						if(property != null) {
							titles[i] = property.optString("title", null);
							descriptions[i] = property.optString("description", null);
						}
					}
				}
			} else if(source != null) {
				files = new File[1];
				titles = new String[1];
				descriptions = new String[1];
				files[0] = new File(baseDir, source);
				if(properties != null) {
					JSONObject property = properties.optJSONObject(source);
					titles[0] = property != null ? property.optString("title", null) : properties.optString(source, null);
					descriptions[0] = property != null ? property.optString("description", null) : properties.optString(source, null);
				}

			}
		}

		public String[] getDescriptions() {
			return descriptions;
		}

		public File[] getFiles() {
			return files;
		}

		public String[] getTitles() {
			return titles;
		}
	}

	public class PdfPageMedia extends Media {

		private int targetPage = 0;

		protected PdfPageMedia(JSONObject json, int index, int page) throws JSONException {
			super(json, index, page);
			// goToPage counts from 1 and is stored counting from 0, so 5 becomes 4, while a
			// missing value or 0 stays 0.
			if(json.has("goToPage")) targetPage = json.getInt("goToPage");
			if(targetPage > 0) targetPage--;
		}

		public int getTargetPage() {
			return targetPage;
		}
	}
	
	public class GalleryEmbeddedMedia extends GalleryMedia {

		public GalleryEmbeddedMedia(JSONObject json, int index, int page) throws JSONException {
			super(json, index, page);
		}
	}

	public class ArticleJsonMedia extends Media implements HtmlTemplate.DataSource {
		private int articleId;
		private String articleIdString;
		private int documentId;

		private JSONObject rawJson;
		private JSONObject content;

		private String shortTitle, hauptzeile, unterzeile, autorzeile, dachzeile, vorspann, rubrik, buch, text, teaser;

		private String resort;
		private int rmId;;

		/**
		 * Rejects any media type other than article_json. Text fields default to null and resort
		 * to empty. articleIdString keeps the raw articleId text, which is empty when absent.
		 * Without a numeric articleId, the index fills the high 16 bits and the page the low 16,
		 * so index 3 on page 7 gives 196615.
		 */
		protected ArticleJsonMedia(JSONObject json, int index, int page) throws JSONException {
			super(json, index, page);

			if(!mediaType.equalsIgnoreCase("article_json")) throw new JSONException(
					"Bad media type!");

			rawJson = json;
			articleId = json.optInt("articleId", -1);
			articleIdString = json.optString("articleId");
			documentId = json.optInt("documentId", -1);

			hauptzeile = json.optString("hauptzeile", null);
			unterzeile = json.optString("unterzeile", null);
			teaser = json.optString("teaser", null);
			shortTitle = json.optString("kurztitel", null);
			autorzeile = json.optString("autorzeile", null);
			dachzeile = json.optString("dachzeile", null);
			vorspann = json.optString("vorspann", null);
			rubrik = json.optString("rubrik", null);
			buch = json.optString("buch", null);
			text = json.optString("text", null);
			content = json.optJSONObject("content");
			resort = json.optString("resort", "");
			rmId = json.optInt("rmId",-1);;
			// no id given: derive one from index and manifest page
			if(articleId == -1) articleId = ((index << 16) & 0xFFFF0000)
					| (page & 0xFFFF);
		}


		protected ArticleJsonMedia(JSONObject json, String articleIdString) throws JSONException  {
			// Index and page are 0, so an entry without a numeric articleId gets id 0; the passed
			// string then replaces the one read from the JSON.
			this(json, 0, 0);
			this.articleIdString = articleIdString;
		}

		@Override
		public String getValue(String jsonKey) {
			// Values come only from the content object. Keys are trimmed so {{ title }} and
			// {{title}} find the same entry, and a missing key returns null, which HtmlTemplate
			// treats as a missing value.
			if(content == null) return null;
			String key = jsonKey != null ? jsonKey.trim() : jsonKey;
			return content.optString(key, null);
		}

		@Override
		public Object getKey() {
			// The media object itself is the key, so HtmlTemplate builds and caches one page per
			// article instance.
			return this;
		}

		public int getArticleId() {
			return articleId;
		}

		public String getArticleIdString() {
			// The text from the JSON or the constructor takes precedence; a null or empty one
			// falls back to the numeric id.
			if(articleIdString!=null && !articleIdString.isEmpty()) return articleIdString;
			return Integer.toString(this.articleId);
		}

		public JSONObject getContent() {
			return content;
		}

		public int getDocumentId() {
			return documentId;
		}

		public JSONObject getRawJson() {
			return rawJson;
		}


		public String getShortTitle() {
			return shortTitle;
		}

		public String getBook() {
			return buch;
		}

		public String getDepartment() {
			return resort;
		}

		public String getSection() {
			return rubrik;
		}

		public String getHeadline() {
			return hauptzeile;
		}
	}

	public class BrightcoveMedia extends Media {

		private String url;

		protected BrightcoveMedia(JSONObject json, int index, int page) throws JSONException {
			super(json, index, page);
			this.url = getSource();
		}

		public String getUrl() {
			return url;
		}
	}

	public class ArticleHtmlMedia extends Media {
		protected File defaultFile;
		protected File bigFile;
		protected File smallFile;
		protected String bigUrl, smallUrl, defaultUrl;

		protected ArticleHtmlMedia(JSONObject json, int index, int page) throws JSONException {
			super(json, index, page);

			if(!mediaType.equalsIgnoreCase("article_html")) throw new JSONException(
					"Bad media type!");

			// source holds the media_source array as text. Each name is sorted by substring, so a
			// name containing both big and small counts as big, and a later name of the same kind
			// replaces an earlier one.
			JSONArray jsonArray = new JSONArray(source);
			for(int i = 0; i < jsonArray.length(); i++) {
				String fileName = jsonArray.getString(i);
				if(fileName.contains("big")) {
					bigFile = new File(baseDir, fileName);
					bigUrl = "file://" + bigFile.getAbsolutePath();
				} else if(fileName.contains("small")) {
					smallFile = new File(baseDir, fileName);
					smallUrl = "file://" + smallFile.getAbsolutePath();
				} else {
					defaultFile = new File(baseDir, fileName);
					defaultUrl = "file://" + defaultFile.getAbsolutePath();
				}
			}
		}

		@Override
		public String getSource() {
			// Returns the file URL of the default file instead of the raw source; it is null when
			// every name matched big or small.
			return defaultUrl;
		}

		public String getBigUrl() {
			return bigUrl;
		}

		public String getDefaultUrl() {
			return defaultUrl;
		}

		public String getSmallUrl() {
			return smallUrl;
		}
	}

	public static Comparator<Media> BY_AREA = new Comparator<MediaManifest.Media>() {

		@Override
		public int compare(Media lhs, Media rhs) {
			// Orders by width times height, smallest area first.
			return lhs.height * lhs.width - rhs.height * rhs.width;
		}
	};
}
