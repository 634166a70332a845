/*
 * Drives the reader's page-strip overlay. It adapts the activity's page list into thumbnail rows,
 * wires the toolbar views found in the activity layout, and routes their clicks to export,
 * invalidate, navigation, search, index and share actions. Row count is tied to the overlay's
 * visibility: getCount is zero unless rootView is VISIBLE, so showPages makes it visible before
 * refreshing. PageViewHolder binds one row and receives rendered tiles from the activity's page
 * renderer. ShareTask waits until every saved page file is reported, then opens a send chooser on
 * the UI thread.
 */
package com.obnomex.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.obnomex.p4p.App;
import com.obnomex.pdf.engine.PagePart;
import com.obnomex.pdf.engine.TileManager.Tile;
import com.obnomex.pdf.engine.search.SearchResultsAdapter;
import com.obnomex.uilib.HorizontalListView;

import pay.res.AnalyticsEvents;
import pay.res.AnimIds;
import pay.res.BuildConfig;
import pay.res.ButtonIds;
import pay.res.values.ImageIds;
import pay.res.values.IntegerIds;
import pay.res.TitleMessageIds;
import pay.res.ViewIds;

import java.io.File;
import java.util.ArrayList;

public class PdfThumbnailAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, View.OnClickListener {

	public static final String TAG = PdfThumbnailAdapter.class.getSimpleName();

	protected View rootView;
	protected View pageSizePanel;

	private PdfReaderActivity activity;

	public PdfReaderActivity getActivity() {
		return activity;
	}

	protected TextView titleView;
	protected View searchContainer;
	protected EditText searchBox;
	protected ListView searchResults;
	protected HorizontalListView pageStrip;
	protected InputMethodManager inputMethodManager;

	protected ImageView externalViewerButton;
	protected ImageView bookmarkButton;
	protected View bookmarkPanel;

	protected View menuPanel;
	protected View singlePagePanel;

	protected View prevButton, nextButton;
	protected View sendButton, printButton;

	protected View optionsButton;
	protected ImageView selectIcon;
	protected View multiPagePanel;
	protected View shareButton;

	protected ImageView searchButton;

	protected String pageFormat;
	protected String pageRangeFormat;
	protected String titleFormat;

	/**
	 * Indices of the pages the overlay acts on; read by row highlighting, the select icon and the
	 * send, print and share handlers, and replaced by showPages, setSelectedPages and
	 * syncSelection.
	 */
	protected int[] selectedPages;
	protected PagePart[] pages;

	protected int thumbWidth;
	protected int thumbHeight;
	protected int thumbQuality;

	protected boolean enabled = true;

	/**
	 * Requires PdfReaderActivity.getInstance() to be non-null. pages is loaded before initViews
	 * attaches this adapter to the strip. During initViews rootView is still null, so isMenuShown
	 * is false and getCount is zero, and enabled still holds its default true.
	 */
	public PdfThumbnailAdapter() {
		activity = PdfReaderActivity.getInstance();
		pageFormat = activity.getString(AnalyticsEvents.pageFormatResId);
		pageRangeFormat = activity.getString(AnalyticsEvents.pageRangeFormatResId);
		titleFormat = activity.getString(AnalyticsEvents.titleFormatResId);

		thumbWidth = activity.getResources().getInteger(IntegerIds.thumbWidthResId);
		thumbHeight = activity.getResources().getInteger(IntegerIds.thumbHeightResId);
		thumbQuality = activity.getResources().getInteger(IntegerIds.thumbQualityResId);

		pages = activity.getPageInfos();
		rootView = initViews();
		// Read after initViews, so the margin and search setup in initViews always runs with
		// enabled set to true.
		enabled = activity.getResources().getBoolean(TitleMessageIds.titleResId);
	}

	/**
	 * Does nothing while the overlay is hidden. Any exception is swallowed, including indexing an
	 * empty array at selectedPages[0], so a bad selection leaves the fields updated but the strip
	 * unscrolled.
	 */
	public void setSelectedPages(int[] pageIndices) {
		try {
			if (!this.isMenuShown()) {
				return;
			}

			selectedPages = pageIndices;
			notifyDataSetChanged();

			if (pageStrip != null) {
				pageStrip.scrollToPosition(selectedPages[0]);
			}
			if (selectIcon != null) {
				if (isSinglePage(pageIndices)) {
					selectIcon.setImageResource(ImageIds.singlePageIconResId);
				} else {
					selectIcon.setImageResource(ImageIds.multiPageIconResId);
				}
			}
		} catch (Throwable ignored) {}
	}

