/*
 * Value object for a store product, holding its type, two SKU forms, price and display fields.
 * Each object starts with either the app SKU or the store SKU and derives the other through the
 * shared static SkuMapper, caching the result once a mapper exists. Prices come either from
 * parsePrice on a store price string or from setPrice with explicit parts.
 */
package pay.lib;

import com.obnomex.util.CurrencyParser;

public class Product2 {
	public static enum ProductType {
		CONSUMABLE, ENTITLED, SUBSCRIPTION
	}

	static SkuMapper skuMapper;
	protected ProductType type;
	protected String sku, storeSku;

	protected String displayPrice = "--";
	protected double priceValue;
	protected String currency;

	protected String category;

	protected String priceText;
	protected String description;
	protected String subtitle;
	
	protected boolean selected = false;

	protected String tag, imageUrl;

	protected Object payload;

	/**
	 * isSku picks which form is given. The other form stays null until getSku or getStoreSku
	 * derives it.
	 */
	public Product2(String sku, ProductType type, boolean isSku) {
		if (isSku)
      this.sku = sku;
		else 
      this.storeSku = sku;
		this.type = type;
	}

	public String getPriceText() {
		return priceText;
	}

	public String getDescription() {
		return description;
	}

	public ProductType getType() {
		return type;
	}

	public String getStoreSku() {
    // With SkuMapping {"Gold":"PREMIUM_1"}, new Product2("Gold", type, true).getStoreSku() returns
    // "premium_1".
    if (storeSku == null) {
      if (skuMapper != null) {
        // Calls toStore, the sku-to-store direction, on the sku, and caches the result so later
        // mapper changes are ignored.
        return this.storeSku = skuMapper.toStore(sku);
      }
      // Without a mapper nothing is cached, so a mapper set later still applies.
      return sku;
    }
		return storeSku;
	}

	public Object getPayload() {
		return payload;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}

	public String getDisplayPrice() {
		return displayPrice;
	}

	public double getPriceValue() {
		return priceValue;
	}

	public String getSku() {
    if (sku == null){
      if (skuMapper != null){
        // Calls toSku, the store-to-sku direction, on the store sku, and caches it.
        return sku = skuMapper.toSku(storeSku);
      }
      // As in getStoreSku, nothing is cached here, so a later mapper still applies.
      return storeSku;
    }
		return sku;
	}
	
	public String getSubtitle(){
	  return subtitle;
  }

	/**
	 * Only switches between ENTITLED and CONSUMABLE. SUBSCRIPTION, and any type already in the
	 * requested state, stay as they are.
	 */
	public void toggleConsumable(boolean enable) {
		if (enable) {
			if (type != ProductType.ENTITLED) {
				return;
			}

			type = ProductType.CONSUMABLE;
		} else {
			if (type != ProductType.CONSUMABLE) {
				return;
			}

			type = ProductType.ENTITLED;
		}
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setPayload(Object payload) {
		this.payload = payload;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void parsePrice(String price) {
		// The raw string is always kept for display. The value, symbol and code change only when
		// parsing succeeds; otherwise the previous ones remain (0.0 and null at first).
		displayPrice = price;
		CurrencyParser.PriceInfo priceInfo = CurrencyParser.parsePrice(price);
		if (priceInfo != null) {
			this.priceValue = priceInfo.amount;
			this.currency = priceInfo.symbol;
			this.priceText = priceInfo.currencyCode;
		}
	}

	public void setPrice(String displayPrice, String priceSymbol, double amount) {
		this.displayPrice = displayPrice;
		// Unlike parsePrice, the same symbol fills both priceText and currency.
		this.priceText = priceSymbol;
		this.currency = priceSymbol;
		this.priceValue = amount;
	}
	
	public void setCategory(String category) {
		this.category = category;
	}
	
	public void setSubtitle(String subtitle){
	  this.subtitle = subtitle;
  }

}
