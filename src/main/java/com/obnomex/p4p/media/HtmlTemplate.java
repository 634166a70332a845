/*
 * Fills an HTML template with per-item values and hands the result to a WebView. The constructor
 * reads index.html from the base directory, or template.html when index.html is absent, resolves
 * the base-URL marker and collects every {{key}} placeholder as a block. loadToWebView builds a
 * TemplatePage once per data-source key, filling each block from the DataSource, caches it in
 * pages, then appends a font-size style before loading it. The font-size index is shared: each
 * page's applyFontSize writes it back, so pages built later start at the last size applied.
 */
package com.obnomex.p4p.media;

import android.util.Log;
import android.webkit.WebView;

import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.util.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlTemplate {

	private static final String TAG = "a";

	protected File baseDir;
	protected String baseUrl;
	protected File templateFile;

	protected File mediaDir;
	protected String mediaBaseUrl;

	protected List<TemplateBlock> blocks;

	protected String html;
	protected String imageTemplate;
	protected Pattern blockPattern = null;
	protected String[] fontSizes;
	protected int fontSizeIndex = 0;

	/**
	 * Built pages, keyed by DataSource.getKey(); a key seen again reuses its page, so its values
	 * are not read from the source again.
	 */
	protected HashMap<Object, TemplatePage> pages = new HashMap<Object, TemplatePage>();



	public HtmlTemplate(File baseDir, File mediaDir, String[] fontSizes, int currentFontSize) {
		this.baseDir = baseDir;
		baseUrl = "file://" + this.baseDir.getAbsolutePath() + "/";
		templateFile = new File(this.baseDir, "index.html");
		if(!templateFile.exists())templateFile = new File(this.baseDir, "template.html");
		this.mediaDir = mediaDir;
		mediaBaseUrl = "file://" + this.mediaDir.getAbsolutePath() + "/";
		this.fontSizes = fontSizes;
		this.fontSizeIndex = currentFontSize;

		html = TextUtil.readFile(templateFile);
		// Done before parseBlocks so this marker is not collected as a block; baseUrl already ends
		// in a slash, so the marker's own trailing slash is consumed with it.
		html = html.replace("{{AV_TEMPLATE_BASE_URL}}/", baseUrl);
		
		blocks = parseBlocks(html);
		this.imageTemplate = "<img style=\"width: 100%%;max-height: 100%%\" src=\"%1$s\"/>";
	}



	public List<TemplateBlock> parseBlocks(String inputString) {
		// Matches double-brace placeholders whose inner text has no angle brackets or braces, such
		// as {{title}}; each occurrence becomes its own block, so a key used twice gives two
		// blocks.
		if(blockPattern == null) blockPattern = java.util.regex.Pattern.compile("\\{\\{[^<>{}]*\\}\\}");
		Matcher matcher = blockPattern.matcher(inputString);
		List<TemplateBlock> blocks = new ArrayList<TemplateBlock>();
		while(matcher.find()) {
			blocks.add(new TemplateBlock(matcher));
		}
		return blocks;
	}

	public String getHtml() {
		return html;
	}

	public TemplatePage loadToWebView(DataSource dataSource, WebView webView, int fontSize) {
		try {
			TemplatePage templatePage = pages.get(dataSource.getKey());
			if(templatePage == null) {
				templatePage = new TemplatePage(dataSource);
				pages.put(dataSource.getKey(), templatePage);
			}
			templatePage.applyFontSize(fontSize);
			// Relative references resolve against the template directory while
			// PdfArticleViewActivity.processKillPending is set, and against the media directory
			// otherwise.
			String myBaseUrl = PdfArticleViewActivity.processKillPending ? baseUrl : mediaBaseUrl;
			
			if(webView != null) webView.loadDataWithBaseURL(myBaseUrl, templatePage.html, "text/html", "utf-8", null);

			return templatePage;
		} catch(Throwable t) {
			Log.d(TAG, "loadToWebView ERROR", t);
			return null;
		}
	}


	class TemplateBlock {
		String jsonKey;
		String htmlKey;
		String htmlBlockRegex;

		TemplateBlock(Matcher matcher) {
			MatchResult result = matcher.toMatchResult();
			htmlKey = result.group();
			// Strips the two braces on each side: "{{ title }}" gives jsonKey " title ", which
			// ArticleJsonMedia trims before its lookup.
			jsonKey = htmlKey.substring(2, htmlKey.length() - 2);
			htmlBlockRegex = String.format("\\{\\{%1$s\\}\\}", jsonKey);
		}

		@Override
		public String toString() {
			return "Block [jsonKey=" + jsonKey + ", htmlKey=" + htmlKey +
			", htmlBlockRegex=" + htmlBlockRegex + "]";
		}
	}

	/**
	 * Represents a DataSource which is used to fill the template
	 */
	public static interface DataSource {
		public String getValue(String key);
		public Object getKey();
	}

	public class TemplatePage {

		protected String body;
		protected String html;
		protected int currentFontSize = -1;

		public TemplatePage(DataSource dataSource) {
			body = HtmlTemplate.this.html;
			// Each block is replaced everywhere in body, so the later blocks of a repeated key
			// find nothing left to replace.
			for(int i = 0; i < blocks.size(); i++) {
				TemplateBlock templateBlock = blocks.get(i);
				String value = dataSource.getValue(templateBlock.jsonKey);
				// For image placeholders, an empty or missing value removes every img tag whose
				// src is the placeholder. A remote or data URL is inserted as is. Any other value
				// is looked up in the media directory, and the tag is removed when that file does
				// not exist.
				if(templateBlock.htmlKey.equals("{{image}}")) {
					if(value == null || value.isEmpty()) {
						// no image: drop the whole img tag
						body = body.replaceAll(
								"<img[^<>]*src=\"\\{\\{image\\}\\}\"[^<>]*>(.*</img>)?", "");
					}
					else if(value.startsWith("http://") || value.startsWith("https://") || value.startsWith("data:image")) {
						body = body.replace(templateBlock.htmlKey, value);
					} else {
						File mediaFile = new File(HtmlTemplate.this.mediaDir, value);
						if(mediaFile.exists()) {
							// For example, the value a.jpg becomes a file URL for a.jpg inside the
							// media directory.
							value = "file://" + mediaFile.getAbsolutePath();
							body = body.replace(templateBlock.htmlKey, value);
						} else {
							body = body.replaceAll(
									"<img[^<>]*src=\"\\{\\{image\\}\\}\"[^<>]*>(.*</img>)?", "");
						}
					}
				} else {
					// A missing value falls back to the replacements map when that map holds the
					// key, with a null entry there counting as empty; otherwise the placeholder is
					// removed.
					if(value == null) {
						if(replacements!=null && replacements.containsKey(templateBlock.jsonKey)){
							body = body.replaceAll(
									String.format("\\{\\{%1$s\\}\\}", templateBlock.jsonKey),
									replacements.get(templateBlock.jsonKey) != null ? replacements.get(templateBlock.jsonKey) : "");
						}
						else{
							body = body.replaceAll(templateBlock.htmlBlockRegex, "");
						}
					} else body = body.replace(templateBlock.htmlKey, value);
				}

			}

			// Starts at the shared index, so the page is complete before loadToWebView applies the
			// requested size.
			applyFontSize(fontSizeIndex);
		}

		public void applyFontSize(int pos) {
			// Rebuilding is skipped only when html already carries this size.
			if(currentFontSize == pos && html != null) return;
			// The style goes just before the closing html tag; with fontSizes {"14px", "16px"} and
			// pos 1 it reads body { font-size:16px; }. A body without </html> gets no style, and
			// pos must index fontSizes.
			html = body.replace("</html>",
					String.format("<style type='text/css'>body { font-size:%1$s; }</style></html>",
							fontSizes[pos]));
			currentFontSize = pos;
			// Written back to the template so pages built later start at this size.
			fontSizeIndex = pos;
		}

		public String getHtml() {
			return html;
		}
	}

	private HashMap<String, String> replacements=null;
}
