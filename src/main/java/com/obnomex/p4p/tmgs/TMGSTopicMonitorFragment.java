/*
 * Drives a topic-monitor screen with a result list, a horizontal topics list, a filter panel and a
 * search box. Results arrive only through EV_QUERY_RESULT_SET_UPDATED events of type
 * TOPIC_MONITOR_GET: a successful one is stored, bound to the adapter and reflected in the layout,
 * and it may update the filter panel. Both success and failure lead to another requestTopicMonitor
 * call. Filter changes go to the session manager and then resume the monitor. Unlike the search
 * screen, the session manager is used here without a null check.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EventPoster;
import com.obnomex.events.EventReceiver;
import com.obnomex.uilib.ExpandablePanel;

import app.res.R;

public class TMGSTopicMonitorFragment extends TMGSFragment implements CompoundButton.OnCheckedChangeListener, EventReceiver,
        FilterView.FilterViewListener, View.OnClickListener, TextView.OnEditorActionListener, TextWatcher {

    protected ExpandablePanel overlayHelper;

    protected BookmarksAdapter resultAdapter;
    protected TopicsAdapter topicsAdapter;

    protected FilterView filterPanel;
    protected SwitchCompat headersOnlySwitch;

    protected RecyclerView resultsList, topicsList;
    protected View rootView, noResultsText, switchBar;

    protected QueryResult queryResult;

    /**
     * Folder-update events pass only when their timestamp is at least this value; it starts at 0,
     * so any non-negative timestamp passes.
     */
    protected long lastFolderTs = 0;

    protected AppCompatEditText searchEdit;
    protected View searchActionBtn, clearEditBtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.p4p_tmgs_topic_monitor_fragment, container, false);

        boolean horizontalLayout = getResources().getBoolean(R.bool.tmgs_smartphone_layout);

        resultAdapter = new BookmarksAdapter(this);

        resultsList = (RecyclerView) rootView.findViewById(R.id.tmgsRecyclerView);
        resultsList.setLayoutManager(new LinearLayoutManager(getContext()));
        resultsList.setAdapter(resultAdapter);

        filterPanel = new FilterView((ViewGroup) rootView, this);

        headersOnlySwitch = (SwitchCompat) rootView.findViewById(R.id.tmgsHeadersOnlySwitch);
        if(headersOnlySwitch!=null){
            headersOnlySwitch.setOnCheckedChangeListener(this);
            resultAdapter.setHeadersOnly(headersOnlySwitch.isChecked());
        }
        else{
            resultAdapter.setHeadersOnly(false);
        }

        switchBar = rootView.findViewById(R.id.p4p_tmgs_search_switch_bar);

        topicsList = (RecyclerView) rootView.findViewById(R.id.tmgsTopicsRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        // The topics list scrolls horizontally, while the result list below it scrolls vertically.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        topicsList.setLayoutManager(layoutManager);
        topicsAdapter = new TopicsAdapter(this);
        topicsList.setAdapter(topicsAdapter);

        noResultsText = rootView.findViewById(R.id.p4p_tmgs_no_results_text);

        searchActionBtn = rootView.findViewById(R.id.tmgsSearchActionBtn);
        searchActionBtn.setOnClickListener(this);

        searchEdit = (AppCompatEditText) rootView.findViewById(R.id.tmgsSearchEdit);
        searchEdit.setOnEditorActionListener(this);
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.addTextChangedListener(this);

        clearEditBtn = rootView.findViewById(R.id.tmgsSearchClearEditBtn);
        clearEditBtn.setOnClickListener(this);

        // Setting the text fires onTextChanged, which hides the clear button.
        searchEdit.setText("");

        return rootView;
    }

    @Override
    public void hideSoftKeyboard() {
        hideKeyboard(searchEdit);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // The clear button is shown only while the box holds text.
        if(charSequence !=null && charSequence.length()>0){
            clearEditBtn.setVisibility(View.VISIBLE);
        }
        else{
            clearEditBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void onClick(View view) {

        if(view == searchActionBtn){

            submitQuery();
        }
        else if(view == clearEditBtn){
            searchEdit.setText("");
            searchEdit.performClick();
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        if(actionId == EditorInfo.IME_ACTION_SEARCH){

            submitQuery();

            return true;
        }

        return false;
    }

    /**
     * The returned request is not kept; queryResult changes only in uiEvent.
     */
    protected void submitQuery(){
        String query = searchEdit.getText().toString();

        TMGSManager.getSessionManager().search(query);
    }

    /**
     * Uses getView(), so it is valid only after onCreateView has returned. true gives the empty
     * "add first topic" layout, a non-empty result set shows the list, and any other case shows
     * the no-results text.
     */
    public void updateViewState(boolean isDefault){
        if(isDefault){

            noResultsText.setVisibility(View.GONE);
            resultsList.setVisibility(View.INVISIBLE);

            if(switchBar!=null){
                switchBar.setVisibility(View.INVISIBLE);
            }


            // The default layout hides the filter options, topics bar and separator and shows the
            // add-first-topic container.
            hideViewsById(getView(), new int[]{R.id.tmgs_filter_opts_container,
                    R.id.tmgs_tm_topics_bar,
                    R.id.p4p_tmgs_filters_separator});

            viewVISIBLE(getView(), R.id.p4p_tmgs_add_first_tm_container);

            if(overlayHelper!=null){
                overlayHelper.setCollapsed(true, true);
            }

        }
        else if(queryResult!=null && queryResult.getResultSet()!=null && queryResult.getResultSet().getItems().size()>0){

            noResultsText.setVisibility(View.GONE);

            resultsList.setVisibility(View.VISIBLE);
            if(switchBar!=null){
                switchBar.setVisibility(View.VISIBLE);
                headersOnlySwitch.setVisibility(View.VISIBLE);
            }

            showViewsById(getView(), new int[]{R.id.tmgs_filter_opts_container,
                    R.id.tmgs_tm_topics_bar,
                    R.id.p4p_tmgs_filters_separator});

            viewINVISIBLE(getView(), R.id.p4p_tmgs_add_first_tm_container);

            if(overlayHelper!=null){
                overlayHelper.setCollapsed(false, true);
            }

        }
        else{
            // With no results the whole switch bar is removed (GONE), not just made invisible.
            noResultsText.setVisibility(View.VISIBLE);

            if(switchBar!=null){
                switchBar.setVisibility(View.GONE);
                headersOnlySwitch.setVisibility(View.GONE);
            }

            showViewsById(getView(), new int[]{R.id.tmgs_filter_opts_container,
                    R.id.tmgs_tm_topics_bar,
                    R.id.p4p_tmgs_filters_separator});

            viewINVISIBLE(getView(), R.id.p4p_tmgs_add_first_tm_container);

            if(overlayHelper!=null){
                overlayHelper.setCollapsed(true, true);
            }
        }
    }


    @Override
    public void onItemClicked(int position) {
        // position indexes the stored result set, which is non-null because uiEvent stores only
        // results that have one.
        if(queryResult!=null){
            TMGSHelper.getInstance().getManager().openItem(getP4PActivity(), queryResult.getResultSet().getItems().get(position));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        EventPoster.register("EV_QUERY_RESULT_SET_UPDATED", this);
        EventPoster.register("EV_TOPIC_FOLDERS_UPDATED", this);
        EventPoster.register("EV_TOPIC_FOLDERS_STATE_CHANGED", this);

        // Registers for three events and resumes the monitor on every resume.
        TMGSManager.getSessionManager().resumeTopicMonitor();
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    /**
     * The filter is stored in the session before the monitor resumes, so the resumed monitor uses
     * the new filter.
     */
    @Override
    public void onFilterChanged(TMGSFilter filter) {
        TMGSManager.getSessionManager().setFilter(filter);
        TMGSManager.getSessionManager().resumeTopicMonitor();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        if(compoundButton == headersOnlySwitch){
            resultAdapter.setHeadersOnly(checked);
        }
    }

    private void refreshFolders(){
        TMGSManager.getSessionManager().getSession();
    }

    protected void loadTopicMonitor(){
        TMGSManager.getSessionManager().requestTopicMonitor();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(queryResult!=null){
            outState.putLong("tmgsLastResultTs", queryResult.getTimestamp());
        }
    }

    @Override
    public boolean uiEvent(String eventName, Object params) {

        if(!canHandleUIEvent()){
            return false;
        }

        if(eventName.equals("EV_QUERY_RESULT_SET_UPDATED")){
            QueryResult queryResult = (QueryResult)params;

            // Only TOPIC_MONITOR_GET results are acted on; other result types are ignored.
            if(queryResult.getType() == QueryResult.QueryResultType.TOPIC_MONITOR_GET){

                // A result is stored only when it succeeded and has a result set; otherwise
                // another request is issued straight away.
                if(queryResult.isSuccessful() && queryResult.getResultSet()!=null){

                    this.queryResult = queryResult;
                    resultAdapter.setQueryResult(this.queryResult);
                    updateViewState(false);

                    // A new first page scrolls back to the top; later pages keep the current
                    // scroll position.
                    if(this.queryResult.getResultSet().isFirstPage()){
                        resultsList.scrollToPosition(0);
                    }

                    // The panel takes the result set's filter only for unfiltered results that
                    // carry one.
                    TMGSFilter filter = this.queryResult.getResultSet().getFilter();
                    if(!this.queryResult.isFiltered() && filter!=null){
                        filterPanel.setFilter(filter, false);
                    }

                    // After a result is shown, the next request is issued at once.
                    loadTopicMonitor();
                }
                else{
                    TMGSManager.getSessionManager().requestTopicMonitor();
                }
            }
        }
        else if(eventName.equals("EV_TOPIC_FOLDERS_UPDATED")){
            QueryResult queryResult = (QueryResult)params;

            // Compared with lastFolderTs; a match issues a new topic-monitor request.
            if(queryResult.getTimestamp()>=lastFolderTs){
                TMGSManager.getSessionManager().requestTopicMonitor();
            }
        }
        else if(eventName.equals("EV_TOPIC_FOLDERS_STATE_CHANGED")){
            refreshFolders();
        }

        // Once canHandleUIEvent passes, every event, including unknown ones, is reported as
        // handled.
        return true;
    }
}
