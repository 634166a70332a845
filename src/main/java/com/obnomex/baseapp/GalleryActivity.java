/*
 * Shows the images described by the GalleryJson intent extra in a GalleryFragment, and finishes
 * when there is no app state or parsing yields no builder. parseGalleryJson turns each images
 * entry into a builder item with an anchored path and a position label. onCreate hands the built
 * arguments to the fragment it adds to galleryContainer.
 */
package com.obnomex.baseapp;

import android.os.Bundle;
import android.view.View;

import com.obnomex.p4p.App;
import com.obnomex.p4p.compat.P4PActivityBase;
import com.obnomex.util.gallery.GalleryFragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.rponline.smartphone.R;

import java.util.Iterator;

public class GalleryActivity extends P4PActivityBase implements View.OnClickListener {
    protected View closeButton;
    protected GalleryFragment galleryFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked right after super.onCreate, so a missing app state ends the activity before any
        // layout is set.
        if (App.getInstance().getAppState() == null) {
            finish();
            return;
        }

        setContentView(R.layout.gallery_activity);

        GalleryFragment.GalleryBuilder galleryBuilder = parseGalleryJson(getIntent().getStringExtra("GalleryJson"), getIntent().getStringExtra("GalleryMainIssueFilePath"));

        if (galleryBuilder == null) {
            //invalid json
            closeGallery();
            return;
        }


        closeButton = findViewById(R.id.galleryCloseBtn);
        closeButton.setOnClickListener(this);


        galleryFragment = new GalleryFragment();

        galleryFragment.setArguments(galleryBuilder.build());

        getSupportFragmentManager().beginTransaction().add(R.id.galleryContainer, galleryFragment).commit();
    }

    private void closeGallery() {
        finish();
    }

    private GalleryFragment.GalleryBuilder parseGalleryJson(final String json, final String mainIssuePath) {
        // Stays null only if parsing fails before the builder exists. An error inside the loop
        // returns the items added so far, and a missing images key gives an empty builder.
        GalleryFragment.GalleryBuilder result = null;

        try {

            final JsonParser parser = new JsonParser();
            final JsonElement jsonElement = parser.parse(json);
            final JsonObject jsonObject = jsonElement.getAsJsonObject();

            result = GalleryFragment.builder();
            if (jsonObject.has("images")) {
                final JsonArray images = jsonObject.getAsJsonArray("images");
                int index = 1;
                final Iterator<JsonElement> imagesIterator = images.iterator();
                while (imagesIterator.hasNext()) {
                    final JsonElement image = imagesIterator.next();
                    final JsonObject imageObject = image.getAsJsonObject();
                    String filename = imageObject.get("filename").getAsString();
                    // substring(5) drops the five characters "../..", so "../../img/a.jpg" with
                    // "/data/issue" becomes "/data/issue/img/a.jpg".
                    if (filename != null && filename.startsWith("../..")) {
                        filename = mainIssuePath + filename.substring(5);
                    }
                    final String caption = imageObject.get("caption").getAsString();
                    // Labels count from 1 against the array size, so three images read 1/3, 2/3
                    // and 3/3.
                    result.add(filename, (index++) + "/" + images.size(), "", caption);
                }

            }

        } catch (Exception e) {
        }

        return result;
    }


    @Override
    public void onClick(View v) {
        if (v == closeButton) {
            closeGallery();
        }
    }
}
