/*
 * Keeps a dialog fragment's window in immersive full-screen mode: hideStatusBar ORs the
 * full-screen flags into the decor view and registers this fragment as the visibility listener.
 * The flags are applied at creation, again on every resume, and again whenever the system changes
 * UI visibility. On dismiss the listener is removed. onResume also copies getTitle() into
 * mTitleTextView when a subclass has set it.
 */
package com.obnomex.baseapp;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import c.h.p.u;

import com.obnomex.p4p.BaseDialogFragment;

import de.rponline.smartphone.R;

public class BaseFullScreenDialogFragment extends BaseDialogFragment  implements
        View.OnSystemUiVisibilityChangeListener {

	// Getter
	///////////////////////////////////////////////////////////////////////////

	public MainActivity getMainActivity() {
		// Returns null under any other host activity, so callers must check.
		if (getActivity() instanceof MainActivity)
			return (MainActivity) getActivity();
		else
			return null;
	}

	// Theme
	// ///////////////////////////////////////////////////////

	@Override
	public int getTheme() {
		return R.style.AppTheme_ModalDialog;
	}

	// Title
	//////////////////////////////////////////////////////////////////////////

	protected String getTitle() {
		// Default of null; subclasses override this to supply the text onResume writes into
		// mTitleTextView.
		return null;
	}

	// Fullscreen
	//////////////////////////////////////////////////////////

	@SuppressLint("InlinedApi")
	protected void hideStatusBar(Dialog dlg) {
		if (dlg != null) {
			// Hide status bar
			if (dlg.getWindow() != null
					&& dlg.getWindow().getDecorView() != null) {

				// ORing into the current flags keeps any flags already set on the decor view.
				int visibility = dlg.getWindow().getDecorView()
						.getSystemUiVisibility();

				visibility = visibility | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

				dlg.getWindow().getDecorView()
						.setSystemUiVisibility(visibility);

				// Without this listener the status bar would stay visible once the system showed
				// it.
				dlg.getWindow().getDecorView()
						.setOnSystemUiVisibilityChangeListener(this);

			}
		}
	}

	/**
	 * Empty hook, run on each onResume.
	 */
	protected void updateBackButton() {
	}

	/**
	 * Stays null unless a subclass assigns it, and onResume then skips the title.
	 */
	protected TextView mTitleTextView;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		hideStatusBar(dlg);
		return dlg;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		Dialog dlg = null;

		if (dialog instanceof Dialog)
			dlg = (Dialog) dialog;

		// Falls back to the fragment's own dialog when the callback's argument isn't a Dialog.
		if (dlg == null)
			dlg = getDialog();

		if (dlg != null) {
			if (dlg.getWindow() != null
					&& dlg.getWindow().getDecorView() != null) {
				// Detaches this fragment so later visibility changes stop calling into it.
				dlg.getWindow().getDecorView()
						.setOnSystemUiVisibilityChangeListener(null);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mTitleTextView != null)
			mTitleTextView.setText(getTitle());
		updateBackButton();
		hideStatusBar(getDialog());
	}

	@Override
	public void onSystemUiVisibilityChange(int visibility) {
		// Reapplies only while attached and not being removed, so a closing dialog isn't forced
		// back into full screen.
		if (isAdded() && !isRemoving())
			hideStatusBar(getDialog());
	}

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        u.J(view);
    }
}
