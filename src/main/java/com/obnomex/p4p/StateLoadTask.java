/*
 * Loads the app state in the background, first from local data and then from the server. It waits
 * for an account uid and may reuse a recent state. It installs a restored state from AppDataCache
 * or the JSON copies in ClientSettings, then downloads the config and refreshes each catalog
 * section whose server date is newer than its cache date. When a download fails it falls back to
 * loadState(false); parse errors lead to resetState. finishState installs the finished state, sets
 * up payments and user stores, and starts background work. onPostExecute installs the result and
 * refreshes the app.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.catalog.AdSlotList;
import com.obnomex.p4p.catalog.AppDataCache;
import com.obnomex.p4p.catalog.CategoryList;
import com.obnomex.p4p.catalog.ForceUpdateCheck;
import com.obnomex.p4p.catalog.IssueCatalog;
import com.obnomex.p4p.catalog.ProductCatalog;
import com.obnomex.p4p.catalog.ProductList;
import com.obnomex.p4p.catalog.PurchaseList;
import com.obnomex.p4p.catalog.StringList;
import com.obnomex.p4p.catalog.PurchaseStore;
import com.obnomex.p4p.inappmsg.InappMessageManager;
import com.obnomex.p4p.media.MediaStore;
import com.obnomex.p4p.messaging.InAppMessageManager;
import com.obnomex.util.FileUtils;
import com.obnomex.util.HttpClient;
import pay.lib.PayLib;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * The Boolean parameter is an optional reload flag, there is no progress type, and the result is
 * the AppState handed to onPostExecute.
 */
public class StateLoadTask extends CompatAsyncTask<Boolean, Void, AppState> {

	/**
	 * Holds the PayLib account uid, not a language. doInBackground waits for it when it is null,
	 * and finishState passes it to initUserStores.
	 */
	protected String mCountryCode = null;
	/**
	 * True when the account switched or the caller asked for a reload. Together with
	 * mLanguageChanged it becomes the last argument of syncFromServer.
	 */
	protected boolean mReloadRequested = false;
	/**
	 * When false, doInBackground first installs a local state. It is set to true after that
	 * succeeds, so startErrorDialog is not called.
	 */
	protected boolean mSkipLocal = false;
	/**
	 * Set when the stored settings string under key 3 differs from companiesUrl. It forces every
	 * section to be downloaded again regardless of dates.
	 */
	protected boolean mLanguageChanged = false;

	public StateLoadTask( String countryCode, boolean skipLocalLoad ) {
		this.mCountryCode = countryCode;
		mSkipLocal = skipLocalLoad;
	}


	/**
	 * Removes the settings strings that loadState's second fallback parses (keys 100 to 104) along
	 * with several related keys, then saves. Once the data is in AppDataCache, that fallback is no
	 * longer taken.
	 */
	private void clearStoredSettings() {
		ClientSettings.getInstance().unsetString(100);
		ClientSettings.getInstance().unsetString(101);
		ClientSettings.getInstance().unsetString(2);
		ClientSettings.getInstance().unsetString(103);
		ClientSettings.getInstance().unsetString(7);
		ClientSettings.getInstance().unsetString(102);
		ClientSettings.getInstance().unsetString(6);
		ClientSettings.getInstance().unsetString(104);
		ClientSettings.getInstance().unsetString(10);		
		ClientSettings.getInstance().save();
	}



