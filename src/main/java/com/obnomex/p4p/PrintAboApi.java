/*
 * Talks to the subscription server over HTTP and turns its JSON replies into plain result objects.
 * Callers pass in URLs or URL templates, and the device id or product id fills each "%@"
 * placeholder. Every reply is a JSON array whose first object carries a "status" field, and "ok"
 * in any case means the server accepted the call. Each call returns an ApiResult: its success flag
 * covers the transport and, in most methods, parsing, while the wrapped value carries the server's
 * own outcome. All methods are static and share the two date formats declared first.
 */
package com.obnomex.p4p;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.obnomex.p4p.catalog.Product4;
import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.pushlib.GcmPushManager;
import com.obnomex.util.HttpClient;
import com.obnomex.util.HttpClient.HttpResponse;

public class PrintAboApi {

    /**
     * Date-only format used to parse purchase dates and order start dates, and to let callers
     * format dates the same way. It uses the JVM default time zone.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Parses the server's "currentDate" in order and PDF replies using the default time zone.
     * SessionInfo instead parses the same field as GMT.
     */
    private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    /**
     * Pings the server with the push setting and, if one is stored, the previous unique id, then
     * parses the session reply. A non-OK HTTP response yields an empty SessionInfo with success
     * false. Any exception, including one thrown by the SessionInfo parser, yields success false
     * with a null value.
     */
    public static ApiResult<SessionInfo> fetchAppInfo(String gcmPingUrl, String appId) {
        ApiResult<SessionInfo> result = new ApiResult<SessionInfo>();

        try {
            // The server receives the push setting as "1" or "0" rather than as a boolean word.
            String boolPushEnabled = GcmPushManager.getInstance().isPushEnabled() ? "1" : "0";

            String requestUrl = gcmPingUrl + "?push_enabled=" + boolPushEnabled;
            // Reading the stored id may fail; the ping still goes out, just without the old_udid
            // parameter.
            try {
                String oldUdid = ClientSettings.getInstance().getUniqueId();
                if (oldUdid != null && oldUdid.length() > 0)
                    requestUrl += "&old_udid=" + oldUdid;
            } catch (Throwable e) {
                // do nothing
            }
            HttpResponse<String> response = HttpClient.getText(requestUrl);

            // An empty SessionInfo is returned so callers can read its defaults (isOk false)
            // without a null check.
            if (!response.isOk()) {
                result.value = new SessionInfo();
                result.success = false;
            } else {
                result.value = new SessionInfo(response.getBody());
                result.success = true;
            }

        } catch (Throwable exc) {
            result.success = false;
        }

        return result;
    }

    /**
     * Fetches the payment list for an app. result.success is true whenever a reply arrived and its
     * first object was read, even if the server's status is not "ok". The server's verdict is in
     * value.success, with payments on "ok" and errorMessage otherwise.
     */
    public static ApiResult<StorePayments> fetchStorePayments(String requestUrl, String appId, String udid) {
        ApiResult<StorePayments> result = new ApiResult<StorePayments>();
        JSONArray json_array;

        try {
            result.value = new StorePayments();
            result.value.appId = appId;
            result.value.udid = udid;

            HttpResponse<String> response = HttpClient.getText(requestUrl + "?appid=" + appId);
            if (!response.isOk()) {
                result.success = false;
                return result;
            }

            json_array = new JSONArray(response.getBody());

            // Only the first array element is read; an empty array throws and ends up as success
            // false.
            JSONObject j = json_array.getJSONObject(0);

            result.value.success = j.getString("status").equalsIgnoreCase("ok");
            if (result.value.success) {
                result.value.payments = parsePayments(j.getJSONArray("payments"));
            } else {
                // A missing "error" key still gives a non-null message, the literal "error".
                result.value.errorMessage = j.optString("error", "error");
            }
            result.success = true;
        } catch (Throwable e) {
            result.success = false;
        }

        return result;
    }

