/*
 * Mutable model of one stored brochure: metadata from the server, the location of its locally
 * written index page, and the lists of page and resource files to fetch.
 * ProductServices.parseBrochure fills it from server JSON, and saveProduct stores it through Gson
 * in the type's index.json. buildDownloads turns its page and resource lists into download links.
 * Each nested class describes one remote file, pairing its source URL with the local path it is
 * saved under.
 */
package app.data;

import java.util.ArrayList;

public class Brochure {

	private int id;
	private int documentType;
	private String title;
	private String validFrom;
	private String validTo;
	private String onlineFrom;
	private String onlineTo;
	private int numberOfPages;
	private String distributorName;
	private String coverImageUrl;
	/**
	 * Raw HTML of the index page; saveProduct writes it to index.html and then replaces it with an
	 * empty string before storing, so stored copies no longer carry it.
	 */
	private String html;
	private String indexUrl;
	private ArrayList<BrochurePage> pages;
	private ArrayList<BrochureResource> resources;

	public void setValidFrom(String from) {
		validFrom = from;
	}
	public void setValidTo(String to) {
		validTo = to;
	}

	/**
	 * Both lists start empty so code that iterates pages or resources works before any setter
	 * runs; setPages and setResources later replace the list references.
	 */
	public Brochure() {

		pages = new ArrayList<BrochurePage>();
		resources = new ArrayList<BrochureResource>();

	}
	public String getCoverImageUrl() {
		return this.coverImageUrl;
	}
	public String getDistributorName() {
		return this.distributorName;
	}
	public int getDocumentType() {
		return this.documentType;
	}
	public String getHtml() {
		return this.html;
	}
	public String getIndexUrl() {
		return this.indexUrl;
	}
	public int getId() {
		return this.id;
	}
	public int getNumberOfPages() {
		return this.numberOfPages;
	}
	public String getOnlineFrom() {
		return this.onlineFrom;
	}
	public String getOnlineTo() {
		return this.onlineTo;
	}

	public ArrayList<BrochurePage> getPages() {
		return this.pages;
	}

	public ArrayList<BrochureResource> getResources() {
		return this.resources;
	}

	public String getTitle() {
		return this.title;
	}

	public String getValidFrom() {
		return this.validFrom;
	}

	public String getValidTo() {
		return this.validTo;
	}

	public void setCoverImageUrl(String coverImageUrl) {
		this.coverImageUrl = coverImageUrl;
	}

	public void setDistributorName(String distributorName) {
		this.distributorName = distributorName;
	}

	public void setDocumentType(int documentType) {
		this.documentType = documentType;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public void setIndexUrl(String indexUrl) {
		this.indexUrl = indexUrl;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setNumberOfPages(int numberOfPages) {
		this.numberOfPages = numberOfPages;
	}

	public void setOnlineFrom(String onlineFrom) {
		this.onlineFrom = onlineFrom;
	}

	public void setOnlineTo(String onlineTo) {
		this.onlineTo = onlineTo;
	}

	public void setPages(ArrayList<BrochurePage> pages) {
		this.pages = pages;
	}

	public void setResources(ArrayList<BrochureResource> resources) {
		this.resources = resources;
	}

	public void setTitle(String title) {
		this.title = title;
	}


	/**
	 * One page image; during parsing localPath is built as the brochure directory plus Pages/ plus
	 * fileName, and pageNumber comes from the page key of the server JSON.
	 */
	public static class BrochurePage {

		private int pageNumber;
		private String url;
		private String fileName;
		private String localPath;

		public BrochurePage() {
		}
		public String getFileName() {
			return this.fileName;
		}
		public String getLocalPath() {
			return this.localPath;
		}
		public String getUrl() {
			return this.url;
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public void setLocalPath(String localPath) {
			this.localPath = localPath;
		}

		public void setPageNumber(int pageNumber) {
			this.pageNumber = pageNumber;
		}

		public void setUrl(String url) {
			this.url = url;
		}

	}

	/**
	 * Like a page, but saved under Resources/ and without a page number.
	 */
	public static class BrochureResource {

		private String url;
		private String fileName;
		private String localPath;

		public String getFileName() {
			return this.fileName;
		}
		public String getUrl() {
			return this.url;
		}
		public void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public void setLocalPath(String localPath) {
			this.localPath = localPath;
		}

	}



}
