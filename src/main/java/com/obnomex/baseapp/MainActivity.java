/*
 * Hosts the app's single main screen: a main container holds a back stack of content fragments, a
 * separate fullscreen container holds the welcome screen, and a bar of buttons switches between
 * them. Most show methods look up a fragment by its class-name tag and add it under that tag and
 * back-stack name when it is not attached, otherwise popping back to it. A back-stack listener
 * registered in onResume then calls updateNavigationBar, which hides every button and shows the
 * set that fits the fragment now on top. onInitDone drives startup once an app state arrives while
 * resumed: push setup, the news load, the one-time interstitial, the kiosk or welcome screen, and
 * the splash fade. Audio goes through a MediaBrowserCompat connection whose controller is stored
 * on the activity and whose state changes are posted as events, and Google Identity sign-in and
 * password saving come back through onActivityResult by request code.
 */
package com.obnomex.baseapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.SavePasswordRequest;
import com.google.android.gms.auth.api.identity.SavePasswordResult;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.auth.api.identity.SignInPassword;
import com.obnomex.baseapp.news.KioskModel;
import com.obnomex.baseapp.news.NewsFeed;
import com.obnomex.baseapp.bundle.DocumentBundle;
import com.obnomex.baseapp.gallery.GalleryManager;
import com.obnomex.baseapp.podcast.model.Item;
import com.obnomex.baseapp.podcast.model.player.media.AudioPlayer;
import com.obnomex.baseapp.podcast.model.player.media.BaseAppMediaBrowserService;
import com.obnomex.baseapp.podcast.model.player.media.ContentManager;
import com.obnomex.baseapp.podcast.model.player.media.PlayableItem;
import com.obnomex.baseapp.podcast.model.player.media.PodcastItem;
import com.obnomex.baseapp.podcast.model.player.ui.FullScreenPlayerFragment;
import com.obnomex.baseapp.podcast.ui.PodcastFragment;
import com.obnomex.baseapp.util.AnalyticsTracker;
import com.obnomex.baseapp.util.DisplayUtil;
import com.obnomex.baseapp.xmlfeatures.BookmarkSyncManager;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.ClientSettings;
import com.obnomex.p4p.LoginTask;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.P4PMainActivity;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.p4p.catalog.Supplement;
import com.obnomex.p4p.cache.PageCache;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.pdf.PdfReader;
import com.obnomex.pushlib.DirectPushManager;
import com.obnomex.events.EventPoster;
import com.obnomex.events.EventReceiver;
import com.obnomex.uilib.InappMessageDialog;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.download.CacheEntry;

import de.rponline.smartphone.R;

import java.util.List;

/**
 * Implements LoginCallback for onLoginResult, EventReceiver for uiEvent, and OnClickListener so
 * bindViews can register this activity on every bar button; onClick then tells the buttons apart
 * by comparing view identity.
 */
public class MainActivity extends P4PMainActivity implements LoginTask.LoginCallback, EventReceiver, View.OnClickListener {
    public static final String TAG = MainActivity.class.getSimpleName();

    // Google Login
    private BeginSignInRequest signInRequest;
    /**
     * Created in setupSignIn and read again in onActivityResult to pull the credential out of the
     * returned intent, so setupSignIn has to run before a 3258 result is handled.
     */
    private com.google.android.gms.auth.api.identity.SignInClient signInClient;

    /**
     * Bar buttons bound in bindViews. updateNavigationBar first hides all of them through
     * hideNavButtons and then shows a subset per fragment, so a new button must be bound there and
     * added to hideNavButtons as well.
     */
    protected View navMenuBtn;
    protected View navKioskBtn;
    protected View navPuzzleBtn;
    protected View navNewsBtn;
    protected View navAppAudioBtn;
    protected View navWebBtn;
    protected View navBackBtn;
    protected View navGalleryBtn;
    protected View navVideoGalleryBtn;
    protected View navDeleteBtn;
    protected TextView navDeleteBtnText;

    /**
     * Splash overlay: showSplash makes it visible, fadeOutSplash animates it away, and isBusy
     * reports true while it is visible.
     */
    protected View mainSplash;

    /**
     * Unlike most screens, these two are cached in fields by their getters instead of being looked
     * up by tag, so the same instance is reused for the activity's lifetime even while it is
     * detached.
     */
    protected RegionPickerFragment regionPickerFragment;
    protected RegionHtmlFragment regionHtmlFragment;

    /**
     * Cached lazily by getCalendarFragment, in the same way as the region fragments above.
     */
    protected CalendarFragment calendarFragment;

    /**
     * Built in onCreate, connected in onStart and disconnected in onStop; on connection
     * mediaBrowserCallback creates the MediaControllerCompat that playAudioItem and onStop look up
     * through getMediaController.
     */
    protected MediaBrowserCompat mediaBrowser;

    /**
     * The router and a selector for the REMOTE_PLAYBACK control category are built in onCreate;
     * mediaRouterCallback is added in onStart and removed in onStop.
     */
    private androidx.mediarouter.media.MediaRouter mediaRouter;
    private androidx.mediarouter.media.MediaRouteSelector mediaRouteSelector;
    /**
     * Set by mediaRouterCallback when a remote-playback route is selected; the client is released
     * and set to null when such a route is unselected.
     */
    private androidx.mediarouter.media.MediaRouter.RouteInfo remoteRouteInfo;
    private androidx.mediarouter.media.RemotePlaybackClient remotePlaybackClient;

    /**
     * Limits the interstitial to one request per activity instance. onSaveInstanceState and
     * onRestoreInstanceState carry it under ad_shown_bundle_key, so a recreated activity, for
     * example after rotation, does not request another ad.
     */
    private boolean adShown = false;

