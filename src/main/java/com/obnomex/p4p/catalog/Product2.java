/*
 * Models a store product and classifies it by subscription period in days. A period of 1 means a
 * single purchase, and 30, 60, 90, 180 and 365 map to fixed subscription types. Other periods
 * become PROBE_ABO, SINGLE_PURCHASE for ids with the restored prefix, ABO_XDAYS, or INVALID. The
 * public constructor and fromJsonWithStore share that classification, while fromJson always builds
 * a single purchase tied to an issue. Labels are filled from the format strings in
 * AppConfig.subscriptionLabels. write and readFrom move every field except store and account
 * through the app data cache in one fixed order.
 */
package com.obnomex.p4p.catalog;

import com.obnomex.p4p.AppConfig;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Product class as found in the online store
 */
public class Product2 implements AppDataCache.BinaryWritable {

	/**
	 * Types are written to the cache by ordinal, so reordering or inserting constants changes what
	 * readFrom decodes from existing data.
	 */
	public static enum ProductType {
		PROBE_ABO, SINGLE_PURCHASE, COUPON_PURCHASE, ABO_30, ABO_60, ABO_90, ABO_180, ABO_365, ABO_XDAYS,
		INVALID,
	}

	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy");

	/**
	 * Turns the date filter into a regex by replacing each y, M and d with a digit class; for
	 * example a filter of ddMMyyyy would become eight [0-9] classes in a row.
	 */
	private static final String ID_PATTERN = AppConfig.datePatternFilter.replace("y" , "[0-9]").replace("M" , "[0-9]").replace("d" , "[0-9]");

	/**
	 * When true, getLabel rebuilds the label from the current label texts on every call and
	 * overwrites the stored one.
	 */
	public static boolean debug = false;

	protected ProductGroup store;
	protected String productId;
	protected ProductType type;
	protected String label;
	/**
	 * Shown until setDisplayPrice supplies a real price; it is also written to and read back from
	 * the cache.
	 */
	protected String displayPrice = "--";
	/**
	 * A count; isAvailable reports true only when it is positive.
	 */
	protected int available;
	/**
	 * Length in days; 1 is a single purchase, and the value selects type and label.
	 */
	protected int period;
	protected boolean flagged = false;
	protected String sapId = "";

	protected Issue account;

	private Product2() {
	}

	/**
	 * Fills only store and account; id, type, label and period keep their defaults.
	 */
	Product2(ProductGroup store, Issue account) {
		this.store = store;
		this.account = account;
	}

	/**
	 * Fixes available at 1 and derives type, label and flagged from period. For example, period 60
	 * gives ABO_60 with the subtitle format filled with 2. Period 14, with an id that starts with
	 * neither probeAbo. nor the restored prefix, gives ABO_XDAYS with the footer filled with 14.
	 */
	public Product2(ProductGroup store, String productId, int period) {
		this.store = store;
		this.productId = productId;
		available = 1;
		this.period = period;
		switch (this.period) {
		case 1: // single purchase
			type = ProductType.SINGLE_PURCHASE;
			label = AppConfig.subscriptionLabels.productId;
			// A single purchase is flagged only when its id does not match the digit pattern built
			// from the date filter.
			flagged = !productId.matches(ID_PATTERN);
			break;
		case 30:
			type = ProductType.ABO_30;
			label = String.format(AppConfig.subscriptionLabels.title, 1);
			flagged = true;
			break;
		case 60:
			type = ProductType.ABO_60;
			label = String.format(AppConfig.subscriptionLabels.subtitle, 2);
			flagged = true;
			break;
		case 90:
			type = ProductType.ABO_90;
			label = String.format(AppConfig.subscriptionLabels.description, 3);
			flagged = true;
			break;
		case 180:
			type = ProductType.ABO_180;
			label = String.format(AppConfig.subscriptionLabels.priceText, 6);
			flagged = true;
			break;
		case 365:
			type = ProductType.ABO_365;
			label = String.format(AppConfig.subscriptionLabels.duration, 1);
			flagged = true;
			break;
		default: // not a recognized period
			// Probe ids take their length from the store properties, and a day count of zero or
			// less makes the product INVALID.
			if (isProbeId(productId)) {
				int probeCount = store.getProperties().getProbeAboDays();
				if (probeCount == 1) {
					type = ProductType.PROBE_ABO;
					label = String.format(AppConfig.subscriptionLabels.footer, 1);
				} else if (probeCount > 0) {
					type = ProductType.PROBE_ABO;
					label = String.format(AppConfig.subscriptionLabels.footer, probeCount);
				} else
					type = ProductType.INVALID; // display as invalid, i.e. will not add

				flagged = true;

			} else if (isSubscriptionId(this.productId)) {
				type = ProductType.SINGLE_PURCHASE;
				label = null;
				flagged = false;
			} else {
				if (this.period > 0) {
					type = ProductType.ABO_XDAYS;
					label = String.format(AppConfig.subscriptionLabels.footer, this.period);
				} else {
					type = ProductType.INVALID;
					label = null;
				}
			}
			flagged = true;
			break;
		}
	}

