/*
 * Shows saved bookmarks in a grid and lets the user open one or delete several. onCreateView
 * inflates the layout, finds the buttons, builds the progress dialog and the EditModeController,
 * and onResume then builds a fresh BookmarkAdapter over BookmarkManager's reloaded list. Each grid
 * cell's BookmarkViewHolder reads the controller's edit flag and selection to draw its delete
 * mark, while item clicks either toggle that selection or open the bookmarked page through the
 * host PdfTestActivity. Deletions run in DeleteBookmarksTask with the shared progress dialog,
 * whose dismissal calls back into this fragment to reload the grid.
 */
package com.obnomex.pdftest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.bookmarks.Bookmark;
import com.obnomex.p4p.bookmarks.BookmarkManager;
import com.obnomex.p4p.bookmarks.DeleteBookmarksTask;
import com.obnomex.p4p.events.UIEvent;

import app.res.common.IdRes;
import app.res.common.LayoutRes;
import app.res.common.StringResources;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;

public class PdfTestBookmarksFragment extends P4PFragment implements AdapterView.OnItemClickListener, DialogInterface.OnDismissListener {

	/**
	 * Format string from resources, read in onCreateView; bind fills it with a bookmark's page
	 * label, so it must be set before any cell is drawn.
	 */
	String pageFormat;

	GridView gridView;
	List<Bookmark> bookmarks;
	BookmarkAdapter adapter;


	/**
	 * Holds the edit-mode flag and the set of bookmarks picked for deletion, and swaps which
	 * buttons are visible; the adapter's holders and the item click handler query it, so it must
	 * exist before the grid gets an adapter.
	 */
	class EditModeController implements View.OnClickListener, DialogInterface.OnClickListener {

		private boolean editMode = false;
		private HashSet<Bookmark> selectedBookmarks = new HashSet<Bookmark>();
		private View editButton;
		private View cancelButton;
		private View confirmButton;
		private AlertDialog confirmDialog;
		private View[] normalViews;
		private View[] editViews;
		private ProgressDialog progressDialog;

		public EditModeController(View editButton, View cancelButton, View confirmButton, View[] editViews, View[] normalViews, CharSequence confirmDialogMessage, ProgressDialog progressDialog) {
			this.editButton = editButton;
			editButton.setOnClickListener(this);
			this.cancelButton = cancelButton;
			cancelButton.setOnClickListener(this);
			this.confirmButton = confirmButton;
			confirmButton.setOnClickListener(this);
			this.normalViews = normalViews;
			this.editViews = editViews;
			// Builds a yes/no confirmation with this controller as the listener for both buttons;
			// only the positive one acts in onClick(DialogInterface, int).
			this.confirmDialog = new AlertDialog.Builder(PdfTestBookmarksFragment.this.getActivity())
																				 .setMessage(confirmDialogMessage)
									 															   .setPositiveButton(StringResources.yes, this)
									 															   .setNegativeButton(StringResources.no, this)
									 															   .create();
			this.progressDialog = progressDialog;
		}

		protected void setEditMode(boolean editMode) {
			this.editMode = editMode;
			// Redraws all cells so each holder's bind picks up the new flag and shows or hides the
			// delete marks.
			gridView.invalidateViews();
		}

		public boolean isEditMode() {
			return editMode;
		}

		/**
		 * Removes the bookmark if already selected and returns false, otherwise adds it and
		 * returns true; the confirm button is enabled on every add and disabled only once a
		 * removal leaves the set empty.
		 */
		public boolean toggleSelection(Bookmark bookmark) {
			if(selectedBookmarks.remove(bookmark)) {
				if(selectedBookmarks.size() == 0) {
					confirmButton.setEnabled(false);
					confirmButton.postInvalidate();
				}
				return false;
			} else {
				selectedBookmarks.add(bookmark);
				confirmButton.setEnabled(true);
				confirmButton.postInvalidate();
				return true;
			}

		}

