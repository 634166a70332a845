/*
 * Shows the downloadable archives in a grid and lets the user download, open, re-download updated
 * copies, or select entries for deletion. onResume registers for the app-init event, and uiEvent
 * forwards it to onInitDone. On success, onInitDone calls loadArchives, which builds a fresh
 * ArchiveAdapter whose getView binds an ArchiveItemViewHolder to each cell. Each holder reads its
 * archive's download task state, listens for thumbnail and progress callbacks, and serves as the
 * cell tag that the click handlers read. DeleteModeController owns the selection set and the edit
 * buttons; once deletion finishes and the progress dialog is dismissed, onDismiss reloads the
 * list. The long-click dialog and its two listeners share pendingArchive and the two zoom flags.
 */
package com.obnomex.pdftest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.DeleteArchivesTask;
import com.obnomex.p4p.InitResult;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.model.ArchiveEntry;
import com.obnomex.p4p.model.Issue;
import com.obnomex.p4p.model.UIEvent;
import com.obnomex.util.TextFormatter;
import com.obnomex.util.download.core.DownloadListener;
import com.obnomex.util.download.core.DownloadProgress;
import com.obnomex.util.download.core.DownloadTask;
import com.obnomex.util.thumbs.ThumbListener;
import com.obnomex.util.thumbs.ThumbLoader;
import com.obnomex.util.thumbs.ThumbRequest;

import app.resources.values.DrawableRes;
import app.resources.values.IdRes;
import app.resources.values.LayoutRes;
import app.resources.values.StringResources;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;

public class PdfTestArchivFragment extends P4PFragment implements App.InitListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        DialogInterface.OnDismissListener, EventListener
{
    /**
     * Formats archive dates as day.month.four-digit year; bind is the only place it is used.
     */
    private static DateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * Snapshot of the list passed to the current adapter; loadArchives replaces it on each reload.
     */
    List<ArchiveEntry> archives;

    GridView gridView;

    View editButton;
    View cancelButton;
    View confirmButton;

    ArchiveAdapter archiveAdapter;

    DeleteModeController deleteController;
    ProgressDialog progressDialog;
    /**
     * Working zoom choices for the long-click dialog: seeded from the publication's settings,
     * changed by zoomChoiceListener and read by openClickListener.
     */
    boolean portrait50Zoom;
    boolean landscape50Zoom;
    /**
     * Archive picked by the latest long-click; openClickListener opens it when the dialog is
     * confirmed.
     */
    UIEvent pendingArchive = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registers the hosting activity with the App singleton before any view or init callback
        // can run.
        App.getInstance().attach(getP4PActivity());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View v = inflater.inflate(LayoutRes.pdftest_act_archive, container, false);