	/**
	 * Builds a single purchase for an issue, reading only available, productId and sapId from the
	 * JSON. The store is the root of the issue's group, so account must not be null. A missing
	 * available or productId throws JSONException, and sapId defaults to an empty string.
	 */
	public static Product2 fromJson(JSONObject o, Issue account) throws JSONException {
		Product2 p = new Product2();
		p.store = account.getGroup().getRoot();
		p.account = account;
		p.available = o.getInt("available");
		p.period = 1; // single purchase
		p.type = ProductType.SINGLE_PURCHASE;
		p.flagged = false;
		p.label = AppConfig.subscriptionLabels.productId;
		p.productId = o.getString("productId");
		p.sapId = o.optString("sapId", "");
		return p;
	}

	/**
	 * Uses the same classification as the public constructor, but period comes from
	 * subscriptionPeriod and available from the JSON instead of being fixed at 1; account stays
	 * null.
	 */
	public static Product2 fromJsonWithStore(JSONObject o, ProductGroup store) throws JSONException {
		Product2 p = new Product2();
		p.store = store;
		p.available = o.getInt("available");
		p.period = o.getInt("subscriptionPeriod");
		p.productId = o.getString("productId");
		p.sapId = o.optString("sapId", "");
		switch (p.period) {
		case 1: // single purchase
			p.type = ProductType.SINGLE_PURCHASE;
			p.flagged = !p.productId.matches(ID_PATTERN);
			p.label = AppConfig.subscriptionLabels.productId;
			break;
		case 30:
			p.type = ProductType.ABO_30;
			p.label = String.format(AppConfig.subscriptionLabels.title, 1);
			p.flagged = true;
			break;
		case 60:
			p.type = ProductType.ABO_60;
			p.label = String.format(AppConfig.subscriptionLabels.subtitle, 2);
			p.flagged = true;
			break;
		case 90:
			p.type = ProductType.ABO_90;
			p.label = String.format(AppConfig.subscriptionLabels.description, 3);
			p.flagged = true;
			break;
		case 180:
			p.type = ProductType.ABO_180;
			p.label = String.format(AppConfig.subscriptionLabels.priceText, 6);
			p.flagged = true;
			break;
		case 365:
			p.type = ProductType.ABO_365;
			p.label = String.format(AppConfig.subscriptionLabels.duration, 1);
			p.flagged = true;
			break;
		default: // not a recognized period
			if (isProbeId(p.productId)) {
				int probeCount = p.store.getProperties().getProbeAboDays();
				if (probeCount == 1) {
					p.type = ProductType.PROBE_ABO;
					p.label = String.format(AppConfig.subscriptionLabels.footer, 1);
				} else if (probeCount > 0) {
					p.type = ProductType.PROBE_ABO;
					p.label = String.format(AppConfig.subscriptionLabels.footer, probeCount);
				} else
					p.type = ProductType.INVALID; // display as invalid, i.e. will not add

				p.flagged = true;

			} else if (isSubscriptionId(p.productId)) {
				p.type = ProductType.SINGLE_PURCHASE;
				p.label = null;
				p.flagged = false;
			} else {
				if (p.period > 0) {
					p.type = ProductType.ABO_XDAYS;
					p.label = String.format(AppConfig.subscriptionLabels.footer, p.period);

				} else {
					p.type = ProductType.INVALID;
					p.label = null;
				}
			}
			p.flagged = true;
			break;
		}
		return p;
	}

	public static List<String> toSingletonList(Product2 product) {
		Vector<String> ret = new Vector<String>();
		ret.add(product.getProductId());

		return ret;
	}

	/**
	 * Returns a new list holding the product ids in the same order as the given products.
	 */
	public static List<String> toIdList(List<Product2> products) {
		Vector<String> ret = new Vector<String>();

		for (int i = 0; i < products.size(); i++) {
			ret.add(products.get(i).getProductId());
		}

		return ret;
	}

	/**
	 * Accepts a code that starts with the coupon prefix, or one of exactly eight ASCII letters or
	 * digits such as AB12cd34; the nested brackets form a union class of A-Z, a-z and 0-9.
	 */
	public static boolean isValidCode(String code) {

		return code.startsWith(AppConfig.instance.couponPrefix) || code.matches("([[A-Z][a-z][0-9]]){8}");

	}

