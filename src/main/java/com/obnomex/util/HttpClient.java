/*
 * Wraps the app's request builders, reached through App's settings, in static helpers that each
 * run one request and copy the outcome into an HttpResponse, and builds OkHttp clients with the
 * static timeouts, memoised per credentials or timeout pair in clientCache. Every request helper
 * has the same shape: on an ok response it copies the status, Last-Modified date and, except in
 * downloadFile, the body; otherwise only the error is set. The polling part keeps one
 * PollingThread per URL in pollingThreads; each thread repeats a HEAD request, asks its
 * RetryPolicy for the delay after every attempt, and removes itself from the map when it stops.
 */
package com.obnomex.util;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PHttp.P4PResponse;

import com.burgstaller.okhttp.digest.DigestAuthenticator;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import pay.res.HttpSetup;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class HttpClient
{
    // --------------------------------------------------
    // CLASS STUFF
    // --------------------------------------------------

    public static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType OCTET_STREAM_TYPE = MediaType.parse("application/octet-stream");
    private static final MediaType TEXT_TYPE = MediaType.parse("text/plain; charset=utf-8");

    /**
     * Decides what a polling thread does after each attempt: a negative delay stops it, zero
     * repeats at once, and a positive value is a sleep in milliseconds before the next request.
     */
    public interface RetryPolicy
    {
        public int nextDelay(boolean success, int statusCode);
    }

    /**
     * Result holder filled by the static helpers; body, statusCode and lastModified are set only
     * when the underlying response was ok, and error only when it was not.
     */
    public static class HttpResponse<T>
    {
        protected T body;
        /**
         * Stays 0 when the request failed, which keeps isOk false.
         */
        protected int statusCode = 0;
        protected Date lastModified;
        protected boolean valid = true;
        protected Throwable error;

        public boolean isValid()
        {
            return valid;
        }

        public T getBody()
        {
            return body;
        }

        public Date getLastModified()
        {
            return lastModified;
        }

        public Throwable getError()
        {
            return error;
        }

        /**
         * Needs exactly status 200 as well as valid; any other code, including other 2xx codes,
         * gives false.
         */
        public boolean isOk()
        {
            return statusCode == 200 && valid;
        }
    }

    /**
     * These timeouts are read only when a client is built, so changing them affects clients built
     * afterwards, not those already held in clientCache.
     */
    public static int connectTimeoutMs = 30000;

    public static int readTimeoutMs = 60000;

    public static int writeTimeoutMs = 60000;

    /**
     * Returned as is by getDefaultClient when non-null.
     */
    private static OkHttpClient sharedClient = null;

    /**
     * Keys carry a prefix, "BasicHttpAuth-", "Timeouts-" or none for digest clients, so basic,
     * digest and timeout clients built from the same values do not collide.
     */
    private static HashMap<String, OkHttpClient> clientCache = new HashMap<String, OkHttpClient>();

        /**
         * Runs an authenticated GET; the status, Last-Modified date and body text are copied only
         * on an ok response.
         */
        public static HttpResponse<String> getText(String url)
        {
            HttpResponse<String> result = new HttpResponse<>();
            P4PResponse response = App.getInstance().getSettings().newAuthenticatedGet(url).execute();
            if (response.isOk())
            {
                result.statusCode = response.getStatusCode();
                result.lastModified = response.getHeaders().getDate("Last-Modified");
                result.body = response.getBodyString();
            }
            else
            {
                result.error = response.getError();
            }
            return result;
        }

        /**
         * setCacheControl picks the authenticated GET when true and the plain one when false; both
         * variants call useCache.
         */
        public static HttpResponse<String> getTextOrCached(String url, boolean setCacheControl)
        {
            HttpResponse<String> result = new HttpResponse<>();
            P4PResponse response = null;
            if(setCacheControl)
                response = App.getInstance().getSettings().newAuthenticatedGet(url).useCache().execute();
            else
                response = App.getInstance().getSettings().newGetRequest(url).useCache().execute();
            if (response.isOk())
            {
                result.statusCode = response.getStatusCode();
                result.lastModified = response.getHeaders().getDate("Last-Modified");
                result.body = response.getBodyString();
            }
            else
            {
                result.error = response.getError();
            }
            return result;
        }

        /**
         * Goes through getText, so the rewrite applies only when a body was received.
         */
        public static HttpResponse<String> getTextUtf8(String url)
        {
            HttpResponse<String> response = getText(url);
            if (response.body != null)
            {
                // a declared macintosh charset is rewritten to utf-8
                response.body = response.body.replaceAll("charset=macintosh", "charset=utf-8");
            }
            return response;
        }

        /**
         * Sends an authenticated POST with no parameters.
         */
        public static HttpResponse<String> postText(String url)
        {
            HttpResponse<String> result = new HttpResponse<>();
            P4PResponse response = App.getInstance().getSettings().newAuthenticatedPost(url).execute();
            if (response.isOk())
            {
                result.statusCode = response.getStatusCode();
                result.lastModified = response.getHeaders().getDate("Last-Modified");
                result.body = response.getBodyString();
            }
            else
            {
                result.error = response.getError();
            }
            return result;
        }

        /**
         * The params go through addPostParams on an authenticated POST.
         */
        public static HttpResponse<String> postForm(String url, HashMap<String, String> params)
        {
            HttpResponse<String> result = new HttpResponse<>();
            P4PResponse response = App.getInstance().getSettings().newAuthenticatedPost(url).addPostParams(params).execute();
            if (response.isOk())
            {
                result.statusCode = response.getStatusCode();
                result.lastModified = response.getHeaders().getDate("Last-Modified");
                result.body = response.getBodyString();
            }
            else
            {
                result.error = response.getError();
            }
            return result;
        }

        /**
         * Uses the plain newPostRequest with the caller's client, e.g. one from getClientWithAuth
         * or getBasicAuthClient, so any credentials come from that client's authenticator.
         */
        public static HttpResponse<String> postWithClient(OkHttpClient client, String url, HashMap<String, String> params)
        {
            HttpResponse<String> result = new HttpResponse<>();
            P4PResponse response = App.getInstance().getSettings().newPostRequest(url, client).addPostParams(params).execute();
            if (response.isOk())
            {
                result.statusCode = response.getStatusCode();
                result.lastModified = response.getHeaders().getDate("Last-Modified");
                result.body = response.getBodyString();
            }
            else
            {
                result.error = response.getError();
            }
            return result;
        }

        /**
         * Adds the file under fileParamName next to the form params in the same authenticated
         * POST.
         */
        public static HttpResponse<String> uploadFile(String url, HashMap<String, String> params, String fileParamName, File file)
        {
            HttpResponse<String> result = new HttpResponse<>();
            P4PResponse response = App.getInstance().getSettings().newAuthenticatedPost(url).addPostParams(params).setFile(fileParamName, file).execute();
            if (response.isOk())
            {
                result.statusCode = response.getStatusCode();
                result.lastModified = response.getHeaders().getDate("Last-Modified");
                result.body = response.getBodyString();
            }
            else
            {
                result.error = response.getError();
            }
            return result;
        }

        /**
         * Same as getText, but with noCache set on the request.
         */
        public static HttpResponse<String> getTextNoCache(String url)
        {
            P4PResponse response = App.getInstance().getSettings().newAuthenticatedGet(url).noCache().execute();
            HttpResponse<String> result = new HttpResponse<>();
            if (response.isOk())
            {
                result.statusCode = response.getStatusCode();
                result.lastModified = response.getHeaders().getDate("Last-Modified");
                result.body = response.getBodyString();
            }
            else
            {
                result.error = response.getError();
            }
            return result;
        }

        /**
         * The body is a zip archive; only its first entry is read, as UTF-8 text.
         */
        public static HttpResponse<String> fetchZipped(String url)
        {
            P4PResponse response = App.getInstance().getSettings().newAuthenticatedGet(url).asZip().execute();
            HttpResponse<String> result = new HttpResponse<>();
            if (response.isOk())
            {
                result.statusCode = response.getStatusCode();
                result.lastModified = response.getHeaders().getDate("Last-Modified");
                result.body = response.getBodyString();
            }
            else
            {
                result.error = response.getError();
            }
            return result;
        }

        /**
         * saveTo writes the body into f, so the result carries only the status and Last-Modified
         * and its body stays null.
         */
        public static HttpResponse<Void> downloadFile(String url, File f)
        {
            P4PResponse response = App.getInstance().getSettings().newAuthenticatedGet(url).saveTo(f).execute();
            HttpResponse<Void> result = new HttpResponse<>();
            if (response.isOk())
            {
                result.statusCode = response.getStatusCode();
                result.lastModified = response.getHeaders().getDate("Last-Modified");
            }
            else
            {
                result.error = response.getError();
            }
            return result;
        }

        // ------------------------------------------
        // CLIENT FACTORY
        // ------------------------------------------

            public static OkHttpClient getClientWithAuth(String username, String password)
            {
                // check cached clients
                String key = String.valueOf(username).length() + ":" + username + password;
                // The key is the username's length, a colon, then username and password, so
                // "ab"/"c" gives 2:abc while "a"/"bc" gives 1:abc and the two stay apart;
                // String.valueOf turns a null username into "null" rather than throwing.
                OkHttpClient client = clientCache.get(key);
                if (client != null)
                {
                    return client;
                }

                OkHttpClient result = new OkHttpClient();

                // Digest challenges from the server are answered by this authenticator using the
                // given credentials.
                final DigestAuthenticator authenticator = new DigestAuthenticator(new com.burgstaller.okhttp.digest.Credentials(username, password));
                OkHttpClient.Builder builder = result.newBuilder();
                builder.connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS);
                builder.readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS);
                builder.writeTimeout(writeTimeoutMs, TimeUnit.MILLISECONDS);
                builder.authenticator(authenticator);

                // HttpSetup.configure runs after the timeouts and authenticator are set, so any of
                // the same settings it applies replace those above.
                HttpSetup.configure(builder);
                result = builder.build();
                // Only the configured client is cached; the bare OkHttpClient built first serves
                // only as the source of the builder.
                clientCache.put(key, result);
                return result;
            }

            /**
             * Same caching scheme as getClientWithAuth, under a BasicHttpAuth- prefix, with an
             * authenticator that answers each challenge by adding a Basic Authorization header.
             */
            public static OkHttpClient getBasicAuthClient(final String username, final String password)
            {
                String key = "BasicHttpAuth-" + String.valueOf(username).length() + ":" + username + password;
                OkHttpClient client = clientCache.get(key);
                if(client != null)
                    return client;

                OkHttpClient result = new OkHttpClient();

                OkHttpClient.Builder builder = result.newBuilder();
                builder.connectTimeout(HttpClient.connectTimeoutMs, TimeUnit.MILLISECONDS);
                builder.readTimeout(HttpClient.readTimeoutMs, TimeUnit.MILLISECONDS);
                builder.writeTimeout(HttpClient.writeTimeoutMs, TimeUnit.MILLISECONDS);
                builder.authenticator(new Authenticator()
                {
                    @Override
                    public Request authenticate(Route route, Response response)
                    {
                        // Each challenge lengthens the response chain by one: the first counts 1
                        // and the second 2, both retried with the header, while the third counts 3
                        // and returning null makes OkHttp stop and hand that response back, so
                        // there are at most two retries.
                        if (countPriorResponses(response) >= 3)
                        {
                            return null;
                        }

                        String credential = Credentials.basic(username, password);
                        return response.request().newBuilder().header("Authorization", credential).build();
                    }
                });
                HttpSetup.configure(builder);
                result = builder.build();
                clientCache.put(key, result);
                return result;
            }

            /**
             * Returns sharedClient when it is set; otherwise builds and returns a client with the
             * static timeouts, HttpSetup configuration and no authenticator.
             */
            public static OkHttpClient getDefaultClient()
            {
                if (sharedClient != null)
                {
                    return sharedClient;
                }
                OkHttpClient result = new OkHttpClient();

                OkHttpClient.Builder builder = result.newBuilder();
                builder.connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS);
                builder.readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS);
                builder.writeTimeout(writeTimeoutMs, TimeUnit.MILLISECONDS);

                HttpSetup.configure(builder);
                result = builder.build();
                return result;
            }

            /**
             * A client with the given connect and read timeouts in milliseconds, one per pair of
             * values, kept like the credential clients.
             */
            public static OkHttpClient getClient(int connectTimeout, int readTimeout)
            {
                // E.g. getClient(5000, 20000) uses the key Timeouts-5000-20000; the write timeout
                // comes from writeTimeoutMs and is not part of the key, so a later change to it
                // does not reach a pair already cached.
                String key = "Timeouts-" + connectTimeout + "-" + readTimeout;
                OkHttpClient client = clientCache.get(key);
                if (client != null)
                    return client;

                OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
                builder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
                builder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
                builder.writeTimeout(writeTimeoutMs, TimeUnit.MILLISECONDS);

                HttpSetup.configure(builder);
                client = builder.build();
                clientCache.put(key, client);
                return client;
            }

            /**
             * Counts the given response plus each one reached through priorResponse() until null. A lone
             * response gives 1, and a chain of three gives 3.
             */
            public static int countPriorResponses(Response response)
            {
                int i = 1;
                while ((response = response.priorResponse()) != null)
                {
                    i++;
                }
                return i;
            }

        // ------------------------------------------
        // POLLING SUPPPORT
        // ------------------------------------------

            private static final HashMap<String, PollingThread> pollingThreads = new HashMap<String, PollingThread>();

            /**
             * Returns true when a new thread was started for url and false when one was already
             * running, in which case only its retry policy is replaced and its withPost choice
             * stays as first given. Lookup, insert and start happen under the map lock, which the
             * threads also take to remove themselves, so two callers cannot start two threads for
             * one URL.
             */
            public static boolean startPolling(String url, boolean withPost, RetryPolicy policy)
            {
                synchronized (pollingThreads)
                {
                    PollingThread thread = pollingThreads.get(url);
                    if (thread != null)
                    {
                        // the polling thread exists, lets update the retry policy and return.
                        thread.setRetryPolicy(policy);
                        return false;
                    }
                    thread = new PollingThread(url, withPost, policy);
                    pollingThreads.put(url, thread);
                    thread.start();
                    return true;
                }
            }

        // ------------------------------------------
        // POLLING THREAD
        // ------------------------------------------

            private static class PollingThread extends Thread
            {
                /**
                 * Fixed at construction; only the policy can change later, through setRetryPolicy.
                 */
                private String url;
                private boolean usePost = false;
                private RetryPolicy retryPolicy;

                public PollingThread(String url, boolean withPost, RetryPolicy policy)
                {
                    this.url = url;
                    this.usePost = withPost;
                    this.retryPolicy = policy;
                }

                /**
                 * Synchronized on the thread object together with setRetryPolicy, so a policy
                 * swapped in by startPolling is seen by the next attempt; a null policy means a
                 * single attempt.
                 */
                private synchronized int getRetryDelay(boolean wasOk, int statusCode)
                {
                    RetryPolicy myPolicy = retryPolicy;
                    if (myPolicy == null)
                    {
                        // no retry
                        return -1;
                    }
                    else
                    {
                        return myPolicy.nextDelay(wasOk, statusCode);
                    }
                }

                synchronized void setRetryPolicy(RetryPolicy policy)
                {
                    this.retryPolicy = policy;
                }

                @Override
                public void run()
                {
                    boolean looping = true;
                    while (looping)
                    {
                        try
                        {
                            P4PResponse response = null;
                            // withPost selects the authenticated HEAD request, otherwise a plain
                            // HEAD request is sent; in both cases the response is used only for
                            // its success flag and status code.
                            if (usePost)
                            {
                                response = App.getInstance().getSettings().newAuthenticatedHead(url).execute();
                            }
                            else
                            {
                                response = App.getInstance().getSettings().newHeadRequest(url).execute();
                            }

                            // determine retry
                            int retryDelay = getRetryDelay(response.isSuccessful(), response.getStatusCode());
                            // A delay of exactly 0 matches neither branch, so the next request
                            // goes out immediately; any exception, including one thrown by the
                            // policy, ends the thread through the outer catch.
                            if (retryDelay < 0)
                            {
                                // not retrying
                                looping = false;
                            }
                            else if (retryDelay > 0)
                            {
                                // An interrupted sleep is swallowed, so interrupting the thread
                                // only cuts the current wait short and the loop goes on.
                                try
                                {
                                    Thread.sleep(retryDelay);
                                }
                                catch (Throwable t)
                                {
                                }
                            }
                        }
                        catch (Throwable t)
                        {
                            // whatever happened, just let go.
                            synchronized (pollingThreads)
                            {
                                // Removing the entry under the same lock lets a later startPolling
                                // for this URL start a fresh thread.
                                pollingThreads.remove(url);
                            }
                            return;
                        }
                    }
                    // A normal exit after a negative delay does the same removal.
                    synchronized (pollingThreads)
                    {
                        pollingThreads.remove(url);
                    }
                    return;
                }
            }
}
