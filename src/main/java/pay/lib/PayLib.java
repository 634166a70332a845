/*
 * Abstract billing facade with one process-wide instance. Each init method releases any existing
 * instance and installs an Amazon, Google or no-op implementation; if construction throws, it
 * returns false and leaves no instance. Callers then use getInstance for product requests,
 * purchases and logins, and results arrive through the callback interfaces. The SKU mapper lives
 * in a static field of Product2, so setting it affects every product. loadConfig supplies JSON
 * extras that set the suffix pattern and the per-SKU suffixes used by stripSuffix and resolveSku.
 */
package pay.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obnomex.p4p.catalog.PurchaseRecord;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import app.billing.amazon.AmazonBilling;
import billing.google.GoogleBillingPayLib;

public abstract class PayLib {
	public interface ProductsCallback {
		void onProductsLoaded(List<Product2> products);
	}

	public interface PurchaseCallback {
		void onPurchaseResult(String sku, Product2 product, boolean success, Object payload);
	}

	public interface PurchaseListener {
		void onCancelled();

		void onSetupResult(boolean success, int code);

		void onPurchased(String sku, String signedJson, Object payload, String accessToken, String paymentTypeCode, String paymentTypeText);

		void onSubscribed(String sku, String orderId, Object payload, String accessToken, Date startDate, Date expireDate, String paymentTypeCode, String paymentTypeText);
	}

	private static PayLib instance;
	protected Context context;
	protected JSONObject extras;
	protected boolean enabled = true;
	protected String suffixPattern = "\\.v[0-9]{1,3}\\b";

	public static boolean isEntitled(String sku) {
		// Returns false when no instance is installed, and the base checkEntitlement always
		// returns false.
		return instance != null && instance.checkEntitlement(sku);
	}
	
	public static PayLib getInstance() {
		return instance;
	}

  public static SkuMapper getSkuMapper(){
    return Product2.skuMapper;
  }

	public static boolean init(Context context, boolean enabled) {
	  return initWithMapper(context, enabled, null);
  }

  public static boolean initWithMapper(Context context, boolean enabled, SkuMapper skuMapper) {
    // Set before the instance is replaced. A null mapper leaves SKUs unmapped.
    Product2.skuMapper = skuMapper;
    if (instance != null) {
			instance.release();
			instance = null;
		}
		try {
			instance = new AmazonBilling(context, enabled);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	public static boolean initWithKey(Context context, String privateKey, boolean enabled) {
		return initWithKeyAndMapper(context, privateKey, enabled, null);
	}
	
	public static boolean initWithKeyAndMapper(Context context, String privateKey, boolean enabled, SkuMapper skuMapper) {
    Product2.skuMapper = skuMapper;
		if (instance != null) {
			instance.release();
			instance = null;
		}
		try {
			instance = new GoogleBillingPayLib(context, privateKey);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Unlike the other init methods, leaves the current SKU mapper as it is.
	 */
	public static boolean initNull(Context context) {
		if (instance != null) {
			instance.release();
			instance = null;
		}
		try {
			instance = new NullPayLib(context);
			return true;
		} catch (Throwable t) {
			return false;
		}
	}
  
  public static void setSkuMapping(String skuMappingJsonStr){
    try {
      Product2.skuMapper = new SkuMapping(skuMappingJsonStr);
    } catch (Throwable t) {
      Log.e("PayLib", "setDictionarySkuMapping failed on skuMappingJsonStr: "+skuMappingJsonStr, t);
      // On invalid JSON the mapper is cleared rather than kept.
      Product2.skuMapper = null;
    }
  }

	public static boolean loadConfig(String jsonExtras) {
		// Returns false when there is no instance or the JSON is null; otherwise returns the
		// result of parseConfig.
		return instance != null && jsonExtras != null ? instance.parseConfig(jsonExtras) : false;
	}
	
	protected PayLib(Context context) {
		this.context = context;
	}

	public abstract boolean restorePurchases(List<PurchaseRecord> cached);

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public boolean hasConfigKey(String key) {
		return extras != null ? extras.has(key) : false;
	}

	public abstract void requestProducts(ProductsCallback callback, List<String> baseSkus, String localeIid);

	public abstract String startPurchase(Activity caller, PurchaseCallback callback, Product2 product, Object payload);

	public abstract boolean startLogin(PurchaseListener callback, Object payload);

	protected boolean parseConfig(String jsonExtras) {
		try {
			// If the JSON is invalid, this throws before assigning, so the previous extras stay
			// and the method returns false.
			extras = new JSONObject(jsonExtras);
			// The regex key is removed so that the remaining keys are only SKU-to-suffix entries
			// read by resolveSku.
			if (extras.has("suffixesRegEx")) {
				suffixPattern = extras.getString("suffixesRegEx");
				extras.remove("suffixesRegEx");
			}

			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	public synchronized String getAccountUid() {
		return "NULL_ACCOUNT_UID";
	}

	public abstract void release();

	protected String stripSuffix(String sku) {
		// With the default pattern, "book.v12" becomes "book". "book.v1234" stays unchanged
		// because no word boundary follows the third digit. Only the first match is removed.
		return suffixPattern != null ? sku.replaceFirst(suffixPattern, "") : sku;
	}

	// Appends the value configured for this sku in the extras, if there is one.
	protected String resolveSku(String sku) {
		if (extras != null) {
			String suffix = extras.optString(sku, null);
			// For example, extras {"book":".v2"} turn "book" into "book.v2", while SKUs without an
			// entry come back unchanged.
			if (suffix != null) {
				sku = sku + suffix;
			}
		}
		return sku;
	}

	protected boolean checkEntitlement(String sku) {
		return false;
	}
}
