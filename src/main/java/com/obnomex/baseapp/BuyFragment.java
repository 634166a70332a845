/*
 * Shows the ways to buy one issue, chosen by the "argPdfId" argument, next to a login/logout
 * panel. On each resume, refreshItems gathers the catalog products for the issue and wraps each
 * available one in a BuyItem. It then asks PayLib for the matching store products.
 * onProductsLoaded drops items with no store match and binds the rest into fixed slots of the
 * layout. A click on a slot starts a purchase, reported back through onPurchaseResult. Login runs
 * a ValidationTask whose outcome arrives in onValidated, and the "evDocAccessUpdated" event
 * refreshes the panel and closes the fragment once the issue is accessible.
 */
package com.obnomex.baseapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.baseapp.news.SsoErrorDialog;
import com.obnomex.events.EventPoster;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.ClientSettings;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.ValidationTask;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.p4p.catalog.Product3;
import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.p4p.catalog.PurchaseRecord;
import com.obnomex.p4p.catalog.SubscriptionCheck;
import com.obnomex.util.thumbs.ThumbsManager;

import pay.lib.PayLib;
import pay.lib.Product2;

import de.rponline.smartphone.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class BuyFragment extends BaseFragment implements View.OnClickListener, PayLib.ProductsCallback, PayLib.PurchaseCallback, TextView.OnEditorActionListener, ValidationTask.ValidationListener, EventReceiver {
	/**
	 * Pattern gives a two-digit day, a full month name and a four-digit year, in the device's
	 * default locale.
	 */
	public final static SimpleDateFormat dateFormat = new SimpleDateFormat("dd. MMMM yyyy");
	protected View singleItem;
	protected View bundleItem;
	protected View epaperItem;
	protected View htmlItem;
	protected Button trialButton;
	protected TextView regionName;
	protected TextView releaseDate;
	protected Button loginButton;
	protected Button logoutButton;
	protected Button redeemCodeButton;
	protected TextView passwordReminderButton;
	protected TextView privacyButton;

	protected EditText loginName;
	protected EditText loginPassword;
	protected TextView loginHeader;
	protected TextView logoutName;
	protected ImageView cover;
	/**
	 * issue is looked up again on every refreshItems. otherIssue is the latest document of the
	 * counterpart group; it is reset only when the shown issue is the latest one. BuyItem uses
	 * both to decide which issue a purchase record refers to.
	 */
	protected Issue issue, otherIssue = null;
	protected TextView bundleItemInfo;
	/**
	 * Rebuilt from scratch by refreshItems, then pruned by onProductsLoaded to the items the store
	 * knows.
	 */
	protected List<BuyItem> items = new ArrayList<>();
	/**
	 * Read from "argMagazineMode" in onCreateView; when true, subscriptions and the login panel
	 * are left out.
	 */
	private boolean magazineMode = false;
	private View loginContainer;
	private View logoutContainer;
	private View coverFrame;
	private View coverShadow;
	private InputMethodManager inputMethodManager;

	/**
	 * Returns a new vector holding the products of the price info, or an empty one when no price
	 * info is loaded.
	 */
	public static Vector<Product3> getSubscriptions() {
		Vector<Product3> ret = new Vector<Product3>();
		if(App.getInstance().getAppState().getPriceInfo()!=null){
			ret.addAll(App.getInstance().getAppState().getPriceInfo().getProducts());
		}
		return ret;
	}

	/**
	 * Returns the products of the issue's group that an existing subscription covers, with product
	 * ids compared ignoring case. A null issue or a missing group gives an empty result.
	 */
	public static Vector<com.obnomex.p4p.catalog.Product2> getAvailableItems(Issue issue) {
		Vector<com.obnomex.p4p.catalog.Product2> ret = new Vector<com.obnomex.p4p.catalog.Product2>();
		if (issue == null) {
			return ret;
		}
		ProductGroup group = issue.getGroup();
		if (group == null) {
			return ret;
		}
		Vector<Product3> subs = getSubscriptions();
		for (int i = 0; i < group.getProducts().size(); i++) {
			com.obnomex.p4p.catalog.Product2 prod = group.getProducts().elementAt(i);
			boolean subOK = false;
			for (Product3 sub : subs) {
				if (sub.getProductId().equalsIgnoreCase(prod.getProductId())) {
					subOK = true;
					break;
				}
			}
			if (subOK) {
				// A covered product is kept only for the group's latest document or when its
				// period is 1. Example: for an older issue, a covered product with period 7 is
				// dropped.
				if(issue.equals(group.getLatestDocument()) || prod.getPeriod() == 1){
					ret.add(prod);
				}
			}
		}
		return ret;
	}

	/**
	 * Used on API 22 and below, where neither container is shown.
	 */
	private void resetLoginState() {
		this.loginContainer.setVisibility(View.GONE);
		this.logoutContainer.setVisibility(View.GONE);
		this.loginHeader.setText("");
	}

	private void focusAndShowKeyboard(View view){
		view.requestFocus();
		this.inputMethodManager.showSoftInput(view, 0);
	}

	private void showLoginState() {
		// On API level 22 or lower the login panel is always hidden instead.
		if(Build.VERSION.SDK_INT <= 22) {
			this.resetLoginState();
			return;
		}
		this.loginContainer.setVisibility(View.VISIBLE);
		this.logoutContainer.setVisibility(View.GONE);
		this.loginHeader.setText(R.string.menuLoginBtn);
	}

	private void showLogoutState() {
		if(Build.VERSION.SDK_INT <= 22) {
			this.resetLoginState();
			return;
		}
		this.loginContainer.setVisibility(View.GONE);
		this.logoutContainer.setVisibility(View.VISIBLE);
		this.loginHeader.setText(R.string.menuLogoutBtn);
		// Without a content manager the logout name keeps whatever text it had.
		if(BaseApp.getInstance().findContentManager() != null){
			this.logoutName.setText(BaseApp.getInstance().findContentManager().getPrefKey());
		}
	}

	/**
	 * Ends the progress shown by login. The check is cast to SsoErrorDialog, so the check handed
	 * in must be one. INVALID shows the SSO error and FAILED_TO_CHECK shows a network dialog; both
	 * return early. Any other result broadcasts the new access with the check and navigates back.
	 */
	@Override
	public void onValidated(SubscriptionCheck.CheckResult result, SubscriptionCheck check) {
		getMainActivity().dismissProgress();
		SsoErrorDialog ssoChek = (SsoErrorDialog) check;
		if (result == SubscriptionCheck.CheckResult.INVALID) {
			ssoChek.showSsoError(getMainActivity());
			return;
		} else if (result == SubscriptionCheck.CheckResult.FAILED_TO_CHECK) {
			P4PActivity act = getMainActivity();
			if (act != null) {
				act.showResDialog(0, R.string.networkErrorTryAgain, 0, null);
			}
			return;
		}
		EventPoster.post("evDocAccessUpdated", check);
		getMainActivity().onBackPressed();
	}

	@Override
	public void onValidationStart(SubscriptionCheck check) {

	}

	/**
	 * Pairs a catalog product with the store product that matchProduct finds for it. Until then
	 * product is null, so bindView and onClick are only reached for matched items.
	 */
	class BuyItem implements View.OnClickListener {
		private com.obnomex.p4p.catalog.Product2 item;
		private Product2 product;
		private View itemView;
		private int layoutRes;
		private TextView nameText, priceText, descriptionText;

		public BuyItem(com.obnomex.p4p.catalog.Product2 item, int layoutRes) {
			this.item = item;
			this.layoutRes = layoutRes;
		}

		/**
		 * Picks the issue whose root group lists a visible product with this store SKU. The shown
		 * issue is tried first, then otherIssue, and the shown issue is the fallback.
		 */
		private Issue findIssueForProduct(){

			for (com.obnomex.p4p.catalog.Product2 p2:issue.getGroup().getRoot().getVisibleProducts()){
				if(p2.getProductId().equals(this.product.getStoreSku())){
					return issue;
				}
			}
			if(otherIssue!=null){
				for (com.obnomex.p4p.catalog.Product2 p2:otherIssue.getGroup().getRoot().getVisibleProducts()){
					if(p2.getProductId().equals(this.product.getStoreSku())){
						return otherIssue;
					}
				}
			}
			return issue;
		}

		/**
		 * Binds to one of the pre-inflated slots rather than inflating a layout. The price shown
		 * is the store price that matchProduct copied into the item.
		 */
		public void bindView(View v) {

			this.itemView = v;
			this.itemView.setOnClickListener(this);
			nameText = (TextView) this.itemView.findViewById(R.id.buyItemName);
			priceText = (TextView) this.itemView.findViewById(R.id.buyItemPrice);
			descriptionText = (TextView) this.itemView.findViewById(R.id.buyItemDescription);
			nameText.setText(item.getLabel());
			priceText.setText(item.getDisplayPrice());
		}

		/**
		 * Takes the first store product whose SKU equals this item's id ignoring case. That
		 * product's display price then overwrites the catalog price.
		 */
		public boolean matchProduct(List<Product2> products) {
			for (Product2 pr : products) {
				if (pr.getStoreSku().equalsIgnoreCase(item.getProductId())) {
					product = pr;
					item.setDisplayPrice(pr.getDisplayPrice());
					return true;
				}
			}
			return false;
		}


		@Override
		public void onClick(View v) {
			// The PurchaseRecord is built at click time, so findIssueForProduct sees the
			// otherIssue of the latest refresh.
			App.getInstance().startPurchase(getActivity(), BuyFragment.this, item, product, new PurchaseRecord(item, findIssueForProduct(),product));
		}
	}

	/**
	 * True when the product is already covered by a subscription for the current issue. Unlike the
	 * lookup in getAvailableItems, the id comparison here is case-sensitive.
	 */
	public boolean isPurchased(com.obnomex.p4p.catalog.Product2 item) {
		Vector<com.obnomex.p4p.catalog.Product2> purchased = getAvailableItems(issue);
		for (com.obnomex.p4p.catalog.Product2 pu : purchased) {
			if (pu.getProductId().equals(item.getProductId())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onPurchaseResult(String productId, Product2 product, boolean success, Object record) {
		if (success) {
			PurchaseRecord rec = ((PurchaseRecord) record);
			// If the purchased account is a different group object than the issue's group, it
			// becomes the selected region and is broadcast.
			if(rec.findAccount() != null && rec.findAccount() != this.issue.getGroup())
			{
				BaseApp.getInstance().saveSelectedRegion(rec.findAccount());
				EventPoster.post("ev_region_selected",rec.findAccount());
			}

			App.getInstance().handlePurchase(rec, product.getSubtitle(), false);
			EventPoster.post("evPayLibPurchaseSuccess", null);
			App.getInstance().notifyDocAccessUpdated();
			// isTitleShown removes this fragment and reports the overlay as closed.
			isTitleShown();
			if (BaseApp.getInstance().isMagazineDoc(issue)) {
				getMainActivity().showKioskFragment();
			}
		}
	}

	public void refreshItems() {

		items.clear();
		// If the argument id no longer resolves to an issue, the overlay is closed instead of
		// showing an empty screen.
		issue = App.getInstance().getAppState().getPrefs().findIssue(this.getArguments().getInt("argPdfId"));
		if (issue == null) {
			getMainActivity().closeOverlay();
			return;
		}
		// Latest is decided by id, so a different Issue object with the same id still counts as
		// latest.
		boolean isLatest = issue.getGroup().getLatestDocument().getId() == issue.getId();

		ThumbsManager.getInstance().loadImageActivity(this.getActivity(),issue.getCoverUrl(false), Long.toString(issue.getPdfUpdate().getTime()), this.cover);

		// Teaser issues get the folded cover background
		if(BaseApp.getInstance().isAutoRegion() && coverFrame != null && coverShadow != null) {
			if(issue.isTeaser()) {
				coverFrame.setBackground(this.getResources().getDrawable(R.drawable.foldedissue_bg_back));
				coverShadow.setBackground(this.getResources().getDrawable(R.drawable.foldedissue_bg_front));
			} else {
				coverFrame.setBackground(this.getResources().getDrawable(R.drawable.folded_empty_issue_bg_back));
				coverShadow.setBackground(null);
			}
		}

		regionName.setText(BaseApp.getInstance().getGroupTitle(issue.getGroup()));
		releaseDate.setText(dateFormat.format(issue.getReleaseDateFull()));

		List<com.obnomex.p4p.catalog.Product2> all = new ArrayList<>();
		// The single-issue product is added to both lists directly, ahead of the subscriptions.
		com.obnomex.p4p.catalog.Product2 ad = issue.getSingleProduct();
		if (ad != null) {
			all.add(ad);
			items.add(new BuyItem(ad, R.layout.buy_item));
		}
		//Subscriptions

		if (!magazineMode) {
			all.addAll(getAvailableItems(issue));
		}
		// Only the latest issue offers new subscriptions: every subscription-type product of the
		// group's root is added.
		if (isLatest && !magazineMode) {
			for (com.obnomex.p4p.catalog.Product2 p : issue.getGroup().getRoot().getVisibleProducts()) {
				switch (p.getType()) {
					case ABO_365:
					case ABO_30:
					case ABO_60:
					case ABO_90:
					case ABO_180:
					case ABO_XDAYS:
						all.add(p);
						break;
				}
			}
			ProductGroup counterpart = BaseApp.getInstance().findCounterpartGroup(issue.getGroup());
			this.otherIssue = null;
			if(counterpart!=null) {
				this.otherIssue = counterpart.getLatestDocument();
			}
			// Counterpart subscriptions are offered only while the user lacks access to the
			// counterpart's latest issue. For a teaser issue only ids containing "html" are kept;
			// otherwise ids containing neither "html" nor "bundle".
			if(otherIssue!=null && !App.getInstance().getDatabase().hasAccess(otherIssue)){
				for (com.obnomex.p4p.catalog.Product2 p : otherIssue.getGroup().getRoot().getVisibleProducts()) {
					switch (p.getType()) {
						case ABO_365:
						case ABO_30:
						case ABO_60:
						case ABO_90:
						case ABO_180:
						case ABO_XDAYS:

							boolean showSubs = false;
							if(issue.isTeaser()){
								showSubs = p.getProductId().contains("html");
							} else {
								showSubs = !p.getProductId().contains("html") && !p.getProductId().contains("bundle");
							}
							if(showSubs){
								all.add(p);
							}
							break;

						default: break;
					}
				}
			}
		}

		// Unavailable products get no BuyItem, but their ids still go into the store request
		// below.
		for (int i = 0; i < all.size(); i++) {
			com.obnomex.p4p.catalog.Product2 itm = all.get(i);
			if (itm.isAvailable()) {
				items.add(new BuyItem(itm, R.layout.buy_item));
			}
		}
		// Asynchronous; the answer arrives in onProductsLoaded, which prunes and binds items.
		PayLib.getInstance().requestProducts(this, com.obnomex.p4p.catalog.Product2.toIdList(all), ClientSettings.getInstance().getLocale());
	}

	@Override
	public void onClick(View v) {
		if (v == loginButton) {
			login();
		} else if (v == logoutButton) {
			BaseApp.getInstance().findContentManager().logout();
		} else if (v == passwordReminderButton) {
			// The URL comes from an app data parameter and falls back to a fixed address when
			// missing or empty.
			String url = App.getInstance().getAppState().getData().getParameter("aboRemindUrl");
			if (url == null || url.isEmpty()) {
				url = "https://www.newspaper.example/login/passwort-vergessen/";
			}
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(browserIntent);
		} else if (v == trialButton) {
			String url = App.getInstance().getAppState().getData().getParameter("trialAboUrl");
			if (url == null || url.isEmpty()) {
				url = "https://www.newspaper.example/services/ssopartner/dailyapp/register";
			}
			// If starting the browser throws, the same URL opens in the app's web fragment
			// instead.
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			} catch (Throwable thr) {
				thr.printStackTrace();
				getMainActivity().showWebFragment(url);
			}
		} else if (v == redeemCodeButton) {
			getMainActivity().showRedeemCodeFragment();
		} else if (v == privacyButton) {
			getMainActivity().showUrlFragmentWithBack("privacy", true);
		}
	}

	/**
	 * An empty name or password moves focus and the keyboard to that field and stops. A blocked
	 * login stops silently after hiding the keyboard. Otherwise a ValidationTask checks the
	 * credentials in the background, and its result comes back to onValidated.
	 */
	public void login() {

		String name = loginName.getText().toString();
		if (name.isEmpty()) {
			this.focusAndShowKeyboard(loginName);
			return;
		}
		String pwd = loginPassword.getText().toString();
		if (pwd.isEmpty()) {
			this.focusAndShowKeyboard(loginPassword);
			return;
		}

		this.hideKeyboard(this.getView());
		if (getMainActivity().isLoginBlocked()) {
			return;
		}
		getMainActivity().showProgress();
		new ValidationTask(BaseApp.getInstance().createManager(name, pwd), this).execute((Void) null);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// magazineMode must be read before the layout is chosen, since it picks the magazine
		// layout.
		if (getArguments() != null) {
			magazineMode = getArguments().getBoolean("argMagazineMode", false);
		}
		int layout = R.layout.fragment_buy;
		if(magazineMode){
			layout = R.layout.fragment_buy_magazine;
		} else if (BaseApp.getInstance().isAutoRegion()){
			layout = R.layout.fragment_buy_folded;
		}
		View root = inflater.inflate(layout, container, false);
		this.cover = (ImageView) root.findViewById(R.id.buyCover);
		this.coverFrame = root.findViewById(R.id.buyCoverFrame);
		this.coverShadow = root.findViewById(R.id.buyCoverShadow);
		this.regionName = (TextView) root.findViewById(R.id.buyRegionName);
		this.releaseDate = (TextView) root.findViewById(R.id.buyReleaseDate);
		this.loginName = (EditText) root.findViewById(R.id.buyLoginName);
		this.loginPassword = (EditText) root.findViewById(R.id.buyLoginPassword);
		this.loginPassword.setOnEditorActionListener(this);
		this.loginButton = (Button) root.findViewById(R.id.buyLoginBtn);
		this.loginButton.setOnClickListener(this);
		this.logoutButton = (Button) root.findViewById(R.id.buyLogoutBtn);
		this.logoutButton.setOnClickListener(this);
		this.passwordReminderButton = (TextView) root.findViewById(R.id.buyLoginPasswordReminderBtn);
		this.passwordReminderButton.setOnClickListener(this);
		this.trialButton = (Button) root.findViewById(R.id.buyTrialBtn);
		this.trialButton.setOnClickListener(this);
		this.redeemCodeButton = (Button) root.findViewById(R.id.buyRedeemCodeBtn);
		this.redeemCodeButton.setOnClickListener(this);
		this.privacyButton = (TextView) root.findViewById(R.id.buyPrivacyBtn);
		this.privacyButton.setOnClickListener(this);
		singleItem = root.findViewById(R.id.buy_fragment_single_item);
		// The single slot is INVISIBLE so it keeps its space; the other slots are GONE until
		// onProductsLoaded fills them.
		singleItem.setVisibility(View.INVISIBLE);
		bundleItem = root.findViewById(R.id.buy_fragment_bundle_item);
		bundleItem.setVisibility(View.GONE);
		epaperItem = root.findViewById(R.id.buy_fragment_epaper_item);
		epaperItem.setVisibility(View.GONE);
		htmlItem = root.findViewById(R.id.buy_fragment_html_item);
		htmlItem.setVisibility(View.GONE);
		bundleItemInfo = (TextView) root.findViewById(R.id.buyFragmentBundleItemTextInfo);
		bundleItemInfo.setVisibility(View.GONE);
		loginContainer = root.findViewById(R.id.buyLoginContainer);
		logoutContainer = root.findViewById(R.id.buyLogoutContainer);
		logoutName = (TextView) root.findViewById(R.id.buyLogoutName);
		loginHeader = (TextView) root.findViewById(R.id.buyLoginHeader);
		// requireActivity throws if the fragment is not attached.
		this.inputMethodManager = (InputMethodManager) this.requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		return root;
	}

	@Override
	public boolean isTitleShown() {
		getFragmentManager().beginTransaction().remove(this).commit();
		getMainActivity().onOverlayClosed();
		return true;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// The keyboard's send action on the password field submits the login.
		if (actionId == EditorInfo.IME_ACTION_SEND) {
			login();
			return true;
		}
		return false;
	}

	@Override
	public void onResume() {

		super.onResume();
		// Registration happens before refreshItems, so access updates during the store request are
		// received.
		EventPoster.register("evDocAccessUpdated", this);
		refreshItems();
		if (!magazineMode) {
			if(BaseApp.getInstance().findContentManager() != null){
				this.showLogoutState();
			}else {
				this.showLoginState();
			}
		}
		// The trial button is hidden in article mode and in magazine mode.
		this.trialButton.setVisibility(BaseApp.getInstance().isArticleModeEnabled() || magazineMode ? View.GONE : View.VISIBLE);
	}

	@Override
	public boolean uiEvent(String name, Object data) {
		// Events arriving after the fragment is detached are ignored and reported as unhandled.
		if (!this.isAdded()) {
			return false;
		}
		if (name.equals("evDocAccessUpdated")) {
			if (!magazineMode) {
				if(BaseApp.getInstance().findContentManager() != null){
					this.showLogoutState();
				}else {
					this.showLoginState();
				}
			}
			// Once the database grants access to the shown issue, the fragment closes itself.
			if (App.getInstance().getDatabase().hasAccess(issue)) {
				isTitleShown();
			}
		}
		return true;
	}

	@Override
	public void onProductsLoaded(List<Product2> products) {
		if (!isAdded())
			return;
		// The iterator's remove deletes unmatched items while iterating without a
		// ConcurrentModificationException.
		Iterator<BuyItem> iter = items.iterator();
		while (iter.hasNext()) {
			BuyItem buyitem = iter.next();
			if (!buyitem.matchProduct(products)) {
				iter.remove();
			}
		}
		for (int i = 0; i < items.size(); i++) {
			BuyItem buyItem = items.get(i);
			// Single purchases go to the single slot, showing the description only outside
			// magazine mode and with ads enabled. Other items go to the html or epaper slot when
			// not yet covered by a subscription, and to the bundle slot when covered. Items in the
			// same slot overwrite each other's text and click target, so the last one wins.
			if (buyItem.item.getType() == com.obnomex.p4p.catalog.Product2.ProductType.SINGLE_PURCHASE) {
				buyItem.bindView(singleItem);
				singleItem.setVisibility(View.VISIBLE);
				if(!magazineMode && BaseApp.getInstance().isAdsEnabled()) {
					buyItem.descriptionText.setVisibility(View.VISIBLE);
				} else
					buyItem.descriptionText.setVisibility(View.GONE);
			} else {
				if (!isPurchased(buyItem.item)) {
					if(buyItem.product.getStoreSku().contains("html")){
						buyItem.bindView(htmlItem);
						buyItem.descriptionText.setText(R.string.buyItemDescMultimedia);
						htmlItem.setVisibility(View.VISIBLE);
					}else{
						buyItem.bindView(epaperItem);
						buyItem.descriptionText.setText(R.string.buyItemDescEpaper);
						epaperItem.setVisibility(View.VISIBLE);
					}
				} else {
					buyItem.bindView(bundleItem);
					bundleItem.setVisibility(View.VISIBLE);
					String info = App.getInstance().getAppState().getData().getParameter("buyBundleInfo");
					if (info != null) {
						this.bundleItemInfo.setText(info);
					}
					bundleItemInfo.setVisibility(View.VISIBLE);
				}
			}
			// With ads disabled, every bound item's description is hidden, whatever was set above.
			if(!BaseApp.getInstance().isAdsEnabled())
				buyItem.descriptionText.setVisibility(View.GONE);
		}

	}
}
