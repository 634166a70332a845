/*
 * Lists saved bookmarks with a filter bar and a multi-select delete mode. List data arrives as
 * QueryResult objects: onResume shows the manager's last result and starts a load of the
 * bookmarks, and uiEvent later takes complete BOOKMARKS_ORGANIZE results from
 * EV_QUERY_RESULT_SET_UPDATED. queryResult is the shared state that item clicks, select-all and
 * the button labels all read. selectedItems and selectionEnabled come from the base fragment and
 * hold the delete selection. updateEmptyState picks the layout after each result, and
 * clearSelection undoes what the delete button sets up.
 */
package com.obnomex.p4p.tmgs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EventPoster;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.model.BookmarkItem;
import com.obnomex.uilib.ExpandablePanel;

import java.util.List;

import p4p.res.R;

public class TMGSBookmarksFragment extends TMGSFragment implements CompoundButton.OnCheckedChangeListener,
        View.OnClickListener, EventReceiver, FilterView.FilterViewListener {
    /**
     * Static, so every instance shares one filter and it outlives the fragment; onCreateView seeds
     * it from the bookmarks store only while it is still null.
     */
    protected static TMGSFilter pendingFilter;
    protected BookmarksAdapter adapter;
    protected View deleteCancelButton;
    protected View deleteConfirmButton;
    protected View deleteFilterButton;
    protected TextView selectAllButton;
    protected FilterView filterView;
    protected SwitchCompat headersOnlySwitch;
    protected ExpandablePanel bottomPanel;
    protected View noResultsView;
    /**
     * Latest result on screen; null until onResume or uiEvent sets it.
     */
    protected QueryResult queryResult;
    protected RecyclerView recyclerView;
    protected View searchInfoText;
    protected View searchSwitchBar;
    protected View searchTopSeparator;
    protected View rootView;

    /**
     * Required by FilterViewListener; this screen needs no action on reset.
     */
    @Override
    public void onSearchReset() {}

    /**
     * After the base class records the change, the rows are redrawn and the select-all label and
     * confirm button follow the new selection count.
     */
    @Override
    public void setItemSelected(FragmentState item, boolean selected) {
        super.setItemSelected(item, selected);
        this.adapter.refresh();
        this.updateSelectAllButton();
    }

    /**
     * Only hands the filter to the shared bookmarks store; no view changes here, so the list is
     * redrawn only when a result reaches uiEvent or onResume.
     */
    @Override
    public void onFilterApplied(TMGSFilter filter) {
        TMGSManager.getInstance().getBookmarks().setFilter(filter);
    }

    /**
     * position indexes the current result set's items, so it has to come from the adapter that
     * holds this same queryResult; clicks are ignored while there is no result.
     */
    @Override
    public void onItemClicked(int position) {
        if (this.queryResult != null) {
            TMGSManager.getInstance().getBookmarks().open(this.getP4PActivity(), this.queryResult.getResultSet().getItems().get(position));
        }

    }

    /**
     * Picks one of three layouts. With empty true (no bookmarks, or no result yet), the
     * no-bookmarks text shows, the options and list hide, and the bottom panel expands. With a
     * result that has at least one item, the list and options show and the panel collapses.
     * Otherwise bookmarks exist but the result has none, as when a filter matches nothing: the
     * no-results text and options show, the list keeps its last visibility, and the panel expands.
     */
    public void updateEmptyState(boolean empty) {
        ExpandablePanel panel;
        if (empty) {
            this.viewGONE(this.rootView, R.id.p4p_tmgs_no_results_text);
            this.viewVISIBLE(this.rootView, R.id.p4p_tmgs_no_bookmarks_text);
            this.viewGONE(this.rootView, R.id.p4p_tmgs_options_container);
            this.viewINVISIBLE(this.rootView, R.id.tmgs_no_results_tm_hint);
            // 8 is View.GONE and 4 is View.INVISIBLE; the switch bar and separator may be missing
            // from the layout, which is why they are null-checked.
            this.searchInfoText.setVisibility(8);
            this.recyclerView.setVisibility(4);
            View view = this.searchSwitchBar;
            if (view != null) {
                view.setVisibility(4);
            }

            view = this.searchTopSeparator;
            if (view != null) {
                view.setVisibility(4);
            }

            // Without a bottom panel the method ends here; the shared expand call after the
            // branches runs only when a panel exists.
            panel = this.bottomPanel;
            if (panel == null) {
                return;
            }
        } else {
            QueryResult result = this.queryResult;
            if (result != null && result.getResultSet() != null && this.queryResult.getResultSet().getItems().size() > 0) {
                this.viewVISIBLE(this.rootView, R.id.p4p_tmgs_options_container);
                this.viewGONE(this.rootView, R.id.p4p_tmgs_no_results_text);
                this.viewGONE(this.rootView, R.id.p4p_tmgs_no_bookmarks_text);
                this.searchInfoText.setVisibility(View.INVISIBLE);
                this.recyclerView.setVisibility(View.VISIBLE);
                View switchBar = this.searchSwitchBar;
                if (switchBar != null) {
                    switchBar.setVisibility(View.VISIBLE);
                    this.headersOnlySwitch.setVisibility(View.VISIBLE);
                }

                View separator = this.searchTopSeparator;
                if (separator != null) {
                    separator.setVisibility(View.VISIBLE);
                }

                ExpandablePanel resultsPanel = this.bottomPanel;
                if (resultsPanel == null) {
                    return;
                }

                resultsPanel.setExpanded(false, true);
                return;
            }

            // Result set missing or empty: the search info text, the switch bar and its switch are
            // removed.
            this.searchInfoText.setVisibility(8);
            View switchBar = this.searchSwitchBar;
            if (switchBar != null) {
                switchBar.setVisibility(8);
                this.headersOnlySwitch.setVisibility(8);
            }

            this.viewINVISIBLE(this.rootView, R.id.tmgs_no_results_tm_hint);
            this.viewVISIBLE(this.rootView, R.id.p4p_tmgs_no_results_text);
            this.viewGONE(this.rootView, R.id.p4p_tmgs_no_bookmarks_text);
            this.viewVISIBLE(this.rootView, R.id.p4p_tmgs_options_container);
            this.viewINVISIBLE(this.rootView, R.id.tmgs_no_results_tm_hint);
            panel = this.bottomPanel;
            if (panel == null) {
                return;
            }
        }

        panel.setExpanded(true, true);
    }

    @Override
    public Fragment asFragment() {
        return this;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        if (button == this.headersOnlySwitch) {
            this.adapter.setHeadersOnly(checked);
        }

    }

    @Override
    public void onClick(View view) {
        // Enters delete mode. The filter buttons hide and the three delete-mode buttons show, any
        // earlier selection is dropped, and confirm stays disabled until updateSelectAllButton
        // sees at least one selected item.
        if (view == this.deleteFilterButton) {
            this.selectionEnabled = true;
            this.hideViewsById(this.rootView, R.id.tmgsFilterBtnDates, R.id.tmgsFilterBtnIssues, R.id.tmgsFilterBtnOptions, R.id.tmgsFilterBtnDelete);
            this.showViews(this.selectAllButton, this.deleteConfirmButton, this.deleteCancelButton);
            this.deleteConfirmButton.setEnabled(false);
            this.selectedItems.clear();
            this.adapter.refresh();
            this.updateSelectAllButton();
        } else {
            if (view == this.selectAllButton) {
                QueryResult result = this.queryResult;
                // Selects all while fewer items are selected than exist, otherwise clears, so the
                // button toggles. When there is no result set the selection is cleared.
                if (result != null && result.getResultSet() != null && this.queryResult.getResultSet().getItems() != null && this.queryResult.getResultSet().getItems().size() > this.selectedItems.size()) {
                    // With 5 items and 2 selected, 5 > 2 holds and all items are added; once 5 are
                    // selected, 5 > 5 fails and the next press clears them.
                    this.selectedItems.addAll(this.queryResult.getResultSet().getItems());
                } else {
                    this.selectedItems.clear();
                }

                this.adapter.refresh();
                this.updateSelectAllButton();
                return;
            }

            if (view == this.deleteCancelButton) {
                this.clearSelection();
                return;
            }

            // The yes listener reads selectedItems when it is pressed, so it deletes whatever is
            // selected at that moment, then leaves delete mode.
            if (view == this.deleteConfirmButton) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
                builder.setMessage(R.string.p4p_tmgs_bm_delete_confirm_msg);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TMGSManager.getInstance().deleteBookmarks(TMGSBookmarksFragment.this.selectedItems);
                        TMGSBookmarksFragment.this.clearSelection();
                    }
                });
                // A null listener on no just closes the dialog and keeps delete mode and the
                // selection.
                builder.setNegativeButton(R.string.no, null);
                builder.create().show();
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.p4p_tmgs_bookmarks_fragment, container, false);
        this.adapter = new BookmarksAdapter(this);
        this.recyclerView = this.rootView.findViewById(R.id.tmgsRecyclerView);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        this.recyclerView.setAdapter(this.adapter);
        this.filterView = new FilterView((ViewGroup)this.rootView, this);
        this.filterView.setItemSource(this.createAdapter());
        // Seeds the shared filter only when none is stored yet, so a filter kept from an earlier
        // instance wins over the store's.
        if (pendingFilter == null && TMGSManager.getInstance() != null) {
            pendingFilter = TMGSManager.getInstance().getBookmarks().getFilter();
        }

        this.filterView.setFilter(pendingFilter, false);
        // The switch may be missing from the inflated layout; without it the adapter starts with
        // headersOnly false.
        SwitchCompat headersOnly = (SwitchCompat)this.rootView.findViewById(R.id.tmgsHeadersOnlySwitch);
        this.headersOnlySwitch = headersOnly;
        if (headersOnly != null) {
            headersOnly.setOnCheckedChangeListener(this);
            this.adapter.setHeadersOnly(this.headersOnlySwitch.isChecked());
        } else {
            this.adapter.setHeadersOnly(false);
        }

        this.searchSwitchBar = this.rootView.findViewById(R.id.p4p_tmgs_search_switch_bar);
        this.searchTopSeparator = this.rootView.findViewById(R.id.tmgs_search_top_separator);
        this.searchInfoText = this.rootView.findViewById(R.id.p4p_tmgs_search_info_text);
        this.noResultsView = this.rootView.findViewById(R.id.p4p_tmgs_no_results_text);
        this.deleteFilterButton = this.rootView.findViewById(R.id.tmgsFilterBtnDelete);
        this.deleteFilterButton.setOnClickListener(this);
        this.selectAllButton = this.rootView.findViewById(R.id.p4p_tmgs_options_delete_select_all);
        this.selectAllButton.setOnClickListener(this);
        // The three delete-mode buttons stay hidden until the delete button's click turns delete
        // mode on.
        this.selectAllButton.setVisibility(View.INVISIBLE);
        this.deleteCancelButton = this.rootView.findViewById(R.id.p4p_tmgs_options_delete_cancel);
        this.deleteCancelButton.setOnClickListener(this);
        this.deleteCancelButton.setVisibility(View.INVISIBLE);
        this.deleteConfirmButton = this.rootView.findViewById(R.id.p4p_tmgs_options_delete_confirm);
        this.deleteConfirmButton.setOnClickListener(this);
        this.deleteConfirmButton.setVisibility(View.INVISIBLE);
        return this.rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers before reading the last result, so any result posted during the load started
        // below reaches uiEvent.
        EventPoster.register("EV_QUERY_RESULT_SET_UPDATED", this);
        QueryResult lastResult = null;
        if (TMGSManager.getInstance() != null) {
            lastResult = TMGSManager.getInstance().getLastResult();
        }

        this.queryResult = lastResult;
        if (lastResult != null && lastResult.getResultSet() != null) {
            this.adapter.setQueryResult(lastResult);
            // getInstance needs no second check, because a non-null lastResult can only come from
            // a non-null manager.
            this.updateEmptyState(TMGSManager.getInstance().getBookmarks().isEmpty());
        } else {
            // With no result or no result set, the empty layout shows even if bookmarks exist,
            // until a result arrives.
            this.updateEmptyState(true);
        }
        if (TMGSManager.getInstance() != null) {
            TMGSManager.getInstance().getBookmarks().load();
        }

    }

    protected ItemSourceBase createAdapter() {
        return new BookmarkItemSource();
    }

    /**
     * Reverses the delete-button setup in onClick and also runs after a confirmed deletion; it is
     * synchronized on this fragment.
     */
    protected synchronized void clearSelection() {
        this.selectionEnabled = false;
        this.selectedItems.clear();
        this.hideViews(this.selectAllButton, this.deleteConfirmButton, this.deleteCancelButton);
        this.showViewsById(this.rootView, R.id.tmgsFilterBtnDates, R.id.tmgsFilterBtnIssues, R.id.tmgsFilterBtnOptions, R.id.tmgsFilterBtnDelete);
        this.adapter.refresh();
    }

    /**
     * Without a result set, confirm is disabled and the label reads select all. Otherwise confirm
     * needs at least one selected item, and the label switches once the selection is as large as
     * the list: 3 of 5 gives select all, 5 of 5 gives unselect all.
     */
    protected void updateSelectAllButton() {
        QueryResult result = this.queryResult;
        if (result != null && result.getResultSet() != null && this.queryResult.getResultSet().getItems() != null) {
            this.deleteConfirmButton.setEnabled(this.selectedItems.size() > 0);
            TextView button;
            int textRes;
            if (this.selectedItems.size() < this.queryResult.getResultSet().getItems().size()) {
                button = this.selectAllButton;
                textRes = R.string.p4p_tmgs_select_all_issues;
            } else {
                button = this.selectAllButton;
                textRes = R.string.p4p_tmgs_unselect_all_issues;
            }

            button.setText(textRes);
        } else {
            this.deleteConfirmButton.setEnabled(false);
            this.selectAllButton.setText(R.string.p4p_tmgs_select_all_issues);
        }

    }

    /**
     * Returns false only when the base class refuses UI events right now; every other event
     * returns true, whether handled or not.
     */
    @Override
    public boolean uiEvent(String event, Object data) {
        if (!this.canHandleUIEvent()) {
            return false;
        } else {
            if (event.equals("EV_QUERY_RESULT_SET_UPDATED")) {
                // For this event the data must be a QueryResult, or the cast throws.
                QueryResult result = (QueryResult)data;
                if (result.getType() == QueryResult.QueryResultType.BOOKMARKS_ORGANIZE) {
                    // A complete result with a result set replaces queryResult and the adapter's
                    // data; the label and confirm button refresh only when restoreSelection
                    // returns true for the new items.
                    if (result.isComplete() && result.getResultSet() != null) {
                        this.queryResult = result;
                        this.adapter.setQueryResult(result);
                        if (this.restoreSelection(this.queryResult.getResultSet().getItems())) {
                            this.updateSelectAllButton();
                        }

                        this.updateEmptyState(TMGSManager.getInstance().getBookmarks().isEmpty());
                        return true;
                    }

                    // Uses the previous queryResult, if a complete result has arrived yet. The
                    // result's own filter wins, and the result set's filter is the fallback.
                    TMGSFilter filter = this.queryResult == null ? null : this.queryResult.getFilter();
                    if (filter == null && this.queryResult != null && this.queryResult.getResultSet() != null) {
                        filter = this.queryResult.getResultSet().getFilter();
                    }

                    // An incomplete result leaves the list alone and only resyncs the filter bar,
                    // and only when some filter is known.
                    if (filter != null) {
                        this.filterView.setFilter(filter, false);
                    }
                }
            }

            return true;
        }
    }

    /**
     * On each load it gives the filter bar the bookmark groups from the shared store, which
     * requires the manager to exist.
     */
    class BookmarkItemSource extends ItemSource {
        public List<BookmarkItem> loadItems() {
            return TMGSManager.getInstance().getBookmarks().getGroups();
        }
    }
}
