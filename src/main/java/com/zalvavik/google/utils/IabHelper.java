/*
 * Wraps the Play Store's AIDL billing service for in-app products. Callers run startSetup and wait
 * for its listener before any other call, because service is null until the binding connects.
 * After that, queryInventoryAsync, launchPurchaseFlow with handleActivityResult, and consumeAsync
 * each claim a single operation slot through flagStartAsync and release it through flagEndAsync. A
 * second call while one runs throws IabAsyncInProgressException. Worker threads make the remote
 * calls and post their listeners onto mainHandler; the purchase flow reports from the activity's
 * result callback instead. dispose unbinds and clears the state.
 */
package com.zalvavik.google.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * In-app billing over the Play Store's billing service (API version 3). startSetup binds to the
 * service; inventory queries and consumption run on a worker thread and report on the main thread.
 * One operation runs at a time: a purchase flow lasts until handleActivityResult takes its result.
 * Every purchase must carry a signature that verifies against the app's public key.
 */
public class IabHelper {

    /**
     * The negative codes are set only by this helper, when a remote call, parsing, verification,
     * the intent or the user ends an operation. IabResult counts every code but 0 as failure.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    /**
     * Every service call passes version 3 and the type "inapp", so subscriptions are never queried
     * or bought here.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * The Bundle and Intent key under which the service reports its code. An absent key reads as
     * OK, because every read defaults to 0.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    private static final String TAG = "IabHelper";

    /**
     * Application context, used for binding, the package name and the package manager, so that no
     * activity is retained.
     */
    private final Context context;
    private final String signatureBase64;
    /**
     * Carries worker-thread results back to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLog = false;
    /**
     * Becomes true only when the service reports support for billing version 3. Only dispose
     * clears it.
     */
    private boolean setupDone = false;
    /**
     * asyncInProgress and asyncOperation change only under this object's lock, in flagStartAsync
     * and flagEndAsync. asyncOperation names the running operation for error messages.
     */
    private boolean asyncInProgress = false;
    private String asyncOperation = "";
    /**
     * Set when the binding connects and cleared on disconnect or dispose. The operations use it
     * without a null check, so they need a finished setup.
     */
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;
    /**
     * requestCode and purchaseListener describe the pending purchase flow. purchaseListener is
     * non-null only while a flow waits for handleActivityResult.
     */
    private int requestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    /**
     * Thrown when an operation starts while another holds the slot, or when dispose is called
     * during one.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** base64PublicKey is the app's Base64 X.509 RSA public key, against which purchases are verified. */
    public IabHelper(Context ctx, String base64PublicKey) {
        context = ctx.getApplicationContext();
        signatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    /** Binds to the billing service; listener gets a failure when no service resolves or in-app billing is not supported. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Setting the package makes the intent explicit, which bindService requires on Android 5.0
        // and later, and limits the bind to the Play Store.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Runs on the main thread when the binding connects, possibly long after
                // startSetup returned. The listener is called from here both on success and on a
                // remote failure.
                service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    // Any non-zero code leaves setupDone false, yet the binding stays in place
                    // until dispose.
                    setupDone = response == BILLING_RESPONSE_RESULT_OK;
                    result = new IabResult(response, setupDone ? "Setup successful." : "Error checking for billing v3 support.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the service reference is cleared; setupDone keeps its value.
                service = null;
            }
        };
        // The bind is tried only when some service answers the intent. If none does, or
        // bindService returns false, the listener gets code 3 at once on the calling thread.
        if (!context.getPackageManager().queryIntentServices(intent, 0).isEmpty()
                && context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            // Kept only after a successful bind, so dispose unbinds only what was bound.
            serviceConnection = connection;
        } else {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public boolean isInitialized() {
        return setupDone;
    }

    /** Unbinds from the billing service; not while an operation is running. */
    public void dispose() throws IabAsyncInProgressException {
        // Checked under the same lock as flagStartAsync, so dispose sees the current slot state.
        // The teardown after it runs outside the lock.
        synchronized (this) {
            if (asyncInProgress) {
                throw new IabAsyncInProgressException("Can't dispose because an async operation (" + asyncOperation + ") is in progress.");
            }
        }
        setupDone = false;
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
        serviceConnection = null;
        service = null;
        purchaseListener = null;
    }

    /** The owned purchases, each verified, with their details. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Claims the slot on the calling thread, so a conflict throws here before any thread
        // starts.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Filled on the worker thread and handed over only on success. On failure the
                // listener gets null.
                final Inventory inventory = new Inventory();
                IabResult queried;
                try {
                    queried = queryInventory(inventory);
                } catch (RemoteException e) {
                    queried = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    queried = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult result = queried;
                // The slot is freed before the listener is posted, so the listener may start the
                // next operation.
                flagEndAsync();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
                    }
                });
            }
        }).start();
    }

    /**
     * Blocking. It reads the owned purchases page by page, then asks for the details of the owned
     * skus in one request. For example, a first page that returns a continuation token triggers a
     * second getPurchases with that token, and the loop ends on a page without one.
     */
    private IabResult queryInventory(Inventory inventory) throws RemoteException, JSONException {
        String continuationToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            int response = owned.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }
            ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists are read in parallel by index. The first purchase whose
            // signature fails aborts the whole query with -1003, and the partly filled inventory
            // is then discarded by the caller.
            for (int i = 0; i < purchases.size(); i++) {
                if (!verifyPurchase(purchases.get(i), signatures.get(i))) {
                    return new IabResult(IABHELPER_VERIFICATION_FAILED, "Error refreshing inventory (verifying purchase signature).");
                }
                // Inventory keys purchases by sku, so a later purchase of the same sku replaces an
                // earlier one.
                inventory.addPurchase(new Purchase(purchases.get(i), signatures.get(i)));
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuationToken));

