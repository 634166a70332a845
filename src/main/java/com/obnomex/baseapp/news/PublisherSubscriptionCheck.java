/*
 * Checks a publisher subscription against a token-based account service. With email and password
 * it posts to `/tokens`, keeps the access and refresh tokens, reads the profile from `/users/me`,
 * and takes the `editions` array that decides which issues `accepts` allows. Without a password it
 * reuses a valid access token, or refreshes it on a 401. `readExtra` and `writeExtra` persist the
 * profile, tokens, expiry and group id, but not the password. `clear()` asks for an eviction check
 * and revokes the refresh token in the background.
 */
package com.obnomex.baseapp.news;

import android.os.AsyncTask;

import com.obnomex.baseapp.BaseApp;
import com.obnomex.p4p.App;
import com.obnomex.p4p.ClientSettings;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.p4p.catalog.SubscriptionCheck;
import com.obnomex.p4p.catalog.SubscriptionCheck.CheckResult;
import com.obnomex.util.HttpClient;

import de.rponline.smartphone.R;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Route;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublisherSubscriptionCheck extends SsoErrorDialog {
    /**
     * Gives product keys such as "Verlagsabo-" followed by the release date as year-month-day;
     * `SimpleDateFormat` is not safe for concurrent use.
     */
    private final SimpleDateFormat dateSuffixFormat = new SimpleDateFormat("-yyyy-MM-dd");
    private String profileJson;
    private String email;
    private String accessToken;
    /**
     * Absolute expiry in epoch milliseconds, computed by `parseTokens`. A value of 0 means no
     * valid token.
     */
    private long accessTokenExpiry = 0;
    private String refreshToken;
    private String password;
    private int groupId = -1;
    protected JSONArray editions = null;

    /**
     * The inherited flag is false here and true in the credential constructor. If the stored
     * profile cannot be parsed, `clear()` runs, which also requests eviction and revokes the
     * refresh token.
     */
    public PublisherSubscriptionCheck() {
        super(0, false);
        try {
            parseProducts();
        } catch (Throwable e) {
            clear();
        }
    }

    public PublisherSubscriptionCheck(String email, String password) {
        super(0, true);
        this.email = email;
        this.password = password;

        // Remembers the group selected at login, for the `RequestTask` that follows a successful
        // check.
        groupId = BaseApp.getInstance().getSelectedGroup().getGroupId();
    }

    @Override
    public String getPrefKey() {
        return email;
    }

    /**
     * Returns the message of the first entry in the JSON `errors` array, or "" when there is none
     * or parsing fails. Reading the body consumes it, so a response can be read this way only
     * once.
     */
    private String getErrorMessage(Response response) {
        if (response != null || response.body() != null) {
            try {
                JSONObject jsonObject = new JSONObject(response.body().string());
                JSONArray errors = jsonObject.optJSONArray("errors");

                if (errors.length() > 0) {
                    return errors.getJSONObject(0).optString("message", "");
                }
            } catch (Throwable e) {
                log("getErrorMessage | error: " + e);
            }
        }

        return "";
    }

    private String getBaseUrl() {
        return BaseApp.getInstance().getAboUrl(true);
    }

    /**
     * The email is trimmed but the password is sent as typed; `data` carries the device and client
     * details from `buildLoginData()`.
     */
    private Response getFirstLoginResponse(OkHttpClient callFactory) throws JSONException, IOException {
        String url = getBaseUrl() + "/tokens";
        JSONObject body = new JSONObject();
        body.put("grant_type", "password");
        body.put("email", email.trim());
        body.put("password", password);
        body.put("data", this.buildLoginData());

        // `log()` has an empty body, so this and every other log message is discarded.
        log("getFirstLoginResponse | body: " + body);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), body.toString());
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        return callFactory.newCall(request).execute();
    }

    private String bearerHeader(String string) {
        return "Bearer " + string;
    }

    /**
     * Exchanges the stored refresh token for new tokens at the same `/tokens` endpoint.
     */
    private Response getRefreshTokenResponse(OkHttpClient callFactory) throws JSONException, IOException {
        String url = getBaseUrl() + "/tokens";
        JSONObject body = new JSONObject();
        body.put("grant_type", "refresh_token");
        body.put("refresh_token", refreshToken);

        log("getRefreshTokenResponse | body: " + body);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), body.toString());
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        return callFactory.newCall(request).execute();
    }

    private JSONObject buildLoginData() throws JSONException {
        String userId = ClientSettings.getInstance().getUserId();

        JSONObject json = new JSONObject();
        // The app user id is sent only when the app enables sending it.
        if (userId != null && BaseApp.getInstance().isSendingAppIdEnabled()) {
            json.put("AppIDePaper", userId);
        }
        json.put("client", App.getInstance().getString(R.string.jwtClientName));
        json.put("deviceId", ClientSettings.getInstance().getDeviceHash());
        json.put("cnt", BaseApp.getInstance().isPhone() ? "epaperappandroidtablet" : "epaperappandroidphone");

        return json;
    }

    /**
     * Sends the current access token as a Bearer header; a 401 here is what triggers the refresh
     * path in `fetchStatus`.
     */
    private Response getUserResponse(OkHttpClient callFactory) throws IOException {
        String url = getBaseUrl() + "/users/me";
        Request request = new Request.Builder()
                .url(url)
                .get()
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", bearerHeader(accessToken))
                .build();

        return callFactory.newCall(request).execute();
    }

    private boolean isAccessTokenValid() {
        // Strictly greater, so an expiry of 0 or one equal to the current time counts as expired.
        boolean valid = accessTokenExpiry > System.currentTimeMillis();
        log("isAccessTokenValid: " + valid);

        return valid;
    }

    /**
     * Registered as OkHttp's authenticator, so it runs on each 401 challenge. It stores the
     * server's error message in `aboType` and repeats the request with a Basic header built from
     * `getContactUrl()` as both user and password. After three prior responses it returns null,
     * and the 401 then reaches the caller.
     */
    private Request authenticate(Route route, Response response) {
        if (HttpClient.countPriorResponses(response) >= 3) {
            return null; // If we've failed 3 times already, give up.
        }

        aboType = getErrorMessage(response);
        log("authenticator | errorMessage: " + aboType);

        String credential = Credentials.basic(BaseApp.getInstance().getContactUrl(), BaseApp.getInstance().getContactUrl());
        return response.request().newBuilder()
                .header("Authorization", credential)
                .build();
    }

    /**
     * Posts the refresh token to `/revokes` with a client that has no authenticator attached;
     * failures are ignored.
     */
    private void revokeRefreshToken() {
        try {
            String url = getBaseUrl() + "/revokes";
            JSONObject body = new JSONObject();
            body.put("token_type", "refresh_token");
            body.put("token", refreshToken);

            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), body.toString());
            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();

            OkHttpClient callFactory = HttpClient.getClientWithAuth(BaseApp.getInstance().getContactUrl(), BaseApp.getInstance().getSupportUrl()).newBuilder().build();
            callFactory.newCall(request).execute();
        } catch (Exception e) {

        }
    }

    private void log(String message) {
    }

    private void parseProducts() throws JSONException {
        JSONObject jsonObject = new JSONObject(profileJson);
        // `optJSONArray` leaves `editions` null when the key is missing or is not an array.
        editions = jsonObject.optJSONArray("editions");

        log("parseProducts | regions: " + editions);
    }

    private void parseTokens(Response response) {
        try {
            // `optString` returns "" for missing keys, which `fetchStatus` treats like no token.
            // Because it fails quietly, the fields can be left partly updated.
            JSONObject jsonObject = new JSONObject(response.body().string());
            accessToken = jsonObject.optString("access_token");
            accessTokenExpiry = jsonObject.optLong("expires_in", 0);
            refreshToken = jsonObject.optString("refresh_token");

            // expires_in is relative and in seconds, stored as absolute millis
            long current = System.currentTimeMillis() / 1000;
            accessTokenExpiry += current;
            accessTokenExpiry = accessTokenExpiry * 1000;
        } catch (Throwable e) {
            log("parseTokens | error: " + e);
        }
    }

    private void scheduleRevoke() {
        // Runs the revoke request on a new background thread, so `clear()` does no network work on
        // the caller's thread.
        Executors.newSingleThreadScheduledExecutor().execute(() -> revokeRefreshToken());
    }

    public String getProductKey(Date date) {
        return "Verlagsabo" + dateSuffixFormat.format(date);
    }

    public boolean hasNoEditions() {
        return editions == null || editions.length() == 0;
    }

    @Override
    protected boolean readExtra(DataInput dataInput) throws IOException {
        // Fields are read in the same order `writeExtra` writes them. Nulls were written as "", so
        // they come back as empty strings, and `password` stays null after a restore.
        profileJson = dataInput.readUTF();
        email = dataInput.readUTF();
        accessToken = dataInput.readUTF();
        refreshToken = dataInput.readUTF();
        accessTokenExpiry = dataInput.readLong();
        groupId = dataInput.readInt();

        return true;
    }

    @Override
    protected boolean writeExtra(DataOutput dataOutput) throws IOException {
        dataOutput.writeUTF(profileJson != null ? profileJson : "");
        dataOutput.writeUTF(email != null ? email : "");
        dataOutput.writeUTF(accessToken != null ? accessToken : "");
        dataOutput.writeUTF(refreshToken != null ? refreshToken : "");
        dataOutput.writeLong(accessTokenExpiry != -1 ? accessTokenExpiry : -1);
        dataOutput.writeInt(groupId);

        return true;
    }

    /**
     * Accepts an issue only when the text of its group's external id occurs anywhere in the
     * serialized `editions` array.
     */
    @Override
    public boolean accepts(Issue issue) {
        if (hasNoEditions()) {
            return false;
        }

        String pubId = issue.getGroup().getProperties().getExternalId();
        return pubId != null && editions.toString().contains(pubId);
    }

    @Override
    public String[] getPlaces(Issue issue) {
        // An accepted issue maps to one product key for its release date; any other issue maps to
        // an empty array.
        return accepts(issue) ? new String[]{getProductKey(issue.getReleaseDateFull())} : new String[]{};
    }

    @Override
    public long getValidityPeriod() {
        return TimeUnit.MINUTES.toMillis(1);
    }

    @Override
    protected Date getServerDate() {
        return null;
    }

    @Override
    protected String getServerToken() {
        return null;
    }

    @Override
    public int getMaxRetries() {
        return 1;
    }

    @Override
    protected CheckResult fetchStatus() {
        // At most two attempts. Only an exception causes another pass, while every returned result
        // ends the loop at once.
        int retries = 2;
        while (retries > 0) {
            retries--;
            try {
                // Login mode needs both email and password to be non-empty, which is true only for
                // an instance built with credentials; a restored instance goes to the token paths
                // below.
                boolean login = email != null &&
                        email.length() > 0 && password != null && password.length() > 0;

                OkHttpClient.Builder builder = HttpClient.getClientWithAuth(BaseApp.getInstance().getContactUrl(), BaseApp.getInstance().getSupportUrl()).newBuilder();
                builder.authenticator((route, response) -> authenticate(route, response));
                OkHttpClient callFactory = builder.build();

                if (login) {
                    aboType = "";
                    if (email == null || password == null) {
                        return CheckResult.FAILED_TO_CHECK;
                    }

                    Response loginResponse = getFirstLoginResponse(callFactory);
                    log("getFirstLoginResponse | response: " + loginResponse.code());

                    int tokenCode = loginResponse.code();
                    // A 401 or 423 from the token endpoint yields INVALID, and any other non-200
                    // code yields FAILED_TO_CHECK.
                    if (tokenCode == 200 || tokenCode == 401 || tokenCode == 423) {
                        if (tokenCode == 401) {
                            return CheckResult.INVALID;
                        }

                        Response _profileResponse = null;

                        if (loginResponse.code() == 200) {
                            parseTokens(loginResponse);
                        } else {
                            return CheckResult.INVALID;
                        }

                        if (accessToken == null || accessToken.isEmpty() || refreshToken == null || refreshToken.isEmpty()) {
                            return CheckResult.FAILED_TO_CHECK;
                        }

                        _profileResponse = getUserResponse(callFactory);

                        if (_profileResponse.code() == 200) {
                            // The profile body is stored, so `writeExtra` persists it and later
                            // token-based checks can parse it again.
                            profileJson = _profileResponse.body().string();
                            parseProducts();
                        } else {
                            return CheckResult.INVALID;
                        }

                        // An account with no editions is reported as INVALID, with a user-facing
                        // message in `aboType` and an error code.
                        if (editions.length() == 0) {
                            errorCode = "error_no_abo";
                            aboType = "Sie besitzen keinen gültigen Zugang. Bitte melden Sie sich bei uns, damit wir Ihnen helfen können.";
                            return CheckResult.INVALID;
                        }

                        // Requests a new subscription check for the group selected at login, with
                        // eviction enabled, and then reports VALID.
                        new RequestTask(groupId).execute(true);
                    } else {
                        return CheckResult.FAILED_TO_CHECK;
                    }

                    return CheckResult.VALID;
                } else if (isAccessTokenValid()) {
                    Response _profileResponse = getUserResponse(callFactory);

                    if (_profileResponse.code() == 200) {
                        parseProducts();
                    } else {
                        return CheckResult.INVALID;
                    }

                    return CheckResult.VALID;
                } else if (refreshToken != null && refreshToken.length() != 0) {
                    Response _profileResponse = getUserResponse(callFactory);
                    if (_profileResponse.code() == 401) {
                        Response refreshTokenResponse = getRefreshTokenResponse(callFactory);

                        if (refreshTokenResponse.code() == 200) {
                            parseTokens(refreshTokenResponse);

                            _profileResponse = getUserResponse(callFactory);
                        } else {
                            return CheckResult.INVALID;
                        }
                    }

                    if (_profileResponse.code() == 200) {
                        parseProducts();
                    } else {
                        return CheckResult.INVALID;
                    }

                    return CheckResult.VALID;
                }
                // With no password and no refresh token left, the check is INVALID.
                return CheckResult.INVALID;
            } catch (Throwable e) {
                log("performCheck | error: " + e);
            }
        }

        // Reached only after both attempts threw.
        return CheckResult.FAILED_TO_CHECK;
    }

    @Override
    public void clear() {
        super.clear();
        // Requests a check without eviction, and then revokes the refresh token in the background.
        new RequestTask(groupId).execute(false);
        scheduleRevoke();
    }

    class RequestTask extends AsyncTask<Boolean, Void, Boolean> {
        private final int checkId;

        RequestTask(int checkId) {
            this.checkId = checkId;
        }

        @Override
        protected Boolean doInBackground(Boolean... evict) {
            try {
                boolean _evict = evict[0];
                // Requests the "Verlagsabo" check for the one id passed in, with the eviction flag
                // from `execute()`. The result is always false, and `onPostExecute` ignores it.
                SubscriptionCheck.requestCheck(new int[]{checkId}, "Verlagsabo", _evict);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean value) { }
    }
}
