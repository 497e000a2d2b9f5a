/*
 * Runs purchase, inventory-query and consume calls against the bound billing service, and turns
 * its reply bundles into IabResult, Purchase and Inventory values. The other calls get a service
 * only after startSetup has finished with success; until then they report IABHELPER_NOT_SET_UP.
 * startAsync and endAsync guard one operation slot, mAsyncOperation, which is set on the caller's
 * thread and cleared on the main thread. Disposing defers the unbind until that slot is free.
 * Purchase data from both the purchase flow and queryPurchases passes through verifiedPurchase
 * before a caller sees it.
 */
package com.draneza.game.Emperor.sdk.util;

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
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * In-app billing (API 3, "inapp" items only) through Play's billing service. A purchase counts
 * only if its signature verifies with the public key given here; an empty key verifies nothing.
 * One async operation runs at a time: queries and consumes on a worker thread, a purchase until
 * its activity result. Results are reported on the main thread, and dropped after dispose.
 */
public class IabHelper {
    /**
     * Package-private so that IabResult.isSuccess can compare against it; 0 is the store's success
     * code.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * These are codes this class makes itself for failures the store did not report. For example,
     * a thrown RemoteException becomes -1001.
     */
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_VERIFICATION_FAILED = -1003;
    private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    private static final int IABHELPER_USER_CANCELLED = -1005;
    private static final int IABHELPER_NOT_SET_UP = -1006;

    /**
     * This version is passed on every service call, and setup asks isBillingSupported about it.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Keys read from the store's reply bundles and from the purchase screen's result extras.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    /**
     * Stored in mAsyncOperation while a purchase is pending. disposeWhenFinished compares against
     * it because a purchase, unlike a query or consume, has no worker whose finish would unbind
     * later.
     */
    private static final String OPERATION_PURCHASE = "launchPurchaseFlow";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Thrown by startAsync when a second operation starts before the first has ended; nothing is
     * started.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * Holds the application context rather than the one passed in, so the binding is not tied to
     * the lifetime of an activity.
     */
    private final Context mContext;
    /**
     * Base64 text of an X.509 RSA public key. It is decoded again on each verification, so a bad
     * key only shows up as failed checks.
     */
    private final String mPublicKey;
    /**
     * Delivers worker completions to the main thread, whatever thread the worker ran on.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    private String mDebugTag = "IabHelper";

    /**
     * Kept so that unbind releases exactly the binding startSetup made, and only once (see
     * mBound).
     */
    private ServiceConnection mServiceConn;
    private boolean mBound;
    /**
     * Non-null only from a successful setup until a disconnect or unbind. startAsync hands out
     * whatever is here at the moment of the call.
     */
    private IInAppBillingService mService;
    private boolean mDisposed;
    /**
     * Name of the running operation, or null when idle. startAsync sets it and endAsync clears it.
     */
    private String mAsyncOperation;

    /**
     * Together with mPurchaseListener, describes the one pending purchase. A null listener means
     * no purchase is waiting for a result.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mPublicKey = base64PublicKey;
    }

    /**
     * The tag is also used for the bad-signature warnings, which are logged whether or not debug
     * logging is on.
     */
    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    /**
     * Binds Play's billing service and checks that it supports in-app items. A device without the
     * service, or a service that gives no binder, fails the setup.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The explicit package means only the store's own service can answer the bind.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // If dispose came before the connection, the setup listener is never called.
                if (mDisposed) {
                    return;
                }
                // asInterface gives null for a null binder; that case is reported as billing
                // unavailable.
                IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                if (service == null) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service gave no binder.");
                } else {
                    try {
                        int response = service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                                ? "Setup successful." : "In-app billing v3 is not supported.");
                    } catch (RemoteException e) {
                        result = remoteFailure(e);
                    }
                    // Only a service that answered OK is kept. A device without in-app support
                    // therefore keeps getting IABHELPER_NOT_SET_UP on later calls.
                    if (result.isSuccess()) {
                        mService = service;
                    }
                }
                logDebug("Setup finished: " + result);
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Operations started after a disconnect get a null service and report not set up,
                // until onServiceConnected runs again.
                mService = null;
            }
        };
        // First checks that some service answers the intent; bindService's return value covers the
        // remaining refusals. When mBound is false there is nothing to unbind later.
        boolean installed = !mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty();
        mBound = installed && mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
        if (!mBound) {
            // On this path the listener is called synchronously, before startSetup returns.
            // Success arrives later, through onServiceConnected.
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds once the running query or consume has finished; their results, and any purchase
     * result, are dropped from now on.
     */
    public void disposeWhenFinished() {
        // Setting the flag first makes finishAsync drop a running query's or consume's report when
        // it comes in later, and makes endAsync unbind at that point.
        mDisposed = true;
        mPurchaseListener = null;
        // If idle or only a purchase is pending, unbind now. A running query or consume unbinds
        // instead from endAsync once its worker reports.
        if (mAsyncOperation == null || OPERATION_PURCHASE.equals(mAsyncOperation)) {
            unbind();
        }
    }

