/*
 * Shows one grid that merges the PDF documents of a DocumentModel with the brochures held in
 * SollazoStore, and lets the user download, open or bulk-delete them. onResume subscribes the
 * fragment to four EventBus events and passes the registry's model to setModel, which copies its
 * documents and calls reloadItems to build the sorted ListItem list the adapter shows. Each
 * ArchiveItemHolder binds either a PDF or a sollazo document and subscribes to the content ids of
 * the PDF and of its download queue, so download progress events redraw its overlay. Taps start
 * downloads, open a viewer or toggle the DeleteSelectionHelper selection, and the confirm dialog
 * hands the selection to DeleteTask. The evArchivDeleteTaskDone event then ends delete mode and
 * loads a fresh model.
 */
package com.obnomex.baseapp;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.obnomex.baseapp.model.ArchiveRefresher;
import com.obnomex.baseapp.model.DocumentModel;
import com.obnomex.baseapp.model.ModelRegistry;
import com.obnomex.baseapp.model.download.DownloadQueue;
import com.obnomex.baseapp.model.list.ListItem;
import com.obnomex.baseapp.sollazo.SollazoOfflineViewerActivity;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.ReaderConfig;
import com.obnomex.p4p.data.PdfDocument;
import com.obnomex.p4p.data.UIEvent;
import com.obnomex.uilib.DeleteSelectionHelper;
import com.obnomex.util.TextFormatter;
import com.obnomex.util.download.state.DownloadProgress;
import com.obnomex.util.download.state.DownloadState;
import com.obnomex.util.thumbs.ThumbListener;
import com.obnomex.util.thumbs.ThumbLoader;
import com.obnomex.util.thumbs.ThumbRequest;

import de.rponline.smartphone.R;

import sollazo.sdk.model.WISProductType;
import sollazo.sdk.model.SollazoDocument;
import sollazo.sdk.model.SollazoStore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Archive screen showing downloaded PDF issues and stored sollazo brochures in one grid, with a
 * delete-selection mode driven by the navigation delete button and the EventBus.
 */
public class ArchivFragment extends BaseFragment implements EventListener, View.OnClickListener{

