/*
 * Represents one purchase as a key string plus fields that are either set while building the key
 * or parsed back from it. A record comes from a product, issue and purchase info, which computes
 * the key, or from a product, issue, order number and sku without a key. It can also come from a
 * stored key through read or tryParse. The product and issue are resolved lazily from the app's
 * preferences and file store when absent. writeTo and read store the token prefix, order number,
 * sku and key in that order. applyPurchase and mergeFrom update the first three of these from a
 * billing purchase or another record.
 */
package com.obnomex.p4p.catalog;

import com.android.billingclient.api.Purchase;
import com.obnomex.p4p.App;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import pay.lib.Product2.ProductType;

/**
 * Record of a purchase. Its key is an '&amp;'-separated list of URL-encoded fields.
 * <p>
 * {@link #equals(Object)} matches records with equal keys or describing the same purchase.
 */
public class PurchaseRecord {
    /**
     * Type codes stored as the fourth key field and compared by isSamePurchase.
     */
    public static int TYPE_TRIAL = 1;
    public static int TYPE_COUPON = 2;
    public static int TYPE_SUBSCRIPTION = 3;
    public static int TYPE_OTHER = 0;

    /**
     * SimpleDateFormat is not thread-safe, so every format and parse call here synchronizes on
     * this shared instance.
     */
    protected static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("ddMMyyyy");

    public Product2 product;
    public Issue account;
    public pay.lib.Product2 purchaseInfo;

    protected String orderId;
    /**
     * NaN marks an unknown price, for which getPriceText returns null.
     */
    protected double price = Double.NaN;
    protected int storeId;
    protected int accountId;
    protected int issueId;
    protected int period;
    protected String productId;
    protected String sku;
    protected String tokenPrefix;

    protected int couponPeriod;
    protected int reserved;
    protected int ownerId;
    /**
     * Holds the issue's group id, not an amount: findAccount looks the group up by it, and
     * isSamePurchase compares it when storeId is negative.
     */
    protected int quantity;
    protected Date purchaseDate;
    protected int type;
    protected String dateText;
    protected int formatVersion;
    protected String purchaseToken;
    protected String signature;
    protected String originalJson;
    protected String orderNumber;

    /**
     * Ampersand-separated fields; equals and hashCode are based on it.
     */
    protected String key;

