/*
 * Shows the user's cloud bookmarks in a single-column list and lets them select and delete several
 * at once. reloadBookmarks wraps each CloudBookmark from CloudBookmarkManager in a BookmarkItem,
 * sorts the items, switches between the empty-info view and the list, and hands the same list to
 * BookmarkAdapter and to the items field. A SelectionController enters or leaves selection mode
 * when the navigation delete-button event arrives. Its onConfirm runs DeleteBookmarksTask in the
 * background, and that task reloads the list when it finishes. Events registered in onResume
 * either rebuild the list or just redraw the rows.
 */
package com.obnomex.baseapp;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.xmlfeatures.Article;
import com.obnomex.baseapp.xmlfeatures.ArticleCache;
import com.obnomex.baseapp.xmlfeatures.BookmarkSyncManager;
import com.obnomex.events.EventPoster;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.CompatAsyncTask;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarkManager;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.uilib.SelectionController;
import com.obnomex.util.TextUtil;

import de.rponline.smartphone.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class BookmarksFragment extends BaseFragment implements EventReceiver, View.OnClickListener {

    protected View emptyInfoContainer;
    protected RecyclerView recyclerView;
    protected GridLayoutManager layoutManager;
    protected BookmarkAdapter adapter;
    protected SelectionController selectionHelper;
    protected View deleteContainer;
    protected View deleteCancelButton;
    protected TextView deleteConfirmButton;
    protected TextView selectAllButton;
    /**
     * The list last built by reloadBookmarks; the adapter holds the same instance, so select-all
     * in onClick walks exactly the rows on screen.
     */
    protected List<BookmarkItem> items = new ArrayList<BookmarkItem>();
    /**
     * Formats as two-digit day, month and year joined by dots, with leading zeros.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");

    private void initViews(View rootView) {
        emptyInfoContainer = rootView.findViewById(R.id.bookmarksEmptyInfoContainer);
        deleteContainer = rootView.findViewById(R.id.bookmarksDeleteContainer);
        deleteCancelButton = rootView.findViewById(R.id.deleteCancelBtn);
        deleteConfirmButton = (TextView) rootView.findViewById(R.id.deleteConfirmBtn);
        deleteConfirmButton.setOnClickListener(this);
        selectAllButton = (TextView) rootView.findViewById(R.id.deleteSelectAllBtn);
        selectAllButton.setOnClickListener(this);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.bookmarksGrid);
        // Tells RecyclerView that changes to the items don't change the size of the list view
        // itself.
        recyclerView.setHasFixedSize(true);
        // A span count of 1 makes the grid lay out as a plain vertical single-column list.
        layoutManager = new GridLayoutManager(getMainActivity(), 1, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new BookmarkAdapter();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Builds a new list instead of changing the current one, so the adapter and the items field
     * swap to the new contents in one step.
     */
    private void reloadBookmarks() {
        List<BookmarkItem> items = new ArrayList<BookmarkItem>();

        List<CloudBookmark> fav_bookmarklist = CloudBookmarkManager.getInstance().getBookmarks(false);
        for (int i = 0; i < fav_bookmarklist.size(); i++) {
            items.add(new BookmarkItem(fav_bookmarklist.get(i)));
        }
        // The order comes from BookmarkItem.compareTo.
        Collections.sort(items);
        // The navigation delete button is only offered when there is at least one bookmark to
        // select.
        if (items.size() > 0) {
            emptyInfoContainer.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            getMainActivity().showDeleteButton();
        } else {
            emptyInfoContainer.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
            getMainActivity().hideDeleteButton();
        }
        // The field is replaced before the adapter is updated, so select-all and the rows refer to
        // the same list.
        this.items = items;
        adapter.setItems(items);
    }

    /**
     * Deletes a snapshot of the selected bookmarks off the UI thread and then reloads the list.
     */
    class DeleteBookmarksTask extends CompatAsyncTask<Void, Void, Void> {
        ProgressDialog progressDialog;
        List<BookmarkItem> items = new ArrayList<BookmarkItem>();

        /**
         * The progress dialog is shown here, on the calling thread, before any background work
         * starts.
         */
        public DeleteBookmarksTask(Set<Object> itemsToDelete, ProgressDialog progressDialog) {
            this.progressDialog = progressDialog;
            if (progressDialog != null) {
                progressDialog.show();
            }

            // The items are copied into the task's own list because onConfirm clears the passed
            // set right after execute. Every entry is a BookmarkItem, since this fragment only
            // toggles BookmarkItem objects into the selection.
            for (Object item : itemsToDelete) {
                items.add((BookmarkItem) item);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // For each item, removeBookmark deletes and syncs the cloud bookmark, and then the
                // manager drops the entry. A throw ends the loop for the items after it, and
                // onPostExecute still runs.
                for (BookmarkItem bookmarkItem : items) {
                    CloudBookmark cloudItem = bookmarkItem.cloudItem;
                    bookmarkItem.removeBookmark();
                    CloudBookmarkManager.getInstance().removeEntry(bookmarkItem.cloudItem);
                }
            } catch (Throwable ignore) {

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Runs on the UI thread, so the views can be updated directly while they still exist;
            // otherwise onResume reloads the list.
            if (isAdded() && getView() != null) {
                reloadBookmarks();
            }
        }
    }

    /**
     * Sets up the SelectionController around the delete-bar buttons and container; onConfirm and
     * onActiveChanged connect it to this fragment.
     */
    private void setupSelectionHelper() {

        selectionHelper = new SelectionController(getActivity(), null, deleteCancelButton, deleteConfirmButton, new View[]{deleteContainer}, new View[0], null, getText(R.string.dlDeleteTaskProgressText)) {
            @Override
            public void onConfirm(HashSet<Object> itemsToDelete, ProgressDialog progressDialog) {
                // With an empty selection no task is started, but delete mode is still left below.
                if (itemsToDelete.size() > 0) {
                    new DeleteBookmarksTask(itemsToDelete, progressDialog).execute(new Void[]{null});
                    // Safe to clear here because the task has already copied the items.
                    itemsToDelete.clear();
                }
                // leave the delete mode of the navigation bar
                try {
                    // Clicking the activated navigation button is what leaves delete mode. Any
                    // exception from reaching the button is swallowed so that confirming still
                    // completes.
                    if (BookmarksFragment.this.getMainActivity().navDeleteBtn.isActivated()) {
                        BookmarksFragment.this.getMainActivity().navDeleteBtn.performClick();
                    }
                } catch (Throwable ignored) {
                }
            }

            @Override
            public void onActiveChanged(boolean active) {
                // Redraws every row so that onBindViewHolder shows or hides the delete marks to
                // match the new state.
                BookmarksFragment.this.recyclerView.getAdapter().notifyDataSetChanged();
                if (!active) {
                    // Resets the label so the next selection session starts from "select all".
                    BookmarksFragment.this.selectAllButton.setText(R.string.selectAll);
                }
            }
        };
    }

    @Override
    public int getIconResId() {
        return R.drawable.icon_header_bookmark;
    }

    @Override
    public String getHeaderTitle() {
        return getString(R.string.headerBookmark);
    }

    public String formatDate(Date date) {
        return dateFormat.format(date);
    }

    @Override
    public void onClick(View v) {
        // Works as a toggle. If anything is selected, every selected item is deselected and the
        // label becomes "select all". Otherwise each unselected item is selected and the label
        // becomes "deselect all".
        if (v == selectAllButton) {
            // Loops over a copy, so toggling items during the loop doesn't change which items are
            // visited.
            List<Object> tList = new ArrayList<Object>(selectionHelper.getSelectedItems());
            if (tList.size() > 0) {
                for (Object selected : tList) {
                    selectionHelper.toggleItem(selected);
                }
                selectAllButton.setText(R.string.selectAll);
            } else {
                // Checks isSelected first because toggleItem would deselect an item that is
                // already selected.
                for (int i = 0; i < items.size(); i++) {
                    if (!selectionHelper.isSelected(items.get(i))) {
                        selectionHelper.toggleItem(items.get(i));
                    }
                }
                selectAllButton.setText(R.string.diselectAll);
            }
            // Redraws all rows so their marks follow the new selection.
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bookmarks, container, false);
        initViews(rootView);
        setupSelectionHelper();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides the activity's delete button once this list's views are gone.
        getMainActivity().hideDeleteButton();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listeners are registered on every resume, and the list is reloaded right after,
        // which also picks up deletions that finished while the view was gone.
        EventPoster.register("cloudBookmarkContentUpdated", this);
        EventPoster.register("evCloudManagerSync", this);
        EventPoster.register("EvArticlesUpdated", this);
        EventPoster.register("ev_navigation_delete_btn_clicked", this);
        EventPoster.register("evBookmarksUpdated", this);

        reloadBookmarks();
    }

    @Override
    public boolean uiEvent(String eventId, Object object) {
        // When the fragment is detached, no view is touched and false is returned.
        if (!isAdded()) {
            return false;
        }

        if (eventId.equals("cloudBookmarkContentUpdated") ||
                eventId.equals("evBookmarksUpdated") ||
                eventId.equals("evCloudManagerSync")) {

            reloadBookmarks();
        } else if (eventId.equals("EvArticlesUpdated")) {
            // Article data changed without a change to the bookmark set, so a redraw is enough.
            adapter.notifyDataSetChanged();
        } else if (eventId.equals("ev_navigation_delete_btn_clicked")) {
            // This event carries a Boolean: true enters selection mode and false leaves it.
            boolean boolObj = (Boolean) object;

            if (boolObj) {
                selectionHelper.enterSelectionMode();
            } else {
                selectionHelper.exitSelectionMode();
            }
        }

        // Returns true for handled and unrecognised events alike.
        return true;
    }

    /**
     * Wraps one CloudBookmark for display and sorting. Text-article bookmarks take their title and
     * text from the content-update event. AV bookmarks get an Article that the cache is asked to
     * load.
     */
    public class BookmarkItem implements Comparable<BookmarkItem>, EventReceiver {

        CloudBookmark cloudItem;
        Article article;

        String title;
        String text;

        public BookmarkItem(CloudBookmark cloudItem) {
            this.cloudItem = cloudItem;

            if (cloudItem.getType().equals("text_article")) {
                EventPoster.register("cloudBookmarkContentUpdated", this);
            } else if (cloudItem.getType().equals("av_bookmark")) {
                article = new Article(cloudItem.getArticleId(), cloudItem.getIssueId(), -1);
                ArticleCache.getInstance().ensureArticleLoaded(article, true);
            }
        }

        // newest first, then by page, then newest timestamp first
        @Override
        public int compareTo(BookmarkItem other) {
            // Takes other minus this so later release dates sort first. For example, if this has
            // 2000 ms and other has 1000 ms, diff is -1000 and this comes first.
            long diff = other.getDate().getTime() - getDate().getTime();
            if (diff < 0) {
                return -1;
            } else if (diff > 0) {
                return 1;
            } else {
                // Ascending page number. For example, on the same date page 3 minus page 5 gives
                // -2, so page 3 comes first.
                diff = getKind() - other.getKind();
                if (diff < 0) {
                    return -1;
                } else if (diff > 0) {
                    return 1;
                } else {
                    // Returns only the sign of the long difference, so a large gap can't overflow
                    // an int result.
                    diff = other.getTimestamp() - getTimestamp();
                    if (diff < 0) {
                        return -1;
                    } else if (diff > 0) {
                        return 1;
                    }
                }
            }
            return 0;
        }

        /**
         * Deletes the cloud bookmark and starts a sync, then, for AV bookmarks, also removes the
         * article from BookmarkSyncManager.
         */
        public void removeBookmark() {
            if (cloudItem != null) {
                this.cloudItem.delete();
                CloudBookmarkManager.getInstance().sync();
            }

            if (article != null) {
                BookmarkSyncManager.getInstance().removeArticle(article);
            }
        }

        public Article getArticle() {
            return article;
        }

        /**
         * The page number of the bookmark, or 0 when there is no cloud item.
         */
        public int getKind() {
            if (this.cloudItem != null) {
                return this.cloudItem.getPageNo();
            } else {
                return 0;
            }
        }

        public Issue getProduct() {
            if (this.cloudItem != null) {
                return this.cloudItem.getIssue();
            } else {
                return null;
            }
        }

        public Date getDate() {
            if (this.cloudItem != null) {
                return this.cloudItem.getReleaseDate();
            } else {
                // The epoch gives compareTo and formatDate a usable date when there is no cloud
                // item.
                return new Date(0);
            }
        }

        public long getTimestamp() {
            if (this.cloudItem != null) {
                return this.cloudItem.getTimestamp();
            } else {
                return 0;
            }
        }

        /**
         * Also used by the adapter as the row id.
         */
        public long getSortKey() {
            return getTimestamp();
        }

        public boolean isAvBookmark() {
            return this.cloudItem != null && this.cloudItem.getType().equals("av_bookmark");
        }

        @Override
        public boolean uiEvent(String eventId, Object object) {
            // Acts only when the event object is this item's own cloud bookmark (an identity
            // check). It returns false for its own bookmark and true for any other event.
            if (eventId.equals("cloudBookmarkContentUpdated")) {
                if (cloudItem != null && object == cloudItem) {

                    String content = cloudItem.getContent();
                    if (content != null) {
                        try {
                            JSONObject jObject = new JSONObject(content);

                            // getString throws on a missing key. If "text" is missing, the title
                            // set on this line stays and text keeps its old value.
                            this.title = TextUtil.normalizeText(jObject.getString("title"));
                            this.text = TextUtil.normalizeText(jObject.getString("text"));
                        } catch (Throwable ignore) {
                        }
                    }

                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Shows one bookmark row and handles taps on it, either toggling the selection or opening the
     * content.
     */
    class BookmarkViewHolder extends RecyclerView.ViewHolder
            implements
            View.OnClickListener {

        protected TextView pdfDateText;
        protected TextView titleText;
        protected TextView subheadlineText;
        protected TextView bodyText;
        protected View deleteMark;
        protected View progressView;

        BookmarkItem item;

        public BookmarkViewHolder(View itemView) {
            super(itemView);

            itemView.setOnClickListener(this);
            pdfDateText = (TextView) itemView.findViewById(R.id.merkItemPdfDateText);
            titleText = (TextView) itemView.findViewById(R.id.merkItemArticleTitleText);
            subheadlineText = (TextView) itemView.findViewById(R.id.merkItemArticleSubheadlineText);
            bodyText = (TextView) itemView.findViewById(R.id.merkItemArticleText);

            deleteMark = itemView.findViewById(R.id.merkItemDeleteMark);
            progressView = itemView.findViewById(R.id.merkItemProgress);
        }

        public void bind(BookmarkItem item) {
            this.item = item;
            if (pdfDateText != null) {
                String dateText;
                // getProduct returns null when there is no cloud item or issue; the group name is
                // then left out.
                dateText = formatDate(item.getDate());
                if (item.getProduct() != null) {
                    // Produces, for example, the formatted date followed by ", " and the group
                    // name of the issue.
                    dateText += ", " + BaseApp.getInstance().getGroupName(item.getProduct().getGroupId());
                }
                pdfDateText.setText(dateText);
            }

            // Only av bookmarks have an article; the others show their title and text.
            String titleString = item.getArticle() != null ? item.getArticle().getTitle() : item.title;
            if (titleString != null && titleString.length() != 0) {
                titleText.setText(Html.fromHtml(titleString.trim()), TextView.BufferType.SPANNABLE);
                titleText.setVisibility(View.VISIBLE);
            } else {
                titleText.setVisibility(View.GONE);
            }

            String bodyString = item.getArticle() != null ? item.getArticle().getSubtitle() : item.text;
            if (bodyString != null && bodyString.length() != 0) {
                bodyText.setText(Html.fromHtml(bodyString.trim()), TextView.BufferType.SPANNABLE);
                bodyText.setVisibility(View.VISIBLE);
            } else {
                bodyText.setVisibility(View.GONE);
            }

            // optString gives an empty string when the key is absent, so a missing subheadline
            // hides the view.
            String subheadline = null;
            if (item.getArticle() != null && item.getArticle().getContent() != null) {
                subheadline = item.getArticle().getContent().optString("subheadline");
            }

            if (subheadline != null && subheadline.length() > 0) {
                // Runs of two or more spaces are removed entirely, not collapsed; for example, "a
                // b" becomes "ab".
                subheadlineText.setText(TextUtil.normalizeText(subheadline).trim().replaceAll("  +", ""));
                subheadlineText.setVisibility(View.VISIBLE);
            } else {
                subheadlineText.setVisibility(View.GONE);
            }

            // The spinner shows until the article content has loaded. Rows without an article,
            // such as text bookmarks, always show it.
            progressView.setVisibility((item.getArticle() != null && item.getArticle().hasContent()) ? View.GONE : View.VISIBLE);

            // Reset for recycled holders; onBindViewHolder calls setMarked right after bind.
            deleteMark.setVisibility(View.GONE);
        }

        /**
         * marked shows the mark while selection mode is active; active shows whether this row is
         * selected.
         */
        public void setMarked(boolean marked, boolean active) {
            deleteMark.setVisibility(marked ? View.VISIBLE : View.GONE);
            deleteMark.setActivated(active);
        }

        @Override
        public void onClick(View v) {
            if (selectionHelper.isActive()) {
                // toggleItem's result becomes the row's new selected state, and the label then
                // follows whether anything is still selected.
                setMarked(true, selectionHelper.toggleItem(item));
                if (selectionHelper.getSelectedItems().size() > 0) {
                    selectAllButton.setText(R.string.diselectAll);
                } else {
                    selectAllButton.setText(R.string.selectAll);
                }
            } else if (item.cloudItem != null
                    && item.cloudItem.getIssue() != null) {
                // An AV bookmark opens only once its article content has loaded; other bookmarks
                // open the cloud item in the main activity.
                if (item.isAvBookmark()) {
                    if (item.article.hasContent()) {
                        PdfArticleActivity.openArticle(getMainActivity(), item.getArticle());
                    }
                } else {
                    // open the issue only when it is fully downloaded
                    if (App.getInstance().getIssueDownloadTask(item.cloudItem.getIssue()).getState() == 3) {
                        getMainActivity().openCloudItem(item.cloudItem);
                    }
                }
            }

        }
    }

    /**
     * Binds the current BookmarkItem list to rows; setItems replaces the list and redraws
     * everything.
     */
    class BookmarkAdapter extends RecyclerView.Adapter<BookmarkViewHolder> {

        List<BookmarkItem> items;

        @Override
        public BookmarkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fav_item, parent, false);
            return new BookmarkViewHolder(view);
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public void onBindViewHolder(BookmarkViewHolder holder, int position) {
            // Guards against positions beyond a list that was replaced during a layout pass.
            if (position < items.size()) {
                BookmarkItem item = items.get(position);
                holder.bind(item);

                // Rows show marks whenever selection mode is active and activate the mark for
                // selected items.
                holder.setMarked(selectionHelper.isActive(), selectionHelper.isSelected(holder.item));
            }
        }

        @Override
        public long getItemId(int position) {
            // Returns the bookmark timestamp as the id, or 0 when there is no list or the position
            // is out of range.
            if (items != null && position < items.size()) {
                return items.get(position).getSortKey();
            } else {
                return 0;
            }
        }

        @Override
        public int getItemCount() {
            if (items == null) {
                return 0;
            } else {
                return items.size();
            }
        }

        /**
         * The list is used as given, not copied, so reloadBookmarks and the adapter share one
         * instance.
         */
        public void setItems(List<BookmarkItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }
    }

}
