/*
 * Fragment base that hands issue update results to its host activity, cast to P4PActivity, and can
 * hide the soft keyboard.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obnomex.p4p.catalog.Issue;
import com.obnomex.p4p.compat.FragmentBase;

public class P4PFragment extends FragmentBase {

	protected void notifySuccess(Issue issue, Object result) {
		getP4PActivity().openIssueUpdate(issue, result);
	}

	protected void applyUpdate(Issue issue, Object result) {
		getP4PActivity().applyIssueUpdate(issue, result);
	}

	protected boolean handleResult(Issue issue, Object result) {
		return getP4PActivity().showIssueUpdatePopup(this, issue, result);
	}

	public P4PActivity getP4PActivity() {
		// Throws ClassCastException when the host is another kind of Activity; gives null when
		// detached.
		return (P4PActivity) getActivity();
	}

	public void hideKeyboard(View root) {
		// Any failure, such as no attached activity, is ignored.
		try {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(root.getApplicationWindowToken(), 0);
		} catch (Throwable t) {
			// ignore
		}
	}
}