	/**
	 * Null yields false rather than throwing.
	 */
	public static boolean isSubscriptionId(String s) {
		if (s == null)
			return false;
		return s.startsWith(AppConfig.instance.restoredAboPrefix); // subscription prefix
	}

	public static boolean isProbeId(String s) {
		return s.startsWith("probeAbo.");
	}

	@Override
	public void write(DataOutput out) throws IOException {
		// The field order here must match readFrom exactly; the leading 1 is the version readFrom
		// checks.
		out.writeInt(1); // version
		out.writeInt(type.ordinal());
		out.writeInt(period);
		out.writeInt(available);
		out.writeBoolean(flagged);
		out.writeUTF(productId);
		out.writeUTF(sapId);
		// writeUTF cannot take null, so a null label is written as the nUlL marker, which readFrom
		// turns back into null.
		out.writeUTF(label == null ? "nUlL" : label);
		out.writeUTF(displayPrice);
	}

	/**
	 * Returns the stored label unless debug is set. In debug mode a period mapping like the
	 * constructor's is rerun and its result stored, so edited label texts show up without
	 * rebuilding the product.
	 */
	public String getLabel() {
		if (!debug)
			return label;

		// in debug mode the label is recomputed and stored
		switch (period) {
		case 1: // single purchase
			return label = AppConfig.subscriptionLabels.productId;
		case 30:
			return label = String.format(AppConfig.subscriptionLabels.title, 1);
		case 60:
			return label = String.format(AppConfig.subscriptionLabels.subtitle, 2);
		case 90:
			return label = String.format(AppConfig.subscriptionLabels.description, 3);
		case 180:
			return label = String.format(AppConfig.subscriptionLabels.priceText, 6);
		case 365:
			return label = String.format(AppConfig.subscriptionLabels.duration, 1);
		default: // not a recognized period
			if (isProbeId(productId)) {
				int probeCount = store.getProperties().getProbeAboDays();
				if (probeCount == 1) {
					return label = String.format(AppConfig.subscriptionLabels.footer, 1);
				} else if (probeCount > 0) {
					return label = String.format(AppConfig.subscriptionLabels.footer, probeCount);
				} else {
					// With no positive probe day count, the stored label is returned unchanged.
					return label;
				}

			} else if (period > 0) {
				return label = String.format(AppConfig.subscriptionLabels.footer, period);

			} else {
				return label = null;
			}
		}
	}

	public ProductGroup getStore() {
		return store;
	}

	public String getDisplayPrice() {
		return displayPrice;
	}

	public String getProductId() {
		return productId;
	}

	public int getPeriod() {
		return period;
	}

	public ProductType getType() {
		return type;
	}

	public boolean isAvailable() {
		return available > 0;
	}

	public boolean isFlagged() {
		return flagged;
	}

	public boolean isSubscription() {
		return isSubscriptionId(productId);
	}

	/**
	 * Reads fields in the order write emits them and throws AppDataCache.oldVersionError for any
	 * version other than 1; store and account are not in the stream and keep whatever the object
	 * held.
	 */
	public void readFrom(DataInput in) throws Throwable {
		int v = in.readInt();
		if (v != 1)
			throw AppDataCache.oldVersionError; // old version
		// The stored int indexes ProductType.values(), so a value outside the enum's range throws
		// ArrayIndexOutOfBoundsException.
		type = ProductType.values()[in.readInt()];
		period = in.readInt();
		available = in.readInt();
		flagged = in.readBoolean();
		productId = in.readUTF();
		sapId = in.readUTF();
		label = in.readUTF();
		if (label.equals("nUlL"))
			label = null;
		displayPrice = in.readUTF();
	}

	public void setDisplayPrice(String displayPrice) {
		this.displayPrice = displayPrice;
	}

	@Override
	public String toString() {
		return super.toString();
	}

	/**
	 * The subscription labels in App.getSubscriptionTexts order: single issue, 30, 60, 90, 180 and
	 * 365 days, then x days (also used for trials).
	 */
	public static class Labels {
		/**
		 * Format strings for String.format: title with 1 for 30 days, subtitle with 2 for 60,
		 * description with 3 for 90, priceText with 6 for 180, duration with 1 for 365, and footer
		 * with the day count; productId is used as is for single purchases.
		 */
		public final String productId, title, subtitle, description, priceText, duration, footer;

		public Labels(CharSequence productId, CharSequence title, CharSequence subtitle, CharSequence description,
				CharSequence priceText, CharSequence duration, CharSequence footer) {
			super();
			// Each text is copied to a String via toString, so later changes to a mutable
			// CharSequence do not show through.
			this.productId = productId.toString();
			this.title = title.toString();
			this.subtitle = subtitle.toString();
			this.description = description.toString();
			this.priceText = priceText.toString();
			this.duration = duration.toString();
			this.footer = footer.toString();
		}
	}

}
