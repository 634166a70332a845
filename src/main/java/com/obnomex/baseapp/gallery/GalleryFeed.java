/*
 * Loads the gallery feed by reading the first file ending in .json in the feed's cache directory.
 * From it, a Gallery is built for each entry of galleries and a GalleryVideo for each entry of
 * videos. Any exception, including a missing directory or key, yields ERROR. A directory with no
 * JSON file yields LOADED with nothing added.
 */
package com.obnomex.baseapp.gallery;

import com.obnomex.baseapp.news.ContentLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GalleryFeed extends ContentLoader {
    public final static String TAG = GalleryFeed.class.getName();

    List<Gallery> galleries = new ArrayList<Gallery>();
    List<GalleryVideo> videos = new ArrayList<GalleryVideo>();
    String folderPath;

    @Override
    public LoadState loadModel() {
        try {
            // Calling GalleryManager.getInstance here creates the manager and starts its refresh
            // on first use.
            folderPath = GalleryManager.getInstance().getFeed().getDirectory().getAbsolutePath();
            File folder = new File(folderPath);
            File feedFile = null;
            // listFiles returns null when the path is not a readable directory, and the resulting
            // exception ends in ERROR.
            for (File f : folder.listFiles()) {
                // Takes the first match in listing order, which the file system decides.
                if (f.getName().endsWith(".json")) {
                    feedFile = f;
                    break;
                }
            }
            if (feedFile != null) {
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new FileReader(feedFile));
                String addLine = null;
                while ((addLine = br.readLine()) != null) {
                    sb.append(addLine);
                    sb.append('\n');
                }
                br.close();

                JSONObject obj = new JSONObject(sb.toString());

                //Load galleries
                JSONArray arr = obj.getJSONArray("galleries");
                JSONObject galObj;
                Gallery gallery;
                for (int i = 0; i < arr.length(); i++) {
                    galObj = arr.getJSONObject(i);
                    gallery = new Gallery(galObj);
                    // Galleries left with no kept images are skipped.
                    if (gallery.images.size() > 0)
                        galleries.add(gallery);
                }

                //Load videos
                arr = obj.getJSONArray("videos");
                GalleryVideo video = null;
                for (int i = 0; i < arr.length(); i++) {
                    video = new GalleryVideo(arr.getJSONObject(i));
                    videos.add(video);
                }
            }
            return LoadState.LOADED;
        } catch (Exception e) {
            return LoadState.ERROR;
        }
    }


    public String getFolderPath() {
        return folderPath;
    }

    public List<Gallery> getGalleries() {
        return galleries;
    }

    public List<GalleryVideo> getVideos() {
        return videos;
    }


}