    /**
     * Parses sollazo publish dates such as "2021-03-05"; static, so every instance shares one
     * non-thread-safe formatter and it must only be used on the main thread.
     */
    private static SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);

    /**
     * Shown in place of the grid when reloadItems finds neither PDFs nor sollazo documents.
     */
    protected View emptyInfoContainer;

    /**
     * Source of the PDF list; setModel never leaves it null, replacing null with a new
     * DocumentModel on which load() is called.
     */
    protected DocumentModel model;
    /**
     * Copied from the model only once the model reports isLoaded, so it keeps the previous list
     * while a new model is still loading.
     */
    protected List<PdfDocument> documents = new ArrayList<>();
    /**
     * Replaced by a fresh list from SollazoStore on every reloadItems call.
     */
    private List<SollazoDocument> sollazoDocuments = new ArrayList<>();
    /**
     * The same list instance is handed to the adapter, so clearing or sorting it here changes what
     * the adapter reads before it is notified.
     */
    protected List<ListItem> items = new ArrayList<>();

    protected RecyclerView gridView;
    protected GridLayoutManager gridLayoutManager;

    protected ArchiveAdapter adapter;

    protected DeleteSelectionHelper deleteSelectionHelper;
    protected View deleteContainer;
    protected View deleteConfirmBtn;
    protected View deleteCancelBtn;
    protected TextView selectAllBtn;


    /**
     * Every position spans one column, so each row holds exactly gridColumnCount items whatever
     * the item type.
     */
    protected GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            return 1;
        }
    };

    /**
     * Uses the device default locale for the month name, so 5 March 2021 prints as "05.März 2021"
     * under a German locale.
     */
    SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd.MMMM yyyy");

    /**
     * Must run before setupDeleteHelper, which receives the button and container views found here.
     */
    private void initViews(View root) {
        emptyInfoContainer = root.findViewById(R.id.archiveEmptyInfoContainer);

        deleteContainer = root.findViewById(R.id.archiveDeleteContainer);
        deleteCancelBtn = root.findViewById(R.id.deleteCancelBtn);
        deleteConfirmBtn = root.findViewById(R.id.deleteConfirmBtn);
        deleteConfirmBtn.setOnClickListener(this);

        selectAllBtn = (TextView) root.findViewById(R.id.deleteSelectAllBtn);
        selectAllBtn.setOnClickListener(this);

        gridView = (RecyclerView) root.findViewById(R.id.archiveGrid);

        // Tells RecyclerView that item changes never resize the grid itself, so updates skip a
        // full layout of the view.
        gridView.setHasFixedSize(true);

        // The column count comes from a resource integer, so it can differ between screen sizes or
        // orientations.
        gridLayoutManager = new GridLayoutManager(getMainActivity(), getResources().getInteger(R.integer.gridColumnCount), GridLayoutManager.VERTICAL, false);
        gridLayoutManager.setSpanSizeLookup(spanSizeLookup);
        gridView.setLayoutManager(gridLayoutManager);

        // The adapter starts with no items and reports zero rows until reloadItems calls setItems.
        adapter = new ArchiveAdapter();

        gridView.setAdapter(adapter);
    }

    /**
     * Rebuilds the merged list from the sollazo store and the current documents, toggles the empty
     * state and the navigation delete button, then sorts newest first.
     */
    private void reloadItems() {
        // Clearing first is required because the adapter holds this same list; without it, every
        // reload would append duplicates.
        items.clear();
        sollazoDocuments = SollazoStore.getInstance().getDocuments(getActivity());

        Date date;
        for (SollazoDocument doc : sollazoDocuments) {

            try {
                // An unparsable or malformed publish date falls back to the current time, which
                // sorts that brochure to the top.
                date = isoDateFormat.parse(doc.getPublishDate());
            } catch (ParseException e) {
                date = new Date();
            }

            // The id feeds the adapter's stable ids, so a sollazo id and a PDF id that parse to the
            // same number would collide.
            items.add(new ListItem(Long.valueOf(doc.getId()), date, ListItem.ItemType.SOLLAZO_DOCUMENT, null, doc));
        }

        // PDF ids are parsed with Long.valueOf, so a non-numeric id throws NumberFormatException
        // here.
        for (PdfDocument doc : documents) {
            items.add(new ListItem(Long.valueOf(doc.getId()), doc.getDate(), ListItem.ItemType.PDF_DOCUMENT, doc, null));
        }

        // The navigation delete button is offered only when there is something to delete.
        if(items.size() > 0) {
            emptyInfoContainer.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            getMainActivity().showNavigationDeleteButton();
        } else {
            emptyInfoContainer.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the grid's space in the layout while the empty-state container is
            // shown.
            gridView.setVisibility(View.INVISIBLE);
            getMainActivity().hideNavigationDeleteButton();
        }

        // Descending by date; on equal dates PDFs come before sollazo entries of the same day,
        // and ties within one type keep their list order.
        Collections.sort(items, (i1, i2) -> {
            // Comparing i2 to i1 reverses the order: for i1 on 2021-03-05 and i2 on 2021-03-04 the
            // result is negative, so i1 comes first.
            int result = i2.getDate().compareTo(i1.getDate());
            if(result == 0) {
                boolean pdf1 = i1.getType() == ListItem.ItemType.PDF_DOCUMENT;
                boolean pdf2 = i2.getType() == ListItem.ItemType.PDF_DOCUMENT;
                if(pdf2 && !pdf1) {
                    result = 1;
                } else if(pdf1 && !pdf2) {
                    result = -1;
                }
            }
            return result;
        });

        // setItems calls notifyDataSetChanged, so the grid redraws with the sorted list.
        adapter.setItems(items);
    }

    /**
     * The helper is given the cancel and confirm buttons and the delete container; its two
     * callbacks below tie the selection to this fragment's grid.
     */
    private void setupDeleteHelper() {
        deleteSelectionHelper = new DeleteSelectionHelper(getActivity(), null, deleteCancelBtn, deleteConfirmBtn, new View[]{deleteContainer}, new View[]{}, null, getText(R.string.dlDeleteTaskProgressText)) {
            @Override
            public void onDeleteConfirmed(HashSet<Object> set, final ProgressDialog pd) {
                // An empty selection ends here without showing a dialog, so DeleteTask never runs
                // with nothing to delete.
                if (set.size() > 0) {
                    final ArrayList<UIEvent> docsToRemove = new ArrayList<>();
                    final ArrayList<SollazoDocument> sollazoDoc = new ArrayList<>();

                    // The selection can hold PDF events and sollazo documents at once; each type is
                    // collected separately for DeleteTask.
                    for (Object obj : set) {
                        if(obj instanceof UIEvent) docsToRemove.add((UIEvent) obj);
                        if(obj instanceof SollazoDocument) sollazoDoc.add((SollazoDocument) obj);
                    }

                    // Deletion waits for a second confirmation; pd is only passed along to
                    // DeleteTask, which runs after the user taps yes.
                    String msg = ArchivFragment.this.getString(R.string.archiveDeleteConfirmMsg);
                    AlertDialog.Builder builder = new AlertDialog.Builder(ArchivFragment.this.getMainActivity());
                    builder.setMessage(msg);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new DeleteTask(docsToRemove, pd, sollazoDoc).execute((Void) null);
                        }
                    });
                    // The helper itself serves as the listener for the no button.
                    builder.setNegativeButton(R.string.no, this);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }

            @Override
            public void onSelectionModeChanged(boolean deleteModeActivated) {
                // A full rebind is needed because updateMarkState shows or hides the delete mark
                // on every visible item.
                ArchivFragment.this.gridView.getAdapter().notifyDataSetChanged();
                if (!deleteModeActivated) {
                    // On leaving delete mode the toggle label is reset, so the next session starts
                    // with select all.
                    selectAllBtn.setText(R.string.selectAll);
                }
            }
        };
    }

    /**
     * Used by both holder binding paths, so PDFs and brochures show dates in the same format.
     */
    public String formatDate(Date date) {
        return displayDateFormat.format(date);
    }

    /**
     * With a null argument a new model is created and load() is called on it; if it is still not
     * loaded afterwards, the list is left as it is until evModelLoadingFinished calls this method
     * again.
     */
    public void setModel(DocumentModel model) {
        this.model = model;

        if (this.model == null) {
            this.model = new DocumentModel();
            this.model.load();
        }

        if (!this.model.isLoaded()) return;

        this.documents = this.model.getDocuments();
        reloadItems();
    }

    @Override
    public void onClick(View v) {
        // The button acts as a toggle: with anything selected it clears the whole selection,
        // otherwise it selects all completed PDFs.
        if (v == selectAllBtn) {
            // The selection is copied first because toggle changes the set that is being looped
            // over.
            List<Object> selectedObjs = new ArrayList<>(deleteSelectionHelper.getSelection());
            if (selectedObjs.size() > 0) {
                for (Object object : selectedObjs) {
                    deleteSelectionHelper.toggle(object);
                }

                selectAllBtn.setText(R.string.selectAll);
            } else {
                // Reads model.getDocuments() rather than the documents field, so it follows the
                // model as it is at the time of the tap.
                for (int i=0;i<model.getDocuments().size();i++) {
                    // Only documents in state 3 (complete) are selectable, matching
                    // updateMarkState; sollazo documents are never added by select all.
                    if(App.get().getDownloadState(model.getDocuments().get(i)).getState() == 3) {
                        deleteSelectionHelper.toggle(model.getDocuments().get(i));
                    }
                }

                selectAllBtn.setText(R.string.diselectAll);
            }

            // Rebinds every row so the delete marks match the new selection.
            gridView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_archiv, container, false);

        // initViews must run first, since setupDeleteHelper passes the buttons it finds to the
        // helper.
        initViews(root);
        setupDeleteHelper();

        return root;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen ends delete mode in both the main activity and the helper, so neither
        // stays in selection mode when the fragment comes back.
        if (deleteSelectionHelper.isActive()) {
            getMainActivity().setDeleteModeActive(false);
            deleteSelectionHelper.deactivate();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Subscribes to model loading, the navigation delete button and the delete task's
        // completion; each event is handled in uiEvent.
        EventBus.register("evModelLoadingStarted", this);
        EventBus.register("evModelLoadingFinished", this);
        EventBus.register("ev_navigation_delete_btn_clicked", this);
        EventBus.register("evArchivDeleteTaskDone", this);

        // Shows whatever model the registry already holds; setModel handles a null result by
        // creating and loading a new one.
        setModel(ModelRegistry.get(DocumentModel.class));
    }

    @Override
    public int getHeaderIconRes() {
        return R.drawable.icon_header_archive;
    }

    @Override
    public String getHeaderTitle() {
        return getString(R.string.headerArchive);
    }

    @Override
    public boolean uiEvent(String event, Object obj) {
        // Events that arrive while the fragment is not attached are ignored and reported as not
        // handled.
        if (!this.isAdded()) return false;

        // The loading-start event is consumed with no visible change.
        if (event.equals("evModelLoadingStarted") && obj instanceof DocumentModel) return true;

        // Only a finished, loaded model replaces the current list; a failed load leaves the old
        // items on screen.
        if (event.equals("evModelLoadingFinished") && obj instanceof DocumentModel) {
            DocumentModel model = (DocumentModel) obj;
            if (model.isLoaded()) {
                setModel(model);
            }
        } else if (event.equals("ev_navigation_delete_btn_clicked")) {
            // The event carries a Boolean: true starts selection mode, false ends it and clears
            // the marks through onSelectionModeChanged.
            if((Boolean) obj) { //an oder ausgeschaltet
                deleteSelectionHelper.activate();
            } else {
                deleteSelectionHelper.deactivate();
            }
        } else if(event.equals("evArchivDeleteTaskDone")) {
            // After deletion, delete mode is ended in both the activity and the helper before a
            // new model and an ArchiveRefresher are loaded.
            getMainActivity().setDeleteModeActive(false);
            deleteSelectionHelper.deactivate();
            model = new DocumentModel();
            model.load();
            new ArchiveRefresher().load();
        }

        return true;
    }

    /**
     * True only when the last loaded model supplied at least one PDF; sollazo documents are not
     * counted.
     */
    public boolean hasDocuments() {
        return documents != null && documents.size() > 0;
    }

    /**
     * Shows the fragment's ListItem list, binding each row through ArchiveItemHolder.
     */
    class ArchiveAdapter extends RecyclerView.Adapter<ArchiveItemHolder> {

        protected List<ListItem> items;

        ArchiveAdapter(){
            // Stable ids must be enabled before the adapter is attached, so it is done in the
            // constructor; getItemId then returns each ListItem's id.
            setHasStableIds(true);
        }

        public void setItems(List<ListItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public long getItemId(int position) {
            // Returns 0 only while no list has been set, when getItemCount also returns 0.
            return items == null ? 0 : items.get(position).getId();
        }

        @Override
        public int getItemViewType(int position) {
            // The view type is the layout resource id itself, so onCreateViewHolder can inflate it
            // directly; PDFs and brochures share one layout.
            return R.layout.archive_pdf_item;
        }

        @Override
        public ArchiveItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            return new ArchiveItemHolder(view, viewType);
        }

        @Override
        public void onBindViewHolder(ArchiveItemHolder holder, int position) {
            // Rows past the end of the list are left unbound.
            if(position < items.size()) {
                holder.bindListItem(items.get(position));
                // The selection key is the UIEvent for PDFs and the SollazoDocument for brochures,
                // the same objects toggled in onClick.
                holder.updateMarkState(deleteSelectionHelper.isActive(), deleteSelectionHelper.isSelected(holder.itemType == ListItem.ItemType.PDF_DOCUMENT ? holder.item : holder.sollazoDocument));
            }
        }
    }

    /**
     * One holder serves both item kinds; itemType decides which fields are valid and how taps and
     * marks behave.
     */
    class ArchiveItemHolder extends RecyclerView.ViewHolder implements ThumbListener, EventListener, View.OnClickListener {

        protected ImageView coverImg;
        protected TextView nameText;
        protected TextView sizeText;
        protected TextView dateText;
        protected TextView progressText;
        protected ProgressBar progressBar;
        protected View downloadLayer, deleteMark, merkMark;

        protected DownloadState downloadState;
        protected List<String> contentIds; //da dates über mehrere EventBus events verfügt, nutzen wir contentIds um sie zu verbinden
        /**
         * For PDFs this UIEvent is the key stored in the delete selection.
         */
        protected UIEvent item;
        /**
         * Set only when the bound event is a PdfDocument; it is used for queue lookup and the
         * reader view.
         */
        protected PdfDocument pdfDocument;
        protected SollazoDocument sollazoDocument;
        protected Date date;
        /**
         * Holds the latest thumbnail request, so onThumbLoaded can ignore results for a brochure
         * this holder no longer shows.
         */
        protected ThumbRequest thumbRequest;
        protected ListItem.ItemType itemType;

        protected View itemView;

        public ArchiveItemHolder(View itemView, int resId) {
            super(itemView);

            contentIds = new ArrayList<String>();
            this.itemView = itemView;
            // The holder handles its own taps, deciding by itemType and download state what a tap
            // does.
            itemView.setOnClickListener(this);

            this.coverImg = (ImageView) itemView.findViewById(R.id.dlItemCoverImg);

            this.nameText = (TextView) itemView.findViewById(R.id.dlItemPdfNameText);
            this.sizeText = (TextView) itemView.findViewById(R.id.dlItemPdfDocSizeText);
            this.dateText = (TextView) itemView.findViewById(R.id.dlItemPdfDateText);

            this.progressText = (TextView) itemView.findViewById(R.id.dlItemDownloadProgressText);
            this.progressBar = (ProgressBar) itemView.findViewById(R.id.dlItemDownloadProgressBar);
            this.downloadLayer = itemView.findViewById(R.id.dlItemDownloadLayer);

            this.deleteMark = itemView.findViewById(R.id.dlItemDeleteMark);
            this.merkMark = itemView.findViewById(R.id.dlItemHasMerkMark);
        }

        /**
         * Opens the offline viewer for the bound brochure, passing its id and the brochure product
         * type as extras.
         */
        public void openSollazoViewer() {
            Intent intent = new Intent(ArchivFragment.this.getActivity(), SollazoOfflineViewerActivity.class);
            // NEW_TASK is set on the intent before it is started from the fragment's activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("brochureIdTag", sollazoDocument.getId());
            intent.putExtra("productTypeTag", WISProductType.WISProductTypeBrochure.getValue());
            ArchivFragment.this.getActivity().startActivity(intent);
        }

        public void bindListItem(ListItem item) {
            // The date is stored before binding because bind uses this field for the brochure's
            // date text.
            this.date = item.getDate();

            if(item.getType() == ListItem.ItemType.PDF_DOCUMENT) {
                this.itemType = ListItem.ItemType.PDF_DOCUMENT;
                // Clearing the brochure reference makes a later bind to the same brochure reload
                // its thumbnail and title instead of being skipped.
                this.sollazoDocument = null;
                bindDocument(item.getDocument());
            } else if(item.getType() == ListItem.ItemType.SOLLAZO_DOCUMENT) {
                this.itemType = ListItem.ItemType.SOLLAZO_DOCUMENT;
                bind(item.getSollazoDocument());
            }
        }

        /**
         * Collects the content ids whose EventBus events should update this row: the document's
         * own id plus the ids of all documents in its download queue, if it has one.
         */
        public void bindDocument(UIEvent event) {
            this.item = event;
            if (event instanceof PdfDocument) this.pdfDocument = (PdfDocument) event;
            contentIds.clear();

            //die default contentId
            String id = this.item.getContentId();
            contentIds.add(id);

            //die in activelyDownloading-Liste registriert sind
            DownloadQueue dlQueue = BaseApp.get().getDownloadQueues().findQueue(this.item);
            if (dlQueue != null) {
                for (UIEvent active : dlQueue.getDocuments()) {
                    id = active.getContentId();
                    contentIds.add(id);
                }
            }

            //für uiEvent()/abonnieren
            for (String activeId : contentIds) {
                 EventBus.register(activeId, this);
            }

            // The starting state comes from App, so the row is right before any progress event
            // arrives.
            downloadState = App.get().getDownloadState(this.item);
            updateDownloadProgress(downloadState);

            loadCover(true);

            //Ausgabe Titel
            if (BaseApp.get().isProspekt(event)) {
                this.nameText.setText(Html.fromHtml(ArchivFragment.this.getString(R.string.homeRegionSelectProspektePreffix) + event.getTitle()), TextView.BufferType.SPANNABLE);
            } else if (BaseApp.get().isBeilage(event)) {
                this.nameText.setText(Html.fromHtml(ArchivFragment.this.getString(R.string.homeRegionSelectBeilagePreffix) + event.getTitle()), TextView.BufferType.SPANNABLE);
            } else {
                this.nameText.setText(Html.fromHtml(ArchivFragment.this.getString(R.string.homeRegionSelectPreffix) + BaseApp.get().getRegionName(event.getRegionId())), TextView.BufferType.SPANNABLE);
            }

            // The size is never shown in the archive grid.
            this.sizeText.setVisibility(View.GONE);
            this.dateText.setText(formatDate(event.getDate()));
        }

        /**
         * States 0 (not started) and 3 (complete) hide the progress overlay; states 1 and 2 show
         * it; any other value leaves the overlay as it was.
         */
        protected void updateDownloadProgress(DownloadState newDownloadState) {
            downloadState = newDownloadState;
            int stateInt = downloadState.getState();
            switch (stateInt) {
                case 0: //Nicht gestartet
                case 3: //Complete
                    this.downloadLayer.setVisibility(View.INVISIBLE);
                    break;
                case 1: //DOWNLOADING
                case 2: //PAUSED
                    DownloadProgress dlState = downloadState.getProgress();
                    DownloadQueue dlQueue = BaseApp.get().getDownloadQueues().findQueue(this.item);

                    // With a queue and progress data, the bar's maximum is the total and its
                    // position comes from the queue's getProgress for that progress.
                    if (dlQueue != null && dlState != null) {
                        progressText.setText(TextFormatter.formatProgress(dlState.getLoaded(), dlState.getTotal()));

                        progressBar.setMax(dlState.getTotal());
                        progressBar.setProgress(dlQueue.getProgress(dlState));
                    } else {
                        // Without progress data the bar shows 0 of 1000 as a placeholder until an
                        // event arrives.
                        if (dlState == null) {
                            progressText.setText(TextFormatter.formatProgress(0, 1000));

                            progressBar.setMax(1000);
                            progressBar.setProgress(0);
                        } else {
                            progressText.setText(TextFormatter.formatProgress(dlState.getLoaded(), dlState.getTotal()));

                            progressBar.setMax(dlState.getTotal());
                            progressBar.setProgress(dlState.getLoaded());
                        }
                    }

                    progressText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    // invalidate forces a redraw so the bar shows the new values at once.
                    progressBar.invalidate();

                    this.downloadLayer.setVisibility(View.VISIBLE);
                    break;
            }
        }

        /**
         * Binding the same brochure again, for example during a full rebind when delete mode
         * changes, keeps the current thumbnail and text.
         */
        public void bind(SollazoDocument item) {
            if(this.sollazoDocument != item) {
                this.sollazoDocument = item;
                coverImg.setImageDrawable(null);
                coverImg.requestLayout();
                // Clearing the content ids stops this holder's uiEvent from reacting to download
                // events left from an earlier PDF binding.
                contentIds.clear();
                downloadLayer.setVisibility(View.INVISIBLE);
                // The thumbnail is taken from the first page, so a brochure needs at least one
                // page.
                loadThumb(sollazoDocument.getPages().get(0).getThumbnailUrl());
                nameText.setText(Html.fromHtml(ArchivFragment.this.getString(R.string.homeRegionSelectPreffix) + sollazoDocument.getTitle()), TextView.BufferType.SPANNABLE);
                dateText.setText(formatDate(date));
            }
        }

        public void loadThumb(String url) {
            // The tag on the item view points back to this holder.
            itemView.setTag(this);
            // The URL is used as both the address and the cache key, and this holder receives the
            // result through onThumbLoaded.
            thumbRequest = ThumbLoader.getInstance().request(url, url, this);
            Bitmap bitmap = thumbRequest.getBitmap();
            if(bitmap == null) {
                // Without a cached bitmap the image is hidden so onThumbLoaded can fade it in once
                // it arrives.
                coverImg.setAlpha(.0f);
            }
            coverImg.setImageBitmap(bitmap);
        }

        /**
         * A PDF that is not complete never shows a mark and is kept unselected; brochures show the
         * mark whenever mark mode is on.
         */
        public void updateMarkState(boolean markModeActivated, boolean selected) {
            if(itemType == ListItem.ItemType.PDF_DOCUMENT) {
                if(downloadState.getState() != 3) {
                    deleteMark.setVisibility(View.INVISIBLE);
                    deleteMark.setActivated(false);
                    return;
                }

                deleteMark.setVisibility(markModeActivated ? View.VISIBLE : View.INVISIBLE);
            } else {
                deleteMark.setVisibility(markModeActivated ? View.VISIBLE : View.INVISIBLE);
            }
            deleteMark.setActivated(selected);
        }

        @Override
        public boolean onThumbLoaded(ThumbRequest req) {
            // Results for an older request are refused, which stops a recycled holder from showing
            // another brochure's thumbnail.
            if(req != thumbRequest) return false;
            Bitmap bitmap = req.getBitmap();
            coverImg.setImageBitmap(bitmap);
            if(bitmap != null) coverImg.animate().alpha(1.0f);
            return true;
        }

        /**
         * The cover first gets a fixed placeholder size and alpha 0; once loaded it switches to
         * wrap_content and fades in.
         */
        public void loadCover(final boolean pageAfteLoaded) {
            int coverWidth = getResources().getDimensionPixelSize(R.dimen.dlPdfCoverWidth);
            int coverHeight = getResources().getDimensionPixelSize(R.dimen.dlPdfCoverHeight);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(coverWidth, coverHeight);
            coverImg.setLayoutParams(layoutParams);

            coverImg.setAlpha(0.0f);

            // The last-modified time is used as the cache key, so a changed document loads a new
            // cover instead of the cached one.
            ThumbLoader.getInstance().loadInto(getMainActivity(), this.item.getCoverUrl(pageAfteLoaded), Long.toString(this.item.getLastModified().getTime()), coverImg, new RequestListener<Bitmap>() {

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    coverImg.setLayoutParams(layoutParams);
                    coverImg.animate().alpha(1.0f);
                    // Returning false lets Glide set the bitmap on the image view itself.
                    return false;
                }

                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    // On failure Glide handles the error, and the cover keeps alpha 0, so nothing
                    // is shown.
                    return false;
                }
            });

        }

        @Override
        public void onClick(View v) {
            // A PDF that is not yet complete cannot be opened or selected: state 0 starts a
            // download unless downloads are blocked, and downloading or paused PDFs ignore the
            // tap.
            if(itemType == ListItem.ItemType.PDF_DOCUMENT) {
                if(downloadState.getState() != 3) {
                    if(downloadState.getState() == 0) {
                        if(getMainActivity().isDownloadBlocked()) return;
                        App.get().startDownload(this.item);
                    }

                    return;
                }

                DownloadQueue dq = BaseApp.get().getDownloadQueues().findQueue(pdfDocument);

                if(deleteSelectionHelper.isActive()) {
                    // toggle returns the new selection state, which drives the mark; the
                    // select-all label then follows whether anything is still selected.
                    updateMarkState(true, deleteSelectionHelper.toggle(this.item));

                    if(deleteSelectionHelper.getSelection().size() > 0) {
                        selectAllBtn.setText(R.string.diselectAll);
                    } else {
                        selectAllBtn.setText(R.string.selectAll);
                    }
                } else {
                    // The reader view opens for a PDF in a bundled queue, or for one that has a
                    // reader view when the reader view is enabled; otherwise the PDF opens with -1
                    // as its page argument.
                    if((dq != null && dq.isBundled()) || (pdfDocument != null && pdfDocument.hasReaderView() && ReaderConfig.isReaderViewEnabled())) {
                        ArchivFragment.this.openReaderView(pdfDocument, downloadState);
                    } else {
                        getMainActivity().openPdf(this.item, -1, false);
                    }
                    return;
                }
            } else if(itemType == ListItem.ItemType.SOLLAZO_DOCUMENT) {
                if(deleteSelectionHelper.isActive()) {
                    updateMarkState(true, deleteSelectionHelper.toggle(this.sollazoDocument));
                    if(deleteSelectionHelper.getSelection().size() > 0) {
                        selectAllBtn.setText(R.string.diselectAll);
                    } else {
                        selectAllBtn.setText(R.string.selectAll);
                    }
                } else {
                    openSollazoViewer();
                    return;
                }
            } else return;

            // Reached only after a selection toggle; it rebinds this row so its mark matches the
            // selection.
            gridView.getAdapter().notifyItemChanged(getAdapterPosition());
        }

        @Override
        public boolean uiEvent(String event, Object obj) {
            // The event name is a content id this holder subscribed to in bindDocument, and its
            // payload is the new DownloadState.
            if(contentIds.contains(event)) {
                this.downloadState = (DownloadState) obj;
                updateDownloadProgress(downloadState);
                return true;
            }

            return false;
        }
    }
}
