/*
 * Shows a swipeable gallery: a ViewPager whose pages are item fragments, one per entry in four
 * parallel string lists (file URI, item number, credit, description). Callers fill a
 * GalleryBuilder and set the Bundle from build() as this fragment's arguments before it is shown.
 * onCreateView reads the lists back under the same keys. The adapter then turns index i of every
 * list into one page via newItem, so all four lists must have the same length.
 */
package com.obnomex.util.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.compat.FragmentBase;

import core.ui.res.Layouts;
import pay.res.ViewIds;

import java.util.ArrayList;
import java.util.List;

public class GalleryFragment extends FragmentBase {
	protected ViewPager pager;

	protected List<String> fileUris;
	protected List<String> itemNumbers;
	protected List<String> credits;
	protected List<String> descriptions;

	public static GalleryBuilder builder() {
		return new GalleryBuilder();
	}
	/**
	 * Factory for page fragments; a subclass can override it to return its own GalleryItemFragment
	 * subclass, and newItem fills in the arguments.
	 */
	public GalleryItemFragment newItemFragment() {
		return new GalleryItemFragment();
	}
	public GalleryItemFragment newItem(String fileUri, String itemNumber, String credit, String description) {
		GalleryItemFragment item = newItemFragment();
		Bundle args = item.getArguments();
		// Keeps any arguments the factory already set; the four keys must match those
		// GalleryItemFragment reads.
		if(args == null) args = new Bundle();
		args.putString("galleryFileUri", fileUri);
		args.putString("galleryItemNumber", itemNumber);
		args.putString("galleryCredit", credit);
		args.putString("galleryDescription", description);
		item.setArguments(args);
		return item;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View root = inflater.inflate(Layouts.fragment_gallery_gallery, container, false);
		Bundle args = getArguments();
		fileUris = args.getStringArrayList("galleryFileUriList");
		itemNumbers = args.getStringArrayList("galleryItemNumberList");
		credits = args.getStringArrayList("galleryCreditList");
		descriptions = args.getStringArrayList("galleryDescriptionList");


		pager = (ViewPager) root.findViewById(ViewIds.gallery_pager);
		pager.setAdapter(new GalleryPagerAdapter());
		return root;
	}

	public static class GalleryBuilder {
		protected ArrayList<String> fileUris = new ArrayList<String>();
		protected ArrayList<String> itemNumbers = new ArrayList<String>();
		protected ArrayList<String> credits = new ArrayList<String>();
		protected ArrayList<String> descriptions = new ArrayList<String>();

		protected GalleryBuilder() {

		}
		public GalleryBuilder add(String fileUri, String itemNumber, String credit, String description) {
			fileUris.add(fileUri);
			// Only the file URI may stay null; the other fields become empty strings, and each
			// call appends to all four lists so they stay the same length.
			itemNumbers.add(itemNumber != null ? itemNumber : "");
			credits.add(credit != null ? credit : "");
			descriptions.add(description != null ? description : "");
			return this;
		}
		public Bundle build() {
			Bundle b = new Bundle();
			b.putStringArrayList("galleryFileUriList", fileUris);
			b.putStringArrayList("galleryItemNumberList", itemNumbers);
			b.putStringArrayList("galleryCreditList", credits);
			b.putStringArrayList("galleryDescriptionList", descriptions);
			return b;
		}
	}

	/**
	 * The child fragment manager nests the pages in this fragment; FragmentStatePagerAdapter drops
	 * pages far from the current one and calls getItem again to rebuild them.
	 */
	public class GalleryPagerAdapter extends FragmentStatePagerAdapter {
		public GalleryPagerAdapter() {
			super(getChildFragmentManager());
		}

		@Override
		public Fragment getItem(int position) {
			return newItem(
					fileUris.get(position),
					itemNumbers.get(position),
					credits.get(position),
					descriptions.get(position)
			);
		}

		@Override
		public int getCount() {
			// fileUris sets the page count; getItem indexes the other lists by the same position.
			return fileUris.size();
		}

	}
}
