/*
 * Shows PDF supplements in a grid where each cell mirrors its download cache state, and lets the
 * user open, re-fetch or multi-select items for deletion. onResume subscribes to "evAppInitDone",
 * and uiEvent forwards that event to onInitDone, which either shows a blocking dialog or calls
 * reloadItems to build a fresh adapter. The adapter binds an ItemHolder to each cell. The holder
 * reads the item's download entry and registers for thumbnail and progress callbacks, which run on
 * the UI thread and are ignored once the holder has been rebound. SelectionHelper owns selection
 * mode and the selected set, which item clicks consult. Dismissing the progress dialog handed to
 * the delete task reloads the list through onDismiss.
 */
package com.obnomex.pdftest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.events.EventPoster;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.App.InitListener;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.ArchiveDeleteTask;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.catalog.AppConfig;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.p4p.catalog.Supplement;
import com.obnomex.util.TextUtil;
import com.obnomex.util.download.CacheEntry;
import com.obnomex.util.download.Download;
import com.obnomex.util.download.ProgressListener;
import com.obnomex.util.thumbs.CachedThumb;
import com.obnomex.util.thumbs.ThumbLoadListener;
import com.obnomex.util.thumbs.ThumbsManager;

import pay.res.AnalyticsEvents;
import pay.res.Drawables;
import pay.res.Layouts;
import pay.res.ViewIds;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;

public class PdfListFragment extends P4PFragment implements InitListener, OnItemClickListener, OnItemLongClickListener, OnDismissListener, EventReceiver{
    /**
     * One static formatter shared by every holder, used from bind to print each release date as
     * day.month.year.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    List<Supplement> items;
    PdfListAdapter adapter;
    GridView gridView;
    View emptyView;
    View listView;
    View loadingView;
    SelectionHelper selection;
    ProgressDialog progressDialog;
    String pageFormat = null;
    /**
     * Set by a long click on a stored item and read later by openClickListener when the options
     * dialog's Open button is pressed.
     */
    Issue selectedItem = null;
    /**
     * Seeded from the item's group properties on long click, changed by the dialog checkboxes, and
     * passed unchanged to openPdfWithOptions.
     */
    boolean portraitOption, landscapeOption;

