package com.obnomex.p4p.tmgs;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.catalog.Issue;

import app.resources.R;

/**
 * A row of a result list: title, text (hidden in headers-only mode) and the issue and page. A
 * click opens the item, or toggles its selection while the fragment selects.
 */
public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    protected final BookmarksAdapter adapter;
    protected final int type;
    protected final TextView titleView;
    protected final TextView textView;
    protected final TextView issueView;
    protected FragmentState item;

    public ItemHolder(BookmarksAdapter adapter, View view, int type) {
        super(view);
        this.adapter = adapter;
        this.type = type;
        this.titleView = view.findViewById(R.id.tmgs_result_title);
        this.textView = view.findViewById(R.id.tmgs_result_text);
        this.issueView = view.findViewById(R.id.tmgs_result_issue);
        view.setOnClickListener(this);
    }

    public void bind(FragmentState item) {
        this.item = item;
        titleView.setText(item.getTitle() != null ? item.getTitle() : "");
        textView.setText(item.getText() != null ? item.getText() : "");
        textView.setVisibility(adapter.isHeadersOnly() || item.getText() == null || item.getText().isEmpty() ? View.GONE : View.VISIBLE);
        Issue issue = TMGSManager.issue(item.getDocumentId());
        String issueName = issue != null && issue.getTitle() != null ? issue.getTitle() : String.valueOf(item.getDocumentId());
        issueView.setText(itemView.getContext().getString(R.string.tmgs_result_issue_page, issueName, item.getPage()));
        itemView.setActivated(adapter.getFragment().isSelected(item));
    }

    @Override
    public void onClick(View v) {
        TMGSFragment fragment = adapter.getFragment();
        if (item == null) {
            return;
        }
        if (fragment.isSelectionEnabled()) {
            fragment.setItemSelected(item, !fragment.isSelected(item));
        } else {
            fragment.onItemClicked(getAdapterPosition());
        }
    }
}
