package com.obnomex.p4p.tracking;

import com.obnomex.p4p.media.MediaManifest.ArticleJsonMedia;
import com.obnomex.p4p.media.MediaManifest.Media;
import com.obnomex.p4p.media.MediaManifest.UrlMedia;
import com.obnomex.p4p.media.MediaManifest.VideoMedia;
import com.obnomex.pdf.PdfReaderActivity;

import java.lang.ref.WeakReference;
import java.util.List;

import app.analytics.EventTracker;
import org.json.JSONObject;

/**
 * Holds the reader activity weakly so trackers do not keep a closed activity alive; every use must
 * allow for it being gone.
 */
public abstract class TrackerBase {
	protected WeakReference<PdfReaderActivity> activityRef;
	
	
	public TrackerBase(PdfReaderActivity _activityRef) {
		 activityRef = new WeakReference<PdfReaderActivity>(_activityRef);
	}

	
	
	public abstract int getPageNumber(Media media);
	public abstract String getResort(ArticleJsonMedia jsonMedia);
	public abstract int getContentFlag(Media media);
	
	/**
	 * @param media the media to track
	 * @param widgetSource prefix of the tracked event name
	 * @return true if an event was tracked
	 */
	public abstract boolean trackArticle(Media media, String widgetSource);
	
	/**
	 * Tracks a URL or video media item.
	 * @param media the media to track
	 * @param first whether this is the first hit
	 * @return true if an event was tracked
	 */
	public boolean trackRichMedia(Media media, boolean first){
		if (media==null)
			return false;
		
		if (!(media instanceof UrlMedia) && !(media instanceof VideoMedia)){
			return false;
		}
		String mediaType = media.getMediaType();
		if (mediaType==null)
			return false;
		
		String mediaSource = media.getSource();
		if (mediaSource==null || mediaSource.length()==0)
			return false;
		
		// -1 when the media has no JSON or no "rmId".
		int ctaRmId = -1;
		JSONObject json = media.getJson();
		if (json!=null)
			ctaRmId = media.getJson().optInt("rmId", -1);
		
		int realPage = getPageNumber(media);
		
		int pageResort = media.getPage();
		
		String resort = null;
		
		// Uses the first article on the same manifest page that yields a non-empty resort; if none
		// does, the resort stays empty.
		if (activityRef.get()!=null){
			List<Media> mMedia = activityRef.get().getContentAt(media.getManifestPage());
			if (mMedia!=null && mMedia!=null){
				for(Media pMark : mMedia){
					if (pMark instanceof ArticleJsonMedia){
						ArticleJsonMedia art = (ArticleJsonMedia) pMark;
						resort = getResort(art);
						if (resort!=null && resort.length()>0)
							break;
					}
				}
			}
		}
		if (resort==null)
			resort = "";
		resort = resort.toUpperCase();
		
		long timestamp = (System.currentTimeMillis() / 1000);
		
		// 0 for the first hit and 1 for a repeat.
		int hit = (first?0:1);
		int contentFlag = this.getContentFlag(media);
		
		EventTracker.getInstance().trackEvent("rich_media", mediaType, realPage, resort, pageResort, timestamp, hit, contentFlag, mediaSource, ctaRmId);
		
		return true;
	}
}