    @Override
	public void onInitDone(AppState initState) {
        PdfTestActivity main = ((PdfTestActivity)getActivity());
        main.dismissProgress();
		// Status 100 shows the update text and store link but does not reload the list. Status -1
		// and -1000 show a dialog whose OK button or cancel finishes the activity. Any other
		// status loads the items.
		if (initState.getStatus() == 100){
            AppConfig cfg = initState.getData();
            ((PdfTestActivity)getActivity()).showMessageDialog(null, cfg.getUpdateText(), cfg.getAndroidStoreLink());
        }
		else if(initState.getStatus() == -1){
            AlertDialog.Builder errorAlertBuilder = new AlertDialog.Builder(getActivity());
            errorAlertBuilder.setMessage(getText(AnalyticsEvents.errorMessage).toString());
            errorAlertBuilder.setNegativeButton("Ok", new OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            });
            errorAlertBuilder.setOnCancelListener(new OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    getActivity().finish();
                }
            });
            AlertDialog errorAlert = errorAlertBuilder.create();
            errorAlert.show();
		}
		else if(initState.getStatus() == -1000){
            AlertDialog.Builder errorAlertBuilder = new AlertDialog.Builder(getActivity());
            errorAlertBuilder.setMessage(AnalyticsEvents.offlineMessage);
            errorAlertBuilder.setNegativeButton(android.R.string.ok, new OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            });
            errorAlertBuilder.setOnCancelListener(new OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    getActivity().finish();
                }
            });
            AlertDialog errorAlert = errorAlertBuilder.create();
            errorAlert.show();						
		}
		else{
			reloadItems();
		}
	}

    /**
     * Builds a new adapter on every call, so the old adapter's first-cell view is dropped. It
     * needs gridView from onCreateView and must not run before the view exists.
     */
    protected void reloadItems() {
        items = App.getInstance().getFileStore().getFilteredIssues(App.getInstance().getAppState().getItems(), false, App.getInstance().getDatabase());
        adapter = new PdfListAdapter(items);
        gridView.setAdapter(adapter);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
        // Service start-up is only requested here. Its result arrives later as the "evAppInitDone"
        // event handled in uiEvent.
        App.getInstance().initializeServices(getP4PActivity());
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(Layouts.layoutPdfList, container, false);
		pageFormat = "%1$s / %2$s";
        gridView = (GridView) view.findViewById(pay.res.ViewIds.gridView);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);
		emptyView = view.findViewById(ViewIds.emptyView);
		listView = view.findViewById(pay.res.ViewIds.listView);
		loadingView = view.findViewById(pay.res.ViewIds.loadingView);
		// In selection mode loadingView and listView are shown and emptyView is hidden. Cancelling
		// reverses this.
		View[] selectionViews = new View[]{loadingView, listView};
		View[] normalViews = new View[]{emptyView};
		// The dialog cannot be cancelled by the user. Because its dismiss listener is this
		// fragment, any dismissal, including one by the delete task it is handed to, reloads the
		// grid.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(getText(AnalyticsEvents.progressMessage));
		progressDialog.setOnDismissListener(this);
		// SelectionHelper's parameter order makes emptyView act as the select button, listView as
		// the cancel button and loadingView as the done button.
		selection = new SelectionHelper(emptyView, listView, loadingView, selectionViews, normalViews, getText(AnalyticsEvents.confirmMessage), progressDialog);
		return view;
	}
	
	/**
	 * Handles clicks on the three mode buttons through View.OnClickListener and answers from the
	 * confirm dialog through DialogInterface.OnClickListener.
	 */
	class SelectionHelper implements View.OnClickListener, OnClickListener{
		private View selectButton;
		private View cancelButton;
		private View doneButton;
		private boolean selectionOn = false;
		/**
		 * Membership depends on the items' equals and hashCode, so toggling the same item twice
		 * removes it again.
		 */
		private HashSet<Issue> selectedItems = new HashSet<Issue>();
		private View[] selectionViews;
		private View[] normalViews;
		private AlertDialog confirmDialog;
		private ProgressDialog progress;
				
		public SelectionHelper(View selectButton, View cancelButton, View doneButton, View[] selectionViews, View[] normalViews, CharSequence message, ProgressDialog progress) {
			this.selectButton = selectButton;
			selectButton.setOnClickListener(this);
			this.cancelButton = cancelButton;
			cancelButton.setOnClickListener(this);
			this.doneButton = doneButton;
			doneButton.setOnClickListener(this);
			this.normalViews = normalViews;
			this.selectionViews = selectionViews;
			// Built once and reused for every confirmation. Both buttons route to
			// onClick(DialogInterface, int), and only the positive one acts.
			confirmDialog = new AlertDialog.Builder(getActivity())
					.setMessage(message)
					.setPositiveButton(pay.res.AnalyticsEvents.positiveButton, this)
					.setNegativeButton(pay.res.AnalyticsEvents.negativeButton, this)
					.create();
			this.progress = progress;
		}

		public boolean isSelectionMode(){
			return selectionOn;
		}

		public boolean isSelected(Object item) {
			return selectedItems.contains(item);
		}
		
		/**
		 * invalidateViews makes every visible cell rebind, so checkboxes appear or disappear with
		 * the mode.
		 */
		protected void setSelectionMode(boolean selectionOn) {
			this.selectionOn = selectionOn;
			gridView.invalidateViews();
		}

		/**
		 * Returns true when the item is now selected. The done button is disabled only when the
		 * set becomes empty. For example, after selecting A and B, removing B leaves it enabled
		 * because the size is 1; removing A then disables it.
		 */
		public boolean toggleSelection(Issue item) {
			if(selectedItems.remove(item)){
				if(selectedItems.size() == 0){
					doneButton.setEnabled(false);
					doneButton.postInvalidate();
				}
				return false;
			}
			selectedItems.add(item);
			doneButton.setEnabled(true);
			doneButton.postInvalidate();
			return true;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The negative button only closes the dialog and keeps selection mode on. The positive
			// button starts the delete task for a non-empty set, then leaves the mode through the
			// cancel path, which also clears the set.
			if(which == DialogInterface.BUTTON_POSITIVE){
				if(selectedItems.size() > 0){
					new ArchiveDeleteTask(selectedItems, progress).execute((Void)null);
				}
				onClick(cancelButton);
			}			
		}

		@Override
		public void onClick(View view) {
			// Entering the mode keeps done disabled until toggleSelection adds the first item.
			if(view == selectButton){
				for(int i=0; i<normalViews.length; i++){
					normalViews[i].setVisibility(View.GONE);
				}
				for(int i=0; i<selectionViews.length; i++){
					selectionViews[i].setVisibility(View.VISIBLE);
				}
				doneButton.setEnabled(false);
				setSelectionMode(true);
			}
			else if(view == cancelButton){
				for(int i=0; i<selectionViews.length; i++){
					selectionViews[i].setVisibility(View.GONE);
				}
				for(int i=0; i<normalViews.length; i++){
					normalViews[i].setVisibility(View.VISIBLE);
				}
				setSelectionMode(false);
				// The set is cleared after the mode is switched off, so the next selection starts
				// empty.
				selectedItems.clear();
			}
			else if(view == doneButton){
				confirmDialog.show();
			}
			
		}
	}
	
	class PdfListAdapter extends BaseAdapter{
		private List<Supplement> items;
        private View headerView;
	
		
		public PdfListAdapter(List<Supplement> items){
			this.items = items;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids, so an id is only meaningful for the current list.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {						
            // The first cell keeps its own view, which is never handed out for recycling
            if(position == 0){
                if(headerView == null){
                    headerView = LayoutInflater.from(getActivity()).inflate(Layouts.layoutPdfItem, parent, false);
                    ItemHolder holder = new ItemHolder(headerView);
                    headerView.setTag(holder);
                }
                ItemHolder holder = (ItemHolder) headerView.getTag();
                holder.bind(items.get(position));
                return headerView;
            }
			// A recycled view that is the first cell's own view is not reused for another
			// position. Otherwise that view would be rebound away from position 0 and show the
			// wrong item there.
			if(convertView == null || convertView == headerView){
				convertView = LayoutInflater.from(getActivity()).inflate(Layouts.layoutPdfItem, parent, false);
				ItemHolder holder = new ItemHolder(convertView);
				convertView.setTag(holder);
			}
			ItemHolder holder = (ItemHolder) convertView.getTag();
			holder.bind(items.get(position));
			return convertView;
		}
		
	}
	
	/**
	 * Attached to each cell view as its tag. thumbRequest and downloadState record what the latest
	 * bind asked for, so callbacks left over from an earlier item shown in the same view change
	 * nothing.
	 */
	class ItemHolder implements ThumbLoadListener, ProgressListener{
		ImageView thumbView;
		ImageView checkBox;
		TextView statusText;
		TextView sizeText;
		View actionView;
		View downloadIcon;
		View readyIcon;
		ProgressBar progressBar;
		View rowView;
		Supplement item;
		CachedThumb thumbRequest;
        CacheEntry downloadState;
		
		ItemHolder(View view){
			thumbView = (ImageView) view.findViewById(ViewIds.thumb);
			checkBox = (ImageView) view.findViewById(ViewIds.checkBox);
			statusText = (TextView) view.findViewById(ViewIds.statusText);
			sizeText = (TextView) view.findViewById(ViewIds.sizeText);
			actionView = view.findViewById(ViewIds.actionView);
			downloadIcon = view.findViewById(ViewIds.downloadIcon);
			readyIcon = view.findViewById(ViewIds.readyIcon);
			progressBar = (ProgressBar) view.findViewById(ViewIds.progressBar);
			rowView = view.findViewById(ViewIds.rowView);
		}

	
		@Override
		public void onProgress(final Download source, final int progress, final int max) {
			// Progress can be reported off the UI thread, so view updates are posted to it. The
			// identity check drops reports for an entry this holder no longer shows.
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
                    if(source.getEntry() == downloadState){
                        // While progress is below max, text like the output of formatProgress(40,
                        // 100) is shown. Reaching max hides the status, hides the action view
                        // unless selection mode is on, and switches to the available background.
                        if(progress < max){
                            statusText.setText(TextUtil.formatProgress(progress, max));
                            statusText.invalidate();
                        }
                        else{
                            statusText.setVisibility(View.INVISIBLE);
                            if(!selection.isSelectionMode()){
                                actionView.setVisibility(View.INVISIBLE);
                            }
                            rowView.setBackgroundResource(Drawables.bgAvailable);
                            actionView.postInvalidate();
                        }
                        progressBar.setMax(source.getMax());
                        progressBar.setProgress(source.getProgress());
                        progressBar.invalidate();
                    }
				}
			});
				
		}


		@Override
		public void onStep(final Download source, final int step) {
			// Any step report for the current entry resets the cell to its download-icon look and
			// redraws the whole grid.
			getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
                            if(source.getEntry() == downloadState){
                                statusText.setVisibility(View.INVISIBLE);
                                progressBar.setVisibility(View.INVISIBLE);
                                downloadIcon.setVisibility(View.VISIBLE);
                                gridView.invalidateViews();
                            }
						}
					});
						
		}
		
		void bind(Supplement item){
			this.item = item;
			// Example layout: the title on one line, then the release date, " / " and the
			// formatted size.
			sizeText.setText(item.getTitle() + "\n" + dateFormat.format(item.getReleaseDateFull()) + " / " + TextUtil.formatSize(item.getSize()));
			// The PDF update time in milliseconds is passed as a string together with the cover
			// URL, and this holder is registered to hear when the thumbnail finishes loading.
			thumbRequest = ThumbsManager.getInstance().getThumb(item.getCoverUrl(false), Long.toString(item.getPdfUpdate().getTime()), this);
			Bitmap thumb = thumbRequest.getBitmap();
			if(thumb == null){
				// Clearing the image keeps a recycled view from showing the previous item's cover
				// until onLoaded arrives.
				thumbView.setImageBitmap(null);
			}
			else{
				thumbView.setImageBitmap(thumb);
			}

            downloadState = App.getInstance().getIssueDownloadTask(item);
			// The ready icon is hidden by default. Only state 3 with pending changes shows it
			// again.
			readyIcon.setVisibility(View.INVISIBLE);
            // State 0 shows the download icon. States 1 and 2 show live progress. State 3 hides
            // both the download icon and the progress. Any other value leaves the views as the
            // previous bind set them. In selection mode the checkbox's enabled flag, not a checked
            // state, marks whether the item is selected.
            switch (downloadState.getState()){
				case 0:
					statusText.setVisibility(View.INVISIBLE);
					progressBar.setVisibility(View.INVISIBLE);
					downloadIcon.setVisibility(View.VISIBLE);
					actionView.setVisibility(View.INVISIBLE);
					checkBox.setVisibility(View.INVISIBLE);
                    this.rowView.setBackgroundResource(Drawables.bgDownloaded);
					break;
                case 1:
                case 2:
                    // Opening a handle lets this holder receive onProgress and onStep. The initial
                    // text comes from the handle's current progress, so a partly finished download
                    // shows its real state straight away.
                    Download download = downloadState.openHandle(true);
                    download.setProgressListener(this);
                    downloadIcon.setVisibility(View.INVISIBLE);
                    statusText.setText(TextUtil.formatProgress(download.getProgress(), download.getMax()));
                    statusText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
					actionView.setVisibility(View.VISIBLE);
					if(selection.isSelectionMode()){
						checkBox.setVisibility(View.VISIBLE);
						checkBox.setEnabled(selection.isSelected(item));
					}
					else{
						checkBox.setVisibility(View.INVISIBLE);
					}
                    this.rowView.setBackgroundResource(Drawables.bgDownloaded);
					break;
			
                case 3:
                    statusText.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    downloadIcon.setVisibility(View.INVISIBLE);
                    if(item.hasChanges()){
                        readyIcon.setVisibility(View.VISIBLE);
                        actionView.setVisibility(View.VISIBLE);
                        this.rowView.setBackgroundResource(Drawables.bgDownloaded);
                    }
                    else{
                        actionView.setVisibility(View.INVISIBLE);
                        this.rowView.setBackgroundResource(Drawables.bgAvailable);
                    }
                    if (selection.isSelectionMode()) {
                        checkBox.setVisibility(View.VISIBLE);
                        checkBox.setEnabled(selection.isSelected(item));
                    } else {
                        checkBox.setVisibility(View.INVISIBLE);
                    }
					break;
			}
		}

		@Override
		public boolean onLoaded(CachedThumb source) {
			if(thumbRequest == source){
				Bitmap thumb = source.getBitmap();
				if(thumb != null){
					thumbView.setImageBitmap(thumb);
				}
				return true;
			}
			return false;
		}
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The holder comes from the clicked view's tag, which getView always sets.
		ItemHolder holder = (ItemHolder) view.getTag();
		if(selection.isSelectionMode()){
            // In selection mode, cells in state 0 cannot be toggled.
            if(holder.downloadState.getState() != 0){
                selection.toggleSelection(holder.item);
            }
		}
		else{
            // Outside selection mode, state 0 logs the variant and opens the issue, state 3
            // follows the branch below, and states 1 and 2 do nothing.
            switch(holder.downloadState.getState()){
                case 0:
                    Log.i("PDF_DOWNLOAD", holder.downloadState.getVariant());
                    App.getInstance().openIssue(holder.item);
                    break;
                case 3:
                    // Without changes the local file is opened directly; with changes the
                    // stored copy is removed and its cache entry deleted before the issue is
                    // requested again, and the new copy counts as unchanged.
                    if(!holder.item.hasChanges()){
                        ((PdfTestActivity)getActivity()).openPdfWithOptions(holder.item, 0, false, ((Issue)holder.item).getGroup().getProperties().isPdfPortrait50zoom(), holder.item.getGroup().getProperties().isPdfLandscape50zoom());
                    } else {
                        App.getInstance().getFileStore().removeIssue(holder.item);
                        holder.downloadState.delete();
                        App.getInstance().openIssue(holder.item);
                        holder.item.clearChanges();
                    }
                    break;
            }
		}
		// Every click redraws the grid so that checkboxes and states match the new selection or
		// download.
		gridView.invalidateViews();
	}


    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning false in selection mode leaves the long click unconsumed.
		if(selection.isSelectionMode()){
			return false;
		}
		ItemHolder holder = (ItemHolder) view.getTag();
		// Only stored items (state 3) get the options dialog. Its checkboxes start from the
		// group's two zoom properties.
		if(holder.downloadState.getState() == 3){
			selectedItem = holder.item;
			portraitOption = selectedItem.getGroup().getProperties().isPdfPortrait50zoom();
			landscapeOption = selectedItem.getGroup().getProperties().isPdfLandscape50zoom();
			AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
					.setMultiChoiceItems(new CharSequence[]{"pdfPortrait50zoom", "pdfLandscape50zoom"}, 
							new boolean[]{portraitOption,landscapeOption}, optionsClickListener)					
					.setPositiveButton("Open", openClickListener);
			AlertDialog d = b.create();
			d.show();
			return true;
		}	
		return false;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Registered only on progressDialog, so the list is rebuilt after the delete task's
		// progress ends.
		reloadItems();
	}
	
	@Override
	public void onResume(){
		super.onResume();		
		// Registration happens on each resume. When checkLoginState(false) returns true, the file
		// store cache is cleared if a store exists and progress is shown until onInitDone
		// dismisses it.
		EventPoster.register("evAppInitDone", this);
		if(App.getInstance().checkLoginState(false)){
			if(App.getInstance().getFileStore() != null){
				App.getInstance().getFileStore().clearCache();
			}
			((PdfTestActivity)getActivity()).showProgress();
		}
	}
	
	 @Override
	 public boolean uiEvent(String key, Object data) {
		 	// Events that arrive while the fragment is detached are ignored, because onInitDone
		 	// needs getActivity.
		 	if(!isAdded()){
				return false;
			}
	        if (key.equals("evAppInitDone")) {
	            onInitDone((AppState) data);
	            // After handling, reports whether the fragment is still attached.
	            return isAdded();
	        }
	        return false;
	    }

    /**
     * Opens from page 0 with the item and options recorded by the last long click.
     */
    OnClickListener openClickListener = new OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			((PdfTestActivity)getActivity()).openPdfWithOptions(selectedItem, 0, false, portraitOption, landscapeOption);
		}
	};
	
	OnMultiChoiceClickListener optionsClickListener = new OnMultiChoiceClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			// Index 0 is the portrait option and 1 the landscape option, matching the order of the
			// dialog's items.
			switch(which){
				case 0:
					portraitOption = isChecked;
					break;
				case 1:
					landscapeOption = isChecked;				
					break;
			}
		}
	};
}