    @SuppressLint("VisibleForTests")
    private void loadInterstitialAd() {
        // adShown is set as soon as the load has been started, not when the ad appears, so a load
        // that fails or never calls onAdLoaded is not started again by a later onInitDone.
        if (!adShown) {
            com.google.android.gms.ads.admanager.AdManagerAdRequest adRequest = new com.google.android.gms.ads.admanager.AdManagerAdRequest.Builder().build();
            com.google.android.gms.ads.interstitial.InterstitialAd.load(this,
                    getString(R.string.interstitialAdUnitId),
                    adRequest,
                    new com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd interstitialAd) {
                            super.onAdLoaded(interstitialAd);
                            // The ad is shown the moment it loads, with MainActivity.this as host,
                            // because inside the callback this refers to the anonymous callback
                            // object.
                            interstitialAd.show(MainActivity.this);
                        }
                    });
            adShown = true;
        }
    }

    /**
     * Resets the bar so each branch of updateNavigationBar only has to switch on its own buttons;
     * navDeleteBtnText is not touched here.
     */
    private void hideNavButtons() {
        navMenuBtn.setVisibility(View.GONE);
        navKioskBtn.setVisibility(View.GONE);
        navPuzzleBtn.setVisibility(View.GONE);
        navNewsBtn.setVisibility(View.GONE);
        navWebBtn.setVisibility(View.GONE);
        navBackBtn.setVisibility(View.GONE);
        navGalleryBtn.setVisibility(View.GONE);
        navVideoGalleryBtn.setVisibility(View.GONE);
        navDeleteBtn.setVisibility(View.GONE);
        navAppAudioBtn.setVisibility(View.GONE);
    }

    @Override
    protected InappMessageDialog createMessageDialog(int msgId) {
        // Every message id maps to the same dialog class; msgId is not used.
        return new HelloMessageDialog();
    }

    // Launches the intent returned by the sign-in request.
    private void startSignInIntent(BeginSignInResult result) {
        // Request code 3258 is the one onActivityResult matches to read the returned
        // SignInCredential; a failed launch is only printed and the sign-in silently does not
        // happen.
        try {
            startIntentSenderForResult(
                    result.getPendingIntent().getIntentSender(), 3258,
                    null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Body of the back-stack listener added in onResume, so the bar is rebuilt after every push
     * and pop.
     */
    private void refreshNavigation() {
        updateNavigationBar(getMainContainerFragment());
    }

    /**
     * Must run after setContentView and before any bar method, because every bar field is null
     * until here. navDeleteBtnText gets the same listener, and onClick treats a tap on the label
     * exactly like a tap on navDeleteBtn.
     */
    private void bindViews() {
        mainSplash = findViewById(R.id.mainSplash);

        navMenuBtn = findViewById(R.id.navigationBarMenuBtn);
        navMenuBtn.setOnClickListener(this);
        navKioskBtn = findViewById(R.id.navigationBarKioskBtn);
        navKioskBtn.setOnClickListener(this);
        navPuzzleBtn = findViewById(R.id.navigationBarPuzzleBtn);
        navPuzzleBtn.setOnClickListener(this);
        navNewsBtn = findViewById(R.id.navigationBarNewsBtn);
        navNewsBtn.setOnClickListener(this);
        navAppAudioBtn = findViewById(R.id.navigationBarAppAudioBtn);
        navAppAudioBtn.setOnClickListener(this);
        navWebBtn = findViewById(R.id.navigationBarWebBtn);
        navWebBtn.setOnClickListener(this);
        navBackBtn = findViewById(R.id.navigationBarBackBtn);
        navBackBtn.setOnClickListener(this);
        navGalleryBtn = findViewById(R.id.navigationBarGalleryBtn);
        navGalleryBtn.setOnClickListener(this);
        navVideoGalleryBtn = findViewById(R.id.navigationBarVideoGalleryBtn);
        navVideoGalleryBtn.setOnClickListener(this);
        navDeleteBtn = findViewById(R.id.navigationBarDeleteBtn);
        navDeleteBtn.setOnClickListener(this);
        navDeleteBtnText = findViewById(R.id.navigationBarDeleteBtnText);
        navDeleteBtnText.setOnClickListener(this);
    }

    private void startSavePasswordIntent(SavePasswordResult savePasswordResult) {

        try {
            // Request code 2258 lets onActivityResult recognise the save-password result, which it
            // only logs as ok or canceled.
            startIntentSenderForResult(
                    savePasswordResult.getPendingIntent().getIntentSender(), 2258,
                    null, 0, 0, 0, null);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the PodcastFragment already registered under its class-name tag, or a new,
     * unattached one. The matching show method tells the two apart with isAdded: a new one is
     * added, a registered one is popped back to. The other tag-based getters below follow the same
     * pattern.
     */
    public PodcastFragment getAudioListFragment() {
        Fragment oldFragment = getSupportFragmentManager().findFragmentByTag(PodcastFragment.class.getName());
        if (oldFragment != null) {
            return (PodcastFragment) oldFragment;
        }
        return new PodcastFragment();
    }

    /**
     * Builds a mailto intent for recipient and returns whether a mail activity was started. A
     * templateRes of 0 leaves the body empty and a subjectRes of 0 sets no subject.
     */
    public boolean sendFeedbackEmail(int appProductNameRes, int subjectRes, int templateRes, String recipient) {
        // Without an app state nothing is built and false is returned.
        if (App.getInstance().getAppState() == null) return false;
        if (App.getInstance().getAppState().getData() == null) return true;

        String emailText = "";
        if (templateRes != 0) {

            String userAgent = ClientSettings.getInstance().getUserAgent();
            // The user id line is filled in only when logging is enabled; otherwise the sixth
            // format argument is an empty string, so the template still needs a slot for it either
            // way.
            String appIdInfo = AppConfig.loggingEnabled ?
                    getString(R.string.feedbackMailAppIdTemplate, ClientSettings.getInstance().getUserId()) : "";

            // Arguments are passed positionally as app version, OS version, device, user agent,
            // product name and the id line, so a template must use its placeholders in that order;
            // for example its fifth %s receives the product name.
            emailText = String.format(getResources().getText(templateRes).toString(),
                    AppConfig.instance.appVersion(getApplicationContext()),
                    AppConfig.instance.osVersion(),
                    AppConfig.instance.deviceDescription(),
                    userAgent,
                    getString(appProductNameRes),
                    appIdInfo);
        }

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a bare mailto URI lets only mail apps handle the intent; the
        // recipient is carried in EXTRA_EMAIL as a one-element array rather than in the URI.
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
        if (subjectRes != 0) {
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(subjectRes));
        }
        intent.putExtra(Intent.EXTRA_TEXT, emailText);
        // With no mail app installed startActivity throws ActivityNotFoundException, which is
        // swallowed and turns into the false return below.
        try {
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ex) {
        }
        return false;
    }

    /**
     * Looks up the BookmarksFragment by its tag or creates a new one; showBookmarksFragment is its
     * caller.
     */
    public BookmarksFragment getSettingsFragment() {
        Fragment oldFragment = getSupportFragmentManager().findFragmentByTag(BookmarksFragment.class.getName());
        if (oldFragment != null) {
            return (BookmarksFragment) oldFragment;
        }
        return new BookmarksFragment();
    }

    /**
     * Created once on first call and kept in the field, so it is not looked up through the
     * fragment manager.
     */
    public CalendarFragment getCalendarFragment() {
        if (calendarFragment == null) {
            calendarFragment = new CalendarFragment();
        }
        return calendarFragment;
    }

    /**
     * Returns true when offline, after showing the no-connection dialog, and false when connected.
     * The is*Blocked methods return this value, so true means the caller should stop.
     */
    public boolean checkInternetConnection() {
        if (NetworkMonitor.getInstance().isConnected()) {
            return false;
        }
        showResDialog(0, R.string.noInternetConnection, R.string.OK, null);
        return true;
    }

    public ContactFragment getContactFragment() {
        Fragment oldFragment = getSupportFragmentManager().findFragmentByTag(ContactFragment.class.getName());
        if (oldFragment != null) {
            return (ContactFragment) oldFragment;
        }
        return new ContactFragment();
    }

    /**
     * Sends the item's guid to the media session as playFromMediaId, with a bundle built by
     * AudioPlayer from the whole list, 0L and extra. Nothing happens for a null item or before
     * mediaBrowserCallback has set the controller. showPlayer also opens the player dialog.
     */
    public void playAudioItem(PlayableItem item, List<? extends PlayableItem> items, Object extra, boolean showPlayer) {
        if (item == null) {
            return;
        }
        if (MediaControllerCompat.getMediaController(this) == null) {
            return;
        }
        MediaControllerCompat.getMediaController(this).getTransportControls().playFromMediaId(item.getGuid(), AudioPlayer.createPlaybackBundle(items, 0L, extra));
        if (showPlayer) {
            showPlayerDialog();
        }
    }

    @Override
    public void onInitDone(AppState appState) {
        // A callback that arrives while the activity is not resumed is dropped, so none of the
        // startup steps below run for it.
        if (isResumed() == false) {
            return;
        }

        // Startup order: push registration from the session, the notification permission request,
        // the news load, and GalleryManager.getInstance(), whose result is unused and which is
        // called only for its side effect.
        DirectPushManager.updateFromSession(appState);
        BaseApp.getInstance().requestNotificationPermission(this);
        NewsFeed.getInstance().load();
        GalleryManager.getInstance();

        loadInterstitialAd();

        // The kiosk is the first screen whenever the main container is still empty.
        if (getMainFragment() == null) {
            showKioskFragment();
        }
        // After boarding, a fresh (not restored) and valid state in historical mode reloads the
        // bookmarks and syncs pending ones. Before boarding, the welcome screen goes into the
        // fullscreen container unless it is already there.
        if (BaseApp.getInstance().isBoardingDone()) {

            if ((appState.isRestored() == false) && appState.isValid() && BaseApp.getInstance().isHistoricalMode()) {
                BookmarkSyncManager.getInstance().reload();
                BookmarkSyncManager.getInstance().syncPending();
            }

        } else {

            Fragment fragment = getFullscreenFragment();

            if (fragment == null || !(fragment instanceof WelcomeFragment)) {
                showFullscreenFragment();
            }
        }

        // The splash fades whichever branch ran; fadeOutSplash itself skips a second fade while
        // one is in progress.
        fadeOutSplash();

        // These flags are set in onActivityResult from the reader's result codes 9473 and 9474.
        // Each is applied once here, with the kiosk brought on top first, then cleared so the next
        // init does not apply it again. The HTML flag is checked first, so if both are set only
        // the HTML one is handled on this pass.
        if (BaseApp.getInstance().isHtmlModeFromReader()) {

            if (!(getMainContainerFragment() instanceof KioskFragment)) {
                showKioskFragment();
            }

            BaseApp.getInstance().applyRegionSelection(true);
            BaseApp.getInstance().setHtmlModeFromReader(false);
        } else if (BaseApp.getInstance().isPdfModeFromReader()) {

            if (!(getMainContainerFragment() instanceof KioskFragment)) {
                showKioskFragment();
            }

            BaseApp.getInstance().applyRegionSelection(false);
            BaseApp.getInstance().setPdfModeFromReader(false);
        }

        BaseApp.getInstance().saveShareUrlFormat();
        AnalyticsTracker.INSTANCE.syncOptOut();
    }

    /**
     * The fragment in the fullscreen container, filled by showFullscreenFragment; null when the
     * container is empty, which hideFullscreenFragment and onBackPressed rely on.
     */
    public Fragment getFullscreenFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.mainFullscreenContainer);
    }

    public void enableAppFlag() {
        // Passes true to checkLoginState; onResume passes false and shows the splash when that
        // call returns true.
        App.getInstance().checkLoginState(true);
    }

    public Fragment getMainFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.mainContainer);
    }

    public void hideDeleteButton() {
        navDeleteBtn.setVisibility(View.GONE);
    }

    /**
     * Same container as getMainFragment but cast to BaseFragment, so every fragment added to
     * mainContainer must extend BaseFragment or this throws ClassCastException.
     */
    public BaseFragment getMainContainerFragment() {
        return (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.mainContainer);
    }

    /**
     * Asks the Google Identity credential-saving client to offer saving the pair; on success the
     * returned pending intent is launched through startSavePasswordIntent with request code 2258.
     */
    public void savePassword(String username, String password) {

        SignInPassword signInPassword =
                new SignInPassword(username, password);

        SavePasswordRequest savePasswordRequest =
                SavePasswordRequest.builder().setSignInPassword(signInPassword).build();

        com.google.android.gms.auth.api.identity.Identity.getCredentialSavingClient(this)
                .savePassword(savePasswordRequest)
                .addOnSuccessListener(result -> startSavePasswordIntent(result))
                .addOnFailureListener(e -> {
                    // failures are ignored
                });
    }

    public ImageGalleryFragment getImageGalleryFragment() {
        Fragment oldFragment = getSupportFragmentManager().findFragmentByTag(ImageGalleryFragment.class.getName());
        if (oldFragment != null) {
            return (ImageGalleryFragment) oldFragment;
        }
        return new ImageGalleryFragment();
    }

    /**
     * Rebuilds the bar for the given fragment. Each call starts from the fully hidden bar, so
     * buttons not mentioned in a branch stay GONE. GONE removes a button from the layout while
     * INVISIBLE keeps its space. Branches are tested in order and the first matching type wins. A
     * null fragment matches no branch and leaves every button hidden.
     */
    public void updateNavigationBar(BaseFragment fragment) {

        hideNavButtons();

        // The kiosk shows menu and puzzle, the audio button under the login rule, news when
        // enabled and the web button in legacy mode; it has no kiosk button of its own.
        if ((fragment instanceof KioskFragment) == true) {

            navMenuBtn.setVisibility(View.VISIBLE);

            // The app-audio button appears only when login is required; most branches below repeat
            // this same check.
            if (BaseApp.getInstance().isLoginRequired()) {
                navAppAudioBtn.setVisibility(View.VISIBLE);
            }

            navPuzzleBtn.setVisibility(View.VISIBLE);

            if(BaseApp.getInstance().isNewsEnabled()) {
                navNewsBtn.setVisibility(View.VISIBLE);
            } else {
                navNewsBtn.setVisibility(View.GONE);
            }

            // Both paths return, so nothing after this branch runs for the kiosk.
            if (BaseApp.getInstance().isLegacyMode()) {
                navWebBtn.setVisibility(View.VISIBLE);
                return;
            } else {
                navWebBtn.setVisibility(View.GONE);
                return;
            }

        } else if ((fragment instanceof ContactFragment) == true ||
                (fragment instanceof MenuWebViewFragment) == true ||
                (fragment instanceof RedeemCodeFragment) == true ||
                (fragment instanceof AppIdSettingsFragment) == true ||
                (fragment instanceof WebViewFragment) == true ||
                (fragment instanceof BuyFragment) == true ||
                (fragment instanceof ArticleSearchFragment) == true ||
                (fragment instanceof LoginFragment) == true ||
                (fragment instanceof RegionHtmlFragment) == true) {

            // sub pages only offer the back button
            navBackBtn.setVisibility(View.VISIBLE);
            // Puzzle and news are set INVISIBLE rather than left GONE, so they keep their space in
            // the bar next to the back button.
            navPuzzleBtn.setVisibility(View.INVISIBLE);
            navNewsBtn.setVisibility(View.INVISIBLE);

            // In legacy mode the web button is also kept INVISIBLE; otherwise it stays GONE from
            // the reset.
            if (BaseApp.getInstance().isLegacyMode()) {
                navWebBtn.setVisibility(View.INVISIBLE);
                return;
            }

        } else if ((fragment instanceof MenuFragment) == true) {

            // The menu offers back instead of a menu button, and the web button, visible, only in
            // legacy mode.
            navBackBtn.setVisibility(View.VISIBLE);

            navPuzzleBtn.setVisibility(View.INVISIBLE);
            navNewsBtn.setVisibility(View.INVISIBLE);

            if (BaseApp.getInstance().isLegacyMode()) {
                navWebBtn.setVisibility(View.VISIBLE);
                return;
            }

        } else if ((fragment instanceof ArchiveFragment) == true) {

            // Legacy mode swaps the puzzle button for the web button. The delete button follows
            // hasItems, so an empty archive shows no delete control.
            navMenuBtn.setVisibility(View.VISIBLE);
            navKioskBtn.setVisibility(View.VISIBLE);

            if (BaseApp.getInstance().isLoginRequired()) {
                navAppAudioBtn.setVisibility(View.VISIBLE);
            }

            if (BaseApp.getInstance().isLegacyMode()) {
                navPuzzleBtn.setVisibility(View.GONE);
                navWebBtn.setVisibility(View.VISIBLE);
            } else {
                navPuzzleBtn.setVisibility(View.VISIBLE);
            }

            if (((ArchiveFragment) fragment).hasItems()) {
                navDeleteBtn.setVisibility(View.VISIBLE);
            } else {
                navDeleteBtn.setVisibility(View.GONE);
            }

        } else if ((fragment instanceof PuzzleFragment) == true) {

            // The puzzle screen shows menu and kiosk, news when enabled and web in legacy mode;
            // its own puzzle button stays hidden from the reset.
            navMenuBtn.setVisibility(View.VISIBLE);
            navKioskBtn.setVisibility(View.VISIBLE);

            if (BaseApp.getInstance().isLoginRequired()) {
                navAppAudioBtn.setVisibility(View.VISIBLE);
            }

            if (BaseApp.getInstance().isNewsEnabled() == true) {
                navNewsBtn.setVisibility(View.VISIBLE);
            } else {
                navNewsBtn.setVisibility(View.GONE);
            }

            if (BaseApp.getInstance().isLegacyMode()) {
                navWebBtn.setVisibility(View.VISIBLE);
                return;
            }

        } else if ((fragment instanceof NewsFragment) == true) {

            // The image gallery button follows isWidgetEnabled and the video gallery button
            // follows isBoardingSupported; the web button only shows in legacy mode.
            navMenuBtn.setVisibility(View.VISIBLE);
            navKioskBtn.setVisibility(View.VISIBLE);

            if (BaseApp.getInstance().isLoginRequired()) {
                navAppAudioBtn.setVisibility(View.VISIBLE);
            }

            if (BaseApp.getInstance().isWidgetEnabled() == true) {
                navGalleryBtn.setVisibility(View.VISIBLE);
            } else {
                navGalleryBtn.setVisibility(View.GONE);
            }

            if (BaseApp.getInstance().isBoardingSupported() == true) {
                navVideoGalleryBtn.setVisibility(View.VISIBLE);
            } else {
                navVideoGalleryBtn.setVisibility(View.GONE);
            }

            if (BaseApp.getInstance().isLegacyMode()) {
                navWebBtn.setVisibility(View.VISIBLE);
                return;
            } else {
                navWebBtn.setVisibility(View.GONE);
                return;
            }

        } else if ((fragment instanceof PodcastFragment) == true) {

            // The audio list shows menu and kiosk, with puzzle explicitly GONE and news and web
            // following the same flags as on the kiosk.
            navMenuBtn.setVisibility(View.VISIBLE);
            navPuzzleBtn.setVisibility(View.GONE);
            navKioskBtn.setVisibility(View.VISIBLE);

            if (BaseApp.getInstance().isLoginRequired()) {
                navAppAudioBtn.setVisibility(View.VISIBLE);
            }

            if(BaseApp.getInstance().isNewsEnabled()) {
                navNewsBtn.setVisibility(View.VISIBLE);
            } else {
                navNewsBtn.setVisibility(View.GONE);
            }

            if (BaseApp.getInstance().isLegacyMode()) {
                navWebBtn.setVisibility(View.VISIBLE);
                return;
            } else {
                navWebBtn.setVisibility(View.GONE);
                return;
            }

        } else if ((fragment instanceof BookmarksFragment) == true) {

            // Delete is shown here unconditionally, unlike the archive, where it depends on the
            // fragment having items.
            navMenuBtn.setVisibility(View.VISIBLE);
            navKioskBtn.setVisibility(View.VISIBLE);

            if (BaseApp.getInstance().isLoginRequired()) {
                navAppAudioBtn.setVisibility(View.VISIBLE);
            }

            navPuzzleBtn.setVisibility(View.VISIBLE);
            navDeleteBtn.setVisibility(View.VISIBLE);
            return;

        } else if ((fragment instanceof ImageGalleryFragment) == true) {

            // The image gallery's own button stays hidden; the video gallery button is shown, and
            // made INVISIBLE when boarding is not supported.
            navMenuBtn.setVisibility(View.VISIBLE);
            navKioskBtn.setVisibility(View.VISIBLE);

            if (BaseApp.getInstance().isLoginRequired()) {
                navAppAudioBtn.setVisibility(View.VISIBLE);
            }

            if(BaseApp.getInstance().isNewsEnabled()) {
                navNewsBtn.setVisibility(View.VISIBLE);
            } else {
                navNewsBtn.setVisibility(View.GONE);
            }

            navVideoGalleryBtn.setVisibility(View.VISIBLE);

            if (BaseApp.getInstance().isBoardingSupported() == false) {
                navVideoGalleryBtn.setVisibility(View.INVISIBLE); // keeps the button's place in the bar
            }
            return;

        } else if ((fragment instanceof VideoGalleryFragment) == true) {

            // Mirrors the image gallery branch: its own button stays hidden and the image gallery
            // button is shown, or made INVISIBLE when widgets are disabled.
            navMenuBtn.setVisibility(View.VISIBLE);
            navKioskBtn.setVisibility(View.VISIBLE);

            if (BaseApp.getInstance().isLoginRequired()) {
                navAppAudioBtn.setVisibility(View.VISIBLE);
            }

            if(BaseApp.getInstance().isNewsEnabled()) {
                navNewsBtn.setVisibility(View.VISIBLE);
            } else {
                navNewsBtn.setVisibility(View.GONE);
            }

            if (BaseApp.getInstance().isWidgetEnabled() == false) {
                navGalleryBtn.setVisibility(View.INVISIBLE); // keeps the button's place in the bar
            } else {
                navGalleryBtn.setVisibility(View.VISIBLE);
            }
            return;


        } else if ((fragment instanceof MenuWebViewFragment) == true) {

            if (BaseApp.getInstance().isBoardingDone()) {

                navBackBtn.setVisibility(View.VISIBLE);
                navPuzzleBtn.setVisibility(View.INVISIBLE);
                navNewsBtn.setVisibility(View.INVISIBLE);
                return;

            } else if (BaseApp.getInstance().isBoardingDone() == false) {

                navKioskBtn.setVisibility(View.VISIBLE);
                return;
            }
        }
    }

    /**
     * Tag lookup as in getAudioListFragment; showArchiveFragment is the caller.
     */
    public ArchiveFragment getArchiveFragment() {

        Fragment oldFragment = getSupportFragmentManager().findFragmentByTag(ArchiveFragment.class.getName());
        if (oldFragment != null) {
            return (ArchiveFragment) oldFragment;
        }
        return new ArchiveFragment();
    }

    /**
     * Used after a pop, as by onOverlayClosed, where the top fragment is not yet the new one at
     * call time.
     */
    public void refreshNavigationDelayed() {
        // updates the navigation bar after a short delay
        new Handler().postDelayed(new Runnable() {
            public void run() {
                updateNavigationBar(getMainContainerFragment());
            }
        }, 100);
    }

    /**
     * Last state reported by the media session: written on connection by mediaBrowserCallback and
     * on every change by mediaControllerCallback; null before the first connection.
     */
    private PlaybackStateCompat playbackState = null;

    public PlaybackStateCompat getPlaybackState() {
        return playbackState;
    }

    private boolean playerShowing = false;

    public void showPlayerDialog() {

        // The tag lookup keeps repeated calls from stacking a second player dialog on top of one
        // already shown.
        if (getSupportFragmentManager().findFragmentByTag("playerDialog") == null) {

            FullScreenPlayerFragment fragment = new FullScreenPlayerFragment();
            fragment.show(getSupportFragmentManager(), "playerDialog");
        }
        playerShowing = false;
    }

    /**
     * Null URLs are ignored. The URL is passed under urlBundle, and a fresh WebViewFragment is
     * built on each call, so each call adds another back-stack entry tagged with the class name.
     */
    public void showWebFragment(String externalUrl) {
        if (externalUrl == null) {
            return;
        }
        Fragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString("urlBundle", externalUrl);
        fragment.setArguments(args);

        if (!fragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().add(R.id.mainContainer, fragment, WebViewFragment.class.getName()).addToBackStack(WebViewFragment.class.getName()).commit();
        } else {
            getSupportFragmentManager().popBackStack(WebViewFragment.class.getName(), 0);
        }
    }

    public LoginFragment getLoginFragment() {

        Fragment oldFragment = getSupportFragmentManager().findFragmentByTag(LoginFragment.class.getName());
        if (oldFragment != null) {
            return (LoginFragment) oldFragment;
        }
        return new LoginFragment();
    }

    /**
     * Requests only saved-password credentials. On success the pending intent is launched with
     * request code 3258 and the credential is read back in onActivityResult. Both listeners are
     * bound to this activity, so the Task API drops them once the activity stops.
     */
    public void setupSignIn() {

        signInClient = com.google.android.gms.auth.api.identity.Identity.getSignInClient(this);
        signInRequest = BeginSignInRequest.builder()
                .setPasswordRequestOptions(BeginSignInRequest.PasswordRequestOptions.builder()
                        .setSupported(true)
                        .build())
                .build();

        signInClient
                .beginSignIn(signInRequest)
                .addOnSuccessListener(this, result -> {
                    startSignInIntent(result);
                })
                .addOnFailureListener(this, e -> {

                    // failures are ignored

                });
    }

    /**
     * Internal pages open in a MenuWebViewFragment, which updateNavigationBar treats as a sub page
     * with a back button; each call builds a new fragment and pushes a new entry.
     */
    public void showUrlFragment(String internalUrl) {

        if (internalUrl == null) {
            return;
        }
        Fragment fragment = new MenuWebViewFragment();
        Bundle args = new Bundle();
        args.putString("urlBundle", internalUrl);
        fragment.setArguments(args);

        if (!fragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().add(R.id.mainContainer, fragment, MenuWebViewFragment.class.getName()).addToBackStack(MenuWebViewFragment.class.getName()).commit();
        } else {
            getSupportFragmentManager().popBackStack(MenuWebViewFragment.class.getName(), 0);
        }
    }

    public MenuFragment getMenuFragment() {
        Fragment oldFragment = getSupportFragmentManager().findFragmentByTag(MenuFragment.class.getName());
        if (oldFragment != null) {
            return (MenuFragment) oldFragment;
        }
        return new MenuFragment();
    }

    /**
     * Same as showUrlFragment, plus showLastFragmentOnBackPressedBundle set to the given flag in
     * the fragment's arguments.
     */
    public void showUrlFragmentWithBack(String internalUrl, boolean lastFragmentBundleBoolean) {

        if (internalUrl == null) {
            return;
        }
        Fragment fragment = new MenuWebViewFragment();
        Bundle args = new Bundle();
        args.putString("urlBundle", internalUrl);
        args.putBoolean("showLastFragmentOnBackPressedBundle", lastFragmentBundleBoolean);

        fragment.setArguments(args);

        if (!fragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().add(R.id.mainContainer, fragment, MenuWebViewFragment.class.getName()).addToBackStack(MenuWebViewFragment.class.getName()).commit();
        } else {
            getSupportFragmentManager().popBackStack(MenuWebViewFragment.class.getName(), 0);
        }
    }

    public NewsFragment getNewsFragment() {
        Fragment oldFragment = getSupportFragmentManager().findFragmentByTag(NewsFragment.class.getName());
        if (oldFragment != null) {
            return (NewsFragment) oldFragment;
        }
        return new NewsFragment();
    }

    /**
     * Lets a fragment switch the delete button directly; the next updateNavigationBar call
     * overrides whatever is set here.
     */
    public void showDeleteButton() {
        navDeleteBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Tag lookup with a direct cast, returning a new PuzzleFragment when none is registered.
     */
    public PuzzleFragment getPuzzleFragment() {
        PuzzleFragment fragment = (PuzzleFragment) getSupportFragmentManager().findFragmentByTag(PuzzleFragment.class.getName());
        if (fragment != null) return fragment;
        return new PuzzleFragment();
    }

    /**
     * Kept so showPrivacyDialog can skip building a second dialog while one is still showing.
     */
    AlertDialog privacyDialog = null;

    /**
     * The dialog cannot be dismissed by back or an outside touch. OK marks boarding done; with
     * btnShow a neutral button opens the internal page "privacy" without marking boarding done.
     */
    public void showPrivacyDialog(boolean btnShow) {

        // Nothing happens while a dialog is already showing.
        if (privacyDialog != null && privacyDialog.isShowing()) {
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.privacyInfoDialogTitle);
            builder.setMessage(R.string.privacyInfoDialogMessage);
            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BaseApp.getInstance().setBoardingDone(true);
                    dialog.dismiss();
                }
            });

            if (btnShow) {
                builder.setNeutralButton(R.string.privacyInfoDialogShowPrivacyBtn, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showUrlFragment("privacy");
                    }
                });
            }
            builder.setCancelable(false);
            privacyDialog = builder.create();
            privacyDialog.show();
        }
    }

    public RegionPickerFragment getRegionPickerFragment() {

        if (regionPickerFragment == null) {
            regionPickerFragment = new RegionPickerFragment();
        }
        return regionPickerFragment;
    }

    /**
     * Guards fadeOutSplash against overlapping fades. It is volatile because fadeOutSplash checks
     * and sets it on the caller's thread, while the UI thread clears it after the fade.
     */
    protected volatile Runnable hideSplashRunnable = null;

    /**
     * Only makes the splash visible; alpha is already 1 because the fade's end action restores it.
     */
    public void showSplash() {
        mainSplash.setVisibility(View.VISIBLE);
    }

    @Override
    protected void applyIssueUpdate(Issue issue, Object source) {

        // For an issue that belongs to a document bundle, each downloaded member is removed from
        // the file store, its download entry deleted, its cached pages dropped and the member
        // marked for update, and then the bundle issue is opened. An issue without a bundle goes
        // through the base update.
        DocumentBundle docs = BaseApp.getInstance().getDocumentBundles().findBundle(issue);

        if (docs != null) {

            for (Issue docIssue : docs.getAllDocuments()) {
                Supplement supplement = App.getInstance().getFileStore().buildEntry(docIssue);

                if (supplement.isDownloaded()) {

                    App.getInstance().getFileStore().removeIssue(supplement);
                    // The store is saved after each removal, before that member's download entry
                    // is deleted.
                    App.getInstance().getFileStore().save();
                    App.getInstance().getIssueDownloadTask(supplement).delete();

                    // PageCache may not exist yet, so cached pages are only cleared when it does.
                    if (PageCache.getInstance() != null) {
                        PageCache.getInstance().removeGroup(supplement.getId());
                    }

                    supplement.markForUpdate();
                }
            }
            App.getInstance().openIssue(issue);

        } else {
            super.applyIssueUpdate(issue, source);
        }
    }

    public void fadeOutSplash() {
        // hideSplashRunnable guards against overlapping fades. It is cleared in the fade's end
        // action, or at once when the splash is not visible.
        if (hideSplashRunnable != null) return;
        hideSplashRunnable = new Runnable() {
            @Override
            public void run() {

                if (mainSplash != null && mainSplash.getVisibility() == View.VISIBLE) {

                    // After the 1000 ms fade the view is hidden and alpha reset to 1, so a later
                    // showSplash shows it fully opaque again; clearing hideSplashRunnable in the
                    // end action lets the next fade start.
                    ViewCompat.animate(mainSplash).setDuration(1000L).alpha(0.0F).withEndAction(new Runnable() {
                        public void run() {
                            mainSplash.setVisibility(View.INVISIBLE);
                            mainSplash.setAlpha(1f);
                            hideSplashRunnable = null;
                        }
                    });
                } else {
                    hideSplashRunnable = null;
                }
            }
        };
        // The check-and-set above runs on the caller's thread; the visibility check and the
        // animation run on the UI thread.
        runOnUiThread(hideSplashRunnable);
    }

    public RegionHtmlFragment getRegionHtmlFragment() {
        if (regionHtmlFragment == null) {
            regionHtmlFragment = new RegionHtmlFragment();
        }
        return regionHtmlFragment;
    }

    /**
     * replace keeps at most one fragment in the fullscreen container and adds no back-stack entry,
     * so back presses reach it through hideFullscreenFragment in onBackPressed. The fragment gets
     * an empty arguments bundle.
     */
    public void showFullscreenFragment() {

        Fragment fragment = getWelcomeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.mainFullscreenContainer, fragment).commit();
    }

    public androidx.mediarouter.media.MediaRouteSelector getMediaRouteSelector() {

        return mediaRouteSelector;
    }

    /**
     * Keeps the button's activated state and its label in step; onClick toggles the same pair when
     * the button or label is tapped.
     */
    public void setDeleteActivated(boolean selectionActive) {
        navDeleteBtn.setActivated(selectionActive);
        navDeleteBtnText.setText(selectionActive ? R.string.navigationBarDeleteBtnActivated : R.string.navigationBarDeleteBtn);
    }

    @Override
    public boolean sendSupportEmail(int appProductNameRes, int subjectRes, int templateRes) {
        return super.sendSupportEmail(appProductNameRes, subjectRes, templateRes);
    }

    @Override
    public boolean showIssueUpdatePopup(P4PFragment reference, Issue issue, Object extra) {
        return super.showIssueUpdatePopup(reference, issue, extra);
    }

    public ArticleSearchFragment getArticleSearchFragment() {
        Fragment oldFragment = getSupportFragmentManager().findFragmentByTag(ArticleSearchFragment.class.getName());
        if (oldFragment != null) {
            return (ArticleSearchFragment) oldFragment;
        }
        return new ArticleSearchFragment();
    }

    public AppIdSettingsFragment getAppIdSettingsFragment() {

        Fragment oldFragment = getSupportFragmentManager().findFragmentByTag(AppIdSettingsFragment.class.getName());
        if (oldFragment != null) {
            return (AppIdSettingsFragment) oldFragment;
        }
        return new AppIdSettingsFragment();
    }

    /**
     * Tracks the open only when the bookmark has an issue, labelled "HTML", then defers to the
     * base class in every case; openCloudPdf does the same with "PDF".
     */
    @Override
    public boolean openCloudHtml(CloudBookmark item) {

        if (item.getIssue() != null) {
            AnalyticsTracker.INSTANCE.trackIssueOpen(item.getGroupId(), item.getReleaseDate(), item.getIssueId(), "HTML");
        }

        return super.openCloudHtml(item);
    }

    public MenuWebViewFragment getInfoPageFragment() {

        Fragment oldFragment = getSupportFragmentManager().findFragmentByTag(MenuWebViewFragment.class.getName());
        if (oldFragment != null) {
            return (MenuWebViewFragment) oldFragment;
        }
        return new MenuWebViewFragment();
    }

    @Override
    public boolean openHtmlIssue(Issue issue, int pageIndex, boolean animate) {

        // Tracked before the base open runs, so the event is recorded whatever the base call
        // returns.
        AnalyticsTracker.INSTANCE.trackIssueOpen(issue.getGroupId(), issue.getReleaseDateFull(), issue.getId(), "HTML");

        return super.openHtmlIssue(issue, pageIndex, animate);
    }

    public RedeemCodeFragment getRedeemCodeFragment() {
        Fragment oldFragment = getSupportFragmentManager().findFragmentByTag(RedeemCodeFragment.class.getName());
        if (oldFragment != null) {
            return (RedeemCodeFragment) oldFragment;
        }
        return new RedeemCodeFragment();
    }

    @Override
    public boolean openCloudPdf(CloudBookmark item) {

        if (item.getIssue() != null) {
            AnalyticsTracker.INSTANCE.trackIssueOpen(item.getGroupId(), item.getReleaseDate(), item.getIssueId(), "PDF");
        }
        return super.openCloudPdf(item);
    }

    public VideoGalleryFragment getVideoGalleryFragment() {
        Fragment oldFragment = getSupportFragmentManager().findFragmentByTag(VideoGalleryFragment.class.getName());
        if (oldFragment != null) {
            return (VideoGalleryFragment) oldFragment;
        }
        return new VideoGalleryFragment();
    }

    @Override
    public boolean openPdfIssue(Issue issue, int pageIndex, boolean animate) {

        // Same tracking as openHtmlIssue with the label "PDF", before the base open.
        AnalyticsTracker.INSTANCE.trackIssueOpen(issue.getGroupId(), issue.getReleaseDateFull(), issue.getId(), "PDF");

        return super.openPdfIssue(issue, pageIndex, animate);
    }

    public WelcomeFragment getWelcomeFragment() {
        Fragment oldFragment = getSupportFragmentManager().findFragmentByTag(WelcomeFragment.class.getName());
        if (oldFragment != null) {
            return (WelcomeFragment) oldFragment;
        }
        return new WelcomeFragment();
    }

    /**
     * Adds the archive under its tag and back-stack name, or, when already attached, pops back to
     * its entry so the screens above it are removed.
     */
    public void showArchiveFragment() {
        Fragment fragment = getArchiveFragment();

        if (!fragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().add(R.id.mainContainer, fragment, ArchiveFragment.class.getName()).addToBackStack(ArchiveFragment.class.getName()).commit();
        } else {
            getSupportFragmentManager().popBackStack(ArchiveFragment.class.getName(), 0);
        }
    }


    public void showAudioFragment() {
        Fragment fragment = getAudioListFragment();

        if (!fragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().add(R.id.mainContainer, fragment, PodcastFragment.class.getName()).addToBackStack(PodcastFragment.class.getName()).commit();
        } else {
            getSupportFragmentManager().popBackStack(PodcastFragment.class.getName(), 0);
        }
    }

    public void showBookmarksFragment() {

        Fragment fragment = getSettingsFragment();

        if (!fragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().add(R.id.mainContainer, fragment, BookmarksFragment.class.getName()).addToBackStack(BookmarksFragment.class.getName()).commit();
        } else {
            getSupportFragmentManager().popBackStack(BookmarksFragment.class.getName(), 0);
        }
    }

    public void showContactFragment() {
        Fragment fragment = getContactFragment();

        if (!fragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().add(R.id.mainContainer, fragment, ContactFragment.class.getName()).addToBackStack(ContactFragment.class.getName()).commit();
        } else {
            getSupportFragmentManager().popBackStack(ContactFragment.class.getName(), 0);
        }
    }

    public void showImageGalleryFragment() {
        Fragment fragment = getImageGalleryFragment();

        if (!fragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().add(R.id.mainContainer, fragment, ImageGalleryFragment.class.getName()).addToBackStack(ImageGalleryFragment.class.getName()).commit();
        } else {
            getSupportFragmentManager().popBackStack(ImageGalleryFragment.class.getName(), 0);
        }
    }

    public void showKioskFragment() {
        Fragment fragment = getKioskFragment();

        if (!fragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().add(R.id.mainContainer, fragment, KioskFragment.class.getName()).addToBackStack(KioskFragment.class.getName()).commit();
        } else {
            getSupportFragmentManager().popBackStack(KioskFragment.class.getName(), 0);
        }
    }

    public void showLoginFragment() {
        Fragment fragment = getLoginFragment();

        if (!fragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().add(R.id.mainContainer, fragment, LoginFragment.class.getName()).addToBackStack(LoginFragment.class.getName()).commit();
        } else {
            getSupportFragmentManager().popBackStack(LoginFragment.class.getName(), 0);
        }
    }

    /**
     * Edition and regional issues use the current edition's latest document as cover, switched to
     * its PDF counterpart when that document is not a PDF; any other issue uses its own cover.
     * Each tag is the cover issue's release time in milliseconds as a string, so a release at
     * 1700000000000 ms gives "1700000000000".
     */
    public PdfReader.IntentBuilder startPdfReader(Issue issue, int pageIndex, boolean animate, boolean fullscreen) {
        PdfReader.IntentBuilder builder = preparePdfIssueFull(issue, pageIndex, animate, fullscreen);
        Issue coverIssue;
        if (!BaseApp.getInstance().isEditionIssue(issue) && !BaseApp.getInstance().isRegionalIssue(issue)) {
            coverIssue = issue;
        } else {
            coverIssue = BaseApp.getInstance().getCurrentEdition().getLatestDocument();
            if (!coverIssue.isPdf()) {
                coverIssue = BaseApp.getInstance().findPdfIssue(coverIssue);
            }
        }
        builder.getIntent().putExtra("extra_pdf_cover_url", coverIssue.getCoverUrl(true));
        builder.getIntent().putExtra("extra_pdf_cover_tag", Long.toString(coverIssue.getReleaseDateFull().getTime()));
        // With HTML covers, the cover and tag of the matching HTML issue are added under separate
        // keys next to the PDF ones.
        if (BaseApp.getInstance().hasHtmlCovers()) {
            Issue htmlIssue = BaseApp.getInstance().findHtmlIssue(coverIssue);
            builder.getIntent().putExtra("extra_html_cover_url", htmlIssue.getCoverUrl(true));
            builder.getIntent().putExtra("extra_html_cover_tag", Long.toString(htmlIssue.getReleaseDateFull().getTime()));
        }
        builder.getIntent().putExtra("extra_pdf_group_name", issue.getGroup().getGroupName());
        // Started with request code 5324; onActivityResult checks the reader's result codes 9473
        // and 9474 regardless of request code.
        builder.startForResult(this, 5324);
        return builder;
    }

    public void showMenuFragment() {
        Fragment fragment = getMenuFragment();

        if (!fragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().add(R.id.mainContainer, fragment, MenuFragment.class.getName()).addToBackStack(MenuFragment.class.getName()).commit();
        } else {
            getSupportFragmentManager().popBackStack(MenuFragment.class.getName(), 0);
        }
    }

    public void showNewsFragment() {
        Fragment fragment = getNewsFragment();

        if (!fragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().add(R.id.mainContainer, fragment, NewsFragment.class.getName()).addToBackStack(NewsFragment.class.getName()).commit();
        } else {
            getSupportFragmentManager().popBackStack(NewsFragment.class.getName(), 0);
        }
    }

    public void showPuzzleFragment() {
        Fragment fragment = getPuzzleFragment();

        if (!fragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().add(R.id.mainContainer, fragment, PuzzleFragment.class.getName()).addToBackStack(PuzzleFragment.class.getName()).commit();
        } else {
            getSupportFragmentManager().popBackStack(PuzzleFragment.class.getName(), 0);
        }
    }

    public void showRegionHtmlFragment() {
        Fragment fragment = getRegionHtmlFragment();

        if (!fragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().add(R.id.mainContainer, fragment, RegionHtmlFragment.class.getName()).addToBackStack(RegionHtmlFragment.class.getName()).commit();
        } else {
            getSupportFragmentManager().popBackStack(RegionHtmlFragment.class.getName(), 0);
        }
    }

    /**
     * With an input, the text is handed to the fragment first and a false result stops here,
     * leaving the text and keyboard as they are. On success the keyboard is hidden and the field
     * cleared before the fragment is shown. A null input shows the fragment without searching.
     */
    public void showSearchFragment(EditText input) {
        ArticleSearchFragment fragment = getArticleSearchFragment();

        if (input != null) {
            if (!fragment.search(input.getText().toString())) {
                return;
            }
            this.hideKeyboard(input);
            input.setText("");
        }

        if (!fragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().add(R.id.mainContainer, fragment, ArticleSearchFragment.class.getName()).addToBackStack(ArticleSearchFragment.class.getName()).commit();
        } else {
            getSupportFragmentManager().popBackStack(ArticleSearchFragment.class.getName(), 0);
        }
    }

    public void showAppIdSettingsFragment() {
        Fragment fragment = getAppIdSettingsFragment();

        if (!fragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().add(R.id.mainContainer, fragment, AppIdSettingsFragment.class.getName()).addToBackStack(AppIdSettingsFragment.class.getName()).commit();
        } else {
            getSupportFragmentManager().popBackStack(AppIdSettingsFragment.class.getName(), 0);
        }
    }

    public void showInfoPageFragment() {
        Fragment fragment = getInfoPageFragment();

        if (!fragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().add(R.id.mainContainer, fragment, MenuWebViewFragment.class.getName()).addToBackStack(MenuWebViewFragment.class.getName()).commit();
        } else {
            getSupportFragmentManager().popBackStack(MenuWebViewFragment.class.getName(), 0);
        }
    }

    @Override
    public void layoutShowNewHelloMessages(View view) {
        // Hello messages are held back until boarding is done.
        if (BaseApp.getInstance().isBoardingDone()) {
            super.layoutShowNewHelloMessages(view);
        }
    }

    /**
     * Unlike the other show methods this adds no back-stack entry and does nothing when the
     * fragment is already attached.
     */
    public void showRedeemCodeFragment() {
        Fragment fragment = getRedeemCodeFragment();

        if (!fragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().add(R.id.mainContainer, fragment, RedeemCodeFragment.class.getName()).commit();
        }
    }

    public void showVideoGalleryFragment() {
        Fragment fragment = getVideoGalleryFragment();

        if (!fragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().add(R.id.mainContainer, fragment, VideoGalleryFragment.class.getName()).addToBackStack(VideoGalleryFragment.class.getName()).commit();
        } else {
            getSupportFragmentManager().popBackStack(VideoGalleryFragment.class.getName(), 0);
        }
    }

    /**
     * Returns whether a fullscreen fragment was removed, so onBackPressed stops there;
     * closeFullscreenFragment has the same body.
     */
    public boolean hideFullscreenFragment() {
        Fragment fragment = getFullscreenFragment();

        if (fragment == null) {
            return false;
        }
        getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result codes are checked before request codes, so a 9473 or 9474 result sets its flag
        // whatever request it answers; onInitDone applies and clears the flag later.
        super.onActivityResult(requestCode, resultCode, data);
        // result codes 9473 and 9474 switch the reader mode flags
        if (resultCode == 9473) {
            BaseApp.getInstance().setHtmlModeFromReader(true);
        } else if (resultCode == 9474) {
            BaseApp.getInstance().setPdfModeFromReader(true);
        } else if (requestCode == 2258) {
            if (resultCode == RESULT_OK) {
                Log.d(TAG, "result ok");
            } else if (resultCode == RESULT_CANCELED) {
                Log.d(TAG, "result canceled");
            }
        } else if (requestCode == 3258) {
            // Obtain the SignInCredential from the intent.
            try {
                // The id and password are posted together as a two-element array under
                // ev_one_tap_cre; an ApiException from reading the intent is dropped and nothing
                // is posted.
                SignInCredential credential = signInClient.getSignInCredentialFromIntent(data);
                String id = credential.getId();
                String password = credential.getPassword();
                EventPoster.post("ev_one_tap_cre", new String[]{id, password});
            } catch (com.google.android.gms.common.api.ApiException e) {

            }
        }
    }

    @Override
    public void onBackPressed() {
        // An open fullscreen fragment consumes the press. Otherwise the press acts only when a
        // main fragment exists and isTitleShown is false.
        if (hideFullscreenFragment()) {

        } else {
            if (getMainContainerFragment() != null && !getMainContainerFragment().isTitleShown()) {

                // The first screen is itself a back-stack entry, because the show methods add with
                // addToBackStack, so a count of 1 means only that screen is left. Then a dialog
                // asks to confirm leaving: JA finishes the activity and NEIN only closes the
                // dialog. With more entries the stack pops and the bar is rebuilt.
                if (getSupportFragmentManager().getBackStackEntryCount() == 1) {

                    new AlertDialog.Builder(this)
                            .setMessage(
                                    "Sind Sie sicher, dass Sie die App verlassen m\u00f6chten?"
                            ).setPositiveButton("JA", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).setNegativeButton("NEIN", null).create().show();

                } else {
                    super.onBackPressed();
                    updateNavigationBar(getMainContainerFragment());
                }
            }
        }
    }

    @Override
    public boolean uiEvent(String id, Object o) {
        // Events are dropped with false while finishing or not resumed. Document access changes
        // reload the kiosk model; a play request resolves the item by guid and plays it with the
        // podcast or audio list, or shows a no-access message. Other ids, such as
        // ev_region_selected, return true without action.
        if (isFinishing() || isResumed() == false) return false;
        if ("evDocAccessUpdated".equalsIgnoreCase(id)) {
            new KioskModel().load();
        } else if (id.equals("ev_play_audio_item")) {
            PlayableItem item = ContentManager.get().findItem(((Item) o).getGuid());
            if (item.hasAccess()) {
                playAudioItem(item, item instanceof PodcastItem ? ContentManager.get().getPodcastItems() : ContentManager.get().getAudioItems(), null, true);
            } else {
                showResDialog(0, R.string.audioNoAccessInfoMessage, R.string.ok, null);
            }
        }
        return true;
    }

    @Override
    public void onLoginResult(boolean success) {
        // Shows the restored or failed message; any exception from building or showing the dialog
        // is swallowed.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage(success ? R.string.aboRestoredOK : R.string.aboRestoreFailed);
            builder.setPositiveButton(R.string.ok, null);
            AlertDialog dialog = builder.create();
            dialog.show();

        } catch (Exception ex) {
        }
    }

    @Override
    public void onClick(View view) {

        if (view == navMenuBtn) {
            showMenuFragment();
        } else if (view == navKioskBtn) {

            // Before boarding, the privacy dialog opens without the privacy-page button, and the
            // kiosk is shown under it.
            if (!BaseApp.getInstance().isBoardingDone()) {
                showPrivacyDialog(false);
            }
            showKioskFragment();
        } else if (view == navPuzzleBtn) {
            showPuzzleFragment();
        } else if (view == navNewsBtn) {
            showNewsFragment();
            AnalyticsTracker.INSTANCE.trackScreen("News");

        } else if (view == navAppAudioBtn) {
            showAudioFragment();
        } else if (view == navWebBtn) {
            // The homeUrl parameter from the app state is preferred; any exception while reading
            // it leaves the empty string, and then the resource URL is used. The view intent is
            // started only with a non-empty URL.
            String url = "";
            try {
                url = App.getInstance().getAppState().getData().getParameter("homeUrl");
            } catch (Exception e) {

            }
            if (url == null || url.isEmpty()) {
                url = getString(R.string.bottomNavigationBarButtonExternalUrl);
            }
            if (url != null && !url.isEmpty()) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        } else if (view == navBackBtn) {
            // The keyboard is hidden before going back, then the same path as the system back
            // press runs.
            if (DisplayUtil.isKeyboardVisible(this)) {
                MainActivity.this.hideKeyboard(view);
            }
            onBackPressed();
        } else if (view == navGalleryBtn) {
            showImageGalleryFragment();
        } else if (view == navVideoGalleryBtn) {
            showVideoGalleryFragment();
        } else if (view == navDeleteBtn || view == navDeleteBtnText) {
            // The posted value is the negation of the current state, sent before the button flips,
            // so receivers get the state the button is about to take.
            EventPoster.post("ev_navigation_delete_btn_clicked", !navDeleteBtn.isActivated());
            if (navDeleteBtn.isActivated()) {
                navDeleteBtn.setActivated(false);
                navDeleteBtnText.setText(R.string.navigationBarDeleteBtn);
            } else {
                navDeleteBtn.setActivated(true);
                navDeleteBtnText.setText(R.string.navigationBarDeleteBtnActivated);
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bindViews();
        // The rating dialog is considered only on a fresh start, not when the activity is
        // recreated with saved state.
        if (savedInstanceState == null) {
            AppRater.maybeShowRatingDialog(this);
        }


        // The browser is built here but connected in onStart; its callback installs the media
        // controller once the service answers.
        mediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, BaseAppMediaBrowserService.class), mediaBrowserCallback, null);

        mediaRouter = androidx.mediarouter.media.MediaRouter.getInstance(this);
        mediaRouteSelector = new androidx.mediarouter.media.MediaRouteSelector.Builder()
                .addControlCategory("android.media.intent.category.REMOTE_PLAYBACK")
                .build();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the one-ad flag saved by onSaveInstanceState, so a recreated activity does
            // not load another interstitial.
            adShown = savedInstanceState.getBoolean("ad_shown_bundle_key", false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers the three event ids that uiEvent handles; the back-stack listener added below
        // keeps the bar in sync with every push and pop.
        EventPoster.register("evDocAccessUpdated", this);
        EventPoster.register("ev_region_selected", this);
        EventPoster.register("ev_play_audio_item", this);
        // The splash is shown again when checkLoginState(false) returns true.
        if (App.getInstance().checkLoginState(false)) {
            showSplash();
        }
        getSupportFragmentManager().addOnBackStackChangedListener(() -> refreshNavigation());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("ad_shown_bundle_key", adShown);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connecting here and disconnecting in onStop ties the media session and route callbacks
        // to the visible lifetime.
        mediaBrowser.connect();
        mediaRouter.addCallback(mediaRouteSelector, mediaRouterCallback, 4);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregister the controller callback
        if (mediaControllerCallback != null && MediaControllerCompat.getMediaController(this) != null) {
            // The controller callback is unregistered before disconnecting, while
            // getMediaController still returns the controller it was registered on.
            MediaControllerCompat.getMediaController(this).unregisterCallback(mediaControllerCallback);
        }
        mediaBrowser.disconnect();
        mediaRouter.removeCallback(mediaRouterCallback);
    }

    public boolean closeFullscreenFragment() {
        Fragment fragment = getFullscreenFragment();

        if (fragment == null) {
            return false;
        }
        getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        return true;
    }

    public void showBuyFragment(Issue issue) {
        // The issue id goes in argPdfId; showMagazineBuyFragment builds the same screen with
        // argMagazineMode set to true.
        Fragment fragment = new BuyFragment();
        Bundle args = new Bundle();
        args.putInt("argPdfId", issue.getId());
        fragment.setArguments(args);

        if (!fragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().add(R.id.mainContainer, fragment, BuyFragment.class.getName()).addToBackStack(BuyFragment.class.getName()).commit();
        } else {
            getSupportFragmentManager().popBackStack(BuyFragment.class.getName(), 0);
        }
    }

    /**
     * Shows the issue as a tap on its kiosk cover does: it opens when it is on the device (the
     * update dialog first when it has changes), it downloads and then opens when the user has
     * access, otherwise the buy screen shows.
     */
    public void showPdfFragment(Issue issue) {
        // Access is checked first, so an issue without access never reaches the download state.
        if (!App.getInstance().getDatabase().hasAccess(issue)) {
            showBuyFragment(issue);
            return;
        }
        CacheEntry download = App.getInstance().getIssueDownloadTask(issue);
        // For a single issue onDevice comes from comparing the download state with 3; a bundle
        // issue uses its bundle's isDownloaded instead.
        boolean onDevice = download.getState() == 3;
        if (issue.isBundle()) {
            DocumentBundle bundle = BaseApp.getInstance().getDocumentBundles().findBundle(issue);
            // A missing bundle is built from the issue and its related documents and registered,
            // so later lookups, as in applyIssueUpdate, find it.
            if (bundle == null) {
                bundle = new DocumentBundle(issue, BaseApp.getInstance().getRelatedDocuments(issue));
                BaseApp.getInstance().getDocumentBundles().add(bundle);
            }
            onDevice = bundle.isDownloaded();
        }
        if (onDevice) {
            if (App.getInstance().getFileStore().buildEntry(issue).hasChanges()) {
                showIssueUpdatePopup(null, issue, download);
            } else {
                openIssueByType(issue, -1, false);
            }
        } else if (!isDownloadBlocked()) {
            App.getInstance().openIssue(issue);
        }
    }

    public void showMagazineBuyFragment(Issue issue) {
        Fragment fragment = new BuyFragment();
        Bundle args = new Bundle();
        args.putInt("argPdfId", issue.getId());
        args.putBoolean("argMagazineMode", true);
        fragment.setArguments(args);

        if (!fragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().add(R.id.mainContainer, fragment, BuyFragment.class.getName()).addToBackStack(BuyFragment.class.getName()).commit();
        } else {
            getSupportFragmentManager().popBackStack(BuyFragment.class.getName(), 0);
        }
    }

    /**
     * On connect, builds the controller from the session token, registers for state changes, sets
     * it on the activity for playAudioItem and onStop, and posts the current state. Any Throwable
     * in these steps disconnects the browser.
     */
    private final MediaBrowserCompat.ConnectionCallback mediaBrowserCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {

            try {

                MediaSessionCompat.Token token = mediaBrowser.getSessionToken();
                MediaControllerCompat mediaController = new MediaControllerCompat(MainActivity.this, token);
                mediaController.registerCallback(mediaControllerCallback);
                MediaControllerCompat.setMediaController(MainActivity.this, mediaController);

                playbackState = mediaController.getPlaybackState();
                // notify listeners of the current playback state
                EventPoster.post("mediaSessionPlaybackStateChanged", playbackState);

            } catch (Throwable cause) {
                mediaBrowser.disconnect();
            }
        }

        @Override
        public void onConnectionFailed() {
            Log.e(TAG, "onConnectionFailed");
        }

        @Override
        public void onConnectionSuspended() {
            Log.e(TAG, "onConnectionSuspended");
        }
    };

    /**
     * Keeps playbackState current and posts each change under the same event name used for the
     * initial state on connect.
     */
    private MediaControllerCompat.Callback mediaControllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            playbackState = state;
            // notify listeners of the new playback state
            EventPoster.post("mediaSessionPlaybackStateChanged", state);
        }
    };

    /**
     * Only routes with the REMOTE_PLAYBACK category are handled. Selecting one creates a
     * RemotePlaybackClient for it; unselecting releases the current client, then stores the
     * unselected route in remoteRouteInfo.
     */
    private final androidx.mediarouter.media.MediaRouter.Callback mediaRouterCallback = new androidx.mediarouter.media.MediaRouter.Callback() {
        @Override
        public void onRouteSelected(androidx.mediarouter.media.MediaRouter router, androidx.mediarouter.media.MediaRouter.RouteInfo route) {

            if (route.supportsControlCategory("android.media.intent.category.REMOTE_PLAYBACK")) {
                remoteRouteInfo = route;
                remotePlaybackClient = new androidx.mediarouter.media.RemotePlaybackClient(getBaseContext(), remoteRouteInfo);
            }
        }

        @Override
        public void onRouteUnselected(androidx.mediarouter.media.MediaRouter router, androidx.mediarouter.media.MediaRouter.RouteInfo route, int reason) {
            if (route.supportsControlCategory("android.media.intent.category.REMOTE_PLAYBACK")) {
                if (remoteRouteInfo != null && remotePlaybackClient != null) {
                    remotePlaybackClient.release();
                    remotePlaybackClient = null;
                }
                remoteRouteInfo = route;
            }
        }
    };

    /**
     * Same show pattern as the others, with the tag lookup inline instead of in a getter.
     */
    public void showSettings() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(SettingsFragment.class.getName());
        if (fragment == null) {
            fragment = new SettingsFragment();
        }

        if (!fragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().add(R.id.mainContainer, fragment, SettingsFragment.class.getName()).addToBackStack(SettingsFragment.class.getName()).commit();
        } else {
            getSupportFragmentManager().popBackStack(SettingsFragment.class.getName(), 0);
        }
    }

    /** Downloads, logins and other server actions are refused offline, after the no-connection dialog. */
    public boolean isDownloadBlocked() {
        return checkInternetConnection();
    }

    public boolean isLoginBlocked() {
        // Same offline check and dialog as isDownloadBlocked.
        return checkInternetConnection();
    }

    public boolean isActionBlocked() {
        // Same offline check and dialog as isDownloadBlocked.
        return checkInternetConnection();
    }

    /** While the splash shows, the app state is still loading. */
    public boolean isBusy() {
        return mainSplash.getVisibility() == View.VISIBLE;
    }

    /** Closes the overlay on top of the main container (the purchase screen). */
    public void closeOverlay() {
        // Pops the top back-stack entry, whatever it is, then rebuilds the bar after the delay,
        // because the pop runs asynchronously.
        getSupportFragmentManager().popBackStack();
        onOverlayClosed();
    }

    public void onOverlayClosed() {
        refreshNavigationDelayed();
    }

    /**
     * Tag lookup as in getAudioListFragment; showKioskFragment, onInitDone and the kiosk button
     * reach the kiosk through it.
     */
    public KioskFragment getKioskFragment() {

        Fragment oldFragment = getSupportFragmentManager().findFragmentByTag(KioskFragment.class.getName());
        if (oldFragment != null) {
            return (KioskFragment) oldFragment;
        }
        return new KioskFragment();
    }

}