    /**
     * Builds the key from the product, issue and purchase info plus device and session values,
     * assigning each field as it is appended. The layout is version, reserved, owner, type, date,
     * group id, store, issue id, parent id, period, product id, price, order id, token, session
     * and alt session. Any exception is caught, which leaves key null and keeps the fields set
     * before the failure.
     */
    public PurchaseRecord(Product2 product, Issue account, pay.lib.Product2 purchaseInfo) {
        this.product = product;
        this.account = account;
        this.purchaseInfo = purchaseInfo;

        try {
            StringBuilder sb = new StringBuilder();

            sb.append('1').append('&'); // formatVersion;
            sb.append(reserved = 0).append('&'); // reserved0;

            // The owner is the device's udid, kept as a number so the key parses back.
            sb.append(ownerId = App.getInstance().getStorage().getUdid().hashCode()).append('&');

            // Store subscriptions take precedence; otherwise a flagged product counts as a trial
            // and anything else as other, so TYPE_COUPON is never chosen here.
            type = purchaseInfo.getType() == ProductType.SUBSCRIPTION ? TYPE_SUBSCRIPTION
                    : (product.isFlagged() ? TYPE_TRIAL : TYPE_OTHER);
            sb.append(type).append('&');
            purchaseDate = account.getReleaseDateFull();

            synchronized (DATE_FORMAT) {
                dateText = DATE_FORMAT.format(purchaseDate);
            }

            sb.append(dateText).append('&');
            sb.append(quantity = account.getGroupId()).append('&');
            sb.append(storeId = account.getGroup().getParentId()).append('&');
            sb.append(accountId = account.getId()).append('&');
            sb.append(issueId = account.getEffectiveParentId()).append('&');
            sb.append(period = product.getPeriod()).append('&');
            // Text fields are URL-encoded so an ampersand inside a value cannot split the key;
            // numbers are appended raw.
            sb.append(URLEncoder.encode(productId = product.getProductId(), "utf-8")).append('&');
            sb.append(Double.toString(price = purchaseInfo.getPriceValue())).append('&');
            // The order id slot is filled from the purchase info's price text.
            orderId = purchaseInfo.getPriceText();
            sb.append(orderId == null ? "" : URLEncoder.encode(orderId, "utf-8")).append('&');
            purchaseToken = App.getInstance().getUserKey();
            sb.append(purchaseToken == null ? "" : URLEncoder.encode(purchaseToken, "utf-8")).append('&');
            signature = App.getInstance().getStorage().getSessionId();
            sb.append(signature == null ? "" : URLEncoder.encode(signature, "utf-8")).append('&');
            originalJson = App.getInstance().getStorage().getAltSessionId();
            sb.append(originalJson == null ? "" : URLEncoder.encode(originalJson, "utf-8"));
            this.key = sb.toString();
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * Leaves key null and the key-derived fields at their defaults, with price NaN and all ints
     * zero.
     */
    public PurchaseRecord(Product2 product, Issue account, String orderNumber, String sku) {
        this.product = product;
        this.account = account;
        this.purchaseInfo = null;
        this.orderNumber = orderNumber;
        this.sku = sku;
    }

    /**
     * Parses a key in the building constructor's field order. When the key begins with the sku,
     * the sku and the one character after it are removed first, so sku abc with key abc&1&0...
     * leaves 1&0.... Coupon records read the period slot into couponPeriod instead of period. A
     * key with too few fields, a bad number or a bad date throws.
     */
    protected PurchaseRecord(String tokenPrefix, String orderNumber, String sku, String key) throws UnsupportedEncodingException, ParseException {
        if (key.startsWith(sku)) {
            key = key.substring(sku.length() + 1);
        }
        this.key = key;
        String[] t = key.split("&");
        int i = 0;
        formatVersion = Integer.parseInt(t[i++]);
        reserved = Integer.parseInt(t[i++]);
        ownerId = Integer.parseInt(t[i++]);

        type = Integer.parseInt(t[i++]);
        dateText = t[i++];
        synchronized (DATE_FORMAT) {
            purchaseDate = DATE_FORMAT.parse(dateText);
        }
        quantity = Integer.parseInt(t[i++]);
        storeId = Integer.parseInt(t[i++]);
        accountId = Integer.parseInt(t[i++]);
        issueId = Integer.parseInt(t[i++]);
        if (type == TYPE_COUPON)
            couponPeriod = Integer.parseInt(t[i++]);
        else
            period = Integer.parseInt(t[i++]);
        productId = URLDecoder.decode(t[i++], "utf-8");
        price = Double.parseDouble(t[i++]);
        orderId = URLDecoder.decode(t[i++], "utf-8");
        purchaseToken = URLDecoder.decode(t[i++], "utf-8");
        signature = URLDecoder.decode(t[i++], "utf-8");
        originalJson = URLDecoder.decode(t[i++], "utf-8");

        purchaseInfo = null;
        this.orderNumber = orderNumber;
        this.sku = sku;
        this.tokenPrefix = tokenPrefix;
    }

    /**
     * Reads the four strings in writeTo's order; because writeTo writes empty strings for nulls,
     * those values come back empty rather than null.
     */
    public static PurchaseRecord read(DataInput in) throws IOException, ParseException {
        String tokenPrefix = in.readUTF();
        String orderNumber = in.readUTF();
        String sku = in.readUTF();
        String key = in.readUTF();
        return new PurchaseRecord(tokenPrefix, orderNumber, sku, key);
    }

    /**
     * Returns null instead of throwing whenever the key cannot be parsed.
     */
    public static PurchaseRecord tryParse(String tokenPrefix, String orderNumber, String sku, String key) {
        try {
            return new PurchaseRecord(tokenPrefix, orderNumber, sku, key);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Resolves the product through the issue's group on first use and caches it; it stays null
     * when no group is found.
     */
    public Product2 getProduct() {
        if (product != null)
            return product;

        ProductGroup group = findAccount();
        if (group != null)
            product = group.getProduct(getProductId());

        return product; // may be null

    }

    /**
     * Looks up the issue by accountId in the preferences, then in the file store, then, for
     * unflagged products only, asks the group for the product's issue; the first hit is cached.
     * Returns null without caching when the app state or its preferences are missing.
     */
    public Issue getAccount() {
        if (account != null)
            return account;

        if (App.getInstance().getAppState() == null || App.getInstance().getAppState().getPrefs() == null) {
            return null;
        }

        int accountId = getAccountId();

        account = App.getInstance().getAppState().getPrefs().findIssue(accountId);

        if (account == null)
            account = App.getInstance().getFileStore().findById(accountId);

        if (account == null) {
            ProductGroup group = findAccount();
            Product2 product = getProduct();

            if (group != null && product != null && !product.isFlagged())
                account = group.documentFor(product);
        }
        return account;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public String getOrderNumber() {
        // A record built from purchase info reports the info's description rather than the stored
        // order number.
        if (purchaseInfo != null) {
            return purchaseInfo.getDescription();
        }
        return orderNumber;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        // An exact class match is required, so a subclass instance is never equal. Keys compare
        // ignoring case, and records with different keys still match when isSamePurchase holds.
        if (o != null && PurchaseRecord.class == o.getClass()) {
            PurchaseRecord c = (PurchaseRecord) o;
            return key.equalsIgnoreCase(c.key) || isSamePurchase(c);
        }

        return false;
    }

    public String getSku() {
        // With purchase info present, its image url serves as the sku.
        if (purchaseInfo != null) {
            return purchaseInfo.getImageUrl();
        }
        return sku;
    }

    public String getKey() {
        return key;
    }

    public int getCouponPeriod() {
        return couponPeriod;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    public int getAccountId() {
        return accountId;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getProductId() {
        return productId;
    }

    public String getOrderId() {
        return orderId;
    }

    public double getPrice() {
        return price;
    }

    public int getType() {
        return type;
    }

    public ProductGroup findAccount() {
        // Uses the known issue's group; otherwise it looks up a group by quantity, which the
        // building constructor set from the issue's group id.
        if (account != null)
            return account.getGroup();

        if (App.getInstance().getAppState() == null || App.getInstance().getAppState().getPrefs() == null) {
            return null;
        }

        return App.getInstance().getAppState().getPrefs().findIssueById(getQuantity());
    }

    public String getPriceText() {
        if (purchaseInfo != null) {
            return Double.toString(purchaseInfo.getPriceValue());
        }

        // Without purchase info, a stored NaN price yields null instead of the text NaN.
        return (!Double.isNaN(price)) ? (Double.toString(price)) : (null);

    }

    public String getReceiptId() {
        // Uses the price text, the same value the building constructor put into orderId.
        if (purchaseInfo != null) {
            return purchaseInfo.getPriceText();
        }

        return orderId;
    }

    public String getPurchaseToken() {
        // Holds the token set by the parsing constructor, applyPurchase or mergeFrom; the building
        // constructor does not set it.
        return tokenPrefix;
    }

    /**
     * Coupon records come from a redeemed code, not from the store, so billing cannot restore them.
     */
    public boolean isRestorable() {
        return getType() != TYPE_COUPON;
    }

    public boolean isTrial() {
        // A loaded product's flag takes precedence over the stored type code.
        if (product != null)
            return product.isFlagged();
        return getType() == TYPE_TRIAL;
    }

    /**
     * Matches on type, purchase date and product id, plus storeId, or quantity when this record's
     * storeId is negative. For example, two type 3 records with the same date, storeId 5 and the
     * same product id match even if their tokens differ.
     */
    public boolean isSamePurchase(PurchaseRecord c) {
        if (c == null)
            return false;

        if (type != c.type)
            return false;

        if (!(purchaseDate.equals(c.purchaseDate)))
            return false;

        if (storeId < 0) {
            if (quantity != c.quantity)
                return false;
        } else {
            if (storeId != c.storeId)
                return false;
        }

        if (!(productId.equals(c.productId)))
            return false;

        return true;
    }

    @Override
    public String toString() {
        return key;
    }

    public synchronized void writeTo(DataOutput out) throws IOException {
        // Nulls become empty strings because writeUTF cannot encode null, and the four strings
        // must stay in the order read expects.
        out.writeUTF(getPurchaseToken() == null ? "" : getPurchaseToken());
        out.writeUTF(getOrderNumber() == null ? "" : getOrderNumber());
        out.writeUTF(getSku() == null ? "" : getSku());
        out.writeUTF(key);
    }

    /**
     * Copies the order id, purchase token and first product id from a billing Purchase; a null
     * purchase leaves the record unchanged.
     */
    public void applyPurchase(Purchase purchase) {
        if (purchase != null) {
            this.orderNumber = purchase.getOrderId();
            this.tokenPrefix = purchase.getPurchaseToken();
            this.sku = purchase.getProducts().get(0);
        }
    }

    /**
     * Takes each of order number, token and sku from the other record only when it is non-empty,
     * and returns true if any was taken, even when the value was already the same.
     */
    public boolean mergeFrom(PurchaseRecord cr) {
        boolean modified = false;

        if (cr != null) {
            if ((cr.getOrderNumber() != null) && (cr.getOrderNumber().length() > 0)) {
                this.orderNumber = cr.getOrderNumber();
                modified = true;
            }
            if ((cr.getPurchaseToken() != null) && (cr.getPurchaseToken().length() > 0)) {
                this.tokenPrefix = cr.getPurchaseToken();
                modified = true;
            }
            if ((cr.getSku() != null) && (cr.getSku().length() > 0)) {
                this.sku = cr.getSku();
                modified = true;
            }
        }

        return modified;
    }

}
