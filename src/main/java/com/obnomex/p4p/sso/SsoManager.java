/*
 * Reads the SSO endpoints from the "SSO" settings group and drives the web login around them. The
 * login activity calls injectParams after SSO pages and handleRedirect on each navigation.
 * handleRedirect takes the user id, email and an optional secret from a URL path and stores them
 * on the primary executor before a server sync. The stored email serves as the logged-in flag that
 * isSsoLoggedIn, refreshSsoState and updateSsoId read, and state changes are announced with
 * "evSsoStateChanged".
 */
package com.obnomex.p4p.sso;

import android.net.Uri;
import android.webkit.WebView;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.ClientSettings;
import com.obnomex.p4p.PrintAboApi;
import com.obnomex.util.HttpClient;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Handles the SSO web login configured in the app settings
 */
public class SsoManager {

    protected final String baseUrl;

    protected final String loginPath;
    protected final String logoutPath;
    protected final String registerPath;
    protected final String lostPasswordPath;
    protected final String loginEndpoint;

    /**
     * Reads the SSO configuration from the app settings.
     *
     * @param states app state holding the settings
     * @throws Exception if baseUrl, login or logout are not configured
     */
    public SsoManager(AppState states) throws Exception {
        // baseUrl, login and logout are required, so a missing one makes construction throw;
        // register, lost-password and loginEndpoint may stay null.
        baseUrl = states.getData().getSettingsObject().lookup("SSO", "baseUrl", null);
        loginPath = states.getData().getSettingsObject().lookup("SSO", "login", null);
        logoutPath = states.getData().getSettingsObject().lookup("SSO", "logout", null);
        if (baseUrl == null || loginPath == null || logoutPath == null) {
            throw new Exception("SSO Not enabled");
        }
        registerPath = states.getData().getSettingsObject().lookup("SSO", "register", null);
        lostPasswordPath = states.getData().getSettingsObject().lookup("SSO", "lost-password", null);
        loginEndpoint = states.getData().getSettingsObject().lookup("SSO", "loginEndpoint", null);
    }

    public void injectParams(WebView webView) {
        try {
            // A null user id makes encode throw, and then no parameters are injected at all.
            String userID = URLEncoder.encode(App.getInstance().getUserProfile().getUserId(), "utf-8");
            String abcID = URLEncoder.encode(App.getInstance().getUserProfile().getAbcId() != null ? App.getInstance().getUserProfile().getAbcId() : "", "utf-8");
            String epID = URLEncoder.encode(App.getInstance().getUserProfile().getEpId() != null ? App.getInstance().getUserProfile().getEpId() : "", "utf-8");
            // A null override agent also throws here and skips the injection.
            String agent = URLEncoder.encode(AppConfig.instance.getOverrideAgent(), "utf-8");
            String appid = URLEncoder.encode(App.getInstance().getUserProfile().getAppId() != null ? App.getInstance().getUserProfile().getAppId() : "", "utf-8");


            String surname = URLEncoder.encode(App.getInstance().getUserProfile().getSurname() != null ? App.getInstance().getUserProfile().getSurname() : "", "utf-8");
            String lastname = URLEncoder.encode(App.getInstance().getUserProfile().getLastname() != null ? App.getInstance().getUserProfile().getLastname() : "", "utf-8");
            String street = URLEncoder.encode(App.getInstance().getUserProfile().getStreet() != null ? App.getInstance().getUserProfile().getStreet() : "", "utf-8");
            String zipCode = URLEncoder.encode(App.getInstance().getUserProfile().getZipCode() != null ? App.getInstance().getUserProfile().getZipCode() : "", "utf-8");
            String city = URLEncoder.encode(App.getInstance().getUserProfile().getCity() != null ? App.getInstance().getUserProfile().getCity() : "", "utf-8");


            String email = URLEncoder.encode(App.getInstance().getUserProfile().getEmail() != null ? App.getInstance().getUserProfile().getEmail() : "", "utf-8");

            // URL encoding turns a quote into %27, so each value stays inside its single-quoted
            // argument; the page gets encoded text, e.g. a space arrives as "+".
            String jscript = "javascript:setParams('" + userID + "','" + city + "','" + agent + "','" + street + "','" + zipCode + "','" + surname + "','" + lastname + "')";
            webView.loadUrl(jscript);
        } catch (Throwable t) {
            // Parameters could not be injected
        }
    }

