// Stand-in for the Google Play billing backend of PayLib (Play billing is not available to this build).
// It answers as a store with nothing paid (stubs.billing.UnpaidStore): it lists the products asked
// for, unbought, and purchases fail; only a test's own call to setPurchase makes one product bought.
package billing.google;

import android.content.Context;

import stubs.billing.UnpaidStore;

public class GoogleBillingPayLib extends UnpaidStore {

	public GoogleBillingPayLib(Context context, String publicKey) {
		super(context);
	}
}
