package com.obnomex.p4p.tmgs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import app.resources.R;

/**
 * The items of a QueryResult for a TMGSFragment. Showing an item without text asks the fragment
 * to load the texts; showing the last item of a result with more hits asks for the next page.
 */
public class BookmarksAdapter extends RecyclerView.Adapter<ItemHolder> {
    protected final TMGSFragment fragment;
    protected QueryResult queryResult;
    protected boolean headersOnly;

    public BookmarksAdapter(TMGSFragment fragment) {
        this.fragment = fragment;
    }

    public TMGSFragment getFragment() {
        return fragment;
    }

    public boolean isHeadersOnly() {
        return headersOnly;
    }

    public void setHeadersOnly(boolean headersOnly) {
        this.headersOnly = headersOnly;
        notifyDataSetChanged();
    }

    public void setQueryResult(QueryResult queryResult) {
        this.queryResult = queryResult;
        notifyDataSetChanged();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    protected List<FragmentState> items() {
        if (queryResult == null || queryResult.getResultSet() == null || queryResult.getResultSet().getItems() == null) {
            return Collections.emptyList();
        }
        return queryResult.getResultSet().getItems();
    }

    @Override
    public int getItemCount() {
        return items().size();
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.p4p_tmgs_result_item, parent, false);
        return fragment.createHolder(this, view, type);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        List<FragmentState> items = items();
        FragmentState item = items.get(position);
        fragment.bindHolder(holder, item);
        if (!item.isLoaded()) {
            fragment.onDataLoadRequested(new DataLoadEvent(queryResult, item));
        }
        if (position == items.size() - 1 && queryResult.getResultSet().hasMore()) {
            fragment.onDataRequested(new DataRequestEvent(queryResult));
        }
    }
}
