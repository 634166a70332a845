/*
 * Shows a resizable dialog listing regions, using the subscribed groups in HTML mode and the
 * regular groups otherwise. A mark sits beside the region that was selected when the dialog was
 * created. Tapping a row saves that row's region as the selected one, posts "ev_region_selected"
 * with it and closes the dialog.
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

import de.rponline.smartphone.R;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.catalog.ProductGroup;

import java.util.List;

public class RegionPickerFragment extends ResizableDialogFragment implements AdapterView.OnItemClickListener {

    ListView regionsList;
    ProductGroup initialRegion;
    ProductGroup selectedRegion;

    /**
     * Saves the region first, then posts the event carrying the same region object.
     */
    protected void applySelectedRegion() {
        BaseApp.getInstance().saveSelectedRegion( selectedRegion );

        EventPoster.post("ev_region_selected", selectedRegion);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Captured once in onCreate. The mark follows this value, not taps, and each tap closes
        // the dialog anyway.
        initialRegion = BaseApp.getInstance().getSelectedGroup();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.regionals_fragment, container, false);

        regionsList = (ListView)view.findViewById(R.id.regionalsPopupList);

        // The list source is chosen once, when the view is created, from the HTML mode at that
        // moment.
        List<ProductGroup> items = BaseApp.getInstance().isHtmlMode() ? BaseApp.getInstance().getSubscribedGroups() : BaseApp.getInstance().getRegularGroups();

        regionsList.setAdapter( new RegionAdapter(items) );
        regionsList.setOnItemClickListener(this);

        return view;
    }

    class RegionAdapter extends  BaseAdapter {

        List<ProductGroup> regions;

        public RegionAdapter(List<ProductGroup> regions) {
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

            // A reused row keeps its holder in the tag, so the view lookups run only on the first
            // inflation.
            if (convertView == null) {
                convertView = LayoutInflater.from(getMainActivity()).inflate(R.layout.region_list_item, parent, false);
                convertView.setTag( new RegionViewHolder(convertView) );
            }
            RegionViewHolder holder = (RegionViewHolder)convertView.getTag();
            holder.bind(regions.get( position ));
            return convertView;
        }

    }

    class RegionViewHolder {
        TextView nameText;
        View selectedMark;
        ProductGroup region;

        public RegionViewHolder(View itemView) {
            nameText = (TextView)itemView.findViewById(R.id.regionNameText);
            selectedMark = itemView.findViewById(R.id.regionSelectedMark);
        }

        /**
         * Stores the region so a tap can read it back through the row's tag. An identity
         * comparison with initialRegion decides whether the mark shows.
         */
        public void bind(ProductGroup region) {
            this.region = region;

            nameText.setText( BaseApp.getInstance().getGroupTitle(region) );

            selectedMark.setVisibility( region == initialRegion ? View.VISIBLE : View.INVISIBLE );
        }
    }

    /**
     * The region comes from the tapped row's holder rather than from the adapter position.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RegionViewHolder holder = (RegionViewHolder)view.getTag();

        selectedRegion = holder.region;
        applySelectedRegion();

        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Drops any checked-item state the ListView holds each time the dialog resumes. The mark
        // on each row depends only on bind.
        regionsList.clearChoices();
    }
}
