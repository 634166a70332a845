/*
 * Renders one gallery page from the file URI, item number, credit and description that
 * GalleryFragment.newItem stored in its arguments: the picture goes to a PictureView, number and
 * credit pass through TextFormatter, and the description is shown as HTML.
 */
package com.obnomex.util.gallery;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnomex.p4p.compat.FragmentBase;
import com.obnomex.util.gui.PictureView;
import com.obnomex.util.TextFormatter;

import core.ui.res.Layouts;
import pay.res.ViewIds;

public class GalleryItemFragment extends FragmentBase {
    protected PictureView pictureView;
    protected TextView itemNumberView;
    protected TextView creditView;
    protected TextView descriptionView;

    protected String fileUri;
    protected String itemNumber;
    protected String credit;
    protected String description;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(Layouts.fragment_gallery_item, container, false);
        Bundle args = getArguments();
        // Without arguments the inflated layout is returned unfilled and the view fields stay
        // null.
        if(args == null) return root;
        fileUri = args.getString("galleryFileUri");
        itemNumber = args.getString("galleryItemNumber");
        credit = args.getString("galleryCredit");
        description = args.getString("galleryDescription");

        pictureView = (PictureView) root.findViewById(ViewIds.gallery_picture);
        pictureView.loadPicture(fileUri);

        itemNumberView = (TextView) root.findViewById(ViewIds.gallery_item_number);
        itemNumberView.setText(TextFormatter.format(itemNumber));

        creditView = (TextView) root.findViewById(ViewIds.gallery_credit);
        creditView.setText(TextFormatter.format(credit));

        descriptionView = (TextView) root.findViewById(ViewIds.gallery_description);
        // Html.fromHtml turns the markup into styled spans, and the SPANNABLE buffer type keeps
        // them in the TextView.
        descriptionView.setText(Html.fromHtml(description), TextView.BufferType.SPANNABLE);
        return root;
    }
}
