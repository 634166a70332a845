/*
 * Shows the user's stored documents in a grid and lets them delete selected ones. Brochures listed
 * by BrochureProducts and supplements from an IssueListLoader are merged into ArchiveItemModel
 * entries, sorted newest first and handed to ArchiveAdapter. Its holders bind either kind, show
 * download progress from CacheEntry states and open the document on tap. onResume registers for
 * model, delete-button and delete-done events, then calls setModel, which rebuilds the list only
 * once the loader reports loaded. In selection mode, taps toggle entries in a SelectionController;
 * confirming asks the user, then starts ClearCacheTask with the chosen issues and brochures, and
 * the finishing event leaves selection mode and reloads the models.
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
import com.obnomex.baseapp.archive.ArchiveItemModel;
import com.obnomex.baseapp.bundle.DocumentBundle;
import com.obnomex.baseapp.news.ContentLoader;
import com.obnomex.baseapp.news.IssueListLoader;
import com.obnomex.baseapp.news.KioskModel;
import com.obnomex.baseapp.sollazo.SollazoOfflineViewerActivity;
import com.obnomex.events.EventPoster;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.ClientSettings;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.p4p.catalog.Supplement;
import com.obnomex.uilib.SelectionController;
import com.obnomex.util.TextUtil;
import com.obnomex.util.download.CacheEntry;
import com.obnomex.util.download.Download;
import com.obnomex.util.thumbs.CachedThumb;
import com.obnomex.util.thumbs.ThumbLoadListener;
import com.obnomex.util.thumbs.ThumbsManager;

import app.data.Brochure;
import app.data.BrochureProducts;
import app.data.ProductType;

import de.rponline.smartphone.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Registered as a click listener in initViews, but its onClick reacts only to the select-all
 * button.
 */
public class ArchiveFragment extends BaseFragment implements EventReceiver, View.OnClickListener {

