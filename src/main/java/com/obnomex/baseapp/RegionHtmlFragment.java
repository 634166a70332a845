/*
 * Lets the user pick up to two subscribed regions in addition to the current one, stored as
 * additional PDF groups. onResume loads the saved picks and the subscribed groups into a fresh
 * adapter. onItemClick toggles entries in selectedRegions and redraws the list, and the confirm
 * button saves the picks, posts "ev_regionals_selected" and goes back. The adapter and its view
 * holder read the fragment's currentRegion and selectedRegions to draw each row, and add a
 * trailing info row with a support link when nothing is purchased.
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

import de.rponline.smartphone.R;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.catalog.ProductGroup;

import java.util.ArrayList;
import java.util.List;

public class RegionHtmlFragment extends  BaseFragment implements  View.OnClickListener, AdapterView.OnItemClickListener {


    protected Button confirmButton;
    protected View chooseInfoView;
    protected View info2View;
    protected ListView listView;
    protected ProductGroup currentRegion; //current region: displayed in the list, but not selectable
    /**
     * Kept in tap order, so the first entry is the one dropped when a third region is picked.
     */
    protected List<ProductGroup> selectedRegions = new ArrayList<ProductGroup>(); //regions selected for exchanging to pdf
    protected HtmlRegionAdapter adapter;

    /**
     * The confirm button stays hidden until a region is picked. info2View is looked up and wired
     * only when purchased; otherwise it stays null and no click matches it.
     */
    private void initViews(View view){
        confirmButton = (Button)view.findViewById(R.id.regionalsHtmlConfirmBtn);
        confirmButton.setOnClickListener(this);
        confirmButton.setVisibility(View.INVISIBLE);

        listView = (ListView)view.findViewById(R.id.regionalsHtmlListView);

        chooseInfoView = view.findViewById(R.id.regionalsHtmlChooseInfo);
        chooseInfoView.setVisibility(View.VISIBLE);

        if (isPurchased()){
            info2View = view.findViewById(R.id.regionalsHtmlInfo2);
            info2View.setOnClickListener(this);
        }
    }

    /**
     * While onboarding is unfinished, this switches to fullscreen, shows the privacy dialog and
     * returns true. Otherwise it returns false.
     */
    @Override
    public boolean isTitleShown() {
        if (!BaseApp.getInstance().isBoardingDone()){
            getMainActivity().showFullscreenFragment();
            getMainActivity().showPrivacyDialog(true);

            return true;
        }
        return false;
    }

    /**
     * Handles the confirm button and, when purchased, the info view. Every click that reaches this
     * listener shows the privacy dialog again while onboarding is unfinished.
     */
    @Override
    public void onClick(View view) {
        if (view == confirmButton){
            BaseApp.getInstance().saveAdditionalPdfGroups(selectedRegions);
            EventPoster.post("ev_regionals_selected", null);
            getMainActivity().onBackPressed();
        } else if (view == info2View){
            getMainActivity().sendSupportEmail(R.string.app_name, R.string.feedbackMailSubject, R.string.feedbackMailBodyTemplate);
        }

        if (!BaseApp.getInstance().isBoardingDone()){
            getMainActivity().showPrivacyDialog(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_regions_html, container, false);

        initViews(view);

        // Read each time the view is created. Rows compare against it by identity, so only that
        // exact group object is drawn as fixed and cannot be toggled.
        currentRegion = BaseApp.getInstance().getSelectedGroup();
        listView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // On the trailing info row the holder's region is null or stale, so that row is ignored.
        if (i >= adapter.regions.size()){
            return;
        }
        HtmlRegionViewHolder regionHolder = (HtmlRegionViewHolder)view.getTag();
        ProductGroup group = regionHolder.region;
        // This is a reference comparison, while contains below matches by equals.
        if (group == currentRegion){
            return;
        }

        if (selectedRegions.contains(group)){
            selectedRegions.remove(regionHolder.region);
        } else {
            // Keeps at most two picks. With [A, B] picked, tapping C drops A and gives [B, C];
            // tapping B after that gives [C].
            if (selectedRegions.size() == 2){
                selectedRegions.remove(0);
            }
            selectedRegions.add(regionHolder.region);
        }

        // The confirm button appears once a region is chosen. It is not hidden again if one is
        // later deselected.
        if (selectedRegions.size() > 0){
            chooseInfoView.setVisibility(View.INVISIBLE);
            confirmButton.setVisibility(View.VISIBLE);
        }

        // Rows are redrawn from selectedRegions, so each check mark follows the new selection.
        adapter.notifyDataSetChanged();
    }

    /**
     * Picks made but not confirmed are dropped here. The list is refilled from the saved groups on
     * every resume, and a new adapter is built over the current subscribed groups.
     */
    @Override
    public void onResume() {
        super.onResume();

        selectedRegions.clear();
        selectedRegions.addAll(BaseApp.getInstance().getAdditionalPdfGroups());

        adapter = new HtmlRegionAdapter(BaseApp.getInstance().getSubscribedGroups());
        listView.setAdapter(adapter);
    }

    /**
     * Gives one row per region, plus a final info row when nothing is purchased. For example, 3
     * regions without a purchase give 4 rows, and the last one is drawn by showInfoOnly.
     */
    class HtmlRegionAdapter extends BaseAdapter {

        protected List<ProductGroup> regions;


        public HtmlRegionAdapter(List<ProductGroup> regions){
            this.regions = regions;
        }

        @Override
        public int getCount() {
            return isPurchased() ? regions.size() : regions.size() + 1 ;
        }

        @Override
        public Object getItem(int i) {
            return regions.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled row keeps its holder in the tag, so the child views are looked up only
            // when a row is first inflated.
            if (view == null){
                view = LayoutInflater.from(getMainActivity()).inflate(R.layout.region_html_list_item, viewGroup, false);
                view.setTag( new HtmlRegionViewHolder(view) );
            }
            HtmlRegionViewHolder holder = (HtmlRegionViewHolder)view.getTag();
            if (i < regions.size()){
                holder.bind(regions.get(i));
            } else {
                holder.showInfoOnly();
            }
            return view;
        }
    }

    /**
     * Caches a row's views and the region it shows. onItemClick reads that region back through the
     * row's tag.
     */
    class HtmlRegionViewHolder  implements View.OnClickListener{

        TextView nameText;
        ImageView selectedMark;
        TextView info2Link;
        View infoContainer, mainContainer, pdfMark;
        ProductGroup region;
        View itemView;

        public HtmlRegionViewHolder(View itemView){
            this.itemView = itemView;
            nameText = (TextView)itemView.findViewById(R.id.regionNameText);
            selectedMark = (ImageView)itemView.findViewById(R.id.regionSelectedMark);
            pdfMark = itemView.findViewById(R.id.regionSelectedPdfMark);
            infoContainer = itemView.findViewById(R.id.regionItemInfoContainer);
            mainContainer = itemView.findViewById(R.id.regionItemMainContainer);
            info2Link = (TextView)itemView.findViewById(R.id.regionalsHtmlInfo2);
            // The info link inside the row handles its own taps and opens the support e-mail.
            info2Link.setOnClickListener(this);
        }

        /**
         * Gives the row one of three looks. The current region gets the disabled background and
         * the PDF mark with no check, a picked region gets the checked icon and selected
         * background, and any other region gets the empty check icon. Each branch sets the mark
         * visibility, PDF mark, text color and background, so a recycled row does not keep its
         * previous look.
         */
        public void bind(ProductGroup region) {
           mainContainer.setVisibility(View.VISIBLE);
            infoContainer.setVisibility(View.GONE);
            this.region = region;
            nameText.setText(BaseApp.getInstance().getGroupTitle(region));
            if (region == currentRegion){
                selectedMark.setVisibility(View.INVISIBLE);
                pdfMark.setVisibility(View.VISIBLE);
                nameText.setTextColor(getMainActivity().getResources().getColor(R.color.black));
                itemView.setBackground(getMainActivity().getResources().getDrawable(R.drawable.list_html_item_bg_disabled));
            } else if (selectedRegions.contains(region)){
                selectedMark.setVisibility(View.VISIBLE);
                selectedMark.setImageDrawable(getResources().getDrawable(R.drawable.icon_checked_grey));
                pdfMark.setVisibility(View.INVISIBLE);
                nameText.setTextColor(getMainActivity().getResources().getColor(R.color.list_html_item_text));
                itemView.setBackground(getMainActivity().getResources().getDrawable(R.drawable.list_html_item_bg_selected));
            } else {
                selectedMark.setVisibility(View.VISIBLE);
                selectedMark.setImageDrawable(getResources().getDrawable(R.drawable.icon_check_grey));
                pdfMark.setVisibility(View.INVISIBLE);
                nameText.setTextColor(getMainActivity().getResources().getColor(R.color.list_html_item_text));
                itemView.setBackground(getMainActivity().getResources().getDrawable(R.drawable.list_html_item_bg));
            }
        }

        /**
         * Swaps the region content for the info container. The region field is left as it was.
         */
        public void showInfoOnly(){
            mainContainer.setVisibility(View.GONE);
            infoContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void onClick(View view) {
            if (view == info2Link){
                getMainActivity().sendSupportEmail(R.string.app_name, R.string.feedbackMailSubject, R.string.feedbackMailBodyTemplate);
            }
        }
    }
}