	/**
	 * Same refresh as setSelectedPages but without the visibility check or exception guard, so
	 * selectedPages must be non-null and non-empty here.
	 */
	protected void refreshView() {
		notifyDataSetChanged();
		if (pageStrip != null) {
			pageStrip.scrollToPosition(selectedPages[0]);
		}
		if (selectIcon != null) {
			if (isSinglePage(selectedPages)) {
				selectIcon.setImageResource(ImageIds.singlePageIconResId);
			} else {
				selectIcon.setImageResource(ImageIds.multiPageIconResId);
			}
		}
	}

	/**
	 * The comparison is by array reference, so any array the activity returns that is not the one
	 * already held replaces selectedPages, even if the contents are equal.
	 */
	public void syncSelection() {
		if (selectedPages == null && (getActivity()) != null) {
			selectedPages = getActivity().getVisiblePhysicalPageIndices();
		} else if (selectedPages != null && (getActivity()) != null) {
			if (selectedPages != getActivity().getVisiblePhysicalPageIndices()) {
				selectedPages = getActivity().getVisiblePhysicalPageIndices();
			}
		}
		if (selectedPages != null) {
			setSelectedPages(selectedPages);
		}
	}

	/**
	 * Bounds-checks the strip position against pages, then asks the activity to jump to that
	 * part's raw pages; returns false for out-of-range positions or when the activity declines.
	 */
	protected boolean openPage(int positon, boolean forced) {
		if (positon >= 0 && positon < pages.length) {
			return PdfReaderActivity.getInstance().goToLogicalPage(pages[positon].getRawPages(), forced);
		}
		return false;
	}

	protected void exportSelected(int[] pageIndices) {
		getActivity().exportPages(pageIndices);
	}

	/**
	 * Ignored when pages is null or the adapter is disabled. Visibility is set before refreshView
	 * because getCount only reports rows while rootView is VISIBLE.
	 */
	public final void showPages(int[] pages) {
		if (pages != null) {
			if (enabled) {
				selectedPages = pages;
				rootView.setVisibility(View.VISIBLE);
				refreshView();
			}
		}
	}

	protected void printSelected(int[] pageIndices) {
		getActivity().invalidatePages(pageIndices);
	}

	protected PageViewHolder createHolder(View view) {
		return new PageViewHolder(view);
	}

