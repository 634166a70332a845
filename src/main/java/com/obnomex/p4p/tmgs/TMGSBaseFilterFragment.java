/*
 * Base dialog for editing one filter. onCreate reads the filter from the FILTER_OBJ argument and
 * opens an edit state on it, and onDismiss posts the event named in the FILTER_POPUP_CLOSE_EVENT
 * argument. The posted data is the edited filter when the state reports a change and null
 * otherwise, so null means nothing changed. Both arguments must be present, because onCreate and
 * onDismiss read them without checks.
 */
package com.obnomex.p4p.tmgs;

import android.content.DialogInterface;
import android.os.Bundle;

import com.obnomex.events.EventPoster;
import com.obnomex.uilib.PositionableDialogFragment;

import p4p.res.R;

public class TMGSBaseFilterFragment extends PositionableDialogFragment {
    protected TMGSFilter filter;
    protected TMGSFilter.FilterState filterState;

    @Override
    public final boolean isKeepOpen() {
        return this.getResources().getBoolean(R.bool.tmgs_smartphone_layout);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.filter = (TMGSFilter)this.getArguments().getParcelable("FILTER_OBJ");
        this.filterState = this.filter.createState();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        TMGSFilter resultFilter;
        if (this.filterState.isChanged()) {
            resultFilter = this.filterState.getFilter();
        } else {
            resultFilter = null;
        }

        EventPoster.post(this.getArguments().getString("FILTER_POPUP_CLOSE_EVENT"), resultFilter);
    }
}
