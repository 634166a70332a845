/*
 * Runs market in-app billing requests from a background service and turns the market's broadcasts
 * into purchase callbacks. Each request object tries to run against the bound billing interface
 * right away. If that interface is absent or fails, the request binds the market service and waits
 * in a static FIFO queue until onServiceConnected drains it. Requests that get a request id are
 * kept by id, so a later response-code intent can be routed back to them. Purchase-state intents
 * are verified, passed to the observer or to the application, and their notification ids are then
 * confirmed.
 */
package com.obnomex.paylib.google;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import billing.market.vending.api.MarketBillingService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class GoogleBillingService extends Service implements ServiceConnection 
{
    /**
     * Asks the market for purchase details of the given notification ids, under a fresh nonce that
     * the verifier can match when the signed data arrives.
     */
    class PurchaseInfoRequest extends BillingRequest {
        long nonce;
        final String[] notifyIds;
        
        public PurchaseInfoRequest(int startId, String[] notifyIds) {
            super(startId);
            this.notifyIds = notifyIds;
        }
        
        @Override
        protected long executeRequest() throws RemoteException {
            nonce = PurchaseVerifier.generateNonce();
            Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
            request.putLong("NONCE", nonce);
            request.putStringArray("NOTIFY_IDS", notifyIds);

            Bundle response = GoogleBillingService.billingService.sendBillingRequest(request);
            handleResult("On getPurchaseInformation", response);
            return response.getLong("REQUEST_ID", BillingConsts.INVALID_REQUEST_ID);
        }
        
        @Override
        protected void onRemoteException(RemoteException e) {
            super.onRemoteException(e);
            // The call never reached the market, so the nonce is dropped rather than left
            // registered with no reply coming.
            PurchaseVerifier.removeNonce(nonce);
        }
    }
    
    class ConfirmRequest extends BillingRequest {
        final String[] notifyIds;

        public ConfirmRequest(int startId, String[] notifyIds) {
            super(startId);
            this.notifyIds = notifyIds;
        }

        @Override
        protected long executeRequest() throws RemoteException {
            Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
            request.putStringArray("NOTIFY_IDS", notifyIds);

            Bundle response = GoogleBillingService.billingService.sendBillingRequest(request);
            handleResult("On ConfirmNotifications", response);
            return response.getLong("REQUEST_ID", BillingConsts.INVALID_REQUEST_ID);
        }
    }
    
    /**
     * A start id plus the market request id, used to tie the request to its service start and to
     * the market's later response.
     */
    abstract class BillingRequest {
        private final int startId;
        protected long requestId;
        
        public BillingRequest(int startId) {
            this.startId = startId;
        }
        
        public int getStartId() {
            return startId;
        }
        
        /** Runs the request now, or queues it until the market service is bound. */
        public boolean send() {
            // Runs at once if the interface is already bound; otherwise binding is started and the
            // request is queued for runPendingRequests. It returns false only when binding itself
            // could not be started, and then the request is discarded.
            if (execute()) {
                return true;
            }
            if (bindMarketService()) {
                pendingRequests.add(this);
                return true;
            }
            return false;
        }
        
        public boolean execute() {
            if (billingService != null) {
                try {
                    // Only non-negative ids are indexed for checkResponseCode, but a negative id
                    // still counts as sent, because the market did receive the call.
                    requestId = executeRequest();
                    if (requestId >= 0) {
                        requestsById.put(requestId, this);
                    }
                    return true;
                } catch (RemoteException e) {
                    onRemoteException(e);
                }
            }
            return false;
        }
        
        protected abstract long executeRequest() throws RemoteException;

        protected void onRemoteException(RemoteException e) {
            // Clearing the shared interface makes later execute calls fail fast, so send and
            // runPendingRequests fall back to rebinding.
            billingService = null;
        }
        
        protected void handleResult(String id, Bundle response) {
            BillingConsts.ResponseCode.valueOf(response.getInt("RESPONSE_CODE"));
        }
        
        protected void onResult(BillingConsts.ResponseCode result) {
        }
        
        protected Bundle makeRequestBundle(String method) {
            Bundle request = new Bundle();
            request.putString("BILLING_REQUEST", method);
            request.putInt("API_VERSION", BillingConsts.API_VERSION);
            request.putString("PACKAGE_NAME", getPackageName());
            return request;
        }
    }

    /**
     * Static, so the queue and the id index outlive any one service instance and are shared by all
     * of them.
     */
    private static LinkedList<BillingRequest> pendingRequests = new LinkedList<BillingRequest>();
    private static HashMap<Long, BillingRequest> requestsById = new HashMap<Long, BillingRequest>();
    
    private static MarketBillingService billingService;
    
    @Override
    public IBinder onBind(Intent arg0) {
        // Clients cannot bind to this service; it is driven only through start intents.
        return null;
    }
    
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        billingService = MarketBillingService.Stub.asInterface(service);
        runPendingRequests();
    }
    
    @Override
    public void onServiceDisconnected(ComponentName name) {
        billingService = null;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent, startId);
        // After being killed, the service is not restarted with a null intent; handleCommand still
        // ignores a null intent.
        return START_NOT_STICKY;
    }
    
    public void handleCommand(Intent intent, int startId) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.obnomex.action.CONFIRM_NOTIFICATION".equals(action)) {
            confirmNotifications(startId, intent.getStringArrayExtra("notification_id"));
        } else if ("com.obnomex.action.GET_PURCHASE_INFORMATION".equals(action)) {
            String notifyId = intent.getStringExtra("notification_id");
            requestPurchaseInformation(startId, new String[] { notifyId });
        } else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
            String signedData = intent.getStringExtra("inapp_signed_data");
            String signature = intent.getStringExtra("inapp_signature");
            processPurchases(startId, signedData, signature);
        } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
            // A missing request id of -1 finds no entry in requestsById, and a missing code is
            // read as RESULT_ERROR.
            long requestId = intent.getLongExtra("request_id", -1);
            int responseCodeIndex = intent.getIntExtra("response_code", BillingConsts.ResponseCode.RESULT_ERROR.ordinal());
            checkResponseCode(requestId, BillingConsts.ResponseCode.valueOf(responseCodeIndex));
        }
    }
    
    /** Verifies the signed data, dispatches each purchase state and confirms the received notifications. */
    private void processPurchases(int startId, String signedData, String signature) {
        List<PurchaseVerifier.VerifiedPurchase> purchases = PurchaseVerifier.verifyPurchase(signedData, signature);
        // Null means the signed data or signature was rejected; nothing is dispatched or
        // confirmed.
        if (purchases == null) {
            PurchaseObserver.onVerificationFailed();
            return;
        }

        List<String> notifyList = new ArrayList<String>();
        PurchaseObserver.onPurchasesReceived(purchases.size());
        for (PurchaseVerifier.VerifiedPurchase purchase: purchases) {
            // Only purchases that carry a notification id are confirmed. For example, three
            // purchases where two have ids lead to one ConfirmRequest holding those two ids.
            // Purchase states other than the three handled below are skipped.
            if (purchase.notificationId != null) {
                notifyList.add(purchase.notificationId);
            }
            
            BillingConsts.PurchaseState purchaseState = purchase.purchaseState;
            if(purchaseState == BillingConsts.PurchaseState.PURCHASED) {
                PurchaseObserver.onPurchaseStateChange(this, purchaseState, purchase.orderId, purchase.developerPayload, purchase.purchaseTime, purchase.productId);
            } else if (purchaseState == BillingConsts.PurchaseState.REFUNDED) {
                notifyDelegate("payLibRefundResult", new Object[] { purchase.orderId, purchase.productId, purchase.developerPayload });
            } else if (purchaseState == BillingConsts.PurchaseState.CANCELED) {
                notifyDelegate("payLibCancelResult", new Object[] { purchase.orderId, purchase.productId, purchase.developerPayload });
            }
        }
        if (!notifyList.isEmpty()) {
            String[] notifyIds = notifyList.toArray(new String[notifyList.size()]);
            confirmNotifications(startId, notifyIds);
        }
    }

    private void checkResponseCode(long requestId, BillingConsts.ResponseCode responseCode) {
        BillingRequest request = requestsById.get(requestId);
        if (request != null) {
            request.onResult(responseCode);
        }
        // The entry is removed even when it is absent or has just been handled, so each request id
        // gets at most one result.
        requestsById.remove(requestId);
    }
    
    /** Calls the named (String, String, String) method on the application, if it has one. */
    private void notifyDelegate(String method, Object[] args) {
        try {
            Application app = getApplication();
            // getMethod finds only public methods with exactly three String parameters; each args
            // array below has three elements to match.
            Method m = app.getClass().getMethod(method, String.class, String.class, String.class);
            // Any reflection failure, including a missing method or an exception thrown inside it,
            // is ignored, so an application without these handlers is never told about refunds or
            // cancels.
            m.invoke(app, args);
        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }
    
    private boolean requestPurchaseInformation(int startId, String[] notifyIds) {
        return new PurchaseInfoRequest(startId, notifyIds).send();
    }
    
    private boolean confirmNotifications(int startId, String[] notifyIds) {
        return new ConfirmRequest(startId, notifyIds).send();
    }
    
    private boolean bindMarketService() {
        final String marketServiceClass = "com.android.vending.billing.MarketBillingService";
        final String action = marketServiceClass + ".BIND";
        try {
            // Binds through the application context with an implicit action intent; a
            // SecurityException from the platform reports failure instead of crashing the start
            // command.
            return getApplicationContext().bindService(
                    new Intent(action), this, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            return false;
        }
    }
    private void runPendingRequests() {
        // Keeps the highest start id among the requests that ran. With requests started as 3 and
        // 5, stopSelf(5) runs; if start id 6 has arrived since, the platform keeps the service
        // alive.
        int maxStartId = -1;
        for (;;) {
            BillingRequest request = pendingRequests.peek();
            if (request == null) {
                break;
            }
            // The head is removed only after it runs. On failure it stays first, binding is
            // retried and the loop stops until the next connection.
            if (request.execute()) {
                pendingRequests.remove();
                if (maxStartId < request.getStartId()) {
                    maxStartId = request.getStartId();
                }
            } else {
                bindMarketService();
                return;
            }
        }
        if (maxStartId >= 0) {
            stopSelf(maxStartId);
        }
    }
}
