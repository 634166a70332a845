/*
 * Builds and runs HTTP requests on OkHttp. Factory methods create a P4PRequest for GET, HEAD or
 * POST, either on a plain client or on a digest-authenticated one with the app parameters appended
 * to the URL. The request gathers headers, post parameters, a body or file and a response handler;
 * buildCall turns them into a P4PCall holding an OkHttp Request, run on the calling thread by
 * execute or in the background by enqueue. The handler turns the raw response into a string, the
 * first zip entry's text or a saved file, and failures are stored in the P4PResponse instead of
 * thrown.
 */
package com.obnomex.p4p;

import android.net.Uri;

import com.burgstaller.okhttp.digest.Credentials;
import com.burgstaller.okhttp.digest.DigestAuthenticator;
import com.obnomex.events.EventPoster;
import com.obnomex.util.FileUtils;

import pay.res.HttpSetup;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class P4PHttp {
    public static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Content type of the file part in multipart uploads.
     */
    private static final MediaType OCTET_STREAM_TYPE = MediaType.parse("application/octet-stream");
    private static final MediaType TEXT_TYPE = MediaType.parse("text/plain; charset=utf-8");
    private static final MediaType XML_TYPE = MediaType.parse("text/xml; charset=utf-8");

    public static enum HttpMethod {
        GET, POST, PUT, HEAD, DELETE
    }

    /**
     * Gets the wrapped response, may fill bodyString or record an error, and its return value
     * becomes the call's response.
     */
    public static interface ResponseHandler {
        public P4PResponse handle(P4PResponse response);
    }

    /**
     * Default handler when none is chosen; on failure bodyString stays null and the exception is
     * kept as error.
     */
    protected static class StringBodyLoader implements ResponseHandler {
        @Override
        public P4PResponse handle(P4PResponse response) {
            try {
                // string() reads the whole body into memory and closes it.
                response.bodyString = response.response.body().string();
            } catch (Throwable t) {
                response.setError(t);
            }
            return response;
        }
    }

    /**
     * Decodes only the first archive entry as UTF-8 text; an archive with no entries returns with
     * bodyString null and no error.
     */
    protected static class ZipExtractor implements ResponseHandler {
        @Override
        public P4PResponse handle(P4PResponse response) {
            try {
                BufferedInputStream bis = new BufferedInputStream(response.response.body().byteStream());
                ZipInputStream zip = new ZipInputStream(bis);
                ZipEntry entry = zip.getNextEntry();
                if (entry == null) {
                    return response;
                }

                // 100 KB copy buffer; the loop runs until read returns -1 at the end of the entry.
                byte[] buffer = new byte[102400];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int read = zip.read(buffer, 0, buffer.length);

                while (read >= 0) {
                    baos.write(buffer, 0, read);
                    read = zip.read(buffer, 0, buffer.length);
                }
                zip.closeEntry();
                zip.close();
                baos.close();
                response.bodyString = new String(baos.toByteArray(), "utf-8");
            } catch (Throwable t) {
                response.setError(t);
            }
            return response;
        }
    }

    /**
     * Streams the body into the given file, deleting an existing file first; bodyString stays
     * null.
     */
    protected static class FileSaver implements ResponseHandler {
        protected File file;

        protected FileSaver(File file) {
            this.file = file;
        }

        @Override
        public P4PResponse handle(P4PResponse response) {
            try {
                InputStream is = response.response.body().byteStream();
                byte[] buffer = new byte[102400];
                if (file.exists()) {
                    file.delete();
                }
                FileOutputStream fos = new FileOutputStream(file);
                int read = is.read(buffer, 0, buffer.length);
                while (read >= 0) {
                    fos.write(buffer, 0, read);
                    // After a read shorter than the buffer the thread pauses 5 ms; an interrupt
                    // during the pause is ignored.
                    if (read < buffer.length) {
                        try {
                            Thread.sleep(5);
                        } catch (Exception e2) {
                            //ignore here
                        }
                    }
                    // Later reads go through FileUtils.readFully with the same buffer, and the
                    // loop stops once it returns a negative count.
                    read = FileUtils.readFully(is, buffer);
                }
                is.close();
                fos.flush();
                fos.close();

            } catch (Throwable t) {
                response.setError(t);
            }

            return response;
        }
    }

    /**
     * Milliseconds, read only when a client is built, so cached authenticated clients keep the
     * values they were built with.
     */
    public int connectTimeout = 30000;
    public int readTimeout = 60000;
    public int writeTimeout = 60000;

    private OkHttpClient client = null;

    P4PHttp() {

    }

    public P4PRequest newGetRequest(Uri url, OkHttpClient client) {
        Request.Builder builder = new Request.Builder().url(url.toString());
        // GET keeps the full URI, query included.
        return new P4PRequest(url, HttpMethod.GET, builder, client);
    }

    public P4PRequest newGetRequest(String url) {
        return newGetRequest(url, getClient());
    }

    public P4PRequest newGetRequest(String url, OkHttpClient client) {
        return newGetRequest(Uri.parse(url), client);
    }

    /**
     * HEAD requests have no response body.
     */
    public P4PRequest newHeadRequest(Uri uri, OkHttpClient client) {
        Request.Builder builder = new Request.Builder().url(uri.toString());
        return new P4PRequest(uri, HttpMethod.HEAD, builder, client);
    }

    public P4PRequest newHeadRequest(String url) {
        return newHeadRequest(url, getClient());
    }

    public P4PRequest newHeadRequest(String url, OkHttpClient client) {
        return newHeadRequest(Uri.parse(url), client);
    }

    public P4PRequest newPostRequest(Uri url, OkHttpClient client) {
        // The POST URL drops query and fragment; the query parameters are moved into the body by
        // the P4PRequest constructor, e.g. /p?a=1 posts a=1 to /p.
        String cleanUrl = url.getScheme() + "://" + url.getEncodedAuthority() + url.getEncodedPath();
        Request.Builder builder = new Request.Builder().url(cleanUrl);
        return new P4PRequest(url, HttpMethod.POST, builder, client);
    }

    public P4PRequest newPostRequest(String url, OkHttpClient client) {
        return newPostRequest(Uri.parse(url), client);
    }


    /**
     * Authenticated clients keyed by user and password joined with no separator; entries are never
     * removed.
     */
    private HashMap<String, OkHttpClient> clientCache = new HashMap<String, OkHttpClient>();

    public OkHttpClient getAuthenticatedClient(String user, String pass) {
        String id = user + pass;
        OkHttpClient client = clientCache.get(id);

        if (client != null) {
            return client;
        } else {
            OkHttpClient stdClient = getClient();
            // Answers digest auth challenges with these credentials.
            DigestAuthenticator authenticator = new DigestAuthenticator(new Credentials(user, pass));
            OkHttpClient.Builder builder = stdClient.newBuilder();
            builder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
            builder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
            builder.writeTimeout(writeTimeout, TimeUnit.MILLISECONDS);
            builder.authenticator(authenticator);
            HttpSetup.configure(builder);
            client = builder.build();
            clientCache.put(id, client);
            return client;
        }
    }

    /**
     * Returns the client field when it is set; otherwise builds a new client with the timeouts and
     * HttpSetup settings on each call, without storing it.
     */
    public OkHttpClient getClient() {
        if (this.client != null) {
            return client;
        } else {
            OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
            builder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
            builder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
            builder.writeTimeout(writeTimeout, TimeUnit.MILLISECONDS);
            HttpSetup.configure(builder);
            OkHttpClient client = builder.build();
            return client;
        }
    }

    public OkHttpClient getDefaultClient() {
        AppConfig config = AppConfig.instance;
        // Two AppConfig values serve as user and password, so repeated calls share one cached
        // client.
        OkHttpClient client = getAuthenticatedClient(config.baseUrlX, config.baseUrlY);
        return client;
    }

    /**
     * Also appends the app parameters to the url.
     */
    public P4PRequest newAuthenticatedGet(Uri url) {
        url = App.getInstance().getStorage().appendAppParams(url);
        return newGetRequest(url, getDefaultClient());
    }

    /**
     * Also appends the app parameters to the url.
     */
    public P4PRequest newAuthenticatedGet(String url) {
        return newAuthenticatedGet(Uri.parse(url));
    }

    public P4PRequest newAuthenticatedHead(Uri url) {
        url = App.getInstance().getStorage().appendAppParams(url);
        return newHeadRequest(url, getDefaultClient());
    }

    public P4PRequest newAuthenticatedHead(String url) {
        return newAuthenticatedHead(Uri.parse(url));
    }

    public P4PRequest newAuthenticatedPost(Uri url) {
        url = App.getInstance().getStorage().appendAppParams(url);
        // For POST the appended app parameters leave the URL again and are sent in the body, since
        // newPostRequest strips the query.
        return newPostRequest(url, getDefaultClient());
    }

    public P4PRequest newAuthenticatedPost(String url) {
        return newAuthenticatedPost(Uri.parse(url));
    }

    /**
     * Holds either an OkHttp response or the exception that replaced it (networkError), plus what
     * the handler loaded and any handler error.
     */
    public static class P4PResponse {
        protected Response response = null;
        protected String bodyString = null;
        protected byte[] bodyBytes = null;
        protected Throwable networkError = null;
        protected Throwable error = null;
        protected P4PCall call;

        protected P4PResponse(P4PCall call, Response response) {
            this.call = call;
            this.response = response;
        }

        protected P4PResponse(P4PCall call, Throwable networkError) {
            this.call = call;
            this.networkError = networkError;
        }

        public int getStatusCode() {
            if (response == null) {
                return -1;
            }
            return response.code();
        }

        /**
         * True for any received response regardless of status code or handler error; isOk also
         * requires no handler error.
         */
        public boolean isSuccessful() {
            return response != null && networkError == null;
        }

        public String getBodyString() {
            return bodyString;
        }

        /**
         * A network error takes precedence over a handler error.
         */
        public Throwable getError() {
            if (networkError != null) {
                return networkError;
            } else {
                return error;
            }
        }

        public Headers getHeaders() {
            if (response == null) return null;
            return response.headers();
        }

        public void setError(Throwable t) {
            this.error = t;
        }

        public boolean isOk() {
            return response != null && networkError == null && error == null;
        }
    }

    /**
     * Mutable request description; setters only record values, and everything is applied to the
     * OkHttp builder in buildCall.
     */
    public static class P4PRequest {
        protected Uri uri = null;

        protected HttpMethod method;
        protected Request.Builder builder;
        protected OkHttpClient client;
        protected Map<String, String> extraHeaders;
        protected Map<String, String> headers = new HashMap<String, String>();
        protected Map<String, String> postParams = new HashMap<String, String>();
        /**
         * Filled by addPostParams; query parameters in postParams override entries with the same
         * name.
         */
        protected Map<String, String> defaultPostParams = new HashMap<String, String>();
        protected RequestBody body;

        protected P4PCall call;
        protected ResponseHandler handler;
        protected String fileFieldName;
        protected File file;

        protected P4PRequest(Uri uri, HttpMethod method, Request.Builder builder, OkHttpClient client) {
            this.uri = uri;
            this.method = method;
            this.builder = builder;
            this.client = client;
            if (method == HttpMethod.POST) {
                if (android.os.Build.VERSION.SDK_INT >= 11) {
                    // Values here are decoded, and a name repeated in the query keeps its first
                    // value.
                    for (String param : uri.getQueryParameterNames()) {
                        String value = uri.getQueryParameter(param);
                        postParams.put(param, value);
                    }
                } else {
                    // Older releases split the query by hand: values stay percent-encoded, pieces
                    // without exactly one '=' are dropped, and a repeated name keeps its last
                    // value; e.g. "a=1&b&c=x=y" yields only a.
                    String query = uri.getQuery();
                    if (query != null) {
                        String[] params = query.split("&");
                        for (int i = 0; i < params.length; i++) {
                            String[] pair = params[i].split("=");
                            if (pair.length == 2) {
                                postParams.put(pair[0], pair[1]);
                            }
                        }
                    }
                }
            }
        }

        public P4PCall buildCall() {
            call = new P4PCall();
            call.client = client;

            String userAgent = App.getInstance().getStorage().getUserAgent();
            // User-Agent comes from the storage's getUserAgent on every build.
            builder.header("User-Agent", userAgent);

            if (extraHeaders != null) {
                Headers headers = Headers.of(extraHeaders);
                // Request.Builder.headers replaces every header set so far, including the
                // User-Agent above.
                builder.headers(headers);
            }

            // Entries such as the Cache-Control from useCache or noCache replace any earlier value
            // of the same name.
            if (headers != null) {
                for (String key : headers.keySet()) {
                    String value = headers.get(key);
                    builder.header(key, value);
                }
            }

            if (method != HttpMethod.GET) {
                if (method == HttpMethod.HEAD) {
                    builder.head();
                } else if (method == HttpMethod.DELETE) {
                    builder.delete();
                } else if (method == HttpMethod.POST) {
                    //first default params, overwrite with real ones
                    HashMap<String, String> params = new HashMap<String, String>(defaultPostParams);
                    for (java.util.Map.Entry<String, String> entry : postParams.entrySet()) {
                        params.put(entry.getKey(), entry.getValue());
                    }
                    // A file with a field name and no body gives a multipart form of the params
                    // plus the file part; a body with no params is sent as is; a body with params
                    // is added as a part after them; with neither body nor file the params become
                    // a URL-encoded form.
                    if (body != null || file != null) {
                        if (body == null && file != null && fileFieldName != null) {
                            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                            for (java.util.Map.Entry<String, String> entry : params.entrySet()) {
                                bodyBuilder.addFormDataPart(entry.getKey(), entry.getValue());
                            }
                            RequestBody fileBody = RequestBody.create(OCTET_STREAM_TYPE, file);
                            bodyBuilder.addFormDataPart(fileFieldName, file.getName(), fileBody);
                            RequestBody postBody = bodyBuilder.build();
                            builder.post(postBody);
                        } else if (body != null) {
                            if (params.isEmpty()) {
                                builder.post(body);
                            } else {
                                MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                                for (java.util.Map.Entry<String, String> entry : params.entrySet()) {
                                    bodyBuilder.addFormDataPart(entry.getKey(), entry.getValue());
                                }
                                bodyBuilder.addPart(body);
                                RequestBody postBody = bodyBuilder.build();
                                builder.post(postBody);
                            }
                        }
                    } else {
                        FormBody.Builder formBuilder = new FormBody.Builder();
                        for (java.util.Map.Entry<String, String> entry : params.entrySet()) {
                            formBuilder.add(entry.getKey(), entry.getValue());
                        }
                        RequestBody postBody = formBuilder.build();
                        builder.post(postBody);
                    }
                }
            }
            call.request = builder.build();

            // Without a chosen handler the body is read as a string.
            if (handler == null) {
                call.handler = new StringBodyLoader();
            } else {
                call.handler = handler;
            }
            return call;
        }

        /**
         * Each execute builds a fresh call and runs it on the calling thread; on Android's main
         * thread the network access throws, and that exception ends up in the response.
         */
        public P4PResponse execute() {
            call = buildCall();
            return call.execute();
        }

        /**
         * Clears any raw body so buildCall takes the file upload branch.
         */
        public P4PRequest setFile(String fieldName, File file) {
            this.body = null;
            this.fileFieldName = fieldName;
            this.file = file;
            return this;
        }

        /**
         * Merges into defaultPostParams; a later call overwrites earlier values for the same key.
         */
        public P4PRequest addPostParams(Map<String, String> params) {
            defaultPostParams.putAll(params);
            return this;
        }

        /**
         * Lets caches on the way answer with a stored copy, however old.
         */
        public P4PRequest useCache() {
            headers.put("Cache-Control", "max-stale");
            return this;
        }

        /**
         * Asks for a fresh answer from the server, not a cached copy.
         */
        public P4PRequest noCache() {
            headers.put("Cache-Control", "no-cache");
            return this;
        }

        public P4PRequest asString() {
            this.handler = new StringBodyLoader();
            return this;
        }

        public P4PRequest asZip() {
            this.handler = new ZipExtractor();
            return this;
        }

        public P4PRequest saveTo(File file) {
            this.handler = new FileSaver(file);
            return this;
        }

    }

    /**
     * One built request with its client and handler; response holds the result once a run has
     * finished.
     */
    public static class P4PCall {
        protected P4PResponse response;

        protected ResponseHandler handler;
        protected Request request;
        protected OkHttpClient client;
        /**
         * Guards execute against a second concurrent run of the same call.
         */
        protected java.util.concurrent.atomic.AtomicBoolean executing = new java.util.concurrent.atomic.AtomicBoolean(false);

        protected P4PCall() {

        }

        /**
         * Both callbacks run on an OkHttp thread, store the response and then post
         * P4PHttp_asyncReqDone with this call, so listeners read getResponse after that event.
         */
        public void enqueue() {
            Call call = client.newCall(request);
            call.enqueue(new Callback() {

                @Override
                public void onResponse(Call httpCall, Response response) {
                    try {
                        P4PResponse resp = new P4PResponse(P4PCall.this, response);
                        // A handler exception replaces the response with one carrying the
                        // throwable as network error.
                        P4PCall.this.response = handler.handle(resp);
                    } catch (Throwable t) {
                        P4PCall.this.response = new P4PResponse(P4PCall.this, t);
                    }
                    executing.set(false);
                    EventPoster.post("P4PHttp_asyncReqDone", P4PCall.this);
                }

                @Override
                public void onFailure(Call httpCall, IOException e) {
                    P4PCall.this.response = new P4PResponse(P4PCall.this, e);
                    executing.set(false);
                    EventPoster.post("P4PHttp_asyncReqDone", P4PCall.this);
                }

            });
        }

        public P4PResponse execute() {
            // Returns null when another execute of this call is still running.
            if (executing.getAndSet(true)) {
                return null;
            }
            executing.set(true);
            try {
                Response httpResponse = client.newCall(request).execute();
                P4PResponse wrapper = new P4PResponse(this, httpResponse);
                this.response = handler.handle(wrapper);
            } catch (Throwable e) {
                // Any failure, handler errors included, gives a response whose network error is
                // set, so isSuccessful is false.
                this.response = new P4PResponse(this, e);
            }
            executing.set(false);
            return this.response;
        }

        public P4PResponse getResponse() {
            return response;
        }
    }

}