    /**
     * Calls requestUrl unchanged; appId and udid are only copied into the result. It reports the
     * server status the same way fetchStorePayments does, but without payments.
     */
    public static ApiResult<SimpleStatus> fetchSimpleStatus(String requestUrl, String appId, String udid) {
        ApiResult<SimpleStatus> result = new ApiResult<SimpleStatus>();

        try {
            result.value = new SimpleStatus();
            result.value.appId = appId;
            result.value.udid = udid;

            HttpResponse<String> response = HttpClient.getText(requestUrl);
            if (!response.isOk()) {
                result.success = false;
                return result;
            }

            JSONArray json_array = new JSONArray(response.getBody());
            JSONObject j = json_array.getJSONObject(0);
            result.value.success = j.getString("status").equalsIgnoreCase("ok");
            if (!result.value.success)
                result.value.errorMessage = j.optString("error", "error");

            result.success = true;
        } catch (Throwable e) {
            result.success = false;
        }

        return result;
    }

    /**
     * Same request and reply handling as fetchSimpleStatus, returned as a DeviceStatus.
     */
    public static ApiResult<DeviceStatus> fetchDeviceStatus(String requestUrl, String appId, String udid) {
        ApiResult<DeviceStatus> result = new ApiResult<DeviceStatus>();

        try {
            result.value = new DeviceStatus();
            result.value.appId = appId;
            result.value.udid = udid;

            HttpResponse<String> response = HttpClient.getText(requestUrl);
            if (!response.isOk()) {
                result.success = false;
                return result;
            }

            JSONArray json_array = new JSONArray(response.getBody());
            JSONObject j = json_array.getJSONObject(0);
            result.value.success = j.getString("status").equalsIgnoreCase("ok");
            if (!result.value.success)
                result.value.errorMessage = j.optString("error", "error");

            result.success = true;
        } catch (Throwable e) {
            result.success = false;
        }

        return result;
    }

    /**
     * Appends udid and appid as query parameters to the order-completed URL, then reads only the
     * server's status and error message.
     */
    public static ApiResult<UdidStatus> fetchUdidStatus(String orderCompletedUrl, String appId, String udid) {
        ApiResult<UdidStatus> result = new ApiResult<UdidStatus>();

        try {
            result.value = new UdidStatus();
            result.value.appId = appId;
            result.value.udid = udid;
            String orderUrl = orderCompletedUrl + "?udid=" + udid + "&appid=" + appId;
            HttpResponse<String> response = HttpClient.getText(orderUrl);
            if (!response.isOk()) {
                result.success = false;
                return result;
            }

            JSONArray json_array = new JSONArray(response.getBody());
            JSONObject j = json_array.getJSONObject(0);
            result.value.success = j.getString("status").equalsIgnoreCase("ok");
            if (!result.value.success)
                result.value.errorMessage = j.optString("error", "error");

            result.success = true;
        } catch (Throwable e) {
            result.success = false;
        }

        return result;
    }