	/**
	 * Zero while the overlay is hidden, so the strip builds no rows and requests no thumbnails
	 * then.
	 */
	@Override
	public int getCount() {
		return !isMenuShown() ? 0 : pages.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Recycles rows: a new row is inflated only when convertView is null, and its holder is kept
	 * in the view tag so later binds reuse the looked-up child views.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = LayoutInflater.from(getActivity()).inflate(BuildConfig.pageItemLayoutResId, parent,
					false);
			convertView.setTag(createHolder(convertView));
		}
		PageViewHolder holder = (PageViewHolder) convertView.getTag();
		holder.bind(pages[position], position);
		return convertView;
	}

	/**
	 * Each holder registers itself with requestThumb, so a thumbnail that is not ready at bind
	 * time arrives later through onPageUpdated.
	 */
	public class PageViewHolder implements PageListener {

		protected ImageView fullImage;
		protected ImageView thumbImage;
		protected TextView pageLabel;
		protected View selectedMark, highlightView;

		protected PagePart pdfPage;

		public PageViewHolder(View parent) {
			pageLabel = (TextView) parent.findViewById(ViewIds.pageLabelId);
			fullImage = (ImageView) parent.findViewById(ViewIds.fullImageId);
			thumbImage = (ImageView) parent.findViewById(ViewIds.thumbImageId);
			selectedMark = parent.findViewById(ViewIds.selectedMarkId);
			highlightView = parent.findViewById(ViewIds.highlightViewId);
		}

		/**
		 * Portrait parts draw into fullImage and hide thumbImage; other parts draw into thumbImage
		 * and make fullImage INVISIBLE. A missing tile or bitmap clears the image, so a recycled
		 * row never keeps the previous page's picture.
		 */
		public void bind(PagePart page, int position) {
			this.pdfPage = page;

			if (isPageBookmarked(page)) {
				selectedMark.setVisibility(View.VISIBLE);
			} else {
				selectedMark.setVisibility(View.INVISIBLE);
			}

			if (isCurrentPage(page)) {
				// The highlight color is taken from the ButtonIds.buyButtonResId color resource.
				highlightView.setBackgroundColor(getActivity().getResources().getColor(ButtonIds.buyButtonResId));
			} else {
				highlightView.setBackgroundColor(Color.TRANSPARENT);
			}

			pageLabel.setText(formatPageLabel(page.getLogicalPages()));

			if (page.isPortrait()) {
				thumbImage.setVisibility(View.GONE);
				fullImage.setVisibility(View.VISIBLE);

				Tile tile = getActivity().getPageRenderer().requestThumb(position, this);

				if (tile != null && tile.getBitmap() != null) {
					fullImage.setImageBitmap(tile.getBitmap());
				} else {
					fullImage.setImageBitmap(null);
				}
			} else {
				thumbImage.setVisibility(View.VISIBLE);
				Tile tile = getActivity().getPageRenderer().requestThumb(position, this);
				if (tile != null && tile.getBitmap() != null) {
					thumbImage.setImageBitmap(tile.getBitmap());
				} else {
					thumbImage.setImageBitmap(null);
				}
				fullImage.setVisibility(View.INVISIBLE);
			}

		}

		@Override
		public void onPageUpdated(final Tile tile, boolean success) {
			if (pdfPage.getPageNumber() == tile.getPageIndex() && tile.getBitmap() != null) {
				if (pdfPage.isPortrait()) {
					Handler h = new Handler(Looper.getMainLooper());
					h.post(new Runnable() {
						@Override
						public void run() {
							fullImage.setImageBitmap(tile.getBitmap());
							fullImage.postInvalidate();
						}
					});
				} else {
					Handler h = new Handler(Looper.getMainLooper());
					h.post(new Runnable() {
						@Override
						public void run() {
							thumbImage.setImageBitmap(tile.getBitmap());
							thumbImage.postInvalidate();
						}
					});
				}
			}
		}
	}

	protected ShareTask createShareTask(File[] files, int[] physicalNumbers) {
		return new ShareTask(files, physicalNumbers);
	}

	protected boolean isPageBookmarked(PagePart page) {
		return getActivity().isPageCached(page);
	}

	/**
	 * Matches the first or second selected index. Example: selectedPages {4, 5} marks page 5 as
	 * current; {4} does not.
	 */
	protected boolean isCurrentPage(PagePart page) {
		if (selectedPages == null) {
			return false;
		}
		if (selectedPages[0] == page.getPageNumber()) {
			return true;
		}
		return selectedPages.length > 1 && selectedPages[1] == page.getPageNumber();
	}

	protected boolean isSinglePage(int[] pages) {
		return getActivity().arePagesCached(pages);
	}

	/**
	 * A one-element array uses pageFormat; any longer array uses pageRangeFormat with only its
	 * first two values, so {3, 4, 5} is formatted as (3, 4). An empty array throws.
	 */
	public String formatPageLabel(int[] pages) {
		if (pages.length == 1) {
			return String.format(pageFormat, pages[0]);
		} else {
			return String.format(pageRangeFormat, pages[0], pages[1]);
		}
	}

	/**
	 * True only when rootView exists and is VISIBLE; INVISIBLE and GONE both count as hidden.
	 */
	public boolean isMenuShown() {
		if (rootView == null) {
			return false;
		}
		return rootView.getVisibility() == View.VISIBLE;
	}

	/**
	 * Example: {2, 5, 7} gives "2, 5, 7". An empty array throws at pages[0].
	 */
	public String joinPages(int[] pages) {
		String result = Integer.toString(pages[0]);
		for (int i = 1; i < pages.length; i++) {
			result += ", " + pages[i];
		}
		return result;
	}

	/**
	 * When a sub-panel is open, clicking menuPanel routes through onClick to close all sub-panels
	 * and the search; otherwise the whole overlay is hidden. Nothing happens when disabled.
	 */
	public void collapseMenu() {
		if (enabled) {
			if (menuPanel != null && menuPanel.getVisibility() == View.VISIBLE) {
				menuPanel.performClick();
			} else {
				hideMenu();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v == selectIcon) {

			menuPanel.setVisibility(View.VISIBLE);
			// isSinglePage true opens multiPagePanel and false opens singlePagePanel; the print
			// and send branches below close the matching panel.
			if (isSinglePage(selectedPages)) {
				multiPagePanel.setVisibility(View.VISIBLE);
			} else {
				singlePagePanel.setVisibility(View.VISIBLE);
			}
		} else if (v == sendButton) {
			menuPanel.setVisibility(View.GONE);
			singlePagePanel.setVisibility(View.GONE);
			exportSelected(selectedPages);
		} else if (v == printButton) {
			menuPanel.setVisibility(View.GONE);
			multiPagePanel.setVisibility(View.GONE);
			printSelected(selectedPages);
		} else if (v == externalViewerButton) {
			// 8922 is the request code that handleActivityResult checks, so the two must stay
			// equal.
			Intent i = new Intent(getActivity(), PdfReader.getInstance().getIndexActivity());
			// the chosen page comes back through handleActivityResult
			getActivity().startActivityForResult(i, 8922);
			getActivity().overridePendingTransition(AnimIds.enterAnimResId, 0);
		} else if (v == bookmarkButton) {
			menuPanel.setVisibility(View.VISIBLE);
			bookmarkPanel.setVisibility(View.VISIBLE);
		} else if (v == shareButton) {
			menuPanel.setVisibility(View.GONE);
			bookmarkPanel.setVisibility(View.GONE);

			// One cache file per selected page, named by formatting the resource pattern with the
			// page index; the files array order matches selectedPages so each save request below
			// writes its own file.
			File cacheDir = App.getInstance().getExternalCacheDir();
			int n = selectedPages.length;
			File[] fileNames = new File[n];
			for (int i = 0; i < n; i++) {
				fileNames[i] = new File(cacheDir, String.format(activity.getString(AnalyticsEvents.pageFileNameFormatResId), selectedPages[i]));
			}

			// The subject uses the visible logical page numbers rather than selectedPages.
			ShareTask task = createShareTask(fileNames, getActivity().getVisibleLogicalPageNumbers());
			activity.showProgressCancelable(AnalyticsEvents.progressMessageResId, task);
			for (int i = 0; i < n; i++) {
				PagePart page = PdfReaderActivity.getInstance().getCurrentDocument().getPart(selectedPages[i]);
				// Portrait parts are saved at thumbWidth, others at thumbHeight; each completed
				// save reports to task, which counts down to zero before sharing.
				getActivity().getPageRenderer().requestSaveTile(selectedPages[i],
						page.isPortrait() ? thumbWidth : thumbHeight, thumbQuality, fileNames[i],
						Bitmap.CompressFormat.JPEG, 85, task);
			}
		} else if (v == optionsButton) {
			menuPanel.setVisibility(View.VISIBLE);
			pageSizePanel.setVisibility(View.VISIBLE);
		} else if (v == prevButton) {
			menuPanel.setVisibility(View.GONE);
			pageSizePanel.setVisibility(View.GONE);
			if (!activity.goToNextPage()) return;
			if (enabled) {
				hideMenu();
			}
		} else if (v == nextButton) {
			menuPanel.setVisibility(View.GONE);
			pageSizePanel.setVisibility(View.GONE);
			if (!activity.goToPreviousPage()) return;
			if (enabled) {
				hideMenu();
			}
		} else if (v == searchButton) {
			if (menuPanel != null) {
				menuPanel.setVisibility(View.VISIBLE);
			}
			searchContainer.setVisibility(View.VISIBLE);
			searchBox.requestFocus();
			// The keyboard is raised only when the current query is shorter than the minimum
			// length or the search has no results, so an existing result list stays uncovered.
			if (searchBox.getText().length() < activity.getWrappedDocument().getMinQueryLength() || activity.getWrappedDocument().getCount() == 0)
				inputMethodManager.showSoftInput(searchBox, 0);
		} else if (v == menuPanel) {
			// Closes every sub-panel that exists, hides the keyboard and cancels any running
			// search; collapseMenu and dismissMenu reach this branch through performClick.
			menuPanel.setVisibility(View.GONE);

			if (singlePagePanel != null) {
				singlePagePanel.setVisibility(View.GONE);
			}
			if (multiPagePanel != null) {
				multiPagePanel.setVisibility(View.GONE);
			}
			if (bookmarkPanel != null) {
				bookmarkPanel.setVisibility(View.GONE);
			}
			if (pageSizePanel != null) {
				pageSizePanel.setVisibility(View.GONE);
			}
			if (searchContainer != null) {
				searchContainer.setVisibility(View.GONE);
			}
			if (searchBox != null) {
				inputMethodManager.hideSoftInputFromWindow(searchBox.getApplicationWindowToken(), 0);
				activity.getWrappedDocument().cancelSearch();
			}
		}
	}

	/**
	 * Uses INVISIBLE, which makes isMenuShown false and getCount zero. Calls onHidden only when
	 * enabled.
	 */
	public void hideMenu() {
		if (enabled) {
			rootView.setVisibility(View.INVISIBLE);
			onHidden();
		}
	}

	/**
	 * Unlike collapseMenu, ignores enabled and never hides the overlay itself; it only closes an
	 * open sub-panel.
	 */
	public void dismissMenu() {
		if (menuPanel != null && menuPanel.getVisibility() == View.VISIBLE) {
			menuPanel.performClick();
		}
	}

	protected void onHidden() {
		// Override to decide what to do when menu is hidden
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int positon, long l) {
		openPage(positon, false);
	}

	/**
	 * Looks up each optional control by id and attaches this as its listener only when it exists;
	 * a control whose feature is unavailable is set GONE or INVISIBLE. The returned root view
	 * becomes rootView, whose visibility drives isMenuShown.
	 */
	protected View initViews() {

		View viewer = activity.findViewById(ViewIds.rootViewId);

		inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

		if (getActivity().hasPreviewMaxPages()) {
			View previewBanner = activity.findViewById(ViewIds.previewBannerId);
			if (previewBanner != null) previewBanner.setVisibility(View.INVISIBLE);
		}

		pageStrip = (HorizontalListView) activity.findViewById(ViewIds.pageStripId);
		if (pageStrip != null) {
			pageStrip.setAdapter(this);
			pageStrip.setOnItemClickListener(this);
		}

		if ((selectIcon = (ImageView) activity.findViewById(ViewIds.selectIconId)) != null) {
			if (getActivity().getBookmarksPrefix() == null) {
				selectIcon.setVisibility(View.GONE);
			} else {
				selectIcon.setOnClickListener(this);
			}
		}

		if ((externalViewerButton = (ImageView) activity.findViewById(ViewIds.externalViewerId)) != null) {
			if (PdfReader.getInstance().getIndexActivity() == null) {
				externalViewerButton.setVisibility(View.GONE);
			} else {
				externalViewerButton.setOnClickListener(this);
			}
		}

		if ((bookmarkButton = (ImageView) activity.findViewById(ViewIds.bookmarkButtonId)) != null) {
			if (activity.getSendPageByEmail()) {
				bookmarkButton.setVisibility(View.VISIBLE);
				bookmarkButton.setOnClickListener(this);
			} else {
				bookmarkButton.setVisibility(View.INVISIBLE);
			}
		}

		bookmarkPanel = activity.findViewById(ViewIds.bookmarkPanelId);

		if ((shareButton = activity.findViewById(ViewIds.shareButtonId)) != null) {
			shareButton.setOnClickListener(this);
		}

		if ((optionsButton = activity.findViewById(ViewIds.optionsButtonId)) != null) {
			optionsButton.setOnClickListener(this);
			pageSizePanel = activity.findViewById(ViewIds.pageSizePanelId);
			// prevButton and nextButton are looked up only when optionsButton exists, and must
			// then be present, since their listeners are set without a null check.
			prevButton = activity.findViewById(ViewIds.prevButtonId);
			prevButton.setOnClickListener(this);
			nextButton = activity.findViewById(ViewIds.nextButtonId);
			nextButton.setOnClickListener(this);
		}

		if ((menuPanel = activity.findViewById(ViewIds.menuPanelId)) != null) {
			menuPanel.setOnClickListener(this);
		}

		singlePagePanel = activity.findViewById(ViewIds.singlePagePanelId);
		multiPagePanel = activity.findViewById(ViewIds.multiPagePanelId);

		if ((sendButton = activity.findViewById(ViewIds.sendButtonId)) != null) {
			sendButton.setOnClickListener(this);
		}

		if ((printButton = activity.findViewById(ViewIds.printButtonId)) != null) {
			printButton.setOnClickListener(this);
		}

		if ((titleView = (TextView) activity.findViewById(ViewIds.titleViewId)) != null) {
			if (activity.getPdfTitle() != null) {
				titleView.setText(activity.getPdfTitle());
			}
		}

		if ((searchButton = (ImageView) activity.findViewById(ViewIds.searchButtonId)) != null) {
			SearchResultsAdapter adapter = activity.getWrappedDocument();
			if (adapter == null) {
				searchButton.setVisibility(View.GONE);
			} else {
				searchButton.setOnClickListener(this);
				searchContainer = activity.findViewById(ViewIds.searchContainerId);
				searchBox = (EditText) searchContainer.findViewById(ViewIds.searchBoxId);
				searchResults = (ListView) searchContainer.findViewById(ViewIds.searchResultsId);
				// Touching the results list hides the keyboard but returns false, so the list
				// still scrolls and handles clicks.
				searchResults.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						inputMethodManager.hideSoftInputFromWindow(searchBox.getApplicationWindowToken(), 0);
						return false;
					}
				});
				adapter.attachSearchBox(searchBox);
				adapter.attachListView(searchResults);

				// If the search box already holds text, the search panel is reopened through the
				// click handler.
				if (searchBox.getText().length() > 0) {
					searchButton.performClick();
				}
			}
		}

		// Each block from here reclaims the width of a control that is GONE by shrinking the right
		// margins of the panels beside it. Title and search margins shrink only if at least that
		// width remains, so they never go negative. getWidth is zero until a view has been laid
		// out, in which case no margin changes.
		if (bookmarkButton != null && bookmarkButton.getVisibility() == View.GONE) {
			if (pageSizePanel != null) {
				MarginLayoutParams l = (MarginLayoutParams) pageSizePanel.getLayoutParams();
				l.rightMargin -= bookmarkButton.getWidth();
				pageSizePanel.setLayoutParams(l);
			}
			if (singlePagePanel != null) {
				MarginLayoutParams l = (MarginLayoutParams) singlePagePanel.getLayoutParams();
				l.rightMargin -= bookmarkButton.getWidth();
				singlePagePanel.setLayoutParams(l);
			}
			if (multiPagePanel != null) {
				MarginLayoutParams l = (MarginLayoutParams) multiPagePanel.getLayoutParams();
				l.rightMargin -= bookmarkButton.getWidth();
				multiPagePanel.setLayoutParams(l);
			}
			if (titleView != null) {
				MarginLayoutParams l = (MarginLayoutParams) titleView.getLayoutParams();
				if (l.rightMargin >= bookmarkButton.getWidth()) l.rightMargin -= bookmarkButton.getWidth();
				titleView.setLayoutParams(l);
			}
			if (searchContainer != null) {
				MarginLayoutParams l = (MarginLayoutParams) searchContainer.getLayoutParams();
				if (l.rightMargin >= bookmarkButton.getWidth()) l.rightMargin -= bookmarkButton.getWidth();
				searchContainer.setLayoutParams(l);
			}
		}

		if (selectIcon != null && selectIcon.getVisibility() == View.GONE) {
			if (pageSizePanel != null) {
				MarginLayoutParams l = (MarginLayoutParams) pageSizePanel.getLayoutParams();
				l.rightMargin -= selectIcon.getWidth();
				pageSizePanel.setLayoutParams(l);
			}
			if (titleView != null) {
				MarginLayoutParams l = (MarginLayoutParams) titleView.getLayoutParams();
				if (l.rightMargin >= selectIcon.getWidth()) l.rightMargin -= selectIcon.getWidth();
				titleView.setLayoutParams(l);
			}
			if (searchContainer != null) {
				MarginLayoutParams l = (MarginLayoutParams) searchContainer.getLayoutParams();
				if (l.rightMargin >= selectIcon.getWidth()) l.rightMargin -= selectIcon.getWidth();
				searchContainer.setLayoutParams(l);
			}
		}

		if (searchButton != null && searchButton.getVisibility() == View.GONE) {
			if (pageSizePanel != null) {
				MarginLayoutParams l = (MarginLayoutParams) pageSizePanel.getLayoutParams();
				l.rightMargin -= searchButton.getWidth();
				pageSizePanel.setLayoutParams(l);
			}
			if (titleView != null) {
				MarginLayoutParams l = (MarginLayoutParams) titleView.getLayoutParams();
				if (l.rightMargin >= searchButton.getWidth()) l.rightMargin -= searchButton.getWidth();
				titleView.setLayoutParams(l);
			}
		}
		return viewer;
	}

	/**
	 * The result code carries the chosen position plus one: resultCode 3 opens position 2.
	 * RESULT_CANCELED (0) is excluded, and RESULT_OK (-1) gives -2, which fails the page >= 0
	 * check. Returns true only when a page was opened.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// the result code carries the chosen page position plus one
		if (requestCode == 8922 && resultCode != Activity.RESULT_CANCELED) {
			int page = resultCode - 1;
			if (page >= 0) {
				openPage(page, false);
				return true;
			}
		}
		return false;
	}

	/**
	 * remaining starts at the number of files and is decremented once per ready file; reaching
	 * zero posts run to the UI thread. Once cancelled, ready files are marked for deletion and not
	 * counted.
	 */
	public class ShareTask implements ThumbnailCallback, Runnable, DialogInterface.OnCancelListener {

		File[] files;
		int[] pageNumbers;
		int remaining;
		boolean cancelled = false;

		public ShareTask(File[] files, int[] pageNumbers) {
			this.files = files;
			remaining = files.length;
			this.pageNumbers = pageNumbers;
		}

		@Override
		public void onThumbnailReady(File file, int pageIndex, int scrollPos) {
			if (cancelled) {
				file.deleteOnExit();
			} else if (--remaining == 0) {
				activity.runOnUiThread(this);
			}
		}

		/**
		 * A null body leaves EXTRA_TEXT out; a non-null body is parsed as HTML.
		 */
		protected String getBody(int[] pages) {
			// subclasses may supply a message body
			return null;
		}

		/**
		 * Fills the subject pattern with the app name and the comma-joined page numbers from
		 * joinPages.
		 */
		protected String buildSubject(int[] pages) {
			return String.format(activity.getString(AnalyticsEvents.subjectFormatResId),
					activity.getString(AnalyticsEvents.appNameResId), joinPages(pages));
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			cancelled = true;
		}

		/**
		 * Always dismisses progress first and always marks the files for deletion at exit, whether
		 * the share ran, was cancelled or failed. Below API 24 plain file URIs are used; from 24
		 * on FileProvider URIs with authority packageName + ".fileprovider", which must match the
		 * provider declared in the manifest.
		 */
		@Override
		public void run() {
			activity.dismissProgress();
			try {
				if (!cancelled) {
					Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
					intent.setType("text/html");
					intent.putExtra(Intent.EXTRA_SUBJECT, buildSubject(pageNumbers));
					String emailBody = getBody(pageNumbers);
					if (emailBody != null)
						intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody));
					ArrayList<Uri> uris = new ArrayList<Uri>();
					for (int i = 0; i < files.length; i++) {
						uris.add(
								android.os.Build.VERSION.SDK_INT < 24 ? Uri.fromFile(files[i])
										: FileProvider.getUriForFile(getActivity().getApplicationContext(),
										getActivity().getPackageName() + ".fileprovider", files[i])
						);
					}
					intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
					try {
						activity.startActivity(Intent.createChooser(intent,
								activity.getString(AnalyticsEvents.chooserTitleResId)));
					} catch (ActivityNotFoundException e) {
						// With no app able to handle the send, an alert is shown instead, skipped
						// when the activity is finishing so no dialog is attached to a closing
						// window.
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setMessage(AnalyticsEvents.noAppMessageResId);
						builder.setPositiveButton(AnalyticsEvents.okButtonResId, null);
						AlertDialog alert = builder.create();
						if (!activity.isFinishing()) alert.show();
					}
				}
				for (int i = 0; i < files.length; i++) {
					files[i].deleteOnExit();
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
}
