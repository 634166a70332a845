/*
 * Shows a selectable list of PDF groups built from ids in the arguments and lets the user toggle
 * each one, or all at once, in filterState. Each row's activated state mirrors
 * filterState.isGroupSelected when it is bound and is flipped together with that state on a tap.
 * Select all and unselect all change filterState first; notifyDataSetChanged then rebinds the
 * visible rows.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.model.BookmarkItem;

import java.util.List;

import app.resources.R;

public class TMGSFilterPdfGroupsFragment
        extends TMGSBaseFilterFragment
        implements View.OnClickListener {

    protected View selectAllButton;
    protected View unselectAllButton;

    protected List<BookmarkItem> groups;
    protected RecyclerView groupsRecyclerView;
    protected GroupsAdapter adapter;

    /**
     * The holder is an inner, non-static class so it can reach the fragment's filterState.
     */
    protected class GroupViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener{
        protected View itemView;
        protected TextView textView;

        protected BookmarkItem item;

        public GroupViewHolder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.itemView.setOnClickListener(this);
            this.textView = itemView.findViewById(R.id.tmgs_item_text);
        }

        public void bind(BookmarkItem item){
            this.item = item;
            this.textView.setText(item.getName());
            // The activated state is re-read from filterState on every bind because holders are
            // recycled across items.
            this.itemView.setActivated(filterState.isGroupSelected(item));
        }

        @Override
        public void onClick(View v) {
            // The new state is derived from the view, not from filterState; both are then set to
            // the same value so they stay in step.
            boolean activate = !this.itemView.isActivated();
            filterState.setGroupSelected(this.item, activate);
            this.itemView.setActivated(activate);
        }
    }


    protected class GroupsAdapter extends RecyclerView.Adapter<GroupViewHolder> {

        protected GroupsAdapter(){
            // Stable ids come from each group's getId, so those ids must be unique within the
            // list.
            this.setHasStableIds(true);
        }

        @Override
        public int getItemCount() {
            if(groups == null){
                return 0;
            }
            return groups.size();
        }

        @Override
        public long getItemId(int position) {
            if(groups == null){
                return 0;
            }
            return groups.get(position).getId();
        }

        @NonNull
        @Override
        public GroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int position) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view = inflater.inflate(R.layout.p4p_tmgs_selectable_list_item, parent, false);
            // Holders are built through createViewHolder so that a subclass can supply its own
            // holder.
            GroupViewHolder holder = TMGSFilterPdfGroupsFragment.this.createViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull GroupViewHolder holder, int position) {
            holder.bind(groups.get(position));
        }
    }

    protected GroupViewHolder createViewHolder(View view){
        GroupViewHolder viewHolder = new GroupViewHolder(view);
        return viewHolder;
    }

    public TMGSFilterPdfGroupsFragment() {
    }

    public void onClick(View v) {
        if(v == this.selectAllButton){
            // Select all sets each group one by one, while unselect all uses a single filterState
            // call.
            for(BookmarkItem item : this.groups){
                this.filterState.setGroupSelected(item, true);
            }
        }
        else if(v == this.unselectAllButton){
            this.filterState.unselectAllGroups();
        }
        else{
            return;
        }
        // This is reached only for the two buttons; the rebind refreshes every row's activated
        // state.
        this.adapter.notifyDataSetChanged();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The group list is built once per fragment instance, and the arguments must be set.
        this.groups = BookmarkItem.fromIds(this.getArguments().getIntegerArrayList("PDF_GROUP_IDS_ARRAY_LIST"));
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.p4p_tmgs_filter_pdfplaces_popup, container, false);
        this.groupsRecyclerView = view.findViewById(R.id.tmgsGroupsFilterRecyclerView);
        LinearLayoutManager manager = new LinearLayoutManager(this.getContext(), LinearLayoutManager.VERTICAL, false);
        this.groupsRecyclerView.setLayoutManager(manager);

        this.selectAllButton = view.findViewById(R.id.tmgs_filter_select_all_issues);
        this.selectAllButton.setOnClickListener(this);
        this.unselectAllButton = view.findViewById(R.id.tmgs_filter_unselect_all_issues);
        this.unselectAllButton.setOnClickListener(this);

        this.groupsRecyclerView.removeAllViews();

        this.adapter = new GroupsAdapter();
        this.groupsRecyclerView.setAdapter(this.adapter);
        return view;
    }

    @Override public void onResume() {
        super.onResume();
    }
}
