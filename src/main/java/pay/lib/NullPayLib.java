/*
 * PayLib with no store behind it, installed by PayLib.initNull. Every operation does nothing and
 * reports failure or null.
 */
package pay.lib;

import android.app.Activity;
import android.content.Context;

import com.obnomex.p4p.catalog.PurchaseRecord;

import java.util.List;

class NullPayLib extends PayLib {
    protected NullPayLib(Context context) {
        super(context);
    }

    @Override
    public boolean restorePurchases(List<PurchaseRecord> cached) {
        return false;
    }

    /**
     * Never calls the callback, so a flow like BuyHandler's stops after requesting products.
     */
    @Override
    public void requestProducts(ProductsCallback callback, List<String> skus, String localeIid) {

    }

    @Override
    public String startPurchase(Activity caller, PurchaseCallback callback, Product2 product, Object payload) {
        return null;
    }

    @Override
    public boolean startLogin(PurchaseListener listener, Object payload) {
        return false;
    }

    @Override
    public void release() {

    }
}