    /**
     * Asks the server which PDF orders exist for a product on this device and returns one PdfOrder
     * per granted place or document. The URL comes from the app state's coupon-check template.
     */
    public static ApiResult<Vector<PdfOrder>> getPdfOrders(String p4pProductId) {

        App app = App.getInstance();
        AppInfo s = app.getStorage();

        String udid = s.getUdid();
        // The first "%@" gets the udid and every remaining "%@" gets the product id. For example,
        // "x/%@/%@" becomes "x/<udid>/<productId>".
        String url = app.getAppState().getData().getCouponCheck()
                .replaceFirst("%@", udid)
                .replace("%@", p4pProductId);

        int pdfDocument = -1;
        int days = -1;
        int pdfPlace = -1;
        Vector<PdfOrder> orders = new Vector<PdfOrder>();
        ApiResult<Vector<PdfOrder>> result = new ApiResult<Vector<PdfOrder>>();
        result.value = orders;
        Date currentDate = null;
        HttpResponse<String> response;
        String body;
        // Transport failures return success false with an empty order list.
        try {
            response = HttpClient.getText(url);
            if (!response.isOk()) {
                result.success = false;
                return result;
            }
            body = response.getBody();
        } catch (Exception e) {
            result.success = false;
            return result;
        }

        JSONArray j_array;
        JSONObject j;
        try {
            j_array = new JSONArray(body);
            j = j_array.getJSONObject(0);
            // message holds the raw server status, so callers can tell a non-"ok" reply from an
            // empty one.
            result.message = j.getString("status");
            if (result.message.equalsIgnoreCase("ok")) {
                // If currentDate is missing or unparsable, the catch below skips every order.
                currentDate = dateTimeFormat.parse(j.getString("currentDate"));
                // Three reply shapes are checked in this order: a list of documents, a list of
                // places, or a single order stored on the top-level object itself.
                if (j.has("multiplePdfDocuments")) {
                    JSONArray pdfDocumentsArray = j.getJSONArray("multiplePdfDocuments");
                    for (int i = 0; i < pdfDocumentsArray.length(); i++) {
                        JSONObject doc = pdfDocumentsArray.getJSONObject(i);
                        PdfOrder pdfOrder = new PdfOrder();
                        pdfOrder.pdfDocument = doc.getInt("pdfDocument");
                        pdfOrder.days = doc.getInt("days");
                        pdfOrder.orderId = doc.optString("orderId", null);
                        // Every document entry takes its pdfPlace from the top-level object, not
                        // from the entry.
                        pdfOrder.pdfPlace = j.getInt("pdfPlace");
                        pdfOrder.productId = p4pProductId;
                        pdfOrder.currentDate = currentDate;
                        orders.add(pdfOrder);
                    }
                } else if (j.has("multiplePdfPlaces")) {
                    JSONArray pdfPlacesArray = j.getJSONArray("multiplePdfPlaces");
                    for (int i = 0; i < pdfPlacesArray.length(); i++) {
                        PdfOrder pdfOrder = new PdfOrder();
                        JSONObject pp = pdfPlacesArray.getJSONObject(i);
                        pdfOrder.days = pp.getInt("days");
                        pdfOrder.pdfPlace = pp.getInt("pdfPlace");
                        // Place entries carry no document id, so pdfDocument keeps its default of
                        // -1.
                        pdfOrder.orderId = pp.optString("orderId", null);
                        pdfOrder.productId = p4pProductId;
                        pdfOrder.currentDate = currentDate;
                        orders.add(pdfOrder);
                    }
                } else {
                    PdfOrder pdfOrder = new PdfOrder();
                    pdfDocument = j.optInt("pdfDocument", -1);
                    days = j.optInt("days", -1);
                    pdfPlace = j.optInt("pdfPlace", -1);

                    pdfOrder.pdfDocument = pdfDocument;
                    pdfOrder.days = days;
                    pdfOrder.pdfPlace = pdfPlace;
                    pdfOrder.productId = p4pProductId;
                    pdfOrder.currentDate = currentDate;
                    // A reply without pdfPlace (read as -1) adds nothing, so the list stays empty.
                    if (pdfPlace >= 0) orders.add(pdfOrder);
                }


            }
        } catch (Exception e) {

        }

        // Parse errors are swallowed. success keeps ApiResult's default of true, and orders holds
        // whatever was added before the failure.
        return result;
    }

    /**
     * Joins the parts with dots. For example, ("p1", "7", 30) gives "PrintAbo.p1.7.30".
     */
    public static String buildPrintAboKey(String productId, String subscriptionPlaceInfo, int daysCount) {
        return "PrintAbo." + productId + "." + subscriptionPlaceInfo + "." + daysCount;
    }

    /**
     * Strips the "PrintAbo." prefix and splits the rest on dots. It returns null for a null key, a
     * key without the prefix, or anything other than 2 or 3 parts. For example, "PrintAbo.p1.7.30"
     * gives ["p1","7","30"], and a product id containing a dot yields 4 parts and therefore null.
     */
    public static String[] parsePrintAboKey(String key) {
        String[] result = null;

        if (key == null)
            return result;

        if (key.startsWith("PrintAbo.")) {
            key = key.substring("PrintAbo.".length());
            String[] components = key.split("\\.");
            if (components.length != 2 && components.length != 3)
                return result;
            result = components;
        }

        return result;
    }

    /**
     * One PDF entitlement returned by getPdfOrders. currentDate is the server's time at the moment
     * of the reply.
     */
    public static class PdfOrder {
        public String productId;
        public String orderId;
        public int pdfPlace;
        public int days;
        public Date currentDate;
        /**
         * -1 means no specific document was given.
         */
        public int pdfDocument = -1;
    }

    /**
     * Result of fetchDeviceStatus. success is the server status; errorMessage is set only when
     * success is false.
     */
    public static class DeviceStatus {
        public boolean success = false;
        public String appId = null;
        public String udid = null;
        public String errorMessage = null;
    }

    public static class SimpleStatus {
        public boolean success = false;
        public String appId = null;
        public String udid = null;
        public String errorMessage = null;
    }

