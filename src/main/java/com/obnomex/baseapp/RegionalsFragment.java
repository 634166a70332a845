/*
 * Dialog that lists regions for a single choice and marks the current one. The list holds the
 * available regions, or a fallback list when none are available. Tapping a row stores that region
 * in BaseApp, publishes "ev_region_selected" with it and closes the dialog. currentRegion is read
 * once in onCreate, so the mark shows the region as it was when the dialog was created.
 */
package com.obnomex.baseapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.model.BookmarkItem;

import de.rponline.smartphone.R;

import java.util.List;

public class RegionalsFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener {


    ListView regionList;
    BookmarkItem currentRegion;
    /**
     * Holds the tapped region between onItemClick and saveSelectedRegion.
     */
    BookmarkItem selectedRegion;


    @Override
    public void onCreate(Bundle savedState){
        super.onCreate(savedState);
        currentRegion = BaseApp.getInstance().getCurrentRegion();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.regionals_fragment, container, false);

        regionList = (ListView) view.findViewById(R.id.regionalsPopupList);
        RegionAdapter adapter = new RegionAdapter(BaseApp.getInstance().isRegionsAvailable() ? BaseApp.getInstance().getAvailableRegions() : BaseApp.getInstance().getFallbackRegions());
        regionList.setAdapter(adapter);

        regionList.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getView tags every row with a RegionViewHolder that keeps the region last bound to it,
        // so the tap maps back to a region without using the position.
        RegionViewHolder viewHolder = (RegionViewHolder)view.getTag();

        selectedRegion = viewHolder.region;

        // Saves before dismissing, so the event is published while the dialog is still attached.
        saveSelectedRegion();
        dismiss();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Clears any checked state the list kept from before.
        regionList.clearChoices();
    }

    /**
     * Sets the region before publishing, so subscribers that read BaseApp already see it.
     */
    protected void saveSelectedRegion(){
        BaseApp.getInstance().setSelectedRegion(selectedRegion);
        EventBus.publish("ev_region_selected",selectedRegion);
    }

    class RegionAdapter extends BaseAdapter{

        List<BookmarkItem> regions;

        public RegionAdapter(List<BookmarkItem> regions){
            this.regions = regions;
        }

        @Override
        public int getCount() {
            return regions.size();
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
            // Rows are recycled: a holder is made only for a new view, and recycled views keep
            // theirs and are bound again below.
            if(view==null){
                view = LayoutInflater.from(getMainActivity()).inflate(R.layout.region_list_item,parent,false);
                RegionViewHolder viewHolder = new RegionViewHolder(view);
                view.setTag(viewHolder);
            }
            RegionViewHolder viewHolder = (RegionViewHolder)view.getTag();
            viewHolder.bindRegion(regions.get(position));
            return view;
        }
    }

    class RegionViewHolder{
        BookmarkItem region;

        TextView nameText;
        View selectedMark;

        public RegionViewHolder(View v){
            nameText = (TextView)v.findViewById(R.id.regionNameText);
            selectedMark = v.findViewById(R.id.regionSelectedMark);
        }

        public void bindRegion(BookmarkItem region){
            this.region = region;
            String name = BaseApp.getInstance().getRegionName(region);
            nameText.setText(name);

            // Compares by identity, so only the same BookmarkItem object as currentRegion gets the
            // mark.
            if (region == currentRegion) {
                selectedMark.setVisibility(View.VISIBLE);
            } else {
                selectedMark.setVisibility(View.INVISIBLE);
            }
        }
    }

}
