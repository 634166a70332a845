/*
 * Models one page of an HTML issue and the articles it owns, resolving their files under a shared
 * root directory. The loader builds sections and articles in order through addArticle, which
 * numbers each article by its position in the section. The inner article class reads its HTML from
 * disk on first use and caches it, the plain text and the title. Index-based ids, getStartId for
 * sections and getSortKey for articles, let callers compare and order them.
 */
package com.obnomex.baseapp;

import android.text.Html;

import com.obnomex.p4p.catalog.Issue;
import com.obnomex.util.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HtmlSection {
	protected File rootDir;
	protected File contentFile;
	protected Issue edition;
	protected int index;
	protected String number;
	protected String title;
	protected String path;
	protected String url;
	protected String[] previewArticleIds;
	protected File previewImageFile;
	protected String type;

	/**
	 * Filled only through addArticle, in reading order.
	 */
	protected List<HtmlArticle> articles = new ArrayList<HtmlArticle>();
	protected List<String> resources = null;
	
	public HtmlSection(Issue edition, File rootDir, int index, String num, String title, String type, String path, String previewArticleIds, String previewImageFile) {
		this.edition =  edition;
		this.index = index;
		this.number = num;
		this.title = title;
		this.type  = type;
		this.path  = path;
		this.rootDir = rootDir;
		this.contentFile = new File(rootDir, path);
		// Absolute file URL of the content file; getUrl returns it unless the section is external
		// with an http path.
		this.url = "file://" + this.contentFile.getAbsolutePath();
		// An empty attribute gives a one-element array holding an empty string.
		this.previewArticleIds = previewArticleIds.split(",");
		this.previewImageFile = new File(this.rootDir, previewImageFile);
	}
	
	public HtmlArticle addArticle(String id, String kicker, String headline, String path, String teaser, String subtitle, String share, boolean isLocal, String onlineUrl) {
		// The new article's index is the list size before adding, so indexes run 0, 1, 2 in call
		// order.
		HtmlArticle article = new HtmlArticle(articles.size(), rootDir, id, kicker, headline, path, teaser, subtitle, share,isLocal, onlineUrl);
		articles.add(article);
		return article;
	}
	
	public List<HtmlArticle> getArticles() {
		return this.articles;
	}
	
	public File getFile() {
		return this.contentFile;
	}
	
	public File getDirectory() {
		return this.contentFile.getParentFile();
	} 
	
	public int getIndex() {
		return this.index;
	}

	public String getPath() {
		return this.path;
	}
	
	public String getTitle() {
		return this.title;
	}

	public String getTypeName() {
		return this.type;
	}

	public Issue getEdition() {
		return this.edition;
	}
	
	
	public long getStartId() {
		// The index shifted into the high 32 bits, e.g. index 3 gives 12884901888; containsSection
		// compares only this value.
		return (long) (this.index) << 32;
	}
	
	public String getUrl() {
		// External sections whose path starts with http use that path as the URL; all others use
		// the file URL.
		if (this.isExternal() && this.path.startsWith("http"))
			return this.path;
		return url;
	}

	public class HtmlArticle {
		protected File file;
		protected String path;
		protected String id;
		protected String kicker;
		protected String headline;
		protected String content;
		protected String url;
		protected String title;
		protected String plainText;
		protected int index;
		protected String teaser;
		protected String subtitle;
		protected String share;
		protected boolean local;
		protected String onlineUrl;

		protected HtmlArticle(int index, File rootDir, String id, String kicker, String headline, String path, String teaser, String subtitle, String share, boolean isLocal, String onlineUrl) {
			this.index = index;
			this.id = id;
			this.kicker = kicker;
			this.headline = headline;
			this.path = path;
			this.file = new File(rootDir, this.path);
			this.url = "file://" + this.file.getAbsolutePath();
			this.teaser = teaser;
			this.subtitle = subtitle;
			this.share = share;
			this.local = isLocal;
			this.onlineUrl = onlineUrl;

		}

		public String getHtml() {
			if (this.content == null) {
				// Read once and cached; later calls return the same string.
				this.content = TextUtil.readTextFile(this.getFile());
			}
			return this.content;
		}

		public String getTitle() {
			if (this.title != null) return this.title;
			// Taken from the HTML's Titel tag, with soft hyphens removed and the result trimmed; a
			// missing tag yields an empty string without caching, so the next call looks again.
			this.title = TextUtil.extractTagValue(this.getHtml(), "Titel");
			if (this.title == null) return "";
			this.title = this.title.replace("&shy;", "").trim();
			return this.title;
		}

		public String getOnlineUrl() { return onlineUrl;}
		public String getHeadline() {
			return this.headline;
		}

		public File getFile() {
			return this.file;
		}

		public String getId() {
			return this.id;
		}

		public HtmlSection getSection() {
			return HtmlSection.this;
		}

		public String getPath() {
			return this.path;
		}

		public String getPlainText() {
			if (this.plainText == null)
				this.plainText = Html.fromHtml(this.getHtml()).toString();
			return this.plainText;
		}

		public long getSortKey() {
			// Section index in the upper bits and article index in the low 16, e.g. section 2,
			// article 5 gives 131077; the two parts stay apart only while article indexes are
			// below 65536.
			return (((long)HtmlSection.this.index) << 16) | this.index;
		}

		public String getUrl() {
			return this.url;
		}

		public boolean isLocal() { return this.local;}

	}

	public boolean isExternal() {
		return this.type.equalsIgnoreCase("external");
	}

	public boolean isAvailable() {
		// External sections count as available without a file; others need the content file on
		// disk.
		return (this.isExternal() || this.contentFile.exists());
	}


}
