package com.obnomex.baseapp.gallery;

import org.json.JSONObject;

/**
 * One video of the gallery feed: title, thumbnail file (in the feed's directory) and video URL.
 */
public class GalleryVideo {
    String title;
    String thumbnail;
    String videoUrl;

    public GalleryVideo(JSONObject obj) {
        title = obj.optString("title");
        thumbnail = obj.optString("thumbnail");
        videoUrl = obj.optString("videoUrl");
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnailFileName() {
        return thumbnail;
    }

    public String getVideoUrl() {
        return videoUrl;
    }
}
