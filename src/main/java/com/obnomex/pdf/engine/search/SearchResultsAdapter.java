package com.obnomex.pdf.engine.search;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.pdf.PdfReaderActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the results of a SearchProvider for the reader's search box. Typing starts a new search
 * once the query has the minimum length; choosing a result selects it and shows its page.
 */
public class SearchResultsAdapter extends BaseAdapter implements SearchListener, TextWatcher, AdapterView.OnItemClickListener {
    protected static final int MIN_QUERY_LENGTH = 3;

    protected final SearchProvider provider;
    protected final List<SearchResult> results = new ArrayList<>();
    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected SearchTask task;
    protected SearchResult selectedResult;
    protected ListView listView;

    public SearchResultsAdapter(SearchProvider provider) {
        this.provider = provider;
    }

    public SearchResult getSelectedResult() {
        return selectedResult;
    }

    public int getMinQueryLength() {
        return MIN_QUERY_LENGTH;
    }

    public void attachSearchBox(EditText searchBox) {
        searchBox.addTextChangedListener(this);
    }

    public void attachListView(ListView listView) {
        this.listView = listView;
        listView.setAdapter(this);
        listView.setOnItemClickListener(this);
    }

    /**
     * Starts a search for query, dropping the results of the previous one.
     */
    public void search(String query) {
        cancelSearch();
        if (query == null || query.trim().length() < getMinQueryLength())
            return;
        task = provider.startSearch(query.trim(), this);
    }

    public void cancelSearch() {
        if (task != null)
            task.cancel();
        task = null;
        provider.cancel();
        results.clear();
        selectedResult = null;
        notifyDataSetChanged();
    }

    @Override
    public void onSearchResult(final SearchTask from, final SearchResult result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (from != task)
                    return;
                results.add(result);
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onSearchFinished(SearchTask from) {
    }

    @Override
    public int getCount() {
        return results.size();
    }

    @Override
    public SearchResult getItem(int position) {
        return results.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) convertView;
        if (view == null)
            view = (TextView) LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
        SearchResult result = results.get(position);
        view.setText(result.toString() + " (" + (result.getPage().getPageNumber() + 1) + ")");
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedResult = results.get(position);
        PdfReaderActivity reader = PdfReaderActivity.getInstance();
        if (reader != null)
            reader.goToRawPage(new int[]{selectedResult.getPage().getPageNumber()}, false);
        if (listView != null)
            listView.getRootView().invalidate();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        search(s.toString());
    }
}
