/*
 * Base for the app's content fragments. It supplies defaults for the header icon and title that
 * subclasses override. On each resume it builds the header once and asks MainActivity to update
 * its navigation bar for this fragment.
 */
package com.obnomex.baseapp;

import android.content.res.Configuration;

import com.obnomex.baseapp.news.HeaderHolder;
import com.obnomex.p4p.P4PFragment;

public abstract class BaseFragment extends P4PFragment {
    private HeaderHolder headerHelper = null;


    public int getIconResId() {
        return -1;
    }


    public String getHeaderTitle() {
        return null;
    }


    public boolean isTitleShown() {
        return false;
    }

    /**
     * In this base, full access and purchase state depend only on device type: tablets get full
     * access, and phones count as purchased.
     */
    public boolean hasFullAccess() {
        return BaseApp.getInstance().isTablet();
    }


    public boolean isPurchased() {
        return BaseApp.getInstance().isPhone();
    }


    /**
     * Casts without checking, so call it only while hosted by MainActivity.
     */
    public MainActivity getMainActivity() {
        return (MainActivity)getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The header is set once per instance from the title and icon read at the first resume;
        // later changes to them are not reapplied.
        if (this.headerHelper == null) {
            this.headerHelper = new HeaderHolder(this);
            this.headerHelper.setHeader(this.getHeaderTitle(), this.getIconResId());

        }
        getMainActivity().updateNavigationBar(this);



    }

    public boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

}
