/*
 * Parses a JSON gallery into a title and the images that carry a usable filename.
 */
package com.obnomex.baseapp.gallery;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Gallery {
    String title;
    List<GalleryImage> images = new ArrayList<GalleryImage>();


    public Gallery(JSONObject obj) throws JSONException {
        title = obj.optString("title");
        // A missing images array throws JSONException out of the constructor.
        JSONArray arr = obj.getJSONArray("images");
        JSONObject imgObj;
        for (int i = 0; i < arr.length(); i++) {
            imgObj = arr.getJSONObject(i);

            GalleryImage i2 = new GalleryImage(imgObj);

            // Images whose filename is null or the text "null" are left out. The image that is
            // added comes from a second parse of the same object.
            if (i2.filename != null && !i2.getFilename().equals("null"))
                images.add(new GalleryImage(imgObj));
        }


    }

    public String getTitle() {
        return title;
    }

    public List<GalleryImage> getImages() {
        return images;
    }

    public class GalleryImage {
        String filename;
        String description;

        /**
         * Both keys are required. description holds a nested JSON object as a string, and that
         * object's own description key defaults to empty.
         */
        public GalleryImage(JSONObject obj) throws JSONException {
            filename = obj.getString("filename");
            JSONObject desc = new JSONObject(obj.getString("description"));
            description = desc.optString("description", "");
        }

        public String getDescription() {
            return description;
        }

        public String getFilename() {
            return filename;
        }
    }

}
