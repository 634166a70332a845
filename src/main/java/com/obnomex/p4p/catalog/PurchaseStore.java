package com.obnomex.p4p.catalog;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.ClientSettings;
import com.obnomex.p4p.PrintAboApi;
import com.obnomex.util.CacheFile;
import com.obnomex.util.DateUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * The entitlement store behind App.getDatabase(): licences (a group for a period), single issue
 * purchases and print subscriptions, plus the ids of issues opened under an entitlement. Bins: 1
 * holds the licences and purchases, 2 the subscriptions, 3 the used issue ids; bins from 10000 on
 * belong to the subscription checks. records stays null until ensureLoaded.
 * <p>
 * An issue is accessible when a source accepts it, an active record covers it, a subscription of
 * its group has started, or it was opened under an entitlement since the last server sync.
 */
public class PurchaseStore extends CacheFile implements IssueFilter {

	private static final int TYPE_LICENCE = 1;
	private static final int TYPE_PURCHASE = 2;
	private static final int TYPE_SUBSCRIPTION = 3;

	private Vector<Record> records = null;
	private Vector<Record> subscriptions = new Vector<Record>();
	private HashSet<Integer> usedIds = new HashSet<Integer>();
	private Vector<PurchaseRecord> reminders = new Vector<PurchaseRecord>();
	private final Vector<IssueFilter> sources = new Vector<IssueFilter>();

	/**
	 * Common fields of every record. The key is the order key the record was stored under, the
	 * account id the group id. A record is synced once the server confirmed or rejected it; a
	 * rejected record is inactive and grants nothing.
	 */
	public static abstract class Record {
		protected String key;
		protected String productId;
		protected int accountId;
		protected Date date;
		protected String transactionId;
		protected String gpToken;
		protected String originalProductId;
		protected String priceAmount;
		protected String priceCurrency;
		protected boolean synced = false;
		protected boolean active = true;

		abstract int getType();

		abstract boolean covers(Issue issue);

		public String getKey() {
			return key;
		}

		public String getProductId() {
			return productId;
		}

		public int getAccountId() {
			return accountId;
		}

		public Date getDate() {
			return date;
		}

		public String getTransactionId() {
			return transactionId;
		}

		public String getGpToken() {
			return gpToken;
		}

		public String getOriginalProductId() {
			return originalProductId;
		}

		public String getPriceAmount() {
			return priceAmount;
		}

		public String getPriceCurrency() {
			return priceCurrency;
		}

		public boolean isSynced() {
			return synced;
		}

		public void markSynced() {
			synced = true;
		}

		public void markUnsynced() {
			synced = false;
		}

		/**
		 * Takes the server's answer: the record counts as synced and stays active only when the
		 * server reports the order active.
		 */
		public void applyUpdate(PrintAboApi.OrderStatus status) {
			synced = true;
			active = status.isActive();
		}

		void write(DataOutput out) throws IOException {
			out.writeInt(getType());
			out.writeUTF(key != null ? key : "");
			out.writeUTF(productId != null ? productId : "");
			out.writeInt(accountId);
			out.writeLong(date != null ? date.getTime() : 0);
			writeOpt(out, transactionId);
			writeOpt(out, gpToken);
			writeOpt(out, originalProductId);
			writeOpt(out, priceAmount);
			writeOpt(out, priceCurrency);
			out.writeBoolean(synced);
			out.writeBoolean(active);
		}

		void readFields(DataInput in) throws IOException {
			key = in.readUTF();
			productId = in.readUTF();
			accountId = in.readInt();
			date = new Date(in.readLong());
			transactionId = readOpt(in);
			gpToken = readOpt(in);
			originalProductId = readOpt(in);
			priceAmount = readOpt(in);
			priceCurrency = readOpt(in);
			synced = in.readBoolean();
			active = in.readBoolean();
		}
	}

	/**
	 * Access to every issue of a group released from the start date up to the end date.
	 */
	public static class Licence extends Record {
		protected Date endDate;

		int getType() {
			return TYPE_LICENCE;
		}

		public Date getEndDate() {
			return endDate;
		}

		boolean covers(Issue issue) {
			ProductGroup group = issue.getGroup();
			boolean inGroup = issue.getGroupId() == accountId || (group != null && group.getRootId() == accountId);
			Date release = issue.getReleaseDateFull();
			return inGroup && release != null && !release.before(date) && !release.after(endDate);
		}

		@Override
		public void applyUpdate(PrintAboApi.OrderStatus status) {
			super.applyUpdate(status);
			if (status.startDate != null && status.endDate != null) {
				date = status.startDate;
				endDate = status.endDate;
			}
		}

