/*
 * Sends app analytics to Firebase Analytics and keeps a user opt-out in step with both Firebase
 * collection and the Google Analytics app opt-out. Public track methods start from
 * buildBaseBundle, add their own fields and hand the bundle to sendEvent, which drops it when the
 * stored enabled flag is false. The two preference stores and the Google Analytics instance are
 * created lazily through the initializer singletons. The Firebase instance is fetched once, when
 * the class loads. isEnabled only reads the preference, so the SDK switches match it only after
 * setEnabled or syncOptOut has run.
 */
package com.obnomex.baseapp.util;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.analytics.ktx.AnalyticsKt;
import com.google.firebase.analytics.ktx.ParametersBuilder;
import com.google.firebase.ktx.Firebase;
import com.obnomex.baseapp.BaseApp;
import com.obnomex.p4p.App;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.Date;

@SuppressLint("VisibleForTests")
public final class AnalyticsTracker {

  /**
   * Each Lazy runs its initializer on the first getValue call and returns that same object
   * afterwards, so App must already exist when a method first touches one of them.
   */
  private static final Lazy gaTracker = LazyKt.lazy(
    GaTrackerInitializer.INSTANCE);

  private static final Lazy sharedPreferences = LazyKt.lazy(
    SharedPrefsInitializer.INSTANCE);

  private static final Lazy multiProcessPreferences = LazyKt.lazy(
    MultiProcessPrefsInitializer.INSTANCE);

  /**
   * Preference key for the tracking flag; a missing key reads as enabled.
   */
  private static final String PREF_ENABLED = "traEnabledPrefKey";

  /**
   * Key under which the last known user key is cached in the multi-process store, for getUdid to
   * fall back on.
   */
  private static final String PREF_UDID = "traUdid";

  public static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

  private static FirebaseAnalytics firebaseAnalytics =
    AnalyticsKt.getAnalytics(Firebase.INSTANCE);

  private AnalyticsTracker() {

  }

  /* UTILS
  ------------------------------------------------ */

  private SharedPreferences getPrefs() {
    return (SharedPreferences) sharedPreferences.getValue();
  }

  private SharedPreferences getMultiProcessPrefs() {
    return (SharedPreferences) multiProcessPreferences.getValue();
  }

  private GoogleAnalytics getGaTracker() {
    return (GoogleAnalytics) gaTracker.getValue();
  }

  /**
   * Common parameters for every bundle built here; each call runs getUdid again, which also
   * rewrites the cached key when the live one is available.
   */
  private Bundle buildBaseBundle() {
    Bundle bundle = new Bundle();
    bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "app_event");
    bundle.putString("DeviceID", getUdid());
    bundle.putString("Environment", "prod");
    bundle.putString("OS", "Android");
    bundle.putString("OS_Version", Build.VERSION.RELEASE);
    bundle.putString("Device_Type", BaseApp.getInstance().isPhone() ? "Smartphone" : "Tablet");

