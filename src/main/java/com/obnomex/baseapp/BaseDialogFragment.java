/*
 * Base dialog fragment that keeps its window in immersive full-screen mode. The flags are applied
 * when the dialog is created and on each resume, and reapplied whenever the system changes UI
 * visibility, until dismissal removes the listener. Subclasses can supply a title, written into
 * mTitleTextView on resume, and act in updateBackButton.
 */
package com.obnomex.baseapp;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import de.rponline.smartphone.R;

public class BaseDialogFragment extends com.obnomex.p4p.BaseDialogFragment implements View.OnSystemUiVisibilityChangeListener {
    protected TextView mTitleTextView;

    /**
     * Returns null rather than throwing when hosted by another activity or when detached.
     */
    public MainActivity getMainActivity() {
        if (getActivity() instanceof MainActivity) {
            return (MainActivity) getActivity();
        } else {
            return null;
        }
    }

    @Override
    public int getTheme() {
        return R.style.AppTheme_ModalDialog;
    }

    protected String getTitle() {
        return null;
    }

    protected void updateBackButton() {
    }

    /**
     * ORs the layout-stable, layout-fullscreen, fullscreen and sticky-immersive flags into the
     * current ones, so flags already set are kept. It then registers this fragment to hear when
     * the system changes them.
     */
    protected void hideStatusBar(Dialog dlg) {
        if (dlg != null && dlg.getWindow() != null && dlg.getWindow().getDecorView() != null) {
            int currentFlags = dlg.getWindow().getDecorView().getSystemUiVisibility();
            int flags = currentFlags;
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

            dlg.getWindow().getDecorView().setSystemUiVisibility(flags);
            dlg.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dlg = super.onCreateDialog(savedInstanceState);
        hideStatusBar(dlg);
        return dlg;
    }

    /**
     * Falls back to getDialog when the interface is not a Dialog, then drops the visibility
     * listener so a dismissed dialog stops triggering hideStatusBar.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Dialog dlg = null;
        if (dialog instanceof Dialog) {
            dlg = (Dialog)dialog;
        } else {
            dlg = getDialog();
        }
        if (dlg != null && dlg.getWindow() != null && dlg.getWindow().getDecorView() != null) {
            dlg.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mTitleTextView != null) {
            mTitleTextView.setText(getTitle());
        }
        updateBackButton();
        hideStatusBar(getDialog());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewCompat.requestApplyInsets(view);
    }

    /**
     * Reapplies the flags after the system shows the bars, but not while the fragment is detached
     * or being removed.
     */
    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        if (isAdded() && !isRemoving()) {
            hideStatusBar(getDialog());
        }
    }
}