    public String getLoginUrl() {
        return baseUrl + loginPath;
    }

    /**
     * A stored email is taken as the SSO login; updateSsoId and handleRedirect set it, and
     * refreshSsoState may clear it.
     */
    public boolean isSsoLoggedIn() {
        return ClientSettings.getInstance().getEmail() != null;
    }

    public void refreshSsoState() {
        if (!isSsoLoggedIn()) return;

        App.getPrimaryExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String udid = ClientSettings.getInstance().getDeviceHash();
                    String email = ClientSettings.getInstance().getEmail();

                    // The logout path is a template: "{udid}" becomes the device hash and
                    // "{p4pssoId}" the stored email.
                    HttpClient.HttpResponse<String> response = HttpClient.getText(baseUrl + logoutPath.replace("{udid}", udid).replace("{p4pssoId}", email));
                    if (response.isOk()) {
                        JSONObject respObject = new JSONObject(response.getBody());
                        String appId = respObject.optString("appId");
                        String p4pssoId = respObject.optString("p4pssoId");
                        // optString yields "null" only for an explicit JSON null and "" for a
                        // missing key, so the email is cleared only when the server sends null for
                        // both fields.
                        if (appId.equals("null") && p4pssoId.equals("null")) {
                            ClientSettings.getInstance().setEmail(null);
                        }
                        // Runs on every OK response whether or not the email was cleared; a non-OK
                        // response or any exception changes nothing.
                        final PrintAboApi.SessionInfo session = App.getInstance().handleServerStatus(true);
                        EventPoster.post("evSsoStateChanged", SsoManager.this);
                        if (session != null) {
                            if (session.isSameApp) return;
                            // The app id changes only when the server reports a different app that
                            // needs a reset, on the UI thread if an activity is shown, otherwise
                            // on this worker thread.
                            if (session.needsReset) {
                                if (App.getInstance().getActivity() != null) {
                                    App.getInstance().getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            App.getInstance().setAppId(session.appId);
                                        }
                                    } );
                                } else App.getInstance().setAppId(session.appId);
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        });
    }

    public boolean handleRedirect(String url) {
        try {
            int webViewIdx = url.indexOf("webview/");
            if (webViewIdx > 0 && isSsoOrigin(url)) {
                webViewIdx = webViewIdx + 8;
                String subIds = url.substring(webViewIdx);
                final String[] ids = subIds.split("/");
                final String userId = ids[0];
                // With only one segment (split drops a trailing empty one, so "42/" counts as one)
                // this index throws; the catch returns false and nothing is stored.
                final String email = ids[1];
                if (ids.length > 2) {
                    String secret = ids[2];
                    // The secret is stored at once on the calling thread, while the user id and
                    // email follow later on the executor.
                    ClientSettings.getInstance().setSecret(secret);
                }

                App.getPrimaryExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        ClientSettings.getInstance().setUserId(userId);
                        ClientSettings.getInstance().setEmail(email);
                        App.getInstance().syncFromServer(App.getInstance().getAppState(), App.getInstance().getDatabase(), App.getInstance().getFileStore(), false, true);
                        EventPoster.post("evSsoStateChanged", SsoManager.this);
                    }
                });

                return true;
            }

        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Unlike the activity's check, only host and scheme are compared with baseUrl; the port is
     * ignored, and a URL without a host never matches.
     */
    private boolean isSsoOrigin(String url) {
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(baseUrl);
        String host = base.getHost();
        String scheme = base.getScheme();
        return host != null && host.equalsIgnoreCase(target.getHost())
                && scheme != null && scheme.equalsIgnoreCase(target.getScheme());
    }

    public void updateSsoId(final String ssoId, final boolean syncing) {
        final String oldSSOId = ClientSettings.getInstance().getEmail();

        ClientSettings.getInstance().setEmail(ssoId);
        // The event fires only when the login presence changes: null to "x" posts it, while "x" to
        // "y" updates the email silently.
        if (ssoId != null && oldSSOId == null || ssoId == null && oldSSOId != null) {
            EventPoster.post("evSsoStateChanged", SsoManager.this);
        }
    }
}
