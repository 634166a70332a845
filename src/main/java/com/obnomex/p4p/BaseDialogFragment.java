/*
 * Gives fragment screens shared helpers: access to the host activity, keyboard hiding, a
 * resumed-and-not-removing check for UI events, and null-tolerant shortcuts for view visibility
 * and dismiss buttons.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obnomex.p4p.compat.FragmentActivityBase;

public class BaseDialogFragment extends FragmentActivityBase {
	public void runOnUiThread(Runnable r) {
		getActivity().runOnUiThread(r);
	}
	
	/**
	 * Casts the host activity, so a host that is not a P4PActivity throws ClassCastException.
	 */
	public P4PActivity getP4PActivity() {
		return (P4PActivity)getActivity();
	}

	private View.OnClickListener mDismissFragmentOnClickHandler = new View.OnClickListener() { //关闭当前FragmentDialog
		
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};

	/**
	 * Any exception is swallowed, leaving the keyboard as it was.
	 */
	public void hideKeyboard(View target) {
		try {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(target.getApplicationWindowToken(), 0);
		} catch (Throwable t) {}		
	}
	
	public boolean canHandleUIEvent() {
		return (isResumed() && !isRemoving());
	}
	
	/**
	 * The three visibility helpers return false and change nothing when the id is not found under
	 * rootView; they return true after setting the state.
	 */
	public final boolean viewGONE(View rootView, int resourceId) {
		View view = rootView.findViewById(resourceId);
		if (view == null)
			return false;
		
		view.setVisibility(View.GONE);
		return true;
	}

	public final boolean viewINVISIBLE(View rootView, int resourceId) {
		View view = rootView.findViewById(resourceId);
		if (view == null)
			return false;
		
		view.setVisibility(View.INVISIBLE);
		return true;
	}

	public final boolean viewVISIBLE(View rootView, int resourceId) {
		View view = rootView.findViewById(resourceId);
		if (view == null)
			return false;

		view.setVisibility(View.VISIBLE);
		return true;
	}
	
	/**
	 * A missing view makes findViewById return null; the resulting exception is caught, so the
	 * call silently does nothing.
	 */
	public void addDismissBtn(View rootView, int id) { //关闭当前FragmentDialog
		try {
			rootView.findViewById(id).setOnClickListener(mDismissFragmentOnClickHandler);
		} catch (Throwable t) {}
	}
}
