// The shared body of the two store stand-ins (billing.google.GoogleBillingPayLib, app.billing.amazon.AmazonBilling).
// It answers every call as a store with nothing paid: it lists each requested product on sale, not
// bought; purchases fail, nothing entitled. Only a test's own call to setPurchase makes one product bought.
package stubs.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obnomex.p4p.catalog.PurchaseRecord;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pay.lib.PayLib;
import pay.lib.Product2;

public abstract class UnpaidStore extends PayLib {
	private final Set<String> purchased = new HashSet<>();
	private final Handler main = new Handler(Looper.getMainLooper());

	protected UnpaidStore(Context context) {
		super(context);
	}

	/** For tests only: the store reports this sku as bought from now on. */
	public synchronized void setPurchase(String sku) {
		purchased.add(stripSuffix(sku));
	}

	private synchronized boolean isBought(String sku) {
		return sku != null && purchased.contains(stripSuffix(sku));
	}

	@Override
	public boolean restorePurchases(List<PurchaseRecord> cached) {
		return false;
	}

	@Override
	public void requestProducts(final ProductsCallback callback, List<String> baseSkus, String localeIid) {
		final List<Product2> products = new ArrayList<>();
		if (baseSkus != null) {
			for (String sku : baseSkus) {
				products.add(new Product2(resolveSku(sku), Product2.ProductType.ENTITLED, true));
			}
		}
		main.post(new Runnable() {
			@Override
			public void run() {
				callback.onProductsLoaded(products);
			}
		});
	}

	@Override
	public String startPurchase(Activity caller, final PurchaseCallback callback, final Product2 product,
			final Object payload) {
		final String sku = product.getSku();
		final boolean bought = isBought(sku);
		main.post(new Runnable() {
			@Override
			public void run() {
				callback.onPurchaseResult(sku, product, bought, payload);
			}
		});
		return bought ? sku : null;
	}

	@Override
	public boolean startLogin(final PurchaseListener callback, Object payload) {
		main.post(new Runnable() {
			@Override
			public void run() {
				callback.onSetupResult(false, 0);
			}
		});
		return false;
	}

	@Override
	protected boolean checkEntitlement(String sku) {
		return isBought(sku);
	}

	@Override
	public void release() {
		main.removeCallbacksAndMessages(null);
	}
}