	/**
	 * Installs the state and then runs the follow-up work: payment config, user stores, and, for
	 * fresh states, the template updater, pending downloads and server sync. It may return early
	 * after setting status 3, which skips the background refresh thread.
	 */
	private void finishState( final AppState targetState ) {

		try {
			// A null anywhere in this chain throws and is swallowed, leaving the endpoint
			// unchanged; only a country of "ch" (any case) switches to secondaryUrl.
			if( targetState.getItem().getGroup().getProperties().getCountry().equalsIgnoreCase("ch") ) {
				ClientSettings.getInstance().setEndpoint( AppConfig.instance.secondaryUrl );
			}
		} catch( Throwable t ) {

		}

		// Installed before the rest because the refresh thread below reads App's current state
		// rather than targetState.
		App.getInstance().setAppState(targetState);

		long start = System.currentTimeMillis();

		if( !App.getInstance().isDemoMode() ) {

			// Skipped in demo mode. A missing prices.csv cache is passed on as an empty string, so
			// isEntitled never receives null.
			PayLib.loadConfig( targetState.getData().getGoogleSubsConfig() );
			String cache = App.getInstance().getFileCache().getContent("prices.csv");
			if( cache == null )
				 cache = "";
			PayLib.isEntitled(cache);

			start = System.currentTimeMillis();
		}

		App.getInstance().initUserStores(mCountryCode);

		start = System.currentTimeMillis();
		
		// Restored states come from loadState(true). They skip the template updater and pending
		// downloads, which then run for the fresh state built later.
		if( !targetState.isRestored() )
			new AvHtmlTemplateUpdater(targetState.getPrefs().getIssueList()).start();

		if( !targetState.isRestored() ) {
			new PendingDownloadThread().start();
		}

		// Server work needs both a fresh state and network; a fresh state from loadState(false)
		// while offline gets only the two threads above.
		if( !targetState.isRestored() && ClientSettings.isNetworkAvailable() ) {
			App.getInstance().flushPendingSaves(false);

			start = System.currentTimeMillis();

			if( AppConfig.loggingEnabled ) {
				// A null or failed login result sets status 2. A reset is honoured only while the
				// status is still 1. For example, an ok result with needsReset on a status-1 state
				// becomes status 3 and returns; a status-2 state from loadState(false) stays 2.
				targetState.loginResult = App.getInstance().handleServerStatus(false);
				if( targetState.loginResult == null || !targetState.loginResult.isOk )
					targetState.setStatus(2);

				if( targetState.loginResult != null && targetState.getStatus() == 1 && targetState.loginResult.needsReset ) {
					targetState.setStatus(3);
					return;
				}
			} else {
				// syncFromServer runs only when the database returns a non-null, empty list of
				// unconfirmed records; a null list or any pending record skips it.
				Vector<PurchaseStore.Record> unconfirmed = App.getInstance().getDatabase().getUnconfirmed();
				if( unconfirmed != null ) {
					if( unconfirmed.isEmpty() ) {
						App.getInstance().syncFromServer(targetState, App.getInstance().getDatabase(), App.getInstance().getFileStore(), false, mLanguageChanged || mReloadRequested);
					}
				}
			}

			// Refreshes subscriptions and then processes pending downloads off the loading thread;
			// finishState does not wait for it.
			new Thread() {
				@Override
				public void run() {
					long start = System.currentTimeMillis();

					App.getInstance().getDatabase().refreshSubscriptions( App.getInstance().getAppState() );

					start = System.currentTimeMillis();

					App.getInstance().processPendingDownloads();
				}
			}.start();
		}
	}



