/*
 * Shows a frameless, non-cancelable search-info popup with a close button. When it is dismissed it
 * removes itself from its fragment manager, and each time it resumes it tells the session manager
 * that the info was shown.
 */
package com.obnomex.p4p.tmgs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import com.obnomex.p4p.BaseDialogFragment;

import app.res.R;

public class TMGSSearchInfoDialogFragment extends BaseDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.p4p_tmgs_search_info_popup, container, false);

        addDismissBtn(rootView, R.id.p4p_tmgs_popup_close_btn);

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The back key and outside touches do not close the dialog.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // getFragmentManager() is null once the fragment is detached, and the removal is skipped
        // in that case.
        if(getFragmentManager()!=null){
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            transaction.remove(TMGSSearchInfoDialogFragment.this);

            transaction.commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the session manager is notified each time the popup becomes
        // visible again.
        TMGSManager.getSessionManager().onSearchInfoShown();
    }
}
