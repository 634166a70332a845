package com.obnomex.baseapp;

import android.os.Bundle;
import android.view.View;

import com.obnomex.p4p.App;
import com.obnomex.p4p.compat.P4PActivityBase;
import com.obnomex.util.gallery.GalleryFragment;

import d.b.c.g_2;
import d.b.c.j_2;

import de.rponline.smartphone.R;

import java.util.Iterator;

public class GalleryActivity extends P4PActivityBase implements View.OnClickListener {
    protected View closeButton;
    protected GalleryFragment galleryFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without app state the activity closes before inflating any layout.
        if (App.getInstance().getAppState() == null) {
            finish();
            return;
        }

        setContentView(R.layout.gallery_activity);

        // A missing or malformed extra makes parsing return null, which closes the gallery.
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

        b0().n().b(R.id.galleryContainer, galleryFragment).i();
    }

    private void closeGallery() {
        finish();
    }

    /**
     * Returns null only if parsing fails before the builder is created. Without an "images" key
     * the builder is empty. A failure partway through returns the images added before it.
     */
    private GalleryFragment.GalleryBuilder parseGalleryJson(final String json, final String mainIssuePath) {
        GalleryFragment.GalleryBuilder result = null;

        try {

            final d.b.c.o parser = new d.b.c.o();
            final j_2 jsonElement = parser.a(json);
            final d.b.c.m jsonObject = jsonElement.d();

            result = GalleryFragment.builder();
            if (jsonObject.o("images")) {
                final g_2 images = jsonObject.n("images");
                int index = 1;
                final Iterator<j_2> imagesIterator = images.iterator();
                while (imagesIterator.hasNext()) {
                    final j_2 image = imagesIterator.next();
                    final d.b.c.m imageObject = image.d();
                    String filename = imageObject.m("filename").f();
                    // The 5-character "../.." prefix is replaced by mainIssuePath. Given
                    // "/x/issue", "../../img/a.jpg" becomes "/x/issue/img/a.jpg".
                    if (filename != null && filename.startsWith("../..")) {
                        filename = mainIssuePath + filename.substring(5);
                    }
                    final String caption = imageObject.m("caption").f();
                    // Labels are 1-based over the total count, such as "1/3", "2/3", "3/3".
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