    /**
     * Starts the store's purchase screen for the result that handleActivityResult takes. If the
     * store refuses (e.g. response 7, item already owned) the listener hears it at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // The slot is claimed even when setup has not succeeded, so every exit below must free it.
        // The early return keeps it held until handleActivityResult takes the result.
        IInAppBillingService service = startAsync(OPERATION_PURCHASE);
        IabResult failure;
        try {
            if (service == null) {
                failure = notSetUp();
            } else {
                Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
                // A reply with no RESPONSE_CODE counts as OK, so the presence of the buy intent is
                // checked as well.
                int response = responseCode(buyIntentBundle);
                PendingIntent buyIntent = buyIntentBundle == null ? null : (PendingIntent) buyIntentBundle.getParcelable(BUY_INTENT);
                if (response == BILLING_RESPONSE_RESULT_OK && buyIntent != null) {
                    mRequestCode = requestCode;
                    mPurchaseListener = listener;
                    logDebug("Launching buy intent for " + sku + ", request code " + requestCode);
                    act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    return;
                }
                // An OK reply without a usable intent becomes IABHELPER_BAD_RESPONSE. A store
                // error code passes through unchanged, e.g. 7 stays 7.
                failure = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response,
                        "Unable to buy item " + sku + ".");
            }
        } catch (RemoteException e) {
            failure = remoteFailure(e);
        } catch (IntentSender.SendIntentException e) {
            // The send failed after the listener was stored, so it is cleared. Otherwise a later
            // activity result with this request code would be taken as this purchase's result.
            mPurchaseListener = null;
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send the buy intent.");
        }
        // The slot is freed before reporting, so the listener may start another operation straight
        // away.
        endAsync();
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Takes the purchase screen's result; false for any request code but the pending purchase's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Leaves every other result to the caller's own handling. It also returns false once the
        // pending result has already been taken.
        if (mPurchaseListener == null || requestCode != mRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener is cleared before reporting, so a repeated result with the same code is
        // ignored.
        mPurchaseListener = null;
        endAsync();

        Bundle extras = data == null ? null : data.getExtras();
        int response = responseCode(extras);
        // A non-OK activity result that carries no error code is reported as cancelled by the
        // user; a store error code takes precedence over the result code. Example: resultCode 0
        // with no extras gives 0 from responseCode, which then becomes -1005.
        if (resultCode != Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            response = IABHELPER_USER_CANCELLED;
        }
        IabResult result;
        Purchase purchase = null;
        String json = extras == null ? null : extras.getString(INAPP_PURCHASE_DATA);
        String signature = extras == null ? null : extras.getString(INAPP_DATA_SIGNATURE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Purchase not completed.");
        } else if (json == null || signature == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data in the result.");
        } else {
            try {
                // A null purchase here means the signature did not verify or no key is set.
                purchase = verifiedPurchase(json, signature);
                result = purchase != null ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.")
                        : new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data.");
            }
        }
        logDebug("Purchase result: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** The owned in-app purchases whose signatures verify. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // The slot is claimed on the calling thread, so a second call throws before any thread
        // starts.
        final IInAppBillingService service = startAsync("queryInventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Filled on the worker and handed to the main thread only through finishAsync's
                // post. The listener gets it even on failure, holding whatever earlier pages had
                // added.
                final Inventory inventory = new Inventory();
                IabResult result;
                try {
                    result = service == null ? notSetUp() : queryPurchases(service, inventory);
                } catch (RemoteException e) {
                    result = remoteFailure(e);
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data.");
                }
                final IabResult finalResult = result;
                finishAsync(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }, "IabHelper-queryInventory").start();
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        // As with the query, the slot is claimed before the worker starts, and a null service is
        // reported as not set up from the worker.
        final IInAppBillingService service = startAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    result = service == null ? notSetUp() : consume(service, purchase);
                } catch (RemoteException e) {
                    result = remoteFailure(e);
                }
                final IabResult finalResult = result;
                finishAsync(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }, "IabHelper-consume").start();
    }

    /**
     * Pages through the owned items, passing each reply's continuation token back until a reply
     * comes without one. Verified purchases from all pages collect in inventory. A failing page
     * ends the query with that page's error, and purchases from earlier pages stay in the
     * inventory.
     */
    private IabResult queryPurchases(IInAppBillingService service, Inventory inventory) throws RemoteException, JSONException {
        String continuationToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            int response = responseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error querying owned items.");
            }
            ArrayList<String> jsons = owned == null ? null : owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatures = owned == null ? null : owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
            // Data and signatures are paired by index, so a length mismatch rejects the whole
            // page.
            if (jsons == null || signatures == null || jsons.size() != signatures.size()) {
                return new IabResult(IABHELPER_BAD_RESPONSE, "Bad owned items response.");
            }
            for (int i = 0; i < jsons.size(); i++) {
                Purchase purchase = verifiedPurchase(jsons.get(i), signatures.get(i));
                if (purchase != null) {
                    inventory.addPurchase(purchase);
                } else {
                    // Logged with Log.w, so it appears even when debug logging is off.
                    Log.w(mDebugTag, "Owned item with a bad signature left out: " + jsons.get(i));
                }
            }
            // owned is non-null here, because a null bundle already failed the list check above.
            continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continuationToken));
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory query successful.");
    }

    private IabResult consume(IInAppBillingService service, Purchase purchase) throws RemoteException {
        // A purchase with an empty token is reported as a bad response without asking the store.
        String token = purchase.getToken();
        if (TextUtils.isEmpty(token)) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Purchase of " + purchase.getSku() + " has no token.");
        }
        // Blocking IPC call; it runs on the consume worker thread.
        int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), token);
        logDebug("Consume " + purchase.getSku() + ": response " + response);
        return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                ? "Consumed " + purchase.getSku() + "." : "Error consuming " + purchase.getSku() + ".");
    }

    /** The purchase if the signature verifies with the public key, else null. */
    private Purchase verifiedPurchase(String json, String signature) throws JSONException {
        // An empty key, JSON or signature each give null, so with no key set every purchase is
        // rejected.
        if (TextUtils.isEmpty(mPublicKey) || TextUtils.isEmpty(json) || TextUtils.isEmpty(signature)) {
            return null;
        }
        try {
            // The key is parsed on every call. Key or signature text that is not valid Base64
            // makes Base64.decode throw IllegalArgumentException, which is caught below as a
            // failed check.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT)));
            // The check runs over the JSON's UTF-8 bytes exactly as the store sent them, so the
            // raw string must reach this point unaltered.
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(json.getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return null;
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w(mDebugTag, "Signature check failed: " + e);
            return null;
        }
        // Purchase parses the JSON here, so a validly signed but malformed record throws
        // JSONException to the caller.
        return new Purchase(json, signature);
    }

    /** A missing code means OK; a code that is not a number is a bad response. */
    private static int responseCode(Bundle bundle) {
        // A null bundle is treated like a missing code, which is OK.
        Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        // Example: an Integer 7 gives 7, a Long 0 gives 0, and a String "0" gives -1002.
        return code instanceof Number ? ((Number) code).intValue() : IABHELPER_BAD_RESPONSE;
    }

    /**
     * Returns mService as it is at this moment, possibly null. Each caller turns null into
     * IABHELPER_NOT_SET_UP after claiming the slot.
     */
    private IInAppBillingService startAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start " + operation + " while " + mAsyncOperation + " is in progress.");
        }
        mAsyncOperation = operation;
        return mService;
    }

    /** Runs on the main thread: ends the operation, then reports unless disposed. */
    private void finishAsync(final Runnable report) {
        // Clearing the slot and calling the listener happen in one main-thread step, so the
        // listener can start the next operation.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                endAsync();
                if (!mDisposed) {
                    report.run();
                }
            }
        });
    }

    /**
     * After a dispose, the end of the last operation performs the unbind that disposeWhenFinished
     * put off.
     */
    private void endAsync() {
        mAsyncOperation = null;
        if (mDisposed) {
            unbind();
        }
    }

    private void unbind() {
        // Makes repeated calls harmless; unbindService throws for a connection that is not bound.
        if (mBound) {
            mBound = false;
            mContext.unbindService(mServiceConn);
        }
        mService = null;
    }

    private static IabResult notSetUp() {
        return new IabResult(IABHELPER_NOT_SET_UP, "Billing is not set up.");
    }

    private static IabResult remoteFailure(RemoteException e) {
        return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception: " + e);
    }

    private void logDebug(String message) {
        if (mDebugLog) {
            Log.d(mDebugTag, message);
        }
    }
}
