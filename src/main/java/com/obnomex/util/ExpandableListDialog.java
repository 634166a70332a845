/*
 * Shows a dialog of expandable entries: createAdapter gathers group titles and keys from
 * string-array resources, and each group expands into a single child showing the text that
 * UpdateableTextStore holds for that group's key. Texts are looked up when a child view is bound
 * and kept in the adapter's own cache, so rebinding does not read the store again for keys already
 * loaded.
 */
package com.obnomex.util;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import pay.res.R;

public class ExpandableListDialog
{
    public static void showLanguageDialog(Context context)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        View layout = inflater.inflate(R.layout.dialog_expandable_list, null);
        ExpandableListView expListView = layout.findViewById(R.id.expandable_list);
        ExpandableAdapter adapter = createAdapter(context);
        expListView.setAdapter(adapter);

        // The positive button has no listener; AlertDialog buttons dismiss the dialog by default,
        // so pressing it only closes the dialog.
        new AlertDialog.Builder(context).setView(layout).setPositiveButton(R.string.dialog_positive_button, null).show();

    }

    private static ExpandableAdapter createAdapter(Context context)
    {
        ExpandableAdapter adapter = new ExpandableAdapter(context);
        ArrayList<String> groupTitles = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.list_titles)));
        ArrayList<String> groupKeys = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.list_keys)));
        ArrayList<String> groupTitlesAdditional = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.extra_list_titles)));
        ArrayList<String> groupKeysAdditional = new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(R.array.extra_list_keys)));

        // Extra entries are appended pairwise only while both extra arrays still have an element,
        // so the shorter one sets the count; e.g. three extra titles and two extra keys add two
        // groups. If either extra array is empty nothing is added.
        if (!groupTitlesAdditional.isEmpty() && !groupKeysAdditional.isEmpty())
        {
            for (int i = 0; i < groupTitlesAdditional.size() && i < groupKeysAdditional.size(); i++)
            {
                groupTitles.add(groupTitlesAdditional.get(i));
                groupKeys.add(groupKeysAdditional.get(i));
            }
        }

        adapter.setData(groupTitles, groupKeys);
        return adapter;
    }

    /**
     * Each group has exactly one child: group i shows groupTitles[i] and its child shows the text
     * stored for childKeys[i], so both lists are indexed by group position and the keys must cover
     * every title index.
     */
    static class ExpandableAdapter extends BaseExpandableListAdapter
    {
        ArrayList<String> groupTitles;
        ArrayList<String> childKeys;
        Context context;
        /**
         * Maps a key to its loaded text so that binding a recycled child view again does not
         * reread the store; it lives as long as the adapter.
         */
        Map<String, String> translationCache;

        public ExpandableAdapter(Context c)
        {
            super();
            context = c;
            translationCache = new HashMap<String, String>();
        }

        /**
         * Keeps the given lists themselves, not copies, so later changes to them show through; it
         * must be called before the list view asks for counts or views, since both fields start
         * null.
         */
        public void setData(ArrayList<String> groupTitles, ArrayList<String> childKeys)
        {
            this.groupTitles = groupTitles;
            this.childKeys = childKeys;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
            // childPosition is not used because every group has one child, see getChildrenCount.
            String key = childKeys.get(groupPosition);
            return key;
        }

        /**
         * E.g. group 2, child 0 gives 2 << 32 = 8589934592; positions are non-negative ints, so
         * the OR cannot touch the group bits.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            // group position in the upper 32 bits, child position in the lower ones
            return ((long) groupPosition << 32) | childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {
            // The cast assumes the recycled view came from expandable_list_child, whose root must
            // be a TextView; the same holds for expandable_list_group in getGroupView.
            TextView view = (TextView) convertView;
            if (view == null)
            {
                view = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.expandable_list_child, parent, false);
            }
            String key = childKeys.get(groupPosition);
            String item = translationCache.get(key);
            if (item == null)
            {
                // A miss loads the text through a store built on the application context; a null
                // result is cached too, but get then returns null again, so that key is loaded
                // again on the next bind.
                item = new UpdateableTextStore(parent.getContext().getApplicationContext()).getText(key);
                translationCache.put(key, item);
            }

            view.setText(item);
            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition)
        {
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition)
        {
            return groupTitles.get(groupPosition);
        }

        @Override
        public int getGroupCount()
        {
            return groupTitles.size();
        }

        @Override
        public long getGroupId(int groupPosition)
        {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            TextView view = (TextView) convertView;
            if (view == null)
            {
                view = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.expandable_list_group, parent, false);
            }
            String group = groupTitles.get(groupPosition);
            view.setText(group);
            return view;
        }

        @Override
        public boolean hasStableIds()
        {
            // Ids are derived from positions, which stay stable as long as the lists passed to
            // setData are not reordered.
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            // Children only display text and cannot be selected.
            return false;
        }
    }
}