        gridView = (GridView) v.findViewById(IdRes.archGridView);

        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);

        editButton = v.findViewById(IdRes.archEditBtn);
        cancelButton = v.findViewById(IdRes.archEditCancelBtn);
        confirmButton = v.findViewById(IdRes.archEditConfirmBtn);

        // Views shown outside delete mode versus while selecting; DeleteModeController swaps their
        // visibility.
        View[] normalViews = { editButton };
        View[] editingViews = { confirmButton, cancelButton };

        // The same dialog instance goes to DeleteModeController, which hands it to
        // DeleteArchivesTask. Dismissing it triggers onDismiss, which reloads the grid after
        // deletion.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        // Non-cancelable, so the user cannot close it and leave the grid stale while deletion
        // runs.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getText(StringResources.deleteProgressText));
        progressDialog.setOnDismissListener(this);

        deleteController = new DeleteModeController(editButton, cancelButton, confirmButton,
                editingViews, normalViews, getText(StringResources.deleteComfirmText), progressDialog);

        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Rebuilds the adapter so deleted archives disappear from the grid.
        loadArchives();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {
        // The cell tag is the ArchiveItemViewHolder set in ArchiveAdapter.getView, so it holds the
        // archive and task most recently bound to this cell.
        ArchiveItemViewHolder holder = (ArchiveItemViewHolder) v.getTag();

        if (deleteController.isSelectionMode())
        {
            // Archives in state 0 have nothing on the device, so they cannot be selected; bind
            // also hides their delete mark.
            if (holder.downloadTask.getState() != 0)
            {
                deleteController.toggleSelection(holder.archive);
            }
        }
        else
        {
            int state = holder.downloadTask.getState();
            if (state == 0)
            {
                Log.i("PDF_DOWNLOAD", holder.downloadTask.getUrl());
                // Starts a download for an entry not yet on the device. The new state shows after
                // the grid is invalidated below.
                App.getInstance().download(holder.archive);
            }
            else if (state == 3)
            {
                // Downloaded and current: open it on the first page using the publication's stored
                // zoom settings.
                if (!holder.archive.hasUpdate())
                {

                    ((PdfTestActivity) getActivity()).openArchive(holder.archive, 0, false,
                            holder.archive.getPublication().getZoomSettings().isPortrait50Zoom(),
                            holder.archive.getPublication().getZoomSettings().isLandscape50Zoom());

                }
                else
                {
                    // The order matters: remove the stale local copy, reset the task to its
                    // initial state, then download the newer version again.
                    App.getInstance().getArchiveManager().delete(holder.archive);
                    holder.downloadTask.reset();
                    App.getInstance().download(holder.archive);
                }

            }
        }
        // Redraws every visible cell so getView rebinds holders and shows the new states.
        gridView.invalidateViews();
    }

    /**
     * Tracks delete mode. The edit button enters it, cancel leaves it and empties the selection,
     * and confirm asks for confirmation before starting DeleteArchivesTask.
     */
    class DeleteModeController implements View.OnClickListener, DialogInterface.OnClickListener
    {
        private boolean selectionMode = false;
        private View editButton;
        private View cancelButton;
        private View confirmButton;
        private View[] normalViews;
        private View[] editingViews;
        private AlertDialog confirmDialog;
        /**
         * Archives the user has marked. A set, so toggling the same archive twice removes it
         * again.
         */
        private HashSet<UIEvent> selectedArchives = new HashSet<UIEvent>();
        private ProgressDialog progressDialog;

        protected void setSelectionMode(boolean selectionMode)
        {
            this.selectionMode = selectionMode;
            // Invalidating the grid makes every cell rebind, so delete marks appear or vanish
            // right away.
            gridView.invalidateViews();
        }

        public DeleteModeController(View editButton, View cancelButton, View confirmButton,
                                    View[] editingViews, View[] normalViews, CharSequence dialogText,
                                    ProgressDialog progressDialog)
        {
            this.editButton = editButton;
            editButton.setOnClickListener(this);

            this.cancelButton = cancelButton;
            cancelButton.setOnClickListener(this);

            this.confirmButton = confirmButton;
            confirmButton.setOnClickListener(this);

            this.normalViews = normalViews;
            this.editingViews = editingViews;

            // A single confirmation dialog is built once and reused; this controller handles both
            // of its buttons in onClick(DialogInterface, int).
            this.confirmDialog = new AlertDialog.Builder(getActivity()).setMessage(dialogText)
                    .setPositiveButton(StringResources.yes, this).setNegativeButton(StringResources.no, this)
                    .create();

            this.progressDialog = progressDialog;
        }

        public boolean isSelectionMode()
        {
            return selectionMode;
        }

        /**
         * Flips the archive's membership and returns true if it is now selected. For example,
         * selecting A then B, then toggling A gives false, and the confirm button stays enabled
         * because B remains. Toggling B then empties the set and disables confirm.
         */
        public boolean toggleSelection(UIEvent archive)
        {
            if (selectedArchives.remove(archive))
            {
                if (selectedArchives.size() == 0)
                {
                    confirmButton.setEnabled(false);
                    confirmButton.postInvalidate();
                }
                return false;
            }
            else
            {
                selectedArchives.add(archive);
                confirmButton.setEnabled(true);
                confirmButton.postInvalidate();
                return true;
            }
        }

        public boolean isSelected(Object x)
        {
            return selectedArchives.contains(x);
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // The negative button falls through doing nothing, so the user stays in delete mode
            // with the selection kept.
            if (which == DialogInterface.BUTTON_POSITIVE)
            {
                if (selectedArchives.size() > 0)
                {
                    // The task receives the selection set and the shared progress dialog;
                    // onDismiss on that dialog reloads the list.
                    new DeleteArchivesTask(selectedArchives, progressDialog).execute((Void) null);
                }
                // Reuses the cancel path to leave delete mode, restore the normal buttons and
                // clear the selection.
                onClick(cancelButton);
            }
        }

        @Override
        public void onClick(View v)
        {
            if (v == editButton)
            {
                for (int i = 0; i < normalViews.length; ++i)
                {
                    normalViews[i].setVisibility(View.GONE);
                }
                for (int i = 0; i < editingViews.length; ++i)
                {
                    editingViews[i].setVisibility(View.VISIBLE);
                }
                // Confirm stays disabled until toggleSelection adds the first archive.
                confirmButton.setEnabled(false);
                setSelectionMode(true);
            }
            else if (v == cancelButton)
            {
                for (int i = 0; i < editingViews.length; ++i)
                {
                    editingViews[i].setVisibility(View.GONE);
                }
                for (int i = 0; i < normalViews.length; ++i)
                {
                    normalViews[i].setVisibility(View.VISIBLE);
                }
                setSelectionMode(false);
                selectedArchives.clear();
            }
            else if (v == confirmButton)
            {
                // Only shows the dialog; deletion starts in onClick(DialogInterface, int) if the
                // positive button is pressed.
                confirmDialog.show();
            }
        }
    }

    /**
     * Per-cell state kept as the view tag. Because cells are recycled, bind can point it at a
     * different archive. The callbacks therefore check that the request or task they receive is
     * still the one bound here before they touch the views.
     */
    class ArchiveItemViewHolder implements ThumbListener, DownloadListener
    {
        ArchiveEntry archive;
        ThumbRequest thumbRequest;

        DownloadTask downloadTask;

        ImageView coverImage;
        ImageView deleteMarkImage;
        TextView progressText;
        TextView detailsText;
        View overlay;
        View newLabel;
        View updateLabel;
        ProgressBar progressBar;
        View coverContainer;

        /**
         * Looks up the child views once per inflated cell so rebinding needs no further lookups.
         */
        ArchiveItemViewHolder(View v)
        {
            coverImage = (ImageView) v.findViewById(IdRes.archItemCoverImageView);
            deleteMarkImage = (ImageView) v.findViewById(IdRes.archItemDelMarkImageView);
            progressText = (TextView) v.findViewById(IdRes.archItemProgressText);
            detailsText = (TextView) v.findViewById(IdRes.archItemDetailsTextView);
            overlay = v.findViewById(IdRes.archItemOverlay);
            newLabel = v.findViewById(IdRes.archItemNewLabel);
            updateLabel = v.findViewById(IdRes.archItemUpdateLabel);
            progressBar = (ProgressBar) v.findViewById(IdRes.archItemProgressBar);
            coverContainer = v.findViewById(IdRes.coverContainer);
        }

        void bind(ArchiveEntry entry)
        {
            archive = entry;

            detailsText.setText(archive.getPublication().getName() + "\n" +
                    DATE_FORMAT.format(archive.getDate()) + " / "
                    + TextFormatter.formatSize(entry.getFileSize()));

            // The archive's last-modified time is passed as a string along with the cover URL. The
            // request is kept so onThumbLoaded can tell whether a late callback belongs to this
            // binding.
            thumbRequest = ThumbLoader.getInstance().load(archive.getCoverUrl(false),
                    Long.toString(archive.getLastModified().getTime()), this);
            Bitmap thumbBitmap = thumbRequest.getBitmap();
            if (thumbBitmap == null)
            {
                // Clears any cover left from a previous binding of this recycled cell while the
                // thumbnail is still loading.
                coverImage.setImageBitmap(null);
            }
            else
            {
                coverImage.setImageBitmap(thumbBitmap);
            }

            downloadTask = App.getInstance().getDownloadTask(archive);
            // Hidden by default; only the state-3 case with an update shows it.
            updateLabel.setVisibility(View.INVISIBLE);

            // 0: not downloaded, 1 and 2: downloading, 3: on the device
            switch (downloadTask.getState())
            {
                case 0:
                    progressText.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    newLabel.setVisibility(View.VISIBLE);
                    overlay.setVisibility(View.INVISIBLE);
                    deleteMarkImage.setVisibility(View.INVISIBLE);
                    break;
                case 1:
                case 2:
                    // The holder registers as a listener so onDownloadProgress and
                    // onDownloadComplete can update this cell.
                    DownloadProgress progress = downloadTask.getProgress(true);

                    // receive progress updates in this holder
                    progress.addListener(this);

                    newLabel.setVisibility(View.INVISIBLE);
                    progressText.setText(TextFormatter.formatProgress(progress.getCurrent(), progress.getTotal()));

                    progressText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    overlay.setVisibility(View.VISIBLE);

                    // Downloading entries show the delete mark in delete mode. The enabled state
                    // of the mark reflects whether the archive is currently selected.
                    if (deleteController.isSelectionMode())
                    {
                        deleteMarkImage.setVisibility(View.VISIBLE);
                        deleteMarkImage.setEnabled(deleteController.isSelected(archive));
                    }
                    else
                    {
                        deleteMarkImage.setVisibility(View.INVISIBLE);
                    }
                    break;
                // On-device entries pick their own background and return early, skipping the
                // default background set after the switch.
                case 3:
                    progressText.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);

                    // An available update shows the update label and overlay on the default
                    // background; otherwise the on-device background is used.
                    if (archive.hasUpdate())
                    {
                        newLabel.setVisibility(View.INVISIBLE);
                        updateLabel.setVisibility(View.VISIBLE);
                        overlay.setVisibility(View.VISIBLE);
                        coverContainer.setBackgroundResource(DrawableRes.pdftest_arch_magazin_bg);
                    }
                    else
                    {
                        overlay.setVisibility(View.INVISIBLE);
                        coverContainer.setBackgroundResource(DrawableRes.pdftest_arch_magazin_bg_ondevice);
                    }

                    if (deleteController.isSelectionMode())
                    {
                        deleteMarkImage.setVisibility(View.VISIBLE);
                        deleteMarkImage.setEnabled(deleteController.isSelected(archive));
                    }
                    else
                    {
                        deleteMarkImage.setVisibility(View.INVISIBLE);
                    }
                    return;
                // Unknown states leave the views as the previous binding left them.
                default:
                    return;
            }
            // Reached only from states 0, 1 and 2, which all use the default background.
            coverContainer.setBackgroundResource(DrawableRes.pdftest_arch_magazin_bg);
        }

        @Override
        public boolean onThumbLoaded(ThumbRequest thumb)
        {
            // A cell rebound since the request was made holds a different request; returning false
            // reports that this holder did not use the thumbnail.
            if (this.thumbRequest == thumb)
            {

                Bitmap bitmap = thumb.getBitmap();

                // A null bitmap keeps the current cover instead of blanking it.
                if (bitmap != null)
                {
                    coverImage.setImageBitmap(bitmap);
                }
                return true;
            }
            return false;
        }

        @Override
        public void onDownloadComplete(final DownloadProgress progress, int result)
        {
            // Views may only be changed on the UI thread, so the update is posted there in case
            // the callback arrives on another thread.
            getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    DownloadTask dt = progress.getTask();
                    // Skipped when this holder has since been bound to another archive's task.
                    if (dt == downloadTask)
                    {
                        progressText.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                        newLabel.setVisibility(View.VISIBLE);
                        // Rebinding all cells lets bind choose the layout for the task's new
                        // state.
                        gridView.invalidateViews();
                    }
                }
            });
        }

        @Override
        public void onDownloadProgress(final DownloadProgress progress, final int f, final int g)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                public void run()
                {
                    DownloadTask dt = progress.getTask();
                    if (dt == downloadTask)
                    {
                        // The two ints are compared as done and total. For example, 512 of 1024
                        // updates the progress text. At 1024 of 1024 the download counts as
                        // finished: the text is hidden and the cell switches to the on-device
                        // background.
                        if (f < g)
                        {
                            progressText.setText(TextFormatter.formatProgress(f, g));
                            progressText.invalidate();
                        }
                        else
                        {
                            progressText.setVisibility(View.INVISIBLE);
                            // In delete mode the overlay stays visible along with the selection
                            // marks.
                            if (!deleteController.isSelectionMode())
                            {
                                overlay.setVisibility(View.INVISIBLE);

                            }
                            coverContainer.setBackgroundResource(DrawableRes.pdftest_arch_magazin_bg_ondevice);

                            overlay.postInvalidate();
                        }
                        // The bar uses the current and total read from the progress object, not
                        // the two callback arguments.
                        progressBar.setMax(progress.getTotal());
                        progressBar.setProgress(progress.getCurrent());
                        progressBar.invalidate();
                    }
                }
            });
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id)
    {
        // Returning false in delete mode leaves the press to the normal click handler, which
        // toggles selection.
        if (deleteController.isSelectionMode())
        {
            return false;
        }
        ArchiveItemViewHolder holder = (ArchiveItemViewHolder) v.getTag();
        // Only downloaded entries get the zoom dialog. Returning true consumes the long press, so
        // no ordinary click follows.
        if (holder.downloadTask.getState() == 3)
        {
            pendingArchive = holder.archive;
            // The checkboxes start from the publication's stored settings. Changes only update
            // these fields and are passed to openArchive when Open is pressed.
            portrait50Zoom = pendingArchive.getPublication().getZoomSettings().isPortrait50Zoom();
            landscape50Zoom = pendingArchive.getPublication().getZoomSettings().isLandscape50Zoom();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMultiChoiceItems(new CharSequence[]{ "pdfPortrait50zoom", "pdfLandscape50zoom" },
                    new boolean[]{ portrait50Zoom, landscape50Zoom }, zoomChoiceListener);
            builder.setPositiveButton("Open", openClickListener);
            builder.create().show();

            return true;
        }
        return false;
    }

    /**
     * Opens the long-clicked archive on the first page with the zoom choices made in the dialog.
     */
    DialogInterface.OnClickListener openClickListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            ((PdfTestActivity) getActivity()).openArchive(pendingArchive, 0, false, portrait50Zoom, landscape50Zoom);
        }
    };

    DialogInterface.OnMultiChoiceClickListener zoomChoiceListener = new DialogInterface.OnMultiChoiceClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which, boolean isChecked)
        {
            // Item indexes follow the order of the two labels built in onItemLongClick: 0 is
            // portrait, 1 is landscape.
            switch (which) {
                case 0 :
                    portrait50Zoom = isChecked;
                    break;
                case 1 :
                    landscape50Zoom = isChecked;
                    break;
            }
        }
    };

    /**
     * Supplies grid cells from the archive list. Position 0 always uses a single cached view, and
     * recycled views are never used for it.
     */
    class ArchiveAdapter extends BaseAdapter
    {
        private List<ArchiveEntry> archives;
        private View headerView;

        public ArchiveAdapter(List<ArchiveEntry> archives)
        {
            this.archives = archives;
        }

        @Override
        public int getCount()
        {
            return archives.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Always null. The click handlers read the archive from the cell tag instead.
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            // The id is the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {

            View v = null;

            if (position == 0)
            {
                // The position-0 cell is inflated once and kept, so it is rebound in place on
                // every call.
                if (headerView == null)
                {
                    headerView = LayoutInflater.from(getActivity()).inflate(
                            LayoutRes.pdftest_arch_magitem, parent, false);
                    ArchiveItemViewHolder holder = new ArchiveItemViewHolder(headerView);
                    headerView.setTag(holder);
                }
                v = headerView;

            }
            else
            {
                // A recycled view that is the cached position-0 view is not reused for another
                // position. That view stays reserved for position 0, and a new cell is inflated.
                if (convertView == null || convertView == headerView)
                {
                    v = LayoutInflater.from(getActivity()).inflate(
                            LayoutRes.pdftest_arch_magitem, parent, false);
                    v.setTag(new ArchiveItemViewHolder(v));
                }
                else
                {
                    v = convertView;
                }
            }

            ArchiveItemViewHolder holder = (ArchiveItemViewHolder) v.getTag();
            // Every call rebinds, so a recycled cell shows the archive for its new position.
            holder.bind(archives.get(position));
            return v;
        }

    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Subscribes before starting init, so the completion event reaches uiEvent.
        EventBus.register("evAppInitDone", this);
        // The archive list is refreshed and the activity's init started only when the App reports
        // ready; the result arrives later through evAppInitDone.
        if (App.getInstance().isReady(false))
        {
            if (App.getInstance().getArchiveManager() != null)
            {
                App.getInstance().getArchiveManager().refresh();
            }
            ((PdfTestActivity) getActivity()).startInit();

        }
    }

    protected void loadArchives()
    {
        // Requires the archive manager to be available. Fetches the archives for the configured
        // category and current filter, then replaces the adapter so the grid shows the new list.
        this.archives = App.getInstance().getArchiveManager().getArchives(App.getInstance().getConfig().getCategory(), false,
                App.getInstance().getFilter());
        archiveAdapter = new ArchiveAdapter(archives);
        gridView.setAdapter(archiveAdapter);
    }

    @Override
    public boolean uiEvent(String event, Object param)
    {
        // Ignores events while detached, because the handlers need the activity.
        if (!isAdded())
        {
            return false;
        }
        if (event.equals("evAppInitDone"))
        {
            onInitDone((InitResult) param);
            // Reports the event as handled only if the fragment is still attached after
            // onInitDone.
            return isAdded();
        }
        return false;
    }

    @Override
    public void onInitDone(InitResult result)
    {

        ((PdfTestActivity) getActivity()).hideLoading();

        // Code 100 goes straight to a single issue instead of the archive grid.
        if (result.getCode() == 100)
        {
            Issue issue = result.getIssue();
            ((PdfTestActivity) getActivity())
                    .openIssue(null, issue.getPath(), issue.getTitle());
        }
        else if (result.getCode() == -1)
        {
            // Network error: both the OK button and cancelling the dialog close the activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getText(StringResources.networkError).toString());
            builder.setNegativeButton("Ok", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    getActivity().finish();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    getActivity().finish();
                }
            });
            builder.create().show();
        }
        else if (result.getCode() == -1000)
        {
            // Loading error: as with the network error, leaving the dialog either way closes the
            // activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(StringResources.appLoadingError);
            builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    getActivity().finish();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                    getActivity().finish();
                }
            });
            builder.create().show();
        }
        else
        {
            // Any other code is treated as success and the archive grid is filled.
            loadArchives();
        }
    }
}