	/**
	 * Builds a state without network. It tries AppDataCache for the current language first, then
	 * the JSON copies in ClientSettings, and returns AppState(-1) when both fail. preserveData
	 * gives a restored status-1 state; otherwise the state is fresh with status 2.
	 */
	private AppState loadState( boolean preserveData ) {
		long start = System.currentTimeMillis();
		String countryCode = ClientSettings.getInstance().getLanguage2();
		AppState currentState;

		if( preserveData ) {
			currentState = new AppState(1, true);
		} else {
			currentState = new AppState(2);
		}

		// Loads the cache from storage only when switching to the language fails; the second
		// switchTo decides whether the cache path is used.
		if( !AppDataCache.getInstance().switchTo(countryCode) )
			AppDataCache.getInstance().load();

		if( AppDataCache.getInstance().switchTo(countryCode) ) {
			try {
				start = System.currentTimeMillis();

				com.obnomex.p4p.catalog.AppConfig data = AppDataCache.getInstance().getLayout();
				// Each required section that is missing throws IllegalStateException. The catch
				// below then drops to the settings fallback, which reuses this same state object
				// and overwrites its config and catalog.
				if( data == null )
					throw new IllegalStateException();

				start = System.currentTimeMillis();

				IssueCatalog prefs = AppDataCache.getInstance().getLibrary();
				if( prefs == null )
					throw new IllegalStateException();

				currentState.setData(data);
				currentState.setPrefs(prefs);

				// resetAppState runs once config and catalog are set. Categories, PDF categories
				// and AV lists are added before prepareAppState, while ad slots and products are
				// added after it.
				App.getInstance().resetAppState(currentState);

				if( AppConfig.categoriesEnabled ) {
					PurchaseList config = AppDataCache.getInstance().getSettings();
					if( config == null )
						throw new IllegalStateException();

					currentState.setConfig(config);
				}

				if ( AppConfig.pdfCategoriesEnabled || AppConfig.countryPdfCategoriesEnabled ) {
					CategoryList details = AppDataCache.getInstance().getCategories();
					if( details == null )
						throw new IllegalStateException();

					currentState.setDetails(details);
				}

				if( AppConfig.avCategoriesEnabled ) {
					StringList prices = AppDataCache.getInstance().getBookmarks();
					if( prices == null )
						throw new IllegalStateException();

					currentState.setPrices(prices);
				}

				App.getInstance().prepareAppState(currentState);
				App.getInstance().applyAppStateOverrides(currentState);

				if( AppConfig.advertisementsEnabled ) {
					AdSlotList fileInfo = AppDataCache.getInstance().getConfiguration();
					if( fileInfo == null )
						throw new IllegalStateException();

					currentState.setFileInfo(fileInfo);
				}

				if( AppConfig.productsEnabled ) {
					// The product catalog is resolved against the issue catalog loaded above.
					ProductCatalog priceInfo = AppDataCache.getInstance().getArchive( prefs );
					if( priceInfo == null )
						throw new IllegalStateException();

					currentState.setPriceInfo(priceInfo);
				}

				// The product list is optional, so a null value is stored without failing.
				currentState.setExtra( AppDataCache.getInstance().getProductList() );

				// An exception from finishState also lands in the catch below, so the settings
				// fallback can run finishState a second time.
				finishState(currentState);

				// The settings JSON copies are only needed while the cache lacks the data, so they
				// are cleared after a successful cache load.
				if( ClientSettings.getInstance().isSetString(100) ) {
					clearStoredSettings();
				}

				return currentState;
			} catch( Throwable t ) {
				// Gracefully fail.
			}
		}

		// Requires the config JSON (key 100) and catalog JSON (key 101); the other strings are
		// parsed only when their feature flag is on.
		if( ClientSettings.getInstance().isSetString(100) && ClientSettings.getInstance().isSetString(101) ) {
			String dataJson = ClientSettings.getInstance().getString(100);
			String prefsJson = ClientSettings.getInstance().getString(101);
			String settingsJson = ClientSettings.getInstance().getString(103);
			String filesJson = ClientSettings.getInstance().getString(102);
			String productsJson = ClientSettings.getInstance().getString(104);

			try {
				start = System.currentTimeMillis();

				com.obnomex.p4p.catalog.AppConfig data = com.obnomex.p4p.catalog.AppConfig.fromJson(dataJson);
				AppDataCache.getInstance().setLayout(data);

				start = System.currentTimeMillis();

				// The catalog is parsed for the current language and written to the cache so a
				// later save keeps it.
				IssueCatalog catalog = IssueCatalog.parse(prefsJson, ClientSettings.getInstance().getLanguage2() );
				AppDataCache.getInstance().setLibrary(catalog);

				currentState.setData(data);
				currentState.setPrefs(catalog);

				App.getInstance().resetAppState(currentState);

				if( AppConfig.categoriesEnabled ) {
					PurchaseList config = PurchaseList.fromJson(settingsJson);
					AppDataCache.getInstance().setSettings(config);
					currentState.setConfig(config);
				}

				App.getInstance().prepareAppState(currentState);
				App.getInstance().applyAppStateOverrides(currentState);

				if( AppConfig.advertisementsEnabled ) {
					AdSlotList config = AdSlotList.fromJson(filesJson);
					AppDataCache.getInstance().setConfiguration(config);
					currentState.setFileInfo(config);
				}

				if( AppConfig.productsEnabled ) {

					ProductCatalog priceInfo = ProductCatalog.parse(productsJson, catalog);
					AppDataCache.getInstance().setArchive(priceInfo);
					currentState.setPriceInfo(priceInfo);
				}

				// Locks the same monitor as resetState and the final save in doInBackground. The
				// settings copies are cleared only if the cache save succeeded, so they remain as
				// a fallback otherwise.
				synchronized (this) {
					boolean success = AppDataCache.getInstance().save();
					if(success)
						clearStoredSettings();
				}

				finishState(currentState);

				return currentState;
			} catch( Throwable t ) {
				// Gracefully fail;
				clearStoredSettings();
			}
		}

		// Reached when neither source yields a complete state; status -1 makes isReady false.
		return new AppState(-1);
	}



