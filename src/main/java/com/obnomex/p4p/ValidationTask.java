/*
 * Runs a subscription check off the UI thread and reports its start and result to an optional
 * listener.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.catalog.SubscriptionCheck;

public class ValidationTask extends CompatAsyncTask<Void, Void, SubscriptionCheck.CheckResult> {
	
	public interface ValidationListener {
		void onValidationStart(SubscriptionCheck target);
		void onValidated(SubscriptionCheck.CheckResult result, SubscriptionCheck target);
	}

	private SubscriptionCheck target = null;
	private ValidationListener listener = null;

	public ValidationTask(SubscriptionCheck target, ValidationListener callback) {
		this.target = target;
		this.listener = callback;
	}

	/**
	 * A null target yields INVALID, and the listener still receives that result together with the
	 * null target.
	 */
	@Override
	protected SubscriptionCheck.CheckResult doInBackground(Void... params) {
		// Without a target the result is always invalid
		if (target != null)
			return target.validate();
		else
			return SubscriptionCheck.CheckResult.INVALID;
	}

	@Override
	protected void onPostExecute(SubscriptionCheck.CheckResult result) {
		if (listener != null)
			listener.onValidated(result, target);

		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		if (listener != null)
			listener.onValidationStart(target);
	}
}