    public static class UdidStatus {
        public boolean success = false;
        public String appId = null;
        public String udid = null;
        public String errorMessage = null;
    }

    /**
     * Result of fetchStorePayments. payments stays null unless the server answered "ok".
     */
    public static class StorePayments {
        public boolean success = false;
        public String appId = null;
        public String udid = null;
        public String errorMessage = null;

        public List<PrintAboApi.ProductSubscription> payments = null;
    }

    /**
     * Session state parsed from the server's ping reply. The flags default to false for the empty
     * instance used on HTTP failure.
     */
    public static class SessionInfo {
        public boolean isOk = false;
        public boolean isSameApp = false;
        public String appId = null;
        public String ssoId = null;
        public String p4pSsoId = null;
        public boolean isNew = false;
        public boolean isReset = false;
        public boolean needsReset = false;

        public SessionInfo() {
        }

        /**
         * Requires appId, new, reset and status in the first array object, and throws
         * JSONException if any is missing. A bad currentDate throws ParseException.
         */
        public SessionInfo(String payload) throws ParseException, JSONException {
            JSONArray json_array = new JSONArray(payload);
            JSONObject j = json_array.getJSONObject(0);
            appId = j.getString("appId");
            // These flags are sent as integers; only the value 1 counts as true.
            isNew = j.getInt("new") == 1;
            isReset = j.getInt("reset") == 1;
            isOk = j.getString("status").equalsIgnoreCase("ok");

            ssoId = j.optString("sso_id", null);
            p4pSsoId = j.optString("p4pssoId", null);

            // New or reset sessions always count as the same app. Otherwise the locally stored
            // user id must match appId ignoring case. For example, a stored "A1" and a server "a1"
            // give needsReset false and isSameApp true, while a missing local id gives needsReset
            // true.
            if (isOk) {
                if (isNew || isReset)
                    isSameApp = true;
                else {
                    String clientAppId = ClientSettings.getInstance().getUserId();
                    needsReset = (clientAppId == null || !clientAppId.equalsIgnoreCase(appId));
                    isSameApp = !needsReset;
                }
            }

            // store server time locally
            String currServerDateStr = j.optString("currentDate");
            // optString returns an empty string for an absent key, so a missing date stores
            // nothing.
            if (!currServerDateStr.isEmpty()) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The server time is read as GMT, so the stored millisecond value does not depend
                // on the device's zone.
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                Date d = format.parse(currServerDateStr);
                if (d != null) {
                    // Saved as epoch milliseconds under "currServerTime" in the app preferences.
                    App.getAppPreferences().edit().putLong("currServerTime", d.getTime()).apply();
                }

            }
        }
    }

    /**
     * Outcome of confirmOrder. success is true only when the reply body contained an accepted
     * confirmation text.
     */
    public static class ServerAck {
        public boolean success;
        public String appId;
    }

    /**
     * One purchase inside a ProductSubscription. The raw date string is kept alongside its parsed
     * form.
     */
    public static class PurchaseRecord {
        public String date = null;
        public int days = 0;
        public String transactionId = null;
        public Date parsedDate = null;
        public String originalStoreProductId = null;
        public String gpToken = null;

        public PurchaseRecord(String date, int days, String transactionId, String gpToken, String originalStoreProductId) {
            this.date = date;
            this.days = days;
            this.originalStoreProductId = originalStoreProductId;
            this.gpToken = gpToken;
            this.transactionId = transactionId;

            try {
                // An unparsable date leaves parsedDate null, and the record is still created.
                parsedDate = dateFormat.parse(date);
            } catch (Throwable exc) {
            }
        }

        /**
         * Two records are equal when days, the raw date and the parsed date match. Transaction id,
         * token and store product id are ignored, so parsePayments keeps only one of two purchases
         * that differ only in those fields.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;

            PurchaseRecord that = (PurchaseRecord) obj;

            if (this.days != that.days)
                return false;

            if (this.date == null) {
                if (that.date != null)
                    return false;
            } else if (!this.date.equals(that.date))
                return false;

            if (this.parsedDate == null) {
                if (that.parsedDate != null)
                    return false;
            } else if (!this.parsedDate.equals(that.parsedDate))
                return false;

            return true;
        }

        /**
         * Uses the same three fields as equals, so equal records hash alike.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + days;
            result = prime * result + ((date == null) ? 0 : date.hashCode());
            result = prime * result + ((parsedDate == null) ? 0 : parsedDate.hashCode());

            return result;
        }

    }

    /**
     * A paid product with its purchases, as built by parsePayments.
     */
    public static class ProductSubscription {
        public int subscriptionPeriod;
        public String productId;
        public int groupId;
        /**
         * Stays -1 when the server sends no issueID.
         */
        public int issueId = -1;
        public Vector<PurchaseRecord> purchases;
    }

    /**
     * Result of an order call. success is true only after the reply passed the status check and
     * its dates parsed. endDate is startDate plus days.
     */
    public static class OrderStatus {
        public boolean success = false;
        /**
         * Set from the reply even when the status is not "ok", so callers can decide whether to
         * retry.
         */
        public boolean tryAgain;
        public int pdfPlace;
        public int pdfDocument;
        public String productId;
        public int days;
        public String statusTag;
        public Date currentDate;
        public Date startDate;
        public Date endDate;
        public String orderId;
        public List<PrintAboApi.ProductSubscription> payments;

        /**
         * Active when the status tag equals either of the two active tags defined in AppConstants.
         */
        public boolean isActive() {
            return AppConstants.Endpoints.ACTIVE_TAG.equals(statusTag) || AppConstants.Endpoints.ACTIVE_TAG_ALT.equals(statusTag);
        }
    }

    /**
     * Result of fetchPdfPlace. productId and pdfPlace echo the request once the reply has been
     * read.
     */
    public static class PdfPlaceInfo {
        public boolean success = false;
        public String productId;
        public int pdfPlace;
        public Date date;
    }

    /**
     * Holds the call outcome and its value. success starts true, and each method sets it to false
     * on its own failure paths.
     */
    public static class ApiResult<T> {
        public boolean success = true;
        public String message;
        public T value;
    }

    /**
     * Orders a single issue: no duration (0 days) and no start date. The issue's group id is sent
     * as the PDF place and the edition id as the document.
     */
    public static ApiResult<OrderStatus> orderProduct(Product4 p4p, String transactionId, String order_completed_url, String gpToken, String originalStoreProductId, String amount, String currency) {

        return orderProductWithParams(p4p.getProductId(), 0, p4p.getIssue().getGroupId(),
                p4p.getEdition().getId(), null, transactionId, order_completed_url,
                gpToken, originalStoreProductId, amount, currency);
    }

    /**
     * Builds the order URL from the given fields, sends it, and fills an OrderStatus.
     * result.success reports only whether the HTTP call succeeded. value.success becomes true once
     * the status is "ok" and currentDate, startDate and days have been read.
     */
    public static ApiResult<OrderStatus> orderProductWithParams(String prodId, int durationDays, int pdfPlace, int pdfDoc, Date startDate, String transactionId, String order_completed_url, String gpToken, String originalStoreProductId, String amount, String currency) {

        StringBuilder dateParam = new StringBuilder("");

        ApiResult<OrderStatus> result = new ApiResult<OrderStatus>();
        OrderStatus orderStatus = new OrderStatus();
        result.value = orderStatus;
        orderStatus.success = false;
        orderStatus.pdfPlace = pdfPlace;
        orderStatus.pdfDocument = pdfDoc;
        orderStatus.productId = prodId;

        JSONArray j_array;
        JSONObject j;

        url_str: {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

            try {
                // When startDate is null, formatting throws, the stack trace is printed, and the
                // date parameter is simply left off.
                dateParam.append("&date=" + URLEncoder.encode(sdf.format(startDate), "utf-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // For example, ("p1", 30, 7, 2) with no date gives
        // "?product_id=p1&days=30&pdf_place_id=7&pdf_document_id=2".
        String url = order_completed_url + String.format("?product_id=%s&days=%d&pdf_place_id=%d&pdf_document_id=%d%s", prodId, durationDays, pdfPlace, pdfDoc, dateParam.toString());

        if (transactionId != null && transactionId.length() > 0)
            url += "&transactionId=" + transactionId;
        if (gpToken != null && gpToken.length() > 0) {
            url += "&gpToken=" + gpToken;
        }
        if (originalStoreProductId != null && originalStoreProductId.length() > 0)
            url += "&originalStoreProduct=" + originalStoreProductId;
        // amount is appended as given. currency is URL-encoded first, and if encoding fails it is
        // left off.
        if (amount != null)
            url += "&amount=" + amount;
        if (currency != null) {
            try {
                currency = URLEncoder.encode(currency, "utf-8");
                url += "&currency=" + currency;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        HttpResponse<String> response;
        String body;
        try {
            response = HttpClient.getText(url);
            if (!response.isOk()) {
                result.success = false;
                return result;
            }
            body = response.getBody();
        } catch (Exception e) {
            result.success = false;
            return result;
        }
        // From here on, result.success stays true; parsing outcomes only affect value.success.
        result.success = true;

        result.value.success = false;

        try {
            j_array = new JSONArray(body);
            j = j_array.getJSONObject(0);
            // The status tag and tryAgain are read before the status check, so a refused order
            // still reports them.
            if (j.has(AppConstants.Endpoints.STATUS_TAG_KEY))
                result.value.statusTag = j.getString(AppConstants.Endpoints.STATUS_TAG_KEY);

            // A string "1" sets the flag. On the next line, a boolean value in the reply replaces
            // it, while a value that is not a boolean leaves the string result in place.
            result.value.tryAgain = j.optString("tryAgain", "").equals("1");
            result.value.tryAgain = j.optBoolean("tryAgain", result.value.tryAgain); // the flag may also be sent as a boolean

            if (!j.getString("status").equalsIgnoreCase("ok")) {
                return result;
            }
        } catch (Exception e) {
            return result;
        }

        Calendar cal = Calendar.getInstance();
        try {
            // currentDate is required. If it is missing or bad, the outer catch leaves
            // value.success false.
            result.value.currentDate = dateTimeFormat.parse(j.getString("currentDate"));
            // use the start date if present, else the current date
            if (j.has("startDate"))
                result.value.startDate = dateFormat.parse(j.getString("startDate"));
            else
                result.value.startDate = result.value.currentDate;
            // A missing days value gives 0, which makes endDate equal to startDate.
            result.value.days = j.optInt("days", 0);
            cal.setTime(result.value.startDate);
            // For example, a startDate with days = 30 gives an endDate 30 calendar days later,
            // handled across month and year ends by Calendar.
            cal.add(Calendar.DAY_OF_YEAR, result.value.days);
            result.value.endDate = cal.getTime();

            if (j.has("orderId"))
                result.value.orderId = j.getString("orderId");

            // Callers get "no" instead of null when the server sent no tag.
            if (result.value.statusTag == null)
                result.value.statusTag = "no";
            // Set before the payments are parsed, so a bad payments list leaves the order
            // successful with payments null.
            result.value.success = true;

            if (j.has("payments")) {
                try {
                    result.value.payments = parsePayments(j.getJSONArray("payments"));
                } catch (Throwable e) {
                }
            }

        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Fetches payments from a template whose "%@" placeholders take the device udid.
     */
    public static ApiResult<Vector<ProductSubscription>> getPayments(String template) {
        return getPaymentsFromUrl(template, true);
    }

    /**
     * Every "%@" in the template becomes the udid. Transport failure gives success false; a
     * non-"ok" status or a parse error gives success true with an empty list.
     */
    public static ApiResult<Vector<ProductSubscription>> getPaymentsFromUrl(String urlTemplate, boolean replace) {
        JSONArray j_array;
        ApiResult<Vector<ProductSubscription>> result = new ApiResult<Vector<ProductSubscription>>();
        result.value = new Vector<PrintAboApi.ProductSubscription>();
        String udid = App.getInstance().getStorage().getUdid();
        urlTemplate = urlTemplate.replace("%@", udid);
        HttpResponse<String> response;
        String body;
        try {
            response = HttpClient.getText(urlTemplate);
            if (!response.isOk()) {
                result.success = false;
                return result;
            }
            body = response.getBody();
        } catch (Exception e) {
            result.success = false;
            return result;
        }
        try {
            j_array = new JSONArray(body);
            JSONObject j = j_array.getJSONObject(0);
            if (j.getString("status").equalsIgnoreCase("ok")) {
                result.value = parsePayments(j.getJSONArray("payments"));

            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Turns each payment object into a ProductSubscription with its purchases. Any missing
     * required key throws JSONException and abandons the whole list.
     */
    private static Vector<ProductSubscription> parsePayments(JSONArray paymentsArray) throws JSONException {
        Vector<ProductSubscription> result = new Vector<PrintAboApi.ProductSubscription>();
        for (int j = 0; j < paymentsArray.length(); j++) {

            JSONObject paym = paymentsArray.getJSONObject(j);
            JSONObject prod = paym.getJSONObject("product");

            ProductSubscription prsub = new ProductSubscription();
            prsub.subscriptionPeriod = prod.getInt("subscriptionPeriod");
            prsub.productId = prod.getString("productId");
            // The server spells these keys "groupID" and "issueID", unlike the camel-case keys
            // inside "product".
            prsub.groupId = paym.getInt("groupID");
            if (paym.has("issueID"))
                prsub.issueId = paym.getInt("issueID");

            JSONArray purch = paym.getJSONArray("purchases");
            prsub.purchases = new Vector<PurchaseRecord>();

            for (int i = 0; i < purch.length(); i++) {
                JSONObject pur_i = purch.getJSONObject(i);

                PurchaseRecord rec = new PurchaseRecord(pur_i.getString("date"), pur_i.getInt("days"),
                        pur_i.optString("transactionId", null), pur_i.optString("gpToken", null),
                        pur_i.optString("originalStoreProductId", null));
                // Uses PurchaseRecord.equals, so repeated entries with the same date and days are
                // kept once, in first-seen order.
                if (!prsub.purchases.contains(rec))
                    prsub.purchases.add(rec);

            }
            result.add(prsub);
        }
        return result;
    }


    /**
     * Posts a confirmation for a product. ack.success is set only when the reply body contains an
     * accepted text; otherwise result.success can stay true while ack.success is false.
     */
    public static ApiResult<ServerAck> confirmOrder(String udid, String prodID, String appId, ProductGroup group, String confirmOrderUrl) {

        ApiResult<ServerAck> result = new ApiResult<ServerAck>();
        ServerAck ack = new PrintAboApi.ServerAck();
        result.value = ack;

        url_str:
        {
            // The placeholders are filled in order: first udid, then product id, then app id.
            confirmOrderUrl = confirmOrderUrl.replaceFirst("%@", udid).replaceFirst("%@", prodID).replaceFirst("%@", appId);
        }

        try {
            HttpResponse<String> response = HttpClient.postText(confirmOrderUrl);
            if (!response.isOk()) {
                result.success = false;
                return result;
            }
            String body = response.getBody();
            // Either literal anywhere in the body counts as confirmation, and ack.appId is filled
            // only in that case.
            if (body.contains("Alles o.k.") || body.contains("ok")) {
                ack.success = true;
                ack.appId = appId;
            }
        } catch (Throwable e) {
            result.success = false;
        }

        return result;
    }


    /**
     * Asks the payments-probe endpoint whether a PDF place is available for a product.
     * value.success means the server answered "ok" and date holds its currentDate.
     */
    public static ApiResult<PdfPlaceInfo> fetchPdfPlace(int pdfPlace, String productId) {
        ApiResult<PdfPlaceInfo> result = new ApiResult<PdfPlaceInfo>();
        result.value = new PdfPlaceInfo();

        String url = String.format(App.getInstance().getAppState().getData().getPaymentsProbeAbo() + "?product_id=%s&pdf_place_id=%d", productId, pdfPlace);

        HttpResponse<String> response;
        String body;
        try {
            response = HttpClient.getText(url);
            if (!response.isOk()) {
                result.success = false;
                return result;
            }
            body = response.getBody();
        } catch (Exception e) {
            result.success = false;
            return result;
        }

        JSONArray j_array;
        JSONObject j;

        try {
            j_array = new JSONArray(body);
            j = j_array.getJSONObject(0);

            // Set before the status check, so even a refused reply echoes the request fields.
            result.value.productId = productId;
            result.value.pdfPlace = pdfPlace;

            if (!j.getString("status").equalsIgnoreCase("ok")) {
                return result;
            }
            result.value.success = true;
            // If this date fails to parse, the generic catch leaves success true and date null.
            result.value.date = dateTimeFormat.parse(j.getString("currentDate"));
        } catch (JSONException je) {
            return result;
        } catch (Throwable e) {
        }

        return result;
    }

}