        ArrayList<String> ownedSkus = inventory.getAllOwnedSkus();
        // With nothing owned, the details request is skipped and the result is still OK.
        if (!ownedSkus.isEmpty()) {
            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", ownedSkus);
            Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, query);
            int response = details.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying prices of items).");
            }
            for (String json : details.getStringArrayList("DETAILS_LIST")) {
                inventory.addSkuDetails(new SkuDetails(json));
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /** Starts the Play Store's buy screen for a result with requestCode; handleActivityResult takes that result. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException {
        // On success the slot stays claimed until handleActivityResult runs. Every failure path
        // below frees it before calling the listener.
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            // extraData is sent as the developer payload and comes back inside the signed purchase
            // JSON.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Stored before the buy screen starts, so the result that arrives can be matched
                // to this flow.
                this.requestCode = requestCode;
                purchaseListener = listener;
                // The fill-in Intent is empty and the flag masks are zero, so the buy screen's
                // intent is sent unchanged.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(response, "Unable to buy item");
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Failure path: the listener is called synchronously on the caller's thread with a null
        // purchase.
        purchaseListener = null;
        flagEndAsync();
        listener.onIabPurchaseFinished(failure, null);
    }

    /** false when no purchase flow waits for this request code; else the purchase flow's listener gets the result. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or no pending flow, leaves the slot untouched so the caller can
        // route the result elsewhere.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // The flow is cleared and the slot freed before the result is built, so the listener may
        // start a new operation.
        purchaseListener = null;
        flagEndAsync();

        Purchase purchase = null;
        IabResult result;
        // A null data Intent yields -1002 unless the user cancelled. A present Intent without
        // RESPONSE_CODE counts as OK.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        // Cancellation is decided by resultCode alone. For example, RESULT_CANCELED with
        // RESPONSE_CODE 0 still reports -1005.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                // A Purchase is built only when both extras are present and the signature
                // verifies. If the signed JSON can't be parsed, the result is -1002.
                if (purchaseData == null || signature == null) {
                    result = new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature");
                } else if (!verifyPurchase(purchaseData, signature)) {
                    result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
                } else {
                    purchase = new Purchase(purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                }
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        logDebug("Purchase result: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Consumes by the purchase's token on a worker thread. The result carries the service's own
     * code, and the listener runs on the main thread after the slot is freed.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult consumed;
                try {
                    // The token is the purchaseToken field of the purchase JSON, or empty when
                    // that field is absent.
                    int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                    consumed = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
                } catch (RemoteException e) {
                    consumed = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. " + purchase);
                }
                final IabResult result = consumed;
                flagEndAsync();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    /**
     * Checks a SHA1withRSA signature over the UTF-8 bytes of the exact purchase JSON, decoding the
     * Base64 X.509 key again on every call. Any empty input, or any exception such as bad Base64,
     * a bad key or a malformed signature, yields false, so verification never throws.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        if (TextUtils.isEmpty(signatureBase64) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Purchase signature check failed: " + e);
            return false;
        }
    }

    /**
     * The test and the claim happen under one lock, so two threads can never both start an
     * operation.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (asyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
        logDebug("Starting async operation: " + operation);
    }

    /**
     * Frees the slot unconditionally, even when no operation holds it.
     */
    private synchronized void flagEndAsync() {
        logDebug("Ending async operation: " + asyncOperation);
        asyncOperation = "";
        asyncInProgress = false;
    }

    private void logDebug(String message) {
        if (debugLog) {
            Log.d(TAG, message);
        }
    }
}