	/**
	 * Either takes the reload flag from the parameter or waits for an account uid and may return
	 * an existing state. It then downloads the config, returns an update state if one is required,
	 * and refreshes each section before finishState.
	 */
	@Override
	protected AppState doInBackground(Boolean... aoParams) {

		// Wait for the account uid when none is known yet

		if( aoParams.length <= 0 || aoParams[0] == null || mCountryCode == null ) {

			// Polls up to 200 times with 75 ms sleeps, so about 200 × 75 = 15000 ms, before giving
			// up.
			mCountryCode = PayLib.getInstance().getAccountUid();

			int timer = 200;
			while( mCountryCode == null && timer > 0 ) {
				try {
					Thread.sleep( 75 );
				} catch (Exception e) {

				}
				mCountryCode = PayLib.getInstance().getAccountUid();
				timer--;
			}

			App app = App.getInstance();

			// Still no uid: demo mode gets the -1001 state with settings untouched, otherwise
			// resetState clears settings and returns -1000.
			if( mCountryCode == null ) {
				if( app.isDemoMode() ) {
					return fallbackState();
				} else {
					return resetState();
				}
			}

			// On a reported account switch the old state is invalidated so the reuse check below
			// cannot pick it up in later runs, and a reload is forced.
			boolean switched = ClientSettings.switchAccount( app.getApplicationContext(), mCountryCode );
			if( switched ) {
				mReloadRequested = true;

				if( App.getInstance().getAppState() != null ) {
					App.getInstance().getAppState().invalidate();
				}

				App.getInstance().onInitComplete();
			} else {
				AppState currentState = App.getInstance().getAppState();
				// Reuses a valid status-1 state younger than timeoutMs, or a status-2 state while
				// offline. For example, with a 60000 ms timeout a 30000 ms old state is returned
				// without loading.
				if( currentState != null && currentState.getStatus() == 1 && currentState.isValid() && currentState.getAgeMillis() < AppConfig.instance.timeoutMs ) {
					return currentState;
				} else if( currentState != null && currentState.getStatus() == 2 && !ClientSettings.isNetworkAvailable() ) {
					return currentState;
				}
			}
		} else {
			// Only reached with a non-null parameter and a known uid, so no waiting happens.
			mReloadRequested = aoParams[0];
		}

		mLanguageChanged = false;
		final String companiesUrl = AppConfig.instance.companiesUrl;
		// The comparison ignores case. After a change, every date check below is bypassed.
		if( !companiesUrl.equalsIgnoreCase(ClientSettings.getInstance().getString(3)) ) {
			mLanguageChanged = true;
			ClientSettings.getInstance().setString(3, companiesUrl);
		}

		long start = System.currentTimeMillis();

		AppState currentState;
		// The restored state is installed and shown at once, so cached data is visible while the
		// network steps continue; only status 1 counts as success.
		if( !mSkipLocal ) {
			currentState = loadState(true);
			if( currentState != null && currentState.getStatus() == 1 ) {
				App.getInstance().setAppState(currentState);
				App.getInstance().refreshState();
				mSkipLocal = true;
			}
		}

		// Waits up to retryCount seconds, one second per try, for network.
		for( int timeoutTimer = AppConfig.retryCount; timeoutTimer > 0 && !ClientSettings.isNetworkAvailable(); timeoutTimer-- ) {
			try {
				Thread.sleep(1000);
			} catch (Throwable e) {
				// Gracefully fail
			}
		}

		// Still offline: the result is a fresh status-2 local state or -1. With network and no
		// local state shown, startErrorDialog is called.
		if( !ClientSettings.isNetworkAvailable() ) {
			currentState = loadState(false);
			return currentState;
		} else if( !mSkipLocal ) {
			App.getInstance().startErrorDialog();
		}

		final com.obnomex.p4p.catalog.AppConfig data;

		try {
			// An HTTP failure goes to fetchWithTimeout and then the local state. Any exception,
			// including a parse error, goes to resetState, which clears all settings.
			HttpClient.HttpResponse<String> responseRaw = HttpClient.getTextNoCache(AppConfig.instance.companiesUrl);
			if( !responseRaw.isOk() ) {
				ClientSettings.fetchWithTimeout( AppConfig.instance.companiesUrl );
				currentState = loadState(false);
				return currentState;
			}

			data = com.obnomex.p4p.catalog.AppConfig.fromJsonForApp(
					responseRaw.getBody(),
					AppConfig.instance.getOverrideAgent()
			);
			data.setDataDate( responseRaw.getLastModified() );
			// The JSON copy of the config under key 100 is dropped once the fresh config is in the
			// cache.
			ClientSettings.getInstance().unsetString(100);
			AppDataCache.getInstance().setLayout(data);
		} catch (Exception e) {
			return resetState();
		}

		// A fresh status-1 state, not restored, so finishState will do the server work.
		currentState = new AppState(1);
		currentState.setData(data);

		String installedVersion = AppConfig.instance.appVersion(App.getInstance().getApplicationContext());
		ForceUpdateCheck s = new ForceUpdateCheck( data );
		boolean needsUpdate = s.needsUpdate( installedVersion );
		// Returns a status-100 state carrying only the config, without finishState. For example,
		// installed "3.1.9" with appVersionName "3.2" fails the prefix test and yields the update
		// state.
		if( needsUpdate || !installedVersion.startsWith( AppConfig.instance.appVersionName ) ) {
			AppState updateState = new AppState(100);
			updateState.setData(data);
			return updateState;
		} else {
			String countryCode = ClientSettings.getInstance().getLanguage2();

			if( !AppDataCache.getInstance().switchTo(countryCode) )
				AppDataCache.getInstance().load();



			// One formatter parses the icons, imprint and privacy dates in yyyy-MM-dd HH:mm:ss.
			SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );

			Date sourceUpdateDate;
			Date cacheUpdateDate;

			if( AppConfig.categoriesEnabled ) {

				sourceUpdateDate = data.getCategoriesUpdateDate();
				cacheUpdateDate = AppDataCache.getInstance().getCoverDate();

				// Each section below follows the same rule: download when the language changed or
				// the server date is after the cache date, otherwise reuse the cache.
				if( mLanguageChanged || sourceUpdateDate.after(cacheUpdateDate) ) {

					// Uses the places for the current language, falling back to DEFAULT_LANGUAGE;
					// if neither exists the state is reset.
					com.obnomex.p4p.catalog.AppConfig.CountryPlaces sonderteil = data.getCountryPlaces(countryCode);
					if( sonderteil == null )
						sonderteil = data.getCountryPlaces(ClientSettings.DEFAULT_LANGUAGE);

					if( sonderteil == null )
						return resetState();

					try {
						HttpClient.HttpResponse<String> responseRaw = HttpClient.getTextNoCache(sonderteil.getCategoriesJson());
						// An HTTP failure abandons the whole server refresh for the local state; a
						// parse exception resets instead.
						if( !responseRaw.isOk() ) {
							ClientSettings.fetchWithTimeout( sonderteil.getCategoriesJson() );
							currentState = loadState(false);
							return currentState;
						}

						PurchaseList config = PurchaseList.fromJson(responseRaw.getBody());
						currentState.setConfig(config);
						ClientSettings.getInstance().unsetString(103);
						ClientSettings.getInstance().unsetString(7);
						AppDataCache.getInstance().setSettings(config);
						AppDataCache.getInstance().setCoverDate(data.getCategoriesJsonUpdate());
					} catch (Exception e) {
						return resetState();
					}
				} else {
					PurchaseList config = AppDataCache.getInstance().getSettings();
					if( config == null ) {
						return resetState();
					}
					currentState.setConfig(config);
				}
			}

			if ( AppConfig.pdfCategoriesEnabled || AppConfig.countryPdfCategoriesEnabled ) {

				sourceUpdateDate = data.getPdfCategoriesUpdateDate();
				cacheUpdateDate = AppDataCache.getInstance().getProductDate();

				if( mLanguageChanged || sourceUpdateDate.after(cacheUpdateDate) ) {
					String url = data.getPdfCategoriesJson();

					// The config's general URL is replaced by the per-country URL when country PDF
					// categories are enabled.
					if( AppConfig.countryPdfCategoriesEnabled ) {
						com.obnomex.p4p.catalog.AppConfig.CountryPlaces sonderteil = data.getCountryPlaces(countryCode);
						if( sonderteil == null )
							sonderteil = data.getCountryPlaces(ClientSettings.DEFAULT_LANGUAGE);

						if( sonderteil == null )
							return resetState();

						url = sonderteil.getPdfCategoriesJson();
					}

					try {
						HttpClient.HttpResponse<String> responseRaw = HttpClient.getTextNoCache(url);
						if( !responseRaw.isOk() ) {
							ClientSettings.fetchWithTimeout( url );
							currentState = loadState(false);
							return currentState;
						}

						CategoryList details = CategoryList.fromJson( responseRaw.getBody() );

						currentState.setDetails(details);
						AppDataCache.getInstance().setCategories(details);
						AppDataCache.getInstance().setProductDate( data.getPdfCategoriesJsonUpdate() );
					} catch( Exception e ) {
						return resetState();
					}
				} else {
					CategoryList details = AppDataCache.getInstance().getCategories();
					if( details == null ) {
						return resetState();
					}
					currentState.setDetails(details);
				}
			}

			if( AppConfig.avCategoriesEnabled ) {

				sourceUpdateDate = data.getAvCategoriesUpdateDate();
				cacheUpdateDate = AppDataCache.getInstance().getReleaseDate();

				StringList prices = AppDataCache.getInstance().getBookmarks();

				// A missing cached list also forces a download. On an HTTP failure an empty
				// StringList is used and the cache dates are not advanced, so a later run tries
				// again.
				if( mLanguageChanged || sourceUpdateDate.after(cacheUpdateDate) || prices == null ) {
					com.obnomex.p4p.catalog.AppConfig.CountryPlaces sonderteil = data.getCountryPlaces(countryCode);
					if( sonderteil == null )
						sonderteil = data.getCountryPlaces(ClientSettings.DEFAULT_LANGUAGE);

					if( sonderteil == null )
						return resetState();

					try {
						HttpClient.HttpResponse<String> responseRaw = HttpClient.getTextNoCache(sonderteil.getAvCategoriesJson());
						if( responseRaw.isOk() ) {
							prices = new StringList(responseRaw.getBody());
							currentState.setPrices( prices );

							AppDataCache.getInstance().setBookmarks( prices );
							AppDataCache.getInstance().setReleaseDate( data.getAvCategoriesJsonUpdate() );
						} else {
							currentState.setPrices( new StringList() );
						}
					} catch( Exception e ) {
						return resetState();
					}
				} else {
					currentState.setPrices( prices );
				}
			}

			Date onlineDate;
			try {
				// The online date is parsed from getRichmediaIconsZipModified() in yyyy-MM-dd HH:mm:ss.
				// Unparsable values become epoch 0, so the comparison below is never skipped on an
				// exception.
				onlineDate = sdf.parse(data.getRichmediaIconsZipModified());
			} catch (Exception e1) {
				onlineDate = new Date(0);
			}

			Date archiveDate;
			try {
				// Key 9 holds the modified string of the last unzipped icons archive. A missing or
				// unparsable value becomes epoch 0, so any online date after epoch 0 triggers a
				// download.
				archiveDate = sdf.parse( ClientSettings.getInstance().getString(9) );
			} catch( Exception e1 ) {
				archiveDate = new Date( 0 );
			}

			if( onlineDate.after(archiveDate) ) {
				try {
					File iconsTarget = new File(App.getInstance().getExternalCacheDir(), "rmicons.zip" );
					if( HttpClient.downloadFile(data.getRichmediaIconsZipUrl(), iconsTarget).isOk() ) {
						// Key 9 is written only after both download and unzip succeed. An
						// exception removes it, so the next run downloads again.
						if( FileUtils.unzip(iconsTarget, MediaStore.getInstance().getIconsDir(), true) ) {
							ClientSettings.getInstance().setString( 9, data.getRichmediaIconsZipModified() );
						}
					}
				} catch ( Throwable  t ) {
					// Gracefully fail.
					ClientSettings.getInstance().unsetString(9);
				}
			}

			Date bundlesUpdateDate = data.getBundlesUpdateDate();
			Date bundlesCacheDate = AppDataCache.getInstance().getLastUpdate();
			ProductList extra = AppDataCache.getInstance().getProductList();

			// Bundles are optional: a failed or throwing download keeps the cached list.
			if( mLanguageChanged || bundlesUpdateDate.after(bundlesCacheDate) ) {

				try {
					HttpClient.HttpResponse<String> responseRaw = HttpClient.getTextNoCache(data.getBundlesJsonUrl());
					if( responseRaw.isOk() ) {
						ProductList loaded = ProductList.fromJson(responseRaw.getBody());

						AppDataCache.getInstance().setProductList(loaded);
						AppDataCache.getInstance().setLastUpdate(data.getBundlesJsonModified());
						extra = loaded;
					}
				} catch( Throwable t ) {
					// Gracefully fail
				}
			}

			// With no list at all, the cache date is cleared.
			if( extra == null )
				AppDataCache.getInstance().setLastUpdate(null);

			currentState.setExtra( extra );

			sourceUpdateDate = data.getPdfPlacesUpdateDate();
			cacheUpdateDate = AppDataCache.getInstance().getInfoDate();

			IssueCatalog prefs = AppDataCache.getInstance().getLibrary();

			// A missing catalog also forces a download. Afterwards the state goes through
			// resetAppState, prepareAppState and applyAppStateOverrides in the same order as in
			// loadState.
			if( mLanguageChanged || sourceUpdateDate.after(cacheUpdateDate) || prefs == null ) {
				com.obnomex.p4p.catalog.AppConfig.CountryPlaces sonderteil = data.getCountryPlaces(countryCode);
				if( sonderteil == null )
					sonderteil = data.getCountryPlaces(ClientSettings.DEFAULT_LANGUAGE);

				if( sonderteil == null )
					return resetState();

				try {
					HttpClient.HttpResponse<String> responseRaw = HttpClient.fetchZipped(sonderteil.getPubPdfPlacesZip());
					if( !responseRaw.isOk() ) {
						ClientSettings.fetchWithTimeout( sonderteil.getPubPdfPlacesZip() );
						currentState = loadState(false);
						return currentState;
					}

					prefs = IssueCatalog.parse(responseRaw.getBody(), countryCode);
					currentState.setPrefs(prefs);
					App.getInstance().resetAppState( currentState );
					App.getInstance().prepareAppState(currentState);
					App.getInstance().applyAppStateOverrides(currentState);

					// The catalog's settings copies under keys 101 and 2 are dropped once the new
					// catalog is cached.
					ClientSettings.getInstance().unsetString(101);
					ClientSettings.getInstance().unsetString(2);
					AppDataCache.getInstance().setLibrary(prefs);
					AppDataCache.getInstance().setInfoDate( data.getPdfPlacesJsonUpdate() );
				} catch (Exception e) {
					return resetState();
				}
			} else {
				currentState.setPrefs(prefs);
				App.getInstance().resetAppState( currentState );
				App.getInstance().prepareAppState(currentState);
				App.getInstance().applyAppStateOverrides(currentState);
			}

			if( data.isInAppMsg() ) {
				// The messaging URL is read from the app's state: on the first start there is no
				// earlier state, so the state being loaded (config and catalog set) is handed on first.
				App.getInstance().setAppState(currentState);
				InappMessageManager.init(
						InAppMessageManager.getInstance().getFetchUrl(),
						InAppMessageManager.getInstance().getConfirmUrl(),
						AppConfig.minVersion
				);
				InappMessageManager.getInstance().refreshMessages();
			}


			if( AppConfig.advertisementsEnabled ) {

				sourceUpdateDate = data.getAdvertisementsUpdateDate();
				cacheUpdateDate = AppDataCache.getInstance().getModifiedDate();

				// Unlike the other sections, an HTTP failure here stores the empty list from
				// fromJson(null) and still advances the cache date, so no retry happens until the
				// server date changes.
				if( mLanguageChanged || sourceUpdateDate.after(cacheUpdateDate) ) {
					com.obnomex.p4p.catalog.AppConfig.CountryPlaces sonderteil = data.getCountryPlaces(countryCode);
					if( sonderteil == null )
						sonderteil = data.getCountryPlaces(ClientSettings.DEFAULT_LANGUAGE);

					if( sonderteil == null )
						return resetState();

					try {

						HttpClient.HttpResponse<String> responseRaw = HttpClient.getTextNoCache(sonderteil.getAdvertisementsJson());
						if( responseRaw.isOk() ) {
							AdSlotList fileInfo = AdSlotList.fromJson(responseRaw.getBody());
							currentState.setFileInfo(fileInfo);
							ClientSettings.getInstance().unsetString(102);
							ClientSettings.getInstance().unsetString(6);
							AppDataCache.getInstance().setConfiguration(fileInfo);
							AppDataCache.getInstance().setModifiedDate(data.getAdvertisementsJsonUpdate());
						} else {
							AdSlotList fileInfo = AdSlotList.fromJson(null);
							currentState.setFileInfo(fileInfo);
							ClientSettings.getInstance().unsetString(102);
							ClientSettings.getInstance().unsetString(6);
							AppDataCache.getInstance().setConfiguration(fileInfo);
							AppDataCache.getInstance().setModifiedDate(data.getAdvertisementsJsonUpdate());
						}
					} catch (Exception e) {
						return resetState();
					}
				} else {
					try {
						// A missing cached list is replaced by the empty list from fromJson(null).
						AdSlotList config = AppDataCache.getInstance().getConfiguration();
						if( config == null )
							config = AdSlotList.fromJson(null);

						currentState.setFileInfo(config);
					} catch (Exception e) {
						return resetState();
					}
				}
			}

			if( AppConfig.productsEnabled ) {

				sourceUpdateDate = data.getProductsUpdateDate();
				cacheUpdateDate = AppDataCache.getInstance().getExpiryDate();

				if( mLanguageChanged || sourceUpdateDate.after(cacheUpdateDate) ) {

					// Without a products URL, an empty catalog is parsed against the issue catalog
					// and key 104 is set to an empty string; the cache is left unchanged.
					if( data.getProductsJson() != null && data.getProductsJson().length() > 0 ) {
						try {
							HttpClient.HttpResponse<String> responseRaw = HttpClient.getTextNoCache(data.getProductsJson());

							if( !responseRaw.isOk() ) {
								ClientSettings.fetchWithTimeout( data.getProductsJson() );
								currentState = loadState(false);
								return currentState;
							}

							ProductCatalog config = ProductCatalog.parse(responseRaw.getBody(), prefs);
							currentState.setPriceInfo(config);
							AppDataCache.getInstance().setArchive(config);
							AppDataCache.getInstance().setExpiryDate(data.getProductsJsonUpdate());
							ClientSettings.getInstance().unsetString(104);
							ClientSettings.getInstance().unsetString(10);
						} catch (Exception e) {
							return resetState();
						}
					} else {
						try {
							ProductCatalog config = ProductCatalog.parse("", prefs);
							currentState.setPriceInfo(config);
							ClientSettings.getInstance().setString(104, "");
						} catch (Exception e) {
							return resetState();
						}
					}
				} else {
					try {
						// The cached products are resolved against the issue catalog chosen above.
						ProductCatalog config = AppDataCache.getInstance().getArchive(prefs);
						currentState.setPriceInfo(config);
					} catch (Exception e) {
						return resetState();
					}
				}
			}

			String impressumUrl = data.getImpressumUrl();
			Date impressumTest;
			try {
				// The imprint and privacy pages are fetched only when the file cache reports them
				// outdated for their parsed date (epoch 0 if unparsable). Failures are ignored,
				// and a fetched page is stored with that date.
				impressumTest = sdf.parse(data.getImpressumModified());
			} catch (Exception e1) {
				impressumTest = new Date(0);
			}
			if( impressumUrl != null && impressumUrl.length() > 0 && App.getInstance().getFileCache().isOutdated("impressum.html", impressumTest) ) {
				try {
					HttpClient.HttpResponse<String> responseRaw = HttpClient.getTextUtf8(impressumUrl);
					if( responseRaw.isOk() ) {
						App.getInstance().getFileCache().put("impressum.html", responseRaw.getBody(), impressumTest);
					}
				} catch ( Throwable  t ) {
					// Gracefully fail.
				}
			}

			String privacyUrl = data.getPrivacyUrl();
			Date privacyTest;
			try {
				privacyTest = sdf.parse(data.getPrivacyModified());
			} catch (Exception e1) {
				privacyTest = new Date(0);
			}
			if( privacyUrl != null && privacyUrl.length() > 0 && App.getInstance().getFileCache().isOutdated("privacy.html", privacyTest) ) {
				try {
					HttpClient.HttpResponse<String> responseRaw = HttpClient.getTextUtf8(privacyUrl);
					if( responseRaw.isOk() ) {
						App.getInstance().getFileCache().put("privacy.html", responseRaw.getBody(), privacyTest);
					}
				} catch ( Throwable  t ) {
					// Gracefully fail.
				}
			}

			// finishState may set status 3 and return early; that state is still cleaned up, saved
			// and returned below.
			finishState(currentState);

			// Shares the task's monitor with resetState and loadState's save, so clearing settings
			// and saving the cache cannot interleave.
			synchronized (this) {
				clearStoredSettings();
				AppDataCache.getInstance().save();
			}

			return currentState;
		}
	}

	// Deletes all relevant data from the ClientSettings object.

	protected synchronized AppState resetState() {

		// Runs under the task's monitor. Failures are ignored, so the -1000 state, for which
		// isReady is false, is always returned.
		try {
			ClientSettings.getInstance().clear();
			ClientSettings.getInstance().save();
		} catch ( Throwable  t ) {
			// Gracefully fail.
		}

		return new AppState(-1000);
	}



	protected AppState fallbackState() {
		// Used only in demo mode when no uid arrives; it returns -1001 and leaves settings
		// untouched.
		return new AppState(-1001);
	}

	@Override
	protected void onPostExecute(AppState result) {
		super.onPostExecute(result);

		// The result is installed even for a cancelled task, but the refresh runs only when the
		// task was not cancelled.
		App.getInstance().setAppState(result);

		if( !isCancelled() )
			App.getInstance().refreshState();
	}


	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

}