		public boolean isSelected(Object item) {
			return selectedBookmarks.contains(item);
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == AlertDialog.BUTTON_POSITIVE) {
				if (selectedBookmarks.size() > 0) {
					// A delete runs only with a non-empty selection; either way the controller
					// then drops back to normal mode through the cancel branch.
					new DeleteBookmarksTask(selectedBookmarks, progressDialog).execute((Void)null);
				}
				onClick(cancelButton);
			}
		}

		@Override
		public void onClick(View v) {

			if (v == editButton) {
				//go to edit mode
				for (int i=0; i<normalViews.length; i++) {
					normalViews[i].setVisibility(View.GONE);
				}
				for (int i=0; i<editViews.length; i++) {
					editViews[i].setVisibility(View.VISIBLE);
				}
				// Starts disabled because no bookmark is selected yet; toggleSelection enables it
				// on the first pick.
				confirmButton.setEnabled(false);

				setEditMode(true);

			} else if (v == cancelButton) {

				//go to normal mode
				for (int i=0; i<editViews.length; i++) {
					editViews[i].setVisibility(View.GONE);
				}
				for (int i=0; i<normalViews.length; i++) {
					normalViews[i].setVisibility(View.VISIBLE);
				}

				setEditMode(false);
				// Cleared after leaving edit mode, so a later edit session starts with nothing
				// selected.
				selectedBookmarks.clear();

			} else if (v == confirmButton) {

				//confirm
				if (selectedBookmarks.size() > 0) {
					// Same path as a positive answer in the confirmation dialog: delete if
					// anything is selected, then return to normal mode.
					new DeleteBookmarksTask(selectedBookmarks, progressDialog).execute((Void)null);
				}
				onClick(cancelButton);
			}
		}
	}

	EditModeController editController;
	View editButton;
	View editConfirmButton;
	View editCancelButton;
	ProgressDialog progressDialog;

	/**
	 * Two-digit day, month and year joined by dots, used for each cell's date text.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");

	/**
	 * Caches a cell's child views and acts as the thumbnail listener for the bookmark it is bound
	 * to.
	 */
	class BookmarkViewHolder implements Bookmark.Listener {

		Bookmark bookmark;
		ImageView coverImage;
		TextView pageText;
		ImageView deleteMarkImage;
		TextView issueText;

		BookmarkViewHolder(View view) {
			coverImage = (ImageView) view.findViewById(IdRes.archItemCoverImageView);
			deleteMarkImage = (ImageView) view.findViewById(IdRes.archItemDelMarkImageView);
			pageText = (TextView) view.findViewById(IdRes.bmarkPageText);
			issueText = (TextView) view.findViewById(IdRes.bmarkItemIssueText);
		}

		void bind(Bookmark bookmark) {
			this.bookmark = bookmark;
			// Shows whatever thumbnail is available now and passes this holder as the listener for
			// a later onThumbnailLoaded call.
			coverImage.setImageBitmap(bookmark.getThumbnail(this));
			pageText.setText(String.format(pageFormat, this.bookmark.getPageLabel()));

			String dateStr = dateFormat.format(bookmark.getDate());
			issueText.setText(dateStr);
			issueText.setVisibility(View.VISIBLE);

			if(editController.isEditMode()) {
				deleteMarkImage.setEnabled(editController.isSelected(this.bookmark));
				deleteMarkImage.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the mark's space, so cells keep the same layout
				// in both modes.
				deleteMarkImage.setVisibility(View.INVISIBLE);
			}
		}

		// thumbnail callback; only handled when it belongs to the bound bookmark
		@Override
		public boolean onThumbnailLoaded(Bookmark src) {
			// Cells are reused for other positions, so a callback for a bookmark this holder no
			// longer shows is refused by returning false.
			if (this.bookmark == src) {
				// Passing null fetches the bitmap without handing over a listener again; a null
				// result leaves the current image in place.
				Bitmap bmp = src.getThumbnail(null);
				if(bmp != null)
					coverImage.setImageBitmap(bmp);

				return true;
			}
			return false;
		}
	}


	/**
	 * Reloads the manager's list and replaces the adapter, which also drops the old adapter's
	 * cached first cell; called on resume and after the progress dialog is dismissed.
	 */
	protected void reloadBookmarks(int mode) {

		BookmarkManager.getInstance().reload();
		bookmarks = BookmarkManager.getInstance().getBookmarks();
		adapter = new BookmarkAdapter(bookmarks);
		gridView.setAdapter(adapter);
	}

	class BookmarkAdapter extends BaseAdapter {

		private List<Bookmark> bookmarks;
		private View firstView;

		public BookmarkAdapter(List<Bookmark> bookmarks) {
			this.bookmarks = bookmarks;
		}

		@Override
		public int getCount() {
			return bookmarks.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			// Position 0 always gets one cached view of its own, inflated once per adapter and
			// rebound on every call.
			if (position == 0) {
				if (this.firstView == null) {
					View v = LayoutInflater.from(getActivity()).inflate(LayoutRes.pdftest_bmarks_item, parent, false);
					this.firstView = v;
					BookmarkViewHolder bvh = new BookmarkViewHolder(v);
					this.firstView.setTag(bvh);
				}

				((BookmarkViewHolder)this.firstView.getTag()).bind(bookmarks.get(position));
				return this.firstView;
			} else {
				// A recycled view that is the cached first cell is not reused here, so it is never
				// bound to another position; a fresh cell is inflated instead.
				if (view == null || view == this.firstView) {
					View v = LayoutInflater.from(getActivity()).inflate(LayoutRes.pdftest_bmarks_item, parent, false);
					BookmarkViewHolder bvh = new BookmarkViewHolder(v);
					v.setTag(bvh);
					view = v;
				}
				((BookmarkViewHolder)view.getTag()).bind(bookmarks.get(position));
				return view;
			}
		}
	}


	@Override
	public void onDismiss(DialogInterface dialog) {
		// The progress dialog used by deletions has this fragment as its dismiss listener, so the
		// grid reloads once it closes.
		reloadBookmarks(-1);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);


	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View ret = inflater.inflate(LayoutRes.pdftest_act_bookmarks, container, false);


		pageFormat = getString(StringResources.pdf_singlePageFormat);

		gridView = (GridView) ret.findViewById(IdRes.archGridView);
		gridView.setOnItemClickListener(this);

		editButton = ret.findViewById(IdRes.archEditBtn);
		editCancelButton = ret.findViewById(IdRes.archEditCancelBtn);
		editConfirmButton = ret.findViewById(IdRes.archEditConfirmBtn);


		progressDialog = new ProgressDialog(getActivity());

		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getText(StringResources.deleteProgressText));
		progressDialog.setOnDismissListener(this);


		editController = new EditModeController(
				editButton,
				editCancelButton,
				editConfirmButton,
				new View[]{editConfirmButton, editCancelButton},
				new View[]{editButton},
				getText(StringResources.deleteComfirmText),
				progressDialog
				);


		// The list is loaded here, but the grid gets its adapter in onResume through
		// reloadBookmarks.
		BookmarkManager.getInstance().reload();
		bookmarks = BookmarkManager.getInstance().getBookmarks();

		return ret;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Every cell carries its BookmarkViewHolder as tag, set in getView, so the clicked
		// bookmark comes from the holder.
		BookmarkViewHolder bh = (BookmarkViewHolder) view.getTag();

		if (editController.isEditMode()) {

			editController.toggleSelection(bh.bookmark);
			// Redraws so the clicked cell's delete mark reflects the new selection state.
			gridView.invalidateViews();

		} else {

			int uiEventId = bh.bookmark.getEventId();
			// Opens the bookmark's document through the host activity, which must be a
			// PdfTestActivity, at the saved page index and at the x and y page position from the
			// event's config.
			UIEvent uiEvent = App.get().getUIEvents().getById(uiEventId);

			((PdfTestActivity) getActivity()).openDocument(uiEvent, bh.bookmark.getPageIndex(), false, uiEvent.getConfig().getPagePosition().getX(), uiEvent.getConfig().getPagePosition().getY());
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		// Builds a new adapter on every resume, so bookmark changes made elsewhere show up when
		// returning.
		reloadBookmarks(0);
	}
}