    return bundle;
  }

  private String formatTimestamp(Date date) {

    String timestamp = DateUtils.formatDate("yyyy-MM-dd HH:mm:ss", date);
    // Throws NullPointerException if formatDate returned null; releaseDate itself must be
    // non-null, as it goes straight to SimpleDateFormat in the default locale.
    Intrinsics.checkNotNullExpressionValue(timestamp, "formatDate(\"yyyy-MM-dd HH:mm:ss\", date)");
    return timestamp;
  }

  private void sendEvent(Bundle bundle, String logEventName, String screenName) {
    // log
    log("trackEvent | bundle: "+bundle+", "+"logEventName: "+logEventName+", "+"screenName: "+screenName);

    // Event name and screen name are handled independently: with both set, two events are logged,
    // and the screen_view carries only screen_name, not this bundle.
    if (!isEnabled()) return;

    if (logEventName != null) {
      firebaseAnalytics.logEvent(logEventName, bundle);
    }

    if (screenName != null) {
      FirebaseAnalytics firebaseAnalytics2 = firebaseAnalytics;
      final ParametersBuilder params = new ParametersBuilder();
      params.param("screen_name", screenName);
      firebaseAnalytics2.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params.getBundle());
    }
  }

  private void sendArticleEvent(
    String event,
    String id,
    String name,
    String ressort,
    Date releaseDate,
    String issue,
    String documentType
  ) {

    // log
    log("trackArticleEvent | action: " + event + ", " + "title: " + name + ", " + "resort: " +
        ressort + ", " + "type: " + documentType);

    final Bundle bundle = buildBaseBundle();
    bundle.putString("ArticleID", id);
    // Missing name and ressort become empty strings, while id, issue and documentType are stored
    // as given, null included.
    bundle.putString("Article_Name", name != null ? name : "");
    bundle.putString("Ressort", ressort != null ? ressort : "");
    bundle.putString("Issue_Date", formatTimestamp(releaseDate));
    bundle.putString("Issue", issue);
    bundle.putString("Document_Type", documentType);

    sendEvent(bundle, event, null);
  }

  private String getUdid() {
    String udid;

    // Prefers the live user key and caches it on every call; if reading it throws for any reason,
    // the cached value is used, and an empty string when none was ever stored.
    try {
      udid = App.getInstance().getUserKey();
      getMultiProcessPrefs().edit().putString(PREF_UDID, udid).apply();
    } catch (Throwable th) {
      udid = getMultiProcessPrefs().getString(PREF_UDID, "");
      if (udid == null) {
        udid = "";
      }
    }

    return udid;
  }

  private void log(String message) {

    // no-op
  }

  /* ENABLE
  ------------------------------------------------ */

  public boolean isEnabled() {
    // Defaults to true, so tracking stays on until setEnabled(false) has been stored.
    return getPrefs().getBoolean(PREF_ENABLED, true);
  }

  public void setEnabled(boolean enabled) {

    // persist
    SharedPreferences.Editor editor = getPrefs().edit();
    Intrinsics.checkNotNullExpressionValue(editor, "editor");
    editor.putBoolean(PREF_ENABLED, enabled);
    // commit writes synchronously, so the flag is on disk before the SDK switches below change.
    editor.commit();

    // update state
    if (enabled) {
      firebaseAnalytics.setAnalyticsCollectionEnabled(true);
      getGaTracker().setAppOptOut(false);
    } else {
      firebaseAnalytics.setAnalyticsCollectionEnabled(false);
      getGaTracker().setAppOptOut(true);
    }

    // log
    log("setEnabled | analytics.appOptOut: " + getGaTracker().getAppOptOut());
  }

  /**
   * Reapplies the stored flag to both SDKs; for a stored false, Firebase collection is turned off
   * and the Google Analytics app opt-out set to true.
   */
  public void syncOptOut() {

    // update state
    firebaseAnalytics.setAnalyticsCollectionEnabled(isEnabled());
    getGaTracker().setAppOptOut(!isEnabled());
  }

  /* EVENTS
  ------------------------------------------------ */

  public void trackScreen(String screenName){
    // log
    log("trackScreen | screenName: "+screenName);


    // Built directly rather than through sendEvent, so the screen_view holds only screen_name and
    // none of the base fields.
    FirebaseAnalytics firebaseAnalytics2 = firebaseAnalytics;
    final ParametersBuilder params = new ParametersBuilder();
    params.param("screen_name", screenName);
    firebaseAnalytics2.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params.getBundle());
  }

  /**
   * Screen / Page tracking.
   */
  public void trackPage(
    String title,
    String id,
    String ressort,
    Date releaseDate,
    String issue,
    String documentType
  ) {

    // log
    log("trackPage | title: " + title + ", " + "sectionName: " + ressort + ", " + "type: " +
        documentType);

    final Bundle bundle = buildBaseBundle();
    bundle.putString("ArticleID", id);
    bundle.putString("Ressort", ressort);
    bundle.putString("Issue_Date", formatTimestamp(releaseDate));
    bundle.putString("Issue", issue);
    bundle.putString("Document_Type", documentType);

    sendEvent(bundle, null, title);
  }

  /**
   * Internal link is clicked.
   */
  public void trackInternalClick(String value) {

    // log
    log("trackInternalClick | clickValue: " + value);

    final Bundle bundle = buildBaseBundle();
    bundle.putString("Button_text", value);

    sendEvent(bundle, "click_int", null);
  }

  /**
   * External link is clicked.
   */
  public void trackExternalClick(Date releaseDate, String issue, Uri link, int width, int height) {

    // log
    log("trackExternalClick | uri: " + link);

    final Bundle bundle = buildBaseBundle();
    bundle.putString("Issue_Date", formatTimestamp(releaseDate));
    bundle.putString("Issue", issue);
    // getHost returns null for a URI without an authority, and that null is stored as link_domain.
    bundle.putString("link_domain", link.getHost());
    bundle.putString("link_url", link.toString());
    // Size is added only when both sides are positive, e.g. 300 and 250 give "300x250", while 0 by
    // 250 leaves it out.
    if (width > 0 && height > 0) {
      bundle.putString("Size", width + "x" + height);
    }

    sendEvent(bundle, "click_ext", null);
  }

  /**
   * Open issue.
   */
  public void trackIssueOpen(
    int groupId,
    Date releaseDate,
    int issueId,
    String documentType
  ) {

    // log
    log("trackIssueOpen | type: " + documentType);

    final Bundle bundle = buildBaseBundle();
    final BaseApp app = BaseApp.getInstance();
    // The group id is sent as item_name, and its name from getGroupName becomes the Issue value.
    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, String.valueOf(groupId));
    bundle.putString("Issue_Date", formatTimestamp(releaseDate));
    bundle.putString("Issue", app.getGroupName(groupId));
    bundle.putString("Document_Type", documentType);

    sendEvent(bundle, "open-issue", null);

  }

  /**
   * Share article.
   */
  public void trackShareArticle(
    String id,
    String name,
    String ressort,
    Date releaseDate,
    String issue,
    String documentType
  ) {

    // Uses the same article bundle layout as trackTextToVoicePlay; only the event name differs.
    sendArticleEvent(
      "share_article", id, name, ressort, releaseDate, issue, documentType);
  }


  /**
   * Play / listen to text to voice.
   */
  public void trackTextToVoicePlay(
    String id,
    String name,
    String ressort,
    Date releaseDate,
    String issue,
    String documentType
  ) {

    sendArticleEvent(
      "text_to_voice_play", id, name, ressort, releaseDate, issue, documentType);
  }

  /**
   * Play / listen to podcast.
   */
  public void trackPodcastPlay(String name, String title) {

    // log
    log("trackPodcastPlay | name: " + name + " title: " + title);

    final Bundle bundle = buildBaseBundle();

    // Podcast_Name is included only when the app allows HTML fallback, while Podcast_Title is
    // always sent.
    if (BaseApp.getInstance().allowsHtmlFallback()) {
      bundle.putString("Podcast_Name", name);
    }
    bundle.putString("Podcast_Title", title);
    sendEvent(bundle, "podcast_play", null);
  }

}
