package pay.engine;

import com.obnomex.p4p.App;
import com.obnomex.p4p.ClientSettings;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.p4p.catalog.Product2;
import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.p4p.catalog.PurchaseRecord;
import com.obnomex.util.NumberUtil;

import pay.lib.PayLib;
import pay.res.AnalyticsEvents;

import java.util.List;

public class BuyHandler extends UrlHandler implements PayLib.ProductsCallback, PayLib.PurchaseCallback {
  protected int providerId;
  protected String productCode;

  protected Product2 billingProduct;
  protected ProductGroup provider;
  protected Issue purchaseOption;
  protected pay.lib.Product2 product;

  public BuyHandler() {
    super("obnomex://engine/buy/");
  }

  @Override
  public void onPurchaseResult(String sku, pay.lib.Product2 product, boolean success, Object payload) {
    // A failed purchase is dropped without any record or event.
    if (success) {
      try {
        // Expects a PurchaseRecord payload. Any other type throws ClassCastException, which is
        // caught below, so neither handlePurchase nor the analytics event runs.
        final PurchaseRecord purchaseRecord = (PurchaseRecord) payload;
        App.getInstance().handlePurchase(purchaseRecord, product.getSubtitle(), false);
        App.getInstance().getActivity().onWebUrlLoad(AnalyticsEvents.purchaseCompletedLabel, AnalyticsEvents.purchaseCompletedCategory, 0, null);
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public boolean handle(String lowerUrl) {
    try {
      // URL layout: <prefix><providerId>/<productCode>
      String[] split = lowerUrl.substring(urlPrefix.length()).split("/");
      providerId = NumberUtil.parseInt(split[0], 0);
      productCode = split[1];
      provider = App.getInstance().getAppState().getPrefs().findIssueById(providerId);
      billingProduct = provider.getProduct(productCode);
      // Falls back to the group's latest document when no document is tied to the billing product.
      if ((this.purchaseOption = provider.documentForProduct(billingProduct)) == null)
        purchaseOption = provider.getLatestDocument();
      PayLib.getInstance().requestProducts(this, Product2.toSingletonList(billingProduct), ClientSettings.getInstance().getLocale());
      // true only means the product request was sent, not that products or a purchase followed.
      return true;
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return false;
  }

  @Override
  public void onProductsLoaded(List<pay.lib.Product2> products) {
    try {
      // A null or empty list ends the flow silently, and only the first product is used.
      if (products != null && products.size() > 0) {
        product = products.get(0);
        PurchaseRecord purchaseRecord = new PurchaseRecord(billingProduct, purchaseOption, product);
        App.getInstance().startPurchase(App.getInstance().getActivity(), this, billingProduct, product, purchaseRecord);
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }
}