		@Override
		void write(DataOutput out) throws IOException {
			super.write(out);
			out.writeLong(endDate.getTime());
		}

		@Override
		void readFields(DataInput in) throws IOException {
			super.readFields(in);
			endDate = new Date(in.readLong());
		}
	}

	/**
	 * A single issue; the order id is the issue id.
	 */
	public static class Purchase2 extends Record {
		protected int orderId;

		int getType() {
			return TYPE_PURCHASE;
		}

		public int getOrderId() {
			return orderId;
		}

		boolean covers(Issue issue) {
			return issue.getId() == orderId;
		}

		@Override
		void write(DataOutput out) throws IOException {
			super.write(out);
			out.writeInt(orderId);
		}

		@Override
		void readFields(DataInput in) throws IOException {
			super.readFields(in);
			orderId = in.readInt();
		}
	}

	/**
	 * A print subscription ("PrintAbo.&lt;product&gt;.&lt;place&gt;") that gives access to its group
	 * from its start date on.
	 */
	public static class Subscription extends Record {
		protected String placeInfo;

		int getType() {
			return TYPE_SUBSCRIPTION;
		}

		/**
		 * Days since the subscription started.
		 */
		public int getCycleDays() {
			return daysBetween(date, ClientSettings.getInstance().getServerDate());
		}

		boolean covers(Issue issue) {
			ProductGroup group = issue.getGroup();
			return issue.getGroupId() == accountId || (group != null && group.getRootId() == accountId);
		}

		@Override
		void write(DataOutput out) throws IOException {
			super.write(out);
			out.writeUTF(placeInfo);
		}

		@Override
		void readFields(DataInput in) throws IOException {
			super.readFields(in);
			placeInfo = in.readUTF();
		}
	}

	public static class PeriodData {
		public final Date start;
		public final Date end;

		PeriodData(Date start, Date end) {
			this.start = start;
			this.end = end;
		}
	}

	public PurchaseStore(String path, byte[] key) {
		super(path, key);
	}

	private static void writeOpt(DataOutput out, String s) throws IOException {
		out.writeBoolean(s != null);
		if (s != null)
			out.writeUTF(s);
	}

