/*
 * Shows one gallery page by inflating the page layout, reading the picture URI, item number,
 * credit and description strings from the fragment arguments, loading the picture and filling
 * three text views. Number and credit pass through TextFormatter, while the description is parsed
 * as HTML.
 */
package com.obnomex.util.gallery;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnomex.p4p.compat.FragmentBase;
import com.obnomex.util.TextFormatter;
import com.obnomex.util.gui.PictureView;

import lib.ui.res.IdRes;
import lib.ui.res.LayoutRes;

public class GalleryPageFragment extends FragmentBase {

  protected PictureView pictureView;
  protected TextView numberView;
  protected TextView creditView;
  protected TextView descriptionView;

  protected String fileUri;
  protected String itemNumber;
  protected String credit;
  protected String description;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(LayoutRes.gallery_page_fragment, container, false);
    Bundle args = getArguments();
    // Without arguments the inflated layout is returned unfilled, and every view and value field
    // stays null.
    if (args == null) return view;
    fileUri = args.getString("galleryFileUri");
    itemNumber = args.getString("galleryItemNumber");
    credit = args.getString("galleryCredit");
    description = args.getString("galleryDescription");
    pictureView = (PictureView) view.findViewById(IdRes.galleryPagePictureView);
    pictureView.loadPicture(fileUri);
    numberView = (TextView) view.findViewById(IdRes.galleryInfoNumber);
    numberView.setText(TextFormatter.format(itemNumber));
    creditView = (TextView) view.findViewById(IdRes.galleryInfoCredit);
    creditView.setText(TextFormatter.format(credit));
    descriptionView = (TextView) view.findViewById(IdRes.galleryInfoDescription);
    // The SPANNABLE buffer type keeps the spans from the HTML parse in the view's text as a
    // Spannable.
    descriptionView.setText(Html.fromHtml(description), TextView.BufferType.SPANNABLE);
    return view;
  }

}
