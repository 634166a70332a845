/*
 * Drives a search screen: it builds the result list, filter panel, switches and search box, then
 * starts an initial search through the session manager using the PHRASE_TO_FILL_IN argument. Each
 * call to search or applyFilter returns a QueryResult, which is kept in queryResult. The actual
 * data arrives later through EV_QUERY_RESULT_SET_UPDATED, and uiEvent shows it only when the event
 * carries that same object. Most session-manager calls are guarded against a null manager, so the
 * screen still builds without one. The CALLED_TO_ADD_TOPIC argument switches the layout and the
 * set-theme switch into add-topic behaviour.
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

public class TMGSSearchFragment extends TMGSFragment
        implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, EventReceiver, TextView.OnEditorActionListener, TextWatcher, FilterView.FilterViewListener {

    protected ExpandablePanel overlayHelper;

    protected BookmarksAdapter resultAdapter;

    protected FilterView filterPanel;
    protected SwitchCompat headersOnlySwitch;
    protected SwitchCompat setThemeSwitch;

    protected RecyclerView resultsList;
    protected AppCompatEditText searchEdit;
    protected View rootView, backArrowBtn, searchActionBtn, clearEditBtn, infoText, noResultsText, switchBar, topSeparator;

    /**
     * Static, so every instance shares it; it is built once, on the first view creation that finds
     * a session manager, and is reused by later instances.
     */
    protected static TMGSFilter defaultFilter;

    /**
     * The request object returned by the latest search or applyFilter call; uiEvent compares
     * incoming results to it by reference, so only the response to this request refreshes the
     * list.
     */
    protected QueryResult queryResult;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.p4p_tmgs_search_fragment, container, false);

        resultAdapter = new BookmarksAdapter(this);

        resultsList = (RecyclerView) rootView.findViewById(R.id.tmgsRecyclerView);
        resultsList.setLayoutManager(new LinearLayoutManager(getContext()));
        resultsList.setAdapter(resultAdapter);

        filterPanel = new FilterView((ViewGroup) rootView, this);

        // Keeps an existing filter; builds one only when none exists yet and a session manager is
        // present, so without a manager the panel may receive null.
        defaultFilter = (defaultFilter == null && TMGSManager.getSessionManager()!=null) ? createDefaultFilter() : defaultFilter;
        filterPanel.setFilter(defaultFilter, false);

        // The headers-only switch is optional in the layout; without it the adapter is fixed to
        // full (non-header) mode.
        headersOnlySwitch = (SwitchCompat) rootView.findViewById(R.id.tmgsHeadersOnlySwitch);
        if(headersOnlySwitch!=null){
            headersOnlySwitch.setOnCheckedChangeListener(this);
            resultAdapter.setHeadersOnly(headersOnlySwitch.isChecked());
        }
        else{
            resultAdapter.setHeadersOnly(false);
        }

        setThemeSwitch = (SwitchCompat) rootView.findViewById(R.id.tmgsSetThemeSwitch);
        if(setThemeSwitch!=null && TMGSManager.getSessionManager()!=null){
            TMGSManager.getSessionManager().getSession();
        }

        backArrowBtn = rootView.findViewById(R.id.tmgsSearchBackArrowBtn);
        backArrowBtn.setOnClickListener(this);

        searchActionBtn = rootView.findViewById(R.id.tmgsSearchActionBtn);
        searchActionBtn.setOnClickListener(this);

        searchEdit = (AppCompatEditText) rootView.findViewById(R.id.tmgsSearchEdit);
        searchEdit.setOnEditorActionListener(this);
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEdit.addTextChangedListener(this);

        clearEditBtn = rootView.findViewById(R.id.tmgsSearchClearEditBtn);
        clearEditBtn.setOnClickListener(this);

        switchBar = rootView.findViewById(R.id.p4p_tmgs_search_switch_bar);
        topSeparator = rootView.findViewById(R.id.tmgs_search_top_separator);
        infoText = rootView.findViewById(R.id.p4p_tmgs_search_info_text);
        noResultsText = rootView.findViewById(R.id.p4p_tmgs_no_results_text);

        // prepareSearch runs only for a plain search, not when the screen was opened to add a
        // topic.
        if(!isCalledToAddTopic() && TMGSManager.getSessionManager()!=null){
            TMGSManager.getSessionManager().prepareSearch();
        }

        // Starts in the default state (info text shown, results hidden) until a matching result
        // event calls updateViewState(false).
        updateViewState(true);
        // Setting the text fires onTextChanged, which either pushes an empty phrase to the session
        // manager or hides the clear button.
        searchEdit.setText("");
        searchEdit.requestFocus();

        // getArguments() must be non-null here; when the key is absent, getString returns null and
        // null is passed to search.
        String phraseToFillIn = getArguments().getString("PHRASE_TO_FILL_IN");

        if(TMGSManager.getSessionManager()!=null){
            queryResult = TMGSManager.getSessionManager().search(phraseToFillIn);
        }
        else{
            applyQueryPhrase();
        }

        return rootView;
    }

    /**
     * Builds a filter from a FilterState reset to its defaults.
     */
    protected TMGSFilter createDefaultFilter(){
        TMGSFilter.FilterState filterState = new TMGSFilter.FilterState();
        filterState.setDefaults();
        return filterState.build();
    }

    /**
     * Bundle.getBoolean yields false when CALLED_TO_ADD_TOPIC was never set.
     */
    protected boolean isCalledToAddTopic(){
        return getArguments().getBoolean("CALLED_TO_ADD_TOPIC");
    }

    /**
     * Removes the listener while changing the state so that this programmatic change does not
     * reach onCheckedChanged, then re-attaches it; setThemeSwitch must be non-null.
     */
    private void setSwitchCheckedSilently(boolean isChecked){
        setThemeSwitch.setOnCheckedChangeListener(null);
        setThemeSwitch.setChecked(isChecked);
        setThemeSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Both switches share this listener, so the sender is identified by reference.
        if(compoundButton == headersOnlySwitch){
            resultAdapter.setHeadersOnly(isChecked);
        }
        else if(compoundButton == setThemeSwitch){

            String query = searchEdit.getText().toString();

            TMGSManager.getSessionManager().getSession();
        }
    }

    @Override
    public void onClick(View view) {
        // Also reached through performClick from uiEvent after a topic is added successfully,
        // which closes the screen through the activity's back handling.
        if(view == backArrowBtn){
            if(TMGSManager.getSessionManager()!=null){
                TMGSManager.getSessionManager().getSession();
            }
            getActivity().onBackPressed();
        }
        else if(view == searchActionBtn){
            submitSearch();
        }
        else if(view == clearEditBtn){
            // Clearing the text fires onTextChanged, which updates the phrase or the clear-button
            // visibility.
            searchEdit.setText("");
            searchEdit.performClick();
        }
    }

    /**
     * Replaces queryResult, so responses to earlier requests that arrive later no longer pass the
     * identity check in uiEvent.
     */
    private void submitSearch(){
        if(TMGSManager.getSessionManager()!=null){
            queryResult = TMGSManager.getSessionManager().search(searchEdit.getText().toString());
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // Returning true consumes the keyboard's search action; any other action returns false so
        // that the default handling still runs.
        if(actionId == EditorInfo.IME_ACTION_SEARCH){

            submitSearch();

            return true;
        }

        return false;
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // With a set-theme switch and a session manager, every edit pushes the phrase. In
        // add-topic mode the switch is checked when the edit inserted characters: typing "a" gives
        // i2 = 1, so it is checked, and a deletion gives i2 = 0, so it is unchecked. In this
        // branch the clear button is left as it is.
        if(setThemeSwitch !=null && TMGSManager.getSessionManager()!=null){

            TMGSManager.getSessionManager().updatePhrase(charSequence.toString());

            if(isCalledToAddTopic() && i2>0){
                setSwitchCheckedSilently(true);
            }
            else if(isCalledToAddTopic()){
                setSwitchCheckedSilently(false);
            }
        }
        else if(charSequence !=null && charSequence.length()>0){
            clearEditBtn.setVisibility(View.VISIBLE);
        }
        else{
            clearEditBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void onFilterChanged(TMGSFilter filter) {
        if(TMGSManager.getSessionManager()!=null){
            queryResult = TMGSManager.getSessionManager().applyFilter(filter);
        }
    }

    @Override
    public void hideSoftKeyboard() {
        hideKeyboard(searchEdit);
    }

    /**
     * Selects one of three layouts: default (true), results (a non-empty result set) or no results
     * (everything else, including a null queryResult).
     */
    public void updateViewState(boolean defaultState){

        if(defaultState){
            noResultsText.setVisibility(View.GONE);
            infoText.setVisibility(View.VISIBLE);

            resultsList.setVisibility(View.INVISIBLE);

            if(switchBar!=null){
                switchBar.setVisibility(View.INVISIBLE);
            }
            else if(setThemeSwitch!=null){
                setThemeSwitch.setVisibility(View.INVISIBLE);
            }

            if(topSeparator!=null){
                topSeparator.setVisibility(View.INVISIBLE);
            }

            // In add-topic mode the filter options are hidden and the adding-topic text is shown
            // instead.
            if(getArguments().getBoolean("CALLED_TO_ADD_TOPIC")){

                viewGONE(rootView, R.id.tmgs_filter_opts_container);
                viewVISIBLE(rootView, R.id.p4p_tmgs_adding_tm_text);
            }
            else{
                infoText.setVisibility(View.VISIBLE);
                viewGONE(rootView, R.id.p4p_tmgs_adding_tm_text);
            }

            if(overlayHelper!=null){
                overlayHelper.setCollapsed(true, true);
            }
        }
        else if(queryResult!=null && queryResult.getResultSet()!=null && queryResult.getResultSet().getItems().size()>0){

            noResultsText.setVisibility(View.GONE);
            infoText.setVisibility(View.INVISIBLE);
            resultsList.setVisibility(View.VISIBLE);

            if(switchBar!=null){
                switchBar.setVisibility(View.VISIBLE);
                headersOnlySwitch.setVisibility(View.VISIBLE);
            }
            else if(setThemeSwitch!=null){
                setThemeSwitch.setVisibility(View.VISIBLE);
            }
            if(topSeparator!=null){
                topSeparator.setVisibility(View.VISIBLE);
            }

            viewVISIBLE(rootView, R.id.tmgs_filter_opts_container);
            viewGONE(rootView, R.id.p4p_tmgs_adding_tm_text);

            if (overlayHelper != null) {
                overlayHelper.setCollapsed(false, true);
            }

        }
        else{
            // When there are no results the switch bar stays visible, but the headers-only switch
            // is hidden because there is nothing to collapse.
            infoText.setVisibility(View.GONE);
            if(switchBar!=null){
                switchBar.setVisibility(View.VISIBLE);
                headersOnlySwitch.setVisibility(View.GONE);
            }
            else if(setThemeSwitch!=null){
                setThemeSwitch.setVisibility(View.VISIBLE);
            }
            noResultsText.setVisibility(View.VISIBLE);

            viewVISIBLE(rootView, R.id.tmgs_filter_opts_container);
            viewGONE(rootView, R.id.p4p_tmgs_adding_tm_text);

            if(overlayHelper!=null){
                overlayHelper.setCollapsed(true, true);
            }
        }
    }

    /**
     * position indexes the current result set's items, so the result set must be non-null and the
     * index must be in range.
     */
    @Override
    public void onItemClicked(int position) {
        if(queryResult!=null){
            TMGSHelper.getInstance().getManager().openItem(getP4PActivity(), queryResult.getResultSet().getItems().get(position));
        }
    }

    /**
     * Sends the phrase of the stored result back to the session manager; it does nothing while no
     * result is stored.
     */
    protected void applyQueryPhrase(){
        if(queryResult!=null){

            String phraseApplied = queryResult.getPhrase();

            TMGSManager.getSessionManager().updatePhrase(phraseApplied);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        EventPoster.register("EV_QUERY_RESULT_SET_UPDATED", this);
        EventPoster.register("EV_TOPIC_FOLDERS_UPDATED", this);

        // Re-binds the stored result so that the list reflects it after the fragment returns to
        // the foreground.
        if(queryResult!=null){
            resultAdapter.setQueryResult(queryResult);
        }

        if(TMGSManager.getSessionManager()!=null){
            TMGSManager.getSessionManager().getSession();
        }
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(queryResult!=null){
            // Only the result's timestamp is saved, not the result itself.
            outState.putLong("tmgsLastResultTs", queryResult.getTimestamp());
        }
    }

    @Override
    public boolean uiEvent(String eventName, Object params) {

        // Returning false reports the event as not handled while the fragment cannot process UI
        // events.
        if(!canHandleUIEvent()){
            return false;
        }

        if(eventName.equals("EV_QUERY_RESULT_SET_UPDATED")){

            QueryResult queryResult = (QueryResult)params;

            // Reference comparison: the response belongs to the request this screen last issued.
            if(this.queryResult == queryResult){

                // A matching result without a result set changes nothing on screen.
                if(this.queryResult.getResultSet()==null){
                    return true;
                }

                resultAdapter.setQueryResult(this.queryResult);
                updateViewState(false);

                // A new first page scrolls back to the top; later pages keep the current scroll
                // position.
                if(this.queryResult.getResultSet().isFirstPage()){
                    resultsList.scrollToPosition(0);
                }
            }
            else {
                // Other results are only acted on when they are topic-add responses: success in
                // add-topic mode closes the screen, and failure unchecks the switch without
                // triggering its listener.
                if(queryResult.getType()==QueryResult.QueryResultType.TOPIC_MONITOR_ADD){

                    if(getArguments().getBoolean("CALLED_TO_ADD_TOPIC") && queryResult.isSuccessful()){

                        backArrowBtn.performClick();
                        return true;
                    }
                    else if(!queryResult.isSuccessful()){
                        setSwitchCheckedSilently(false);

                        return true;
                    }
                }

                return true;
            }
        }
        else if(!eventName.equals("EV_TOPIC_FOLDERS_UPDATED")){

            return true;
        }

        applyQueryPhrase();

        return true;

    }
}
