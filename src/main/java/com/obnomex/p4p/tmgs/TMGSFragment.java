/*
 * Abstract base for fragments that show item lists. It keeps a set of selected items and rebuilds
 * that set by id after data reloads. It forwards paging and content-load requests to the shared
 * manager and offers null-tolerant helpers for showing and hiding views. Selection is reported
 * only while selectionEnabled is true, and it starts false.
 */
package com.obnomex.p4p.tmgs;

import android.view.View;

import com.obnomex.p4p.P4PFragment;

import java.util.HashSet;
import java.util.List;

abstract public class TMGSFragment extends P4PFragment {

    protected boolean selectionEnabled;
    /**
     * Holds the item instances themselves; restoreSelection swaps them for the matching instances
     * of a new list.
     */
    protected HashSet<FragmentState> selectedItems;

    public TMGSFragment() {
        this.selectedItems = new HashSet<>();
        this.selectionEnabled = false;
    }

    public ItemHolder createHolder(BookmarksAdapter adapter, View view, int type) {
        ItemHolder holder = new ItemHolder(adapter, view, type);
        return holder;
    }

    public abstract void onItemClicked(int position);

    /**
     * Paging requests load more of the event's query result, while load requests load its
     * contents; both go through the same manager.
     */
    public void onDataRequested(DataRequestEvent event) {
        TMGSHelper.getInstance().getManager().loadMore(event.getQueryResult());
    }

    public void onDataLoadRequested(DataLoadEvent event) {
        TMGSHelper.getInstance().getManager().loadContents(event.getQueryResult());
    }

    /**
     * Synchronized together with restoreSelection, so a toggle cannot interleave with rebuilding
     * the set.
     */
    public synchronized void setItemSelected(FragmentState fragmentState, boolean selected) {
        if(selected) {
            this.selectedItems.add(fragmentState);
        } else {
            this.selectedItems.remove(fragmentState);
        }

    }

    public void bindHolder(ItemHolder viewHolder, FragmentState fragmentState) {
        if(viewHolder != null) {
            viewHolder.bind(fragmentState);
        }
    }

    public boolean isSelected(FragmentState fragmentState) {
        // While selection is disabled, every item reads as unselected, even if the set still holds
        // it.
        if(this.selectionEnabled) {
            return this.selectedItems.contains(fragmentState);
        }

        return false;
    }

    /**
     * Rebuilds the selection against a freshly loaded list. Each new object whose id equals a
     * previously selected id takes that id's place, and old ids missing from objects are dropped.
     * It returns true whenever there was a selection to restore, even if nothing matched; an empty
     * selection returns false and leaves the set unchanged. Example: old ids {3, 7} and new ids 1,
     * 3, 5 give a set holding only the new 3, and the method returns true.
     */
    protected synchronized boolean restoreSelection(List<FragmentState> objects) {
        boolean itemsRestored = false;
        if(this.selectedItems != null && this.selectedItems.size() > 0) {
            HashSet<FragmentState> oldSelection = new HashSet<>(this.selectedItems);
            this.selectedItems.clear();
            for (FragmentState recordObject : objects) {
                for (FragmentState oldItem : oldSelection) {
                    if (oldItem.getId() == recordObject.getId()) {
                        this.selectedItems.add(recordObject);
                        break;
                    }
                }
            }

            itemsRestored = true;
        }

        return itemsRestored;
    }

    public boolean isSelectionEnabled() {
        return this.selectionEnabled;
    }

    /**
     * UI events are accepted only while the fragment is resumed and is not being removed.
     */
    public boolean canHandleUIEvent() {
        return isResumed() && !isRemoving();
    }

    public final boolean viewGONE(View rootView, int resourceId) {
        return setVisibility(rootView.findViewById(resourceId), View.GONE);
    }

    public final boolean viewINVISIBLE(View rootView, int resourceId) {
        return setVisibility(rootView.findViewById(resourceId), View.INVISIBLE);
    }

    public final boolean viewVISIBLE(View rootView, int resourceId) {
        return setVisibility(rootView.findViewById(resourceId), View.VISIBLE);
    }

    public void hideViewsById(View rootView, int... resourceIds) {
        for (int id : resourceIds) {
            viewGONE(rootView, id);
        }
    }

    public void showViewsById(View rootView, int... resourceIds) {
        for (int id : resourceIds) {
            viewVISIBLE(rootView, id);
        }
    }

    public void hideViews(View... views) {
        for (View view : views) {
            setVisibility(view, View.GONE);
        }
    }

    public void showViews(View... views) {
        for (View view : views) {
            setVisibility(view, View.VISIBLE);
        }
    }

    /**
     * A missing view, such as a null from findViewById, is skipped and reported as false instead
     * of throwing.
     */
    private static boolean setVisibility(View view, int visibility) {
        if (view == null) {
            return false;
        }
        view.setVisibility(visibility);
        return true;
    }
}
