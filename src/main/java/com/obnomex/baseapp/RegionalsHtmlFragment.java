/*
 * Full-screen chooser where the user picks up to two regions in addition to the current one and
 * then confirms. Each onResume refills selectedRegions from BaseApp and builds a new adapter. A
 * row tap toggles its region in that list, keeps at most two by dropping the oldest, and redraws
 * the list. The confirm button starts hidden and appears once two regions are picked; it writes
 * the list to BaseApp, publishes "ev_regionals_selected" and goes back. When navigation is not
 * allowed, the adapter adds a last row holding a feedback-mail link. The adapter and holders are
 * inner classes that read currentRegion and selectedRegions from the fragment.
 */
package com.obnomex.baseapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.model.BookmarkItem;

import de.rponline.smartphone.R;

import java.util.ArrayList;
import java.util.List;

public class RegionalsHtmlFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    protected RegionHtmlAdapter regionAdapter;

    protected ListView regionList;
    protected BookmarkItem currentRegion;
    protected Button confirmButton;

    protected View chooseInfo;
    protected View infoView;

    /**
     * Kept in tap order, so index 0 is the oldest pick and is the one dropped when a third is
     * added.
     */
    protected List<BookmarkItem> selectedRegions = new ArrayList<>();

    /**
     * The hint starts visible and the confirm button hidden; onItemClick swaps them when two
     * regions are picked.
     */
    private void setupViews(View view){
        confirmButton = (Button)view.findViewById(R.id.regionalsHtmlConfirmBtn);
        confirmButton.setOnClickListener(this);
        confirmButton.setVisibility(View.INVISIBLE);

        regionList = (ListView)view.findViewById(R.id.regionalsHtmlListView);
        chooseInfo = view.findViewById(R.id.regionalsHtmlChooseInfo);
        chooseInfo.setVisibility(View.VISIBLE);

        // The info view is looked up and given a listener only when navigation is allowed;
        // otherwise the feedback link is the adapter's extra row.
        if(isNavigationAllowed()){
            infoView = view.findViewById(R.id.regionalsHtmlInfo2);
            infoView.setOnClickListener(this);
        }
    }


    @Override
    public void onClick(View v) {
        // Matches the clicked view by identity against the stored views.
        if(v==confirmButton){
            BaseApp.getInstance().setSelectedRegions(selectedRegions);
            EventBus.publish("ev_regionals_selected", null);
            getMainActivity().onBackPressed();
        }else if(v==infoView){
            getMainActivity().sendFeedbackMail(R.string.app_name,R.string.feedbackMailSubject,R.string.feedbackMailBodyTemplate);
        }
        // Runs after either button: if no region is selected yet, the overlay is shown again.
        if(!BaseApp.getInstance().isRegionSelected()){

            getMainActivity().setOverlayVisible(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_regions_html, container, false);
        setupViews(view);
        currentRegion = BaseApp.getInstance().getCurrentRegion();
        regionList.setOnItemClickListener(this);
        return view;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The extra info row holds no region and cannot be toggled.
        if(position >= regionAdapter.regions.size()){
            return;
        }
        RegionHtmlViewHolder viewHolder = (RegionHtmlViewHolder)view.getTag();
        // The current region is shown but cannot be toggled.
        if(viewHolder.region == currentRegion){
            return;
        }
        if(selectedRegions.contains(viewHolder.region)){
            selectedRegions.remove(viewHolder.region);
        }else{
            // With [A, B] selected, tapping C removes A and leaves [B, C].
            if(selectedRegions.size()==2){
               selectedRegions.remove(0);
            }
            selectedRegions.add(viewHolder.region);
        }
        // Reaching two regions hides the hint and shows the confirm button.
        if(selectedRegions.size()==2){
            chooseInfo.setVisibility(View.INVISIBLE);
            confirmButton.setVisibility(View.VISIBLE);
        }
        // Redraws the list so each row binds its mark again from selectedRegions.
        regionAdapter.notifyDataSetChanged();
    }


    @Override
    public void onResume(){
        super.onResume();
        // Replaces the local selection with the stored one, so taps not confirmed before a pause
        // are dropped.
        selectedRegions.clear();
        selectedRegions.addAll(BaseApp.getInstance().getSelectedRegions());
        // Builds a new adapter on each resume so the rows match the regions available now.
        regionAdapter = new RegionHtmlAdapter(BaseApp.getInstance().getAvailableRegions());
        regionList.setAdapter(regionAdapter);
    }

    @Override
    public boolean isCloseable(){
        // With no region selected, back does not close the fragment: it opens region selection,
        // shows the overlay, and returns true to mark the press as handled.
        if(!BaseApp.getInstance().isRegionSelected()){
            getMainActivity().showRegionSelection();
            getMainActivity().setOverlayVisible(true);
            return true;
        }
        return false;
    }


    class RegionHtmlAdapter extends BaseAdapter{

        protected List<BookmarkItem> regions;

        public RegionHtmlAdapter(List<BookmarkItem> regions){
            this.regions = regions;
        }

        @Override
        public int getCount() {
            // Three regions give 3 rows when navigation is allowed and 4 when it is not, the
            // fourth being the info row.
            return isNavigationAllowed()?regions.size():regions.size()+1;
        }

        @Override
        public Object getItem(int position) {
            return regions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if(view==null){
                view = LayoutInflater.from(getMainActivity()).inflate(R.layout.region_html_list_item,parent,false);
                RegionHtmlViewHolder viewHolder = new RegionHtmlViewHolder(view);
                view.setTag(viewHolder);
            }
            RegionHtmlViewHolder viewHolder = (RegionHtmlViewHolder)view.getTag();
            // Positions past the end of the region list show the info row.
            if(position<regions.size()) {
                viewHolder.bindRegion(regions.get(position));
            }else{
                viewHolder.showInfoRow();
            }
            return view;
        }
    }


    class RegionHtmlViewHolder implements View.OnClickListener{


        protected View itemView;
        protected BookmarkItem region;
        protected View pdfMark;
        protected ImageView selectedMark;
        protected TextView nameText;
        protected View mainContainer;
        protected View infoContainer;
        protected TextView infoLink;

        public RegionHtmlViewHolder(View v){
            itemView = v;
            nameText = (TextView)v.findViewById(R.id.regionNameText);
            selectedMark = (ImageView)v.findViewById(R.id.regionSelectedMark);
            pdfMark = v.findViewById(R.id.regionSelectedPdfMark);
            infoContainer = v.findViewById(R.id.regionItemInfoContainer);
            mainContainer = v.findViewById(R.id.regionItemMainContainer);


            // Every row looks up and listens to its own info link, but the link is shown only in
            // the info row.
            infoLink = (TextView) v.findViewById(R.id.regionalsHtmlInfo2);
            infoLink.setOnClickListener(this);
        }


        public void showInfoRow(){
            // Both containers are set in both methods because a recycled view can move between a
            // region row and the info row.
            mainContainer.setVisibility(View.GONE);
            infoContainer.setVisibility(View.VISIBLE);
        }

        public void bindRegion(BookmarkItem region){
            mainContainer.setVisibility(View.VISIBLE);
            infoContainer.setVisibility(View.GONE);

            this.region = region;
            String name = BaseApp.getInstance().getRegionName(region);
            nameText.setText(name);
            // There are three states: the current region gets the disabled background and PDF mark
            // with no check; a picked region gets the checked icon; any other region gets the
            // unchecked icon. The current region is matched by identity, while the picked check
            // uses the list's contains.
            if(region == currentRegion){
                selectedMark.setVisibility(View.INVISIBLE);
                pdfMark.setVisibility(View.VISIBLE);

                nameText.setTextColor(getMainActivity().getResources().getColor(
                        R.color.black));
                itemView.setBackground(getMainActivity().getResources().getDrawable(
                        R.drawable.list_html_item_bg_disabled));
            }else if(selectedRegions.contains(region)){
                selectedMark.setVisibility(View.VISIBLE);
                selectedMark.setImageDrawable(getResources().getDrawable(R.drawable.icon_checked_grey));
                pdfMark.setVisibility(View.INVISIBLE);

                nameText.setTextColor(getMainActivity().getResources().getColor(
                        R.color.list_html_item_text));
                itemView.setBackground(getMainActivity().getResources().getDrawable(
                        R.drawable.list_html_item_bg_selected));
            }else {
                selectedMark.setVisibility(View.VISIBLE);
                selectedMark.setImageDrawable(getResources().getDrawable(R.drawable.icon_check_grey));
                pdfMark.setVisibility(View.INVISIBLE);

                nameText.setTextColor(getMainActivity().getResources().getColor(
                        R.color.list_html_item_text));
                itemView.setBackground(getMainActivity().getResources().getDrawable(
                        R.drawable.list_html_item_bg));
            }
        }


        @Override
        public void onClick(View v) {
            // Opens the same feedback mail as the fragment's own info view.
            if(v==infoLink){
                getMainActivity().sendFeedbackMail(R.string.app_name,R.string.feedbackMailSubject,R.string.feedbackMailBodyTemplate);
            }
        }
    }

}
