/*
 * Builds the section and article lists of an HTML issue from a table-of-contents XML file, then
 * creates the pager adapter for them. load parses each page element into a section and its article
 * elements into articles. It also inserts the pages of any regional documents, each read from its
 * own content.xml under a folder named by document id, right after the NRW page, or at the end
 * when there is none. Section indexes stay consecutive across both sources through the offset
 * passed into createSection. load must succeed before createPage returns an adapter.
 */
package com.obnomex.baseapp;

import com.obnomex.baseapp.HtmlSection.HtmlArticle;
import com.obnomex.baseapp.bundle.DocumentBundle;
import com.obnomex.html.HtmlReaderActivity;
import com.obnomex.html.HtmlReaderController;
import com.obnomex.html.e.BaseWebEntry;
import com.obnomex.p4p.catalog.Issue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class HtmlTocLoader extends HtmlReaderController {
	/**
	 * Every parsed article, keyed by its id.
	 */
	protected HashMap<String, HtmlArticle> articlesByPath = new HashMap<String, HtmlArticle>();
	protected List<HtmlSection> sections;
	protected File rootDir;
	protected File tocFile;
	protected Issue edition;
	protected String version;
	protected String date;
	protected String id;

	/**
	 * Fails fast with IllegalArgumentException when the root is not a directory or the TOC file
	 * does not exist.
	 */
	public HtmlTocLoader(Issue edition, HtmlReaderActivity activity, String rootDir, String tocXmlFile) {	
		super(activity);
		
		this.edition = edition;
		
		this.rootDir = new File(rootDir);
		this.tocFile = new File(this.rootDir, tocXmlFile);
		
		if (!this.rootDir.isDirectory()) {
			final String errFmt = "Not valid path to HtmlRootDir(%s)";
			throw new IllegalArgumentException(String.format(errFmt, this.rootDir.getAbsolutePath()));
		}
		
		if (!this.tocFile.exists()) {
			final String errFmt = "tocXmlFile(%s) does not exist";
			throw new IllegalArgumentException(String.format(errFmt, this.tocFile.getAbsolutePath()));
		}

	}

	@Override
	public com.obnomex.html.HtmlPageAdapter createPage() {
		return this.adapter;
	}



	protected com.obnomex.html.HtmlPageAdapter adapter;

	@Override
	public boolean load() {
		boolean hasLoadedRegional = false;
		// The bundle, when one exists for the edition, supplies the regional documents; its files
		// are copied before any XML is read.
		DocumentBundle documentBundle = BaseApp.getInstance().getDocumentBundles().findBundle(edition);
		if (documentBundle != null)
			BaseApp.getInstance().getDocumentBundles().copyFiles(documentBundle);
		try {

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

			int sectionOffset = 0;
			Document doc = dBuilder.parse(new FileInputStream(tocFile));
			
			Element tocElement = doc.getDocumentElement();
			version = tocElement.getAttribute("version");
			date	= tocElement.getAttribute("date");
			id		= tocElement.getAttribute("id");
			sections = new ArrayList<HtmlSection>();
			NodeList sectionsEl = tocElement.getElementsByTagName("page");
			// A TOC with no page elements fails the load and leaves no adapter.
			if (sectionsEl.getLength() == 0) return false;

			for (int i=0; i < sectionsEl.getLength(); i++) {
				Element sectionEl = (Element) sectionsEl.item(i);

				// the regional edition pages are inserted right after the NRW page
				boolean regional = false;
				String title = sectionEl.getAttribute("title");
				{
					if (title.equalsIgnoreCase("NRW")) {
						regional = true;
					}
				}
				// A root section's index is sectionOffset plus i. Example: NRW at i=1 and one
				// regional document with 3 pages give indexes 0 and 1, then 2, 3 and 4 for the
				// regional pages; the offset becomes 3, so the next root page, i=2, gets 5.
				HtmlSection section =  createRootSection(sectionOffset, i, sectionEl);
				sections.add(section);
				parseArticles(sectionEl, section);
				if (regional) {
					// The return value is the number of regional sections inserted, and it
					// becomes the offset added to later section indexes.
					sectionOffset = loadEditionPages(documentBundle, sectionOffset);
					hasLoadedRegional= true;
				}
			}

			// Without an NRW page, the regional pages go after all root pages.
			if (!hasLoadedRegional) {
				sectionOffset = loadEditionPages(documentBundle, sectionOffset);
			}

			this.adapter	=  new HtmlPagerAdapter(this, sections);
			
			return true;
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return false;
	}
	
	@Override
	public void release() {
		try {
			if (this.adapter != null)
				this.adapter.release();

		}catch (Throwable t) {
			t.printStackTrace();
		}
	}
	


	
	/**
	 * Appends one section per page element of each regional document's content.xml and returns how
	 * many were added; with no bundle it adds none and returns 0. A missing or broken content file
	 * throws and so fails the whole load.
	 */
	private int loadEditionPages(DocumentBundle documentBundle, int sectionOffset) throws IOException, ParserConfigurationException,SAXException{
		if (documentBundle == null)
			return 0;

		int c = 0;

		for (Issue regionIssue: documentBundle.getRegionalDocuments()) {

			int documentId = regionIssue.getId();

			int beforeCount = sections.size();

			File contentFile = new File(rootDir + "/" + documentId, "content.xml");

			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document doc = docBuilder.parse(new FileInputStream(contentFile));
			NodeList pages = doc.getDocumentElement().getElementsByTagName("page");

			for (int j=0; j < pages.getLength(); j++) {
				Element page = (Element)pages.item(j);
				// The index passed is the list size before this document plus j, and createSection
				// adds sectionOffset on top.
				HtmlSection section = createSection(regionIssue, sectionOffset, (beforeCount + j), page);
				sections.add(section);
				parseArticles(page, section);
			}

			c += pages.getLength();

		}

		return c;
	}



	private HtmlSection createRootSection(int sectionOffset, int index,  Element sectionEl) {
		return createSection(null, sectionOffset, index, sectionEl);
	}

	/**
	 * Regional sections get paths prefixed with their document id and carry that document as
	 * edition; root sections (edition null) keep the plain path and the loader's edition.
	 */
	private HtmlSection createSection(Issue edition, int sectionOffset, int index,  Element sectionEl) {
		String nr = sectionEl.getAttribute("nr");
		String title = sectionEl.getAttribute("title");
		String type = sectionEl.getAttribute("type");
		String path = null;

        if (edition != null) {
            path = edition.getId() + "/" + sectionEl.getAttribute("path");
        }
		else {
			path = sectionEl.getAttribute("path");
		}

		String ids = sectionEl.getAttribute("previewArticleIds");
		String image = sectionEl.getAttribute("previewImagePath");

		return new HtmlSection(edition== null?this.edition:edition, rootDir, (sectionOffset + index), nr, title, type, path, ids, image);
	}
	
	private void parseArticles(Element sectionEl, HtmlSection section) {
		NodeList articleEl = sectionEl.getElementsByTagName("article");
		for (int j=0; j < articleEl.getLength(); j++) {
			Element  article = (Element)articleEl.item(j);
			if (article == null)
				continue;

			// Articles marked skip="1" are left out of both the section and the map.
			String skip = article.getAttribute("skip");
            if (skip != null && skip.equals("1"))
                continue;

			// Only the first headline, teaser and subtitle element is used; missing ones become
			// empty strings.
			NodeList listRelevantNodes1 = article.getElementsByTagName("headline");
			String headline = "";
			if (listRelevantNodes1.getLength() > 0) {
				headline = listRelevantNodes1.item(0).getTextContent();
			}

			NodeList listRelevantNodes2 = article.getElementsByTagName("teaser");
			String teaser = "";
			if (listRelevantNodes2.getLength() > 0) {
				teaser = listRelevantNodes2.item(0).getTextContent();
			}

            NodeList listRelevantNodes3 = article.getElementsByTagName("subtitle");
            String subtitle = "";
            if (listRelevantNodes3.getLength() > 0) {
                subtitle = listRelevantNodes3.item(0).getTextContent();
            }


            String path  = null;
            // Articles of regional sections get their path prefixed with the regional document id,
            // matching the section folders.
            if (section.getEdition().getId() == this.edition.getId()) {
                path = article.getAttribute("path");
            }
            else {
                path = section.getEdition().getId() + "/" +article.getAttribute("path");
            }

			// isLocal comes from the page element, so every article of a page shares it; a missing
			// attribute reads as an empty string and parses to false.
			String isLocalString = sectionEl.getAttribute("isLocal");
			boolean isLocal = isLocalString != null ? Boolean.parseBoolean(isLocalString) : false;

			// A missing onlineurl attribute reads as empty and is stored as null.
			String onlineUrl = article.getAttribute("onlineurl");
			if (onlineUrl.isEmpty())
				onlineUrl = null;

			HtmlArticle artObj = section.addArticle(article.getAttribute("id"), article.getAttribute("kicker"), headline, path, teaser, subtitle, article.getAttribute("share"), isLocal, onlineUrl);
			articlesByPath.put(artObj.getId(), artObj);
		}
	}

	public BaseWebEntry getNavigator() {
		return null;
	}

	public List<HtmlSection> getSections() {
		return sections;
	}

}