    /**
     * Parses brochure valid-from strings in year-month-day form. It is static, so every fragment
     * instance shares this one formatter.
     */
    private static SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);

    protected View emptyInfoContainer;

    protected IssueListLoader model;
    protected RecyclerView grid;
    protected GridLayoutManager gridLayoutManager;
    protected ArchiveAdapter adapter;
    protected SelectionController selectionHelper;

    protected View deleteContainer, deleteConfirmBtn, deleteCancelBtn;
    protected TextView selectAllBtn;
    /**
     * Supplements of the current loader; replaced in setModel and merged with the brochures in
     * updateItems.
     */
    protected List<Supplement> pdfDocuments = new ArrayList<>();
    private List<Brochure> weeklyDocuments = new ArrayList<>();

    /**
     * setItems hands this same list instance to the adapter. Clearing it in updateItems therefore
     * also empties the adapter's data until notifyDataSetChanged runs again.
     */
    protected List<ArchiveItemModel> items = new ArrayList<>();


    /**
     * Looks up the inflated layout's views and wires the grid with its layout manager and adapter.
     */
    private void initViews(View v) {
        emptyInfoContainer = v.findViewById(R.id.archiveEmptyInfoContainer);

        deleteContainer = v.findViewById(R.id.archiveDeleteContainer);
        deleteCancelBtn = v.findViewById(R.id.deleteCancelBtn);
        deleteConfirmBtn = v.findViewById(R.id.deleteConfirmBtn);;
        deleteConfirmBtn.setOnClickListener(this);

        selectAllBtn = v.findViewById(R.id.deleteSelectAllBtn);
        selectAllBtn.setOnClickListener(this);

        grid = v.findViewById(R.id.archiveGrid);
        grid.setHasFixedSize(true);

        // The column count comes from a resource, so it can differ per device configuration.
        gridLayoutManager = new GridLayoutManager(getMainActivity(), getResources().getInteger(R.integer.gridColumnCount), GridLayoutManager.VERTICAL, false);
        gridLayoutManager.setSpanSizeLookup(spanSizeLookup);
        grid.setLayoutManager(gridLayoutManager);

        adapter = new ArchiveAdapter();
        grid.setAdapter(adapter);
    }

    /**
     * Rebuilds items from scratch. Brochures are re-read from BrochureProducts on every call,
     * while supplements come from pdfDocuments as last set by setModel.
     */
    private void updateItems() {
        items.clear();

        weeklyDocuments = BrochureProducts.forBrochure().listBrochures(getActivity());
        for (Brochure weeklyItem: weeklyDocuments) {
             Date validFrom = null;
            try{
                validFrom = isoDateFormat.parse(weeklyItem.getValidFrom());
            }catch (ParseException e) {
                validFrom = new Date();
            }
            items.add(new ArchiveItemModel(Long.valueOf(weeklyItem.getId()), validFrom,
                    ArchiveItemModel.ItemType.SOLLAZO_DOCUMENT, null, weeklyItem));
        }

        for(Supplement Issue: pdfDocuments) {

            items.add(new ArchiveItemModel(Long.valueOf(Issue.getId()), Issue.getReleaseDateFull(),
                    ArchiveItemModel.ItemType.PDF_DOCUMENT, Issue, null));

        }

        // Visibility and the activity's delete button depend only on whether anything was found,
        // so they can be set before sorting.
        if(items.size() > 0) {
            emptyInfoContainer.setVisibility(View.GONE);
            grid.setVisibility(View.VISIBLE);
            getMainActivity().showDeleteButton();
        }
        else {
            emptyInfoContainer.setVisibility(View.VISIBLE);
            grid.setVisibility(View.INVISIBLE);
            getMainActivity().hideDeleteButton();
        }

        // newest first; on equal dates a PDF document goes ahead
        Collections.sort(items, (o1, o2) -> {
            // Sorts newest first. When dates are equal and only one item is a PDF, the PDF goes
            // ahead. Items of the same type with the same date compare as equal.
            int dateCompare = o2.getReleaseDate().compareTo(o1.getReleaseDate());
            // Example: o1 is a brochure and o2 a PDF with the same date, so dateCompare is 0. This
            // returns 1 and places o1 after o2.
            if(dateCompare == 0 && o2.getType() == ArchiveItemModel.ItemType.PDF_DOCUMENT && o1.getType() != ArchiveItemModel.ItemType.PDF_DOCUMENT) {
                return 1;
            }
            if(dateCompare == 0 && o1.getType() == ArchiveItemModel.ItemType.PDF_DOCUMENT && o2.getType() != ArchiveItemModel.ItemType.PDF_DOCUMENT) {
                return -1;
            }
            return dateCompare;
        });

        adapter.setItems(items);
    }

    /**
     * Builds the controller that tracks selected documents. Selection keys are the Issue or
     * Brochure objects themselves, exactly as the holders toggle them in onClick.
     */
    private void initSelection() {
        selectionHelper = new SelectionController(getActivity(), null, deleteCancelBtn, deleteConfirmBtn, new View[] {deleteContainer}, new View[0], null, getText(R.string.dlDeleteTaskProgressText)) {
            @Override
            public void onConfirm(HashSet<Object> selection, final ProgressDialog progressDialog) {
                // An empty selection does nothing, and objects that are neither Issue nor Brochure
                // are skipped.
                if(selection.size() > 0) {
                    final List<Issue> issues = new ArrayList<>();
                    final List<Brochure> weeklys = new ArrayList<>();
                    for (Object selectedItem: selection) {
                        if(selectedItem instanceof Issue) {
                            issues.add((Issue)selectedItem);
                        }
                        else if(selectedItem instanceof Brochure) {
                            weeklys.add((Brochure)selectedItem);
                        }
                    }

                     String message = getString(R.string.archiveDeleteConfirmMsg);

                    // The controller instance itself is registered as the listener for the No
                    // button.
                    new AlertDialog.Builder(getMainActivity())

                            .setMessage(message)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The progress dialog supplied by the controller is passed to
                                    // the task along with both lists.
                                    new ClearCacheTask(issues, progressDialog, weeklys ).execute((Void)null);
                                }
                            }).setNegativeButton(R.string.no, this).create().show();
                }
            }

            @Override
            public void onActiveChanged(boolean active) {
                // Rebinds every cell so delete marks appear or disappear with the mode. Leaving
                // the mode also resets the select-all label.
                grid.getAdapter().notifyDataSetChanged();
                if(!active) {
                    selectAllBtn.setText(R.string.selectAll);
                }
            }

        };
    }

    /**
     * Every grid cell takes one span, so each row holds as many documents as the column count.
     */
    protected GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {

        @Override
        public int getSpanSize(int position) {
            return 1;
        }
    };



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_archiv, container,false);
        // initViews must run first, because initSelection passes the delete buttons and container
        // it assigns to SelectionController.
        initViews(v);
        initSelection();
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen cancels any selection and turns off the activity's delete state, so
        // no stale marks remain on return.
        if(selectionHelper.isActive()) {
            getMainActivity().setDeleteActivated(false);
            selectionHelper.exitSelectionMode();
        }
    }

    @Override
    public int getIconResId() {
        return R.drawable.icon_header_archive;
    }

    @Override
    public String getHeaderTitle() {
        return getString(R.string.headerArchive);
    }

    /**
     * Uses displayDateFormat, which gives day, full month name and year in the default locale.
     */
    public String formatDate(Date date) {
        return displayDateFormat.format(date);
    }

    public boolean hasItems() {
        return items != null && items.size() > 0;
    }

    /**
     * A null loader is replaced with a new one whose load() is started. If the loader is not
     * loaded yet, nothing changes here. The list is built once uiEvent receives
     * evModelLoadingFinished with a loaded IssueListLoader and calls this method again.
     */
    public void setModel(IssueListLoader m) {
        model = m;

        if(model == null) {
            model = new IssueListLoader();
            model.load();
        }

        if(model.isLoaded() == false) return;

        pdfDocuments = model.getIssues();
          updateItems();
    }

    /**
     * Field initializers run at construction, so this formatter is ready even though it is
     * declared below formatDate.
     */
    SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd.MMMM yyyy");

    @Override
    public void onClick(View v) {
        if(v == selectAllBtn) {
            // Copies the selection first, so toggling items does not change the collection being
            // walked.
            List<Object> selectedItems = new ArrayList<>(selectionHelper.getSelectedItems());
            if(selectedItems.size() > 0) {
                //deselect all
                for(Object item:selectedItems) {
                    selectionHelper.toggleItem(item);
                }
                selectAllBtn.setText(R.string.selectAll);
            }
            else {
                //select all downloaded issues (state 3)
                for(int i = 0; i < model.getIssues().size(); i++) {
                    // Only supplements from the loader are considered, so select-all never picks
                    // brochures, though they can still be tapped one by one.
                    if(App.getInstance().getIssueDownloadTask(model.getIssues().get(i)).getState() == 3) {
                        selectionHelper.toggleItem(model.getIssues().get(i));
                    }
                }
                selectAllBtn.setText(R.string.diselectAll);
            }
            // Rebinds all cells so each delete mark matches the new selection.
            grid.getAdapter().notifyDataSetChanged();
        }
    }


    class ArchiveAdapter extends RecyclerView.Adapter<ArchiveItemHolder>{
        protected List<ArchiveItemModel> items;

        ArchiveAdapter() {
            // Stable ids come from each model's getId, which lets RecyclerView keep views for
            // unchanged entries across notifyDataSetChanged.
            setHasStableIds(true);
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public long getItemId(int i) {
            return items == null ? 0 : items.get(i).getId();
        }

        @Override
        public int getItemViewType(int position) {
            // There is one view type: the layout resource id itself, which onCreateViewHolder
            // inflates directly.
            int resid = R.layout.archive_pdf_item;
            return resid;
        }

        @Override
        public void onBindViewHolder(ArchiveItemHolder holder, int position) {
            // bind must run before updateSelection, because it sets documentType, pdfItem and
            // weeklyItem, which pick the selection key here.
            if(position < items.size()) {
                holder.bind(items.get(position));
                holder.updateSelection(selectionHelper.isActive(), selectionHelper.isSelected(holder.documentType == ArchiveItemModel.ItemType.PDF_DOCUMENT ? holder.pdfItem : holder.weeklyItem));
            }
        }

        @Override
        public ArchiveItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View masterView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

            return new ArchiveItemHolder(masterView, viewType);
        }

        public void setItems(List<ArchiveItemModel> items) {
            this.items = items;
            notifyDataSetChanged();
        }
    }

    /**
     * One grid cell that binds either a PDF supplement or a brochure. For PDFs it registers for
     * download events of the issue and its regional variants, and redraws progress when they
     * arrive.
     */
    class ArchiveItemHolder extends RecyclerView.ViewHolder implements ThumbLoadListener, EventReceiver, View.OnClickListener {
        protected View  itemView;

        protected Issue pdfItem;
        protected Brochure weeklyItem;
        protected Supplement pdfDocument;
        protected ArchiveItemModel.ItemType documentType;
        protected Date itemDate;
        /**
         * Event names this holder reacts to in uiEvent; empty while a brochure is bound.
         */
        protected List<String> itemKeys = new ArrayList<>();
        protected CacheEntry downloadState;

        protected ImageView coverImg;
        protected TextView nameText, sizeText, dateText;
        protected TextView progressText;
        protected CachedThumb thumbRequest;
        protected View downloadLayer;
        protected View deleteMark, merkMark;
        /**
         * Holds the view type passed to the constructor, which is a layout resource id, not an
         * adapter position.
         */
        protected int position;

        protected ProgressBar progressBar;

        public ArchiveItemHolder(View itemView, int viewType) {
            super(itemView);

            this.itemView = itemView;
            itemView.setOnClickListener(this);

            coverImg = itemView.findViewById(R.id.dlItemCoverImg);
            nameText = itemView.findViewById(R.id.dlItemPdfNameText);
            sizeText = itemView.findViewById(R.id.dlItemPdfDocSizeText);
            dateText = itemView.findViewById(R.id.dlItemPdfDateText);

            progressText = itemView.findViewById(R.id.dlItemDownloadProgressText);
            progressBar = itemView.findViewById(R.id.dlItemDownloadProgressBar);
            downloadLayer=  itemView.findViewById(R.id.dlItemDownloadLayer);
            deleteMark = itemView.findViewById(R.id.dlItemDeleteMark);
            merkMark = itemView.findViewById(R.id.dlItemHasMerkMark);

            position = viewType;
        }

        /**
         * Shows the cover invisible at the fixed placeholder size until the image arrives, then
         * switches to wrap-content and fades it in. The load flag goes to getCoverUrl, and the
         * pdfUpdate time in milliseconds is passed as a string alongside the URL.
         */
        public void loadCover(boolean load) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.dlPdfCoverWidth) , getResources().getDimensionPixelSize(R.dimen.dlPdfCoverHeight));
            coverImg.setLayoutParams(params);
            coverImg.setAlpha(0f);


            ThumbsManager.getInstance()
            .loadImageMaxQuality(getMainActivity(), pdfItem.getCoverUrl(load), Long.toString(pdfItem.getPdfUpdate().getTime()), coverImg, new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFirstResource) {
                    // Returning false in both callbacks keeps Glide's normal handling, so the
                    // bitmap is still delivered to coverImg.
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, com.bumptech.glide.request.target.Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    FrameLayout.LayoutParams  params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    coverImg.setLayoutParams(params);
                    coverImg.animate().alpha(1f);
                    return false;
                }
            });
        }

        /**
         * The document path serves as both arguments of getThumb, with this holder as the
         * listener. A bitmap that is already available shows at once; otherwise the cover stays
         * transparent until onLoaded.
         */
        public void loadThumb(String document) {
            itemView.setTag(this);
            thumbRequest = ThumbsManager.getInstance().getThumb(document, document, this);
            Bitmap b = thumbRequest.getBitmap();
            if(b == null) coverImg.setAlpha(0f);
            coverImg.setImageBitmap(b);
        }

        /**
         * Opens the brochure's offline viewer in a new task, passing its id and the brochure
         * product type as extras.
         */
        public void openSollazo(){
            Intent intent = new Intent(getActivity(), SollazoOfflineViewerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("brochureIdTag", weeklyItem.getId());
            intent.putExtra("productTypeTag", ProductType.WISProductTypeBrochure.getValue());
            getActivity().startActivity(intent);
        }

        /**
         * itemDate is stored first because bindSollazo reads it for the date text.
         */
        public void bind(ArchiveItemModel item) {
            itemDate = item.getReleaseDate();
            ArchiveItemModel.ItemType itemType = item.getType();
            if (itemType == ArchiveItemModel.ItemType.PDF_DOCUMENT) {
                documentType = ArchiveItemModel.ItemType.PDF_DOCUMENT;
                bindPdf(item.getPdfDocument());
            } else if (item.getType() == ArchiveItemModel.ItemType.SOLLAZO_DOCUMENT) {

                documentType = ArchiveItemModel.ItemType.SOLLAZO_DOCUMENT;
                bindSollazo(item.getSollazoDocument());
            }
        }

        /**
         * Binds a PDF entry. weeklyItem is cleared, so a later bindSollazo on this holder always
         * reloads the brochure's thumb.
         */
        public void bindPdf(Issue item) {
            pdfItem = item;
            weeklyItem = null;
            // pdfDocument is assigned only when the issue is a Supplement.
            if(item instanceof Supplement)
                pdfDocument = (Supplement) item;

            // Collects the event names of this issue and, when it belongs to a DocumentBundle, of
            // each regional document. Progress from any of them then reaches uiEvent.
            itemKeys.clear();
            String key = pdfItem.getEventName();
            itemKeys.add(key);
            DocumentBundle bundle = BaseApp.getInstance().getDocumentBundles().findBundle(pdfItem);
            if(bundle!=null) {
                for(Issue regionalPdf : bundle.getRegionalDocuments()) {
                    key = regionalPdf.getEventName();
                    itemKeys.add(key);
                }
            }
            for(String eventName: itemKeys) {
                EventPoster.register(eventName, this);
            }
            // The current CacheEntry is read right away, so the cell shows the right state before
            // any event arrives.
            downloadState = App.getInstance().getIssueDownloadTask(pdfItem);
            updateDownloadState(downloadState);

            loadCover(true);
            // The name prefix depends on the kind of document. isPrpDoc uses the prospekte prefix
            // with the title, a non-prisma doc uses the group title, and a prisma doc uses the
            // beilage prefix with the title. The text is parsed with Html.fromHtml, so prefixes
            // may carry markup.
            if(BaseApp.getInstance().isPrpDoc(item)) {
                nameText.setText(Html.fromHtml(getString(R.string.homeRegionSelectProspektePreffix) + item.getTitle()), TextView.BufferType.SPANNABLE);
            } else
            {
                if(!BaseApp.getInstance().isPrismaDoc(item))
                    nameText.setText(Html.fromHtml(getString(R.string.homeRegionSelectPreffix) + BaseApp.getInstance().getGroupTitle(item.getGroup())), TextView.BufferType.SPANNABLE);
                else
                    nameText.setText(Html.fromHtml(getString(R.string.homeRegionSelectBeilagePreffix) + item.getTitle()), TextView.BufferType.SPANNABLE);
            }

            sizeText.setVisibility(View.GONE);
            dateText.setText(formatDate(item.getReleaseDateFull()));
        }

        @Override
        public boolean onLoaded(CachedThumb request) {
            // A callback from a request made before the holder was rebound is ignored, because
            // loadThumb has replaced thumbRequest.
            if(request != thumbRequest) return false;
            Bitmap b = request.getBitmap();
            coverImg.setImageBitmap(b);
            if(b != null) coverImg.animate().alpha(1f);
            return true;
        }

        /**
         * Clearing itemKeys makes uiEvent ignore download events still registered from an earlier
         * PDF binding. Brochures show no download layer.
         */
        public void bindSollazo(Brochure item) {
            itemKeys.clear();
            downloadLayer.setVisibility(View.INVISIBLE);

            // Rebinding the same brochure object skips the thumb reload and text updates, since
            // the views already show this brochure.
            boolean isSame = item == weeklyItem;
            if(isSame == false) {
                weeklyItem = item;
                coverImg.setImageDrawable(null);
                coverImg.requestLayout();
                // The first page's local file is the thumbnail source.
                String document = weeklyItem.getPages().get(0).getLocalPath();
                loadThumb(document);
                nameText.setText(Html.fromHtml(getString(R.string.homeRegionSelectPreffix) + item.getTitle()), TextView.BufferType.SPANNABLE);
                dateText.setText(formatDate(itemDate));
            }
        }

        /**
         * Brochures show the mark whenever selection mode is active.
         */
        public void updateSelection(boolean isActive, boolean isSelected) {
            if(documentType == ArchiveItemModel.ItemType.PDF_DOCUMENT) {
                // only downloaded issues (state 3) can be selected
                if(downloadState.getState() != 3) {
                    deleteMark.setVisibility(View.INVISIBLE);
                    deleteMark.setActivated(false);
                    return;
                }
                deleteMark.setVisibility(isActive ? View.VISIBLE : View.INVISIBLE);
            } else {
                deleteMark.setVisibility(isActive ? View.VISIBLE : View.INVISIBLE);
            }
            deleteMark.setActivated(isSelected);
        }

        protected void updateDownloadState(CacheEntry state) {
            downloadState = state;
            // 1 and 2 show the download progress, 0 and 3 hide it
            switch(state.getState()) {
                case 0:
                case 3:downloadLayer.setVisibility(View.INVISIBLE);break;
                case 1:
                case 2:{
                    // The bundle branch needs a handle. A missing handle shows 0 of 1000.
                    Download d = downloadState.getHandle();
                    // With a bundle, the bundle's getProgress sets the bar value, while the text
                    // still shows the handle's raw progress and max.
                    DocumentBundle b = BaseApp.getInstance().getDocumentBundles().findBundle(pdfItem);
                    if(b != null && d != null) {
                        progressText.setText(TextUtil.formatProgress(d.getProgress(), d.getMax()));
                        progressBar.setMax(d.getMax());
                        progressBar.setProgress(b.getProgress(d));
                    }
                    else {
                        if (d == null) {
                            progressText.setText(TextUtil.formatProgress(0, 1000));
                            progressBar.setMax(1000);
                            progressBar.setProgress(0);
                        } else {
                            progressText.setText(TextUtil.formatProgress(d.getProgress(), d.getMax()));
                            progressBar.setMax(d.getMax());
                            progressBar.setProgress(d.getProgress());
                        }
                    }
                    progressText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.invalidate();
                    downloadLayer.setVisibility(View.VISIBLE);
                    break;
                }
                default:break;
            }
        }

        /**
         * Offers update or open for the downloaded issue, through the activity's popup.
         */
        protected void openPdf(Supplement issue, CacheEntry download) {
            getMainActivity().showIssueUpdatePopup(ArchiveFragment.this, issue, download);
        }

        /**
         * For PDFs, state 0 opens the issue through App unless the activity is busy, and states 1
         * and 2 ignore the tap. State 3 toggles selection in selection mode. Otherwise it shows
         * the update popup when the bundle has updates or the supplement is online-only with a
         * network, and opens the issue directly in every other case.
         */
        @Override
        public void onClick(View v) {
            if(documentType == ArchiveItemModel.ItemType.PDF_DOCUMENT) {
                if(downloadState.getState() != 3) {
                       if(downloadState.getState() == 0) {
                        if(!getMainActivity().isBusy()) {
                            App.getInstance().openIssue(pdfItem);
                        }
                    }
                    return;
                }


                DocumentBundle bundle = BaseApp.getInstance().getDocumentBundles().findBundle(pdfDocument);
                if(selectionHelper.isActive()) {
                    // toggleItem's result is passed as the new selected flag, and the label shows
                    // whether anything is still selected.
                    updateSelection(true, selectionHelper.toggleItem(pdfItem));
                    if(selectionHelper.getSelectedItems().size() <= 0) {
                        selectAllBtn.setText(R.string.selectAll);
                    } else {
                        selectAllBtn.setText(R.string.diselectAll);
                    }
                } else {
                    if(bundle != null && bundle.hasUpdates()) {
                        openPdf(pdfDocument, downloadState);
                    }

                    else if(pdfDocument != null && pdfDocument.isOnlineOnly() && ClientSettings.isNetworkAvailable()) {
                        openPdf(pdfDocument, downloadState);

                    } else {
                        getMainActivity().openIssueByType(pdfItem, -1, false);
                    }
                    return;
                }
            } else if(documentType == ArchiveItemModel.ItemType.SOLLAZO_DOCUMENT) {
                if(selectionHelper.isActive()) {

                    updateSelection(true, selectionHelper.toggleItem(weeklyItem));
                    if(selectionHelper.getSelectedItems().size() <= 0) {
                        selectAllBtn.setText(R.string.selectAll);
                    } else {
                        selectAllBtn.setText(R.string.diselectAll);
                    }
                }
                else {
                    openSollazo();
                    return;
                }

            } else {
                return;
            }

            // Only the selection-toggle paths reach this line; the open paths return earlier.
            grid.getAdapter().notifyItemChanged(getAdapterPosition());
        }

        @Override
        public boolean uiEvent(String event, Object data) {
            // data is cast to CacheEntry, so whoever posts these event names must send one.
            if(!itemKeys.contains(event)) return false;
            downloadState = (CacheEntry)data;
            updateDownloadState(downloadState);
            return true;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers on every resume. These four events drive loading, the delete toggle and the
        // refresh after deletion.
        EventPoster.register("evModelLoadingStarted", this);
        EventPoster.register("evModelLoadingFinished", this);
        EventPoster.register("ev_navigation_delete_btn_clicked", this);
        EventPoster.register("evArchivDeleteTaskDone", this);
        // getLoaded may return null, in which case setModel creates and loads a new loader.
        setModel(ContentLoader.getLoaded(IssueListLoader.class));
    }

    @Override
    public boolean uiEvent(String event, Object data) {
        // Events arriving while the fragment is detached are refused. Any other event returns
        // true, whether or not it matched.
        if(!isAdded()) return false;

        if(event.equals("evModelLoadingStarted") && (data instanceof IssueListLoader)) {
            // nothing to update until loading has finished
        }
        else if(event.equals("evModelLoadingFinished") && (data instanceof IssueListLoader)) {
            if(((IssueListLoader)data).isLoaded()) setModel(((IssueListLoader) data));
        }
        else if(event.equals("ev_navigation_delete_btn_clicked")) {
            // data must be a Boolean: true enters selection mode and false leaves it.
            if((Boolean)data){
                selectionHelper.enterSelectionMode();
            } else {
                selectionHelper.exitSelectionMode();
            }

        } else if(event.equals("evArchivDeleteTaskDone")) {
            getMainActivity().setDeleteActivated(false);
            selectionHelper.exitSelectionMode();
            // The grid is not rebuilt here. setModel rebuilds it when an evModelLoadingFinished
            // event arrives with a loaded IssueListLoader, and KioskModel is reloaded as well.
            model = new IssueListLoader();
            model.load();
            new KioskModel().load();
        }
        return true;
    }

}