	private static String readOpt(DataInput in) throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}

	/**
	 * Whole calendar days between the two dates, in either order.
	 */
	public static int daysBetween(Date a, Date b) {
		Calendar ca = Calendar.getInstance();
		ca.setTime(a);
		Calendar cb = Calendar.getInstance();
		cb.setTime(b);
		return DateUtils.daysBetween(ca, cb);
	}

	/**
	 * One billing period of the product from the given date. A trial lasts the group's probe
	 * days. A start after the issue's release is moved back to it, so the period covers that issue.
	 */
	public static PeriodData buildPeriod(Product2 prod, Date date, Issue issue) {
		Date start = date;
		if (issue != null && issue.getReleaseDateFull() != null && start.after(issue.getReleaseDateFull()))
			start = issue.getReleaseDateFull();
		int days = prod.getPeriod();
		if (prod.getType() == Product2.ProductType.PROBE_ABO)
			days = prod.getStore().getProperties().getProbeAboDays();
		BillingPeriod period = BillingPeriod.generate(start, start, days).get(0);
		return new PeriodData(period.start, period.end);
	}

	/**
	 * An issue released more than App.defaultExpiryDays before the given date has expired.
	 */
	public boolean isExpired(Date release, Date now) {
		return daysBetween(release, now) > App.defaultExpiryDays;
	}

	protected Date getNow() {
		return ClientSettings.getInstance().getServerDate();
	}

	public synchronized void ensureLoaded() {
		if (records == null) {
			records = new Vector<Record>();
			load();
		}
	}

	@Override
	public synchronized boolean load() {
		if (!super.load())
			return false;
		records.clear();
		subscriptions.clear();
		usedIds.clear();
		try {
			readRecords(getBinAsStream(1), records);
			readRecords(getBinAsStream(2), subscriptions);
			DataInputStream in = getBinAsStream(3);
			if (in != null) {
				int count = in.readInt();
				for (int i = 0; i < count; i++)
					usedIds.add(in.readInt());
			}
		} catch (Throwable t) {
			return false;
		}
		return true;
	}

	private static void readRecords(DataInputStream in, Vector<Record> into) throws IOException {
		if (in == null)
			return;
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			int type = in.readInt();
			Record r = type == TYPE_LICENCE ? new Licence() : type == TYPE_PURCHASE ? new Purchase2() : new Subscription();
			r.readFields(in);
			into.add(r);
		}
	}

	private static byte[] writeRecords(List<Record> list) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		out.writeInt(list.size());
		for (Record r : list)
			r.write(out);
		return bos.toByteArray();
	}

	@Override
	public synchronized boolean save() {
		try {
			setBin(1, writeRecords(records));
			setBin(2, writeRecords(subscriptions));
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			out.writeInt(usedIds.size());
			for (Integer id : usedIds)
				out.writeInt(id);
			setBin(3, bos.toByteArray());
		} catch (Throwable t) {
			return false;
		}
		return super.save();
	}

	// ------------------------------------------------------------------
	// adding records
	// ------------------------------------------------------------------

	private static <T extends Record> T fill(T r, String key, String productId, int accountId, Date date,
			String transactionId, String gpToken, String originalProductId) {
		r.key = key;
		r.productId = productId;
		r.accountId = accountId;
		r.date = date;
		r.transactionId = transactionId;
		r.gpToken = gpToken;
		r.originalProductId = originalProductId;
		return r;
	}

	/**
	 * A record with the same key and kind replaces the stored one.
	 */
	private synchronized <T extends Record> T put(T r) {
		for (int i = 0; i < records.size(); i++) {
			Record old = records.get(i);
			if (old.getType() == r.getType() && old.key.equals(r.key) && old.accountId == r.accountId
					&& (!(r instanceof Purchase2) || ((Purchase2) old).orderId == ((Purchase2) r).orderId)) {
				records.set(i, r);
				return r;
			}
		}
		records.add(r);
		return r;
	}

	private static Licence licence(int groupId, String productId, Date start, Date end) {
		Licence l = new Licence();
		l.accountId = groupId;
		l.productId = productId;
		l.date = start;
		l.endDate = end;
		return l;
	}

	private static Purchase2 purchase(int groupId, int issueId, String productId) {
		Purchase2 p = new Purchase2();
		p.orderId = issueId;
		p.accountId = groupId;
		p.productId = productId;
		return p;
	}

	/**
	 * Server-reported licence: already synced.
	 */
	public Licence addLicenceForProduct(ProductGroup group, Product2 prod, Date start, Date end, String id,
			String transactionId, String originalProductId) {
		Licence l = fill(licence(group.getGroupId(), prod.getProductId(), start, end), id, prod.getProductId(),
				group.getGroupId(), start, transactionId, null, originalProductId);
		l.synced = true;
		return put(l);
	}

	public Licence addLicenceForProductId(ProductGroup group, String productId, int period, Date start, Date end,
			String key, String gpToken, String orderId) {
		Licence l = fill(licence(group.getGroupId(), productId, start, end), key, productId, group.getGroupId(),
				start, orderId, gpToken, null);
		l.synced = true;
		return put(l);
	}

	/**
	 * A licence bought on this device; unsynced until the server confirms it.
	 */
	public Licence addLicenceWithReceipt(ProductGroup group, Product2 prod, Date start, Date end, String key,
			String gpToken, String receiptId, String amount, String currency) {
		Licence l = fill(licence(group.getGroupId(), prod.getProductId(), start, end), key, prod.getProductId(),
				group.getGroupId(), start, receiptId, gpToken, null);
		l.priceAmount = amount;
		l.priceCurrency = currency;
		return put(l);
	}

	/**
	 * Server-reported purchase of one issue: already synced.
	 */
	public Purchase2 addPurchaseForProduct(Issue issue, Product2 prod, String id, String transactionId,
			String originalProductId) {
		Purchase2 p = fill(purchase(issue.getGroupId(), issue.getId(), prod.getProductId()), id,
				prod.getProductId(), issue.getGroupId(), issue.getReleaseDateFull(), transactionId, null,
				originalProductId);
		p.synced = true;
		return put(p);
	}

	public Purchase2 addPurchase(Issue issue, String productId, String key, String gpToken, String orderId) {
		Purchase2 p = fill(purchase(issue.getGroupId(), issue.getId(), productId), key, productId,
				issue.getGroupId(), issue.getReleaseDateFull(), orderId, gpToken, null);
		p.synced = true;
		return put(p);
	}

	/**
	 * A server-reported purchase of an issue the catalog does not hold.
	 */
	public Purchase2 putPurchase(ProductGroup group, int issueId, Date date, String productId, String key,
			String gpToken, String orderId) {
		Purchase2 p = fill(purchase(group.getGroupId(), issueId, productId), key, productId, group.getGroupId(),
				date, orderId, gpToken, null);
		p.synced = true;
		return put(p);
	}

	/**
	 * A purchase made on this device; unsynced until the server confirms it.
	 */
	public Record recordPurchase(Issue issue, Product2 prod, String key, String gpToken, String receiptId,
			String amount, String currency) {
		Purchase2 p = fill(purchase(issue.getGroupId(), issue.getId(), prod.getProductId()), key,
				prod.getProductId(), issue.getGroupId(), issue.getReleaseDateFull(), receiptId, gpToken, null);
		p.priceAmount = amount;
		p.priceCurrency = currency;
		Record old = findRecordByKey(key);
		if (old instanceof Purchase2 && ((Purchase2) old).orderId == p.orderId)
			return old;
		return put(p);
	}

	/**
	 * A bundle order whose server call failed: kept unsynced so it is sent again.
	 */
	public Record recordPurchaseFromRequest(Product4 relProd, String key, String gpToken, String orderId,
			String amount, String currency) {
		ProductGroup group = relProd.getIssue();
		Issue issue = relProd.getEdition();
		Purchase2 p = fill(purchase(group != null ? group.getGroupId() : -1, issue != null ? issue.getId() : -1,
				relProd.getProductId()), key, relProd.getProductId(), group != null ? group.getGroupId() : -1,
				issue != null ? issue.getReleaseDateFull() : getNow(), orderId, gpToken, null);
		p.priceAmount = amount;
		p.priceCurrency = currency;
		return put(p);
	}

	public synchronized Record addSubscription(ProductGroup group, String productId, String placeInfo, Date date) {
		Subscription s = fill(new Subscription(), "PrintAbo." + productId + "." + placeInfo, productId,
				group.getGroupId(), date, null, null, null);
		s.placeInfo = placeInfo;
		subscriptions.add(s);
		return s;
	}

	// ------------------------------------------------------------------
	// clearing and expiry
	// ------------------------------------------------------------------

	/**
	 * Drops the licences the server reported; unconfirmed ones from this device stay.
	 */
	public synchronized void clearRentals() {
		for (Iterator<Record> it = records.iterator(); it.hasNext();) {
			Record r = it.next();
			if (r instanceof Licence && r.synced)
				it.remove();
		}
	}

	public synchronized void clearUsedDates() {
		usedIds.clear();
	}

	/**
	 * Licences that ended before now or that the server rejected.
	 */
	public synchronized void removeExpiredLicences() {
		Date now = getNow();
		for (Iterator<Record> it = records.iterator(); it.hasNext();) {
			Record r = it.next();
			if (r instanceof Licence && (!r.active || ((Licence) r).endDate.before(now)))
				it.remove();
		}
	}

	/**
	 * Purchases do not run out; only those the server rejected are dropped.
	 */
	public synchronized void removeExpiredPurchases() {
		for (Iterator<Record> it = records.iterator(); it.hasNext();) {
			Record r = it.next();
			if (r instanceof Purchase2 && !r.active)
				it.remove();
		}
	}

	public synchronized void clearSubscriptions() {
		subscriptions.clear();
	}

	/**
	 * Drops subscriptions whose group the state's catalog no longer has.
	 */
	public synchronized void refreshSubscriptions(AppState state) {
		if (state == null || state.getPrefs() == null)
			return;
		for (Iterator<Record> it = subscriptions.iterator(); it.hasNext();) {
			if (state.getPrefs().findIssueById(it.next().accountId) == null)
				it.remove();
		}
		save();
	}

	/**
	 * Deleted issues lose their used mark.
	 */
	public synchronized void deleteIssues(Collection<Issue> issues) {
		for (Issue issue : issues)
			usedIds.remove(issue.getId());
		save();
	}

	// ------------------------------------------------------------------
	// sources
	// ------------------------------------------------------------------

	public void addSource(IssueFilter source) {
		synchronized (sources) {
			if (!sources.contains(source))
				sources.add(source);
		}
	}

	public void removeSource(IssueFilter source) {
		synchronized (sources) {
			sources.remove(source);
		}
	}

	public void clearSources() {
		synchronized (sources) {
			sources.clear();
		}
	}

	// ------------------------------------------------------------------
	// reminders
	// ------------------------------------------------------------------

	public Vector<PurchaseRecord> getReminders() {
		return reminders;
	}

	public void removeReminder(PurchaseRecord info) {
		reminders.remove(info);
	}

	public void clearReminders() {
		reminders.clear();
	}

	// ------------------------------------------------------------------
	// queries
	// ------------------------------------------------------------------

	public synchronized List<Record> getAllRecords() {
		List<Record> all = new ArrayList<Record>(records);
		all.addAll(subscriptions);
		return all;
	}

	/**
	 * The active records that hold the date: a licence from its start to its end, a purchase of an
	 * issue released that day, a subscription from its start on.
	 */
	public synchronized List<Record> getRecords(Date date) {
		List<Record> result = new ArrayList<Record>();
		for (Record r : getAllRecords()) {
			if (!r.active || r.date == null || r.date.after(date))
				continue;
			if ((r instanceof Licence && ((Licence) r).endDate.before(date)) || (r instanceof Purchase2 && !r.date.equals(date)))
				continue;
			result.add(r);
		}
		return result;
	}

	public List<Record> getSubscriptions() {
		return subscriptions;
	}

	public synchronized Vector<Record> getUnconfirmed() {
		Vector<Record> result = new Vector<Record>();
		for (Record r : getAllRecords())
			if (!r.synced)
				result.add(r);
		return result;
	}

	public synchronized Record findRecordByKey(String key) {
		for (Record r : getAllRecords())
			if (r.key != null && r.key.equals(key))
				return r;
		return null;
	}

	public synchronized Record findRecord(String productId, Date date) {
		for (Record r : records)
			if (r.productId.equalsIgnoreCase(productId) && r.date != null && r.date.equals(date))
				return r;
		return null;
	}

	public synchronized boolean hasProductRecord(String productId) {
		for (Record r : records)
			if (r.productId.equalsIgnoreCase(productId))
				return true;
		return false;
	}

	/**
	 * True when a licence of the product in the group already covers the whole period.
	 */
	public synchronized boolean hasLicenceFor(ProductGroup group, Product2 prod, Date start, Date end) {
		for (Record r : records) {
			if (r instanceof Licence && r.accountId == group.getGroupId()
					&& r.productId.equalsIgnoreCase(prod.getProductId()) && !r.date.after(start)
					&& !((Licence) r).endDate.before(end))
				return true;
		}
		return false;
	}

	public Record findSubscription(String productId) {
		return findSubscriptionIn(productId, subscriptions);
	}

	/**
	 * Matches "PrintAbo.&lt;product&gt;.&lt;place&gt;[.&lt;days&gt;]" by product and place.
	 */
	public Record findSubscriptionIn(String productId, List<Record> list) {
		String[] parts = PrintAboApi.parsePrintAboKey(productId);
		if (parts == null)
			return null;
		synchronized (this) {
			for (Record r : list)
				if (r instanceof Subscription && r.productId.equals(parts[0])
						&& ((Subscription) r).placeInfo.equals(parts[1]))
					return r;
		}
		return null;
	}

	/**
	 * An active licence or purchase covers the issue.
	 */
	public synchronized boolean isGranted(Issue issue) {
		for (Record r : records)
			if (r.active && r.covers(issue))
				return true;
		return false;
	}

	/**
	 * A subscription of the group (or its root group) that started on or before the date.
	 */
	public synchronized boolean hasSubscription(ProductGroup group, Date date) {
		if (group == null)
			return false;
		for (Record r : subscriptions) {
			if (r.active && (r.accountId == group.getGroupId() || r.accountId == group.getRootId())
					&& !r.date.after(date))
				return true;
		}
		return false;
	}

	/**
	 * Keeps the issue readable until the next server sync rebuilds the entitlements.
	 */
	public synchronized void markConsumed(Issue issue) {
		usedIds.add(issue.getId());
		save();
	}

	/**
	 * The issue's article view can open: the issue is on the device and the user has access to it.
	 */
	public boolean isStored(Issue issue) {
		return isDownloaded(issue) && hasAccess(issue);
	}

	public boolean isDownloaded(Issue issue) {
		return issue != null && issue.isDownloaded();
	}

	public boolean hasAccess(Issue issue) {
		return accepts(issue);
	}

	@Override
	public boolean accepts(Issue issue) {
		if (issue == null)
			return false;
		synchronized (sources) {
			for (IssueFilter source : sources)
				if (source.accepts(issue))
					return true;
		}
		synchronized (this) {
			return usedIds.contains(issue.getId()) || isGranted(issue)
					|| hasSubscription(issue.getGroup(), getNow());
		}
	}

	/**
	 * The keys of the records that cover the issue, then the places of the sources that accept it.
	 */
	@Override
	public String[] getPlaces(Issue issue) {
		List<String> places = new ArrayList<String>();
		synchronized (this) {
			for (Record r : getAllRecords())
				if (r.active && r.covers(issue))
					places.add(r.key);
		}
		synchronized (sources) {
			for (IssueFilter source : sources)
				if (source.accepts(issue))
					for (String p : source.getPlaces(issue))
						places.add(p);
		}
		return places.toArray(new String[places.size()]);
	}
}
