// Stand-in for the Amazon in-app purchasing backend of PayLib (the Amazon store SDK is not available to this build).
// It answers as a store with nothing paid (stubs.billing.UnpaidStore): it lists the products asked
// for, unbought, and purchases fail; only a test's own call to setPurchase makes one product bought.
package app.billing.amazon;

import android.content.Context;

import stubs.billing.UnpaidStore;

public class AmazonBilling extends UnpaidStore {

	public AmazonBilling(Context context, boolean enabled) {
		super(context);
		this.enabled = enabled;
	}
}
