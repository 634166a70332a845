/*
 * Fills a fragment's header with a title and an image. The constructor finds the header views in
 * the fragment's current view, so the fragment's view must already exist when it is called.
 * setHeader then updates only the parts it is given.
 */
package com.obnomex.baseapp.news;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.baseapp.BaseFragment;

import de.rponline.smartphone.R;

public class HeaderHolder {

	ImageView headerImage;
	TextView headerName;

	BaseFragment fragment;

	public HeaderHolder(BaseFragment fragment) {
		super();
		View view = fragment.getView();
		headerImage = (ImageView) view.findViewById(R.id.headerImage);
		headerName = (TextView) view.findViewById(R.id.headerName);
		this.fragment = fragment;
	}

	public void setHeader(String name, int resourceId) {
		// A null name leaves the current header text as it is.
		if (name != null) {
			headerName.setText(name);
		}
		// -1 means "keep the current image"; any other value is used as a drawable resource id.
		if (resourceId != -1) {
			// API 21 and above load the drawable through the application context. Older versions
			// go through Resources.getDrawable, which has no theme parameter.
			if(Build.VERSION.SDK_INT >= 21) {
				headerImage.setImageDrawable(fragment.getActivity().getApplicationContext().getDrawable(resourceId));
			} else {
				headerImage.setImageDrawable(fragment.getActivity().getResources().getDrawable(resourceId));
			}
		}
	}
}
