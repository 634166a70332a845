/*
 * Turns article JSON media into "<widgetSource>_article" events for the PDF reader. Id, resort and
 * title are each resolved through an ordered chain of fields in which the first non-empty value
 * wins. Page number, resort and content flag are also the hooks that TrackerBase.trackRichMedia
 * calls. Both the content flag and the article flag are always 0.
 */
package com.obnomex.p4p.tracking;

import com.obnomex.p4p.media.MediaManifest.ArticleJsonMedia;
import com.obnomex.p4p.media.MediaManifest.Media;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.TextUtil;

import app.analytics.EventTracker;

public class ArticleTracker extends TrackerBase {

	public ArticleTracker(PdfReaderActivity activityRef) {
		super(activityRef);
	}

	@Override
	public int getPageNumber(Media media) {
		// The open activity's issue id, when positive, wins over the media's document id. The
		// result is -1 when neither is positive, for example when the activity is gone and the
		// media is not an article.
		if (activityRef.get()!=null && activityRef.get().getIssueId()>0)
			return activityRef.get().getIssueId();
		
		else if (media instanceof ArticleJsonMedia){
			ArticleJsonMedia jsonMedia = (ArticleJsonMedia) media;
			int docId = jsonMedia.getDocumentId();
			if (docId>0)
				return docId;
		}
		return -1;
	}

	@Override
	public String getResort(ArticleJsonMedia jsonMedia) {
		// The first non-empty value in this order is returned. The last key, "category", is
		// returned as is and may be null or empty.
		String theResort = jsonMedia.getValue("resortTracking"); if (theResort!=null && theResort.length()>0) return theResort;
		theResort = jsonMedia.getDepartment(); if (theResort!=null && theResort.length()>0) return theResort;
		theResort = jsonMedia.getValue("resort"); if (theResort!=null && theResort.length()>0) return theResort;
		theResort = jsonMedia.getValue("subheadline"); if (theResort!=null && theResort.length()>0) return theResort;
		theResort = jsonMedia.getValue("ressort"); if (theResort!=null && theResort.length()>0) return theResort;
		theResort = jsonMedia.getSection(); if (theResort!=null && theResort.length()>0) return theResort;
		theResort = jsonMedia.getBook(); if (theResort!=null && theResort.length()>0) return theResort;
		theResort = jsonMedia.getValue("category");
		return theResort;
	}

	@Override
	public int getContentFlag(Media media) {
		return 0;
	}

	@Override
	public boolean trackArticle(Media media, String widgetSource) {
		
		if (media instanceof ArticleJsonMedia){
		
		
			ArticleJsonMedia jsonMedia = (ArticleJsonMedia) media;
			
			String articleId = getArticleId(jsonMedia);
			// Only a null id stops the event. An empty "articleId" value is still sent.
			if (articleId == null)
				return false;
			
			String resort = getResort(jsonMedia);
			if (resort==null)
				resort = "";
			String articleTitle = getTitle(jsonMedia);
			
			int realPage = getPageNumber(media);
			
			int contentFlag = getContentFlag(media);
			int articleFlag = getArticleFlag(jsonMedia);
			
			// The resort is uppercased after null is replaced by "", so it is never null here.
			resort = resort.toUpperCase();
			
			if (articleTitle!=null){
				articleTitle = TextUtil.sanitize(articleTitle);
			}
			
			// The timestamp is in seconds.
			long timestamp = (System.currentTimeMillis() / 1000);
			
			EventTracker.getInstance().trackEvent(widgetSource+"_article", articleId, realPage, resort, articleTitle, timestamp, 0, contentFlag, articleFlag);
			
			return true;
			
		}
		
		// Media of any type other than article JSON is not tracked.
		return false;
	}

	public String getArticleId(ArticleJsonMedia jsonMedia){
		// The typed article id wins, and the raw "articleId" value is the fallback.
		String theId = jsonMedia.getArticleIdString(); if (theId!=null && theId.length()>0) return theId;
		theId = jsonMedia.getValue("articleId");
		return theId;
	}
	
	public String getTitle(ArticleJsonMedia jsonMedia){
		// Order: "title", then headline, then short title, which is returned even when null or
		// empty.
		String theTitle = jsonMedia.getValue("title"); if (theTitle!=null && theTitle.length()>0) return theTitle;
		theTitle = jsonMedia.getHeadline(); if (theTitle!=null && theTitle.length()>0) return theTitle;
		theTitle = jsonMedia.getShortTitle();
		return theTitle;
	}
	
	public int getArticleFlag(ArticleJsonMedia jsonMedia){
		return 0;
	}
}
