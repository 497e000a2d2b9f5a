/*
 * Wraps an IabHelper for one Activity: the constructor starts setup, a successful setup registers
 * a receiver for purchase-update broadcasts, and each broadcast triggers an inventory query. Every
 * purchase found by a query or returned by a finished purchase flow is stored in mPurchaseMap by
 * order ID and reported through PartnerElex. settleOrder later consumes a stored purchase by that
 * ID, and a successful consume removes it. Once destroy clears the helper, the inventory and
 * purchase callbacks return early, and the calls that use the helper catch the
 * NullPointerException this causes.
 */
package com.draneza.game.Emperor.sdk.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.draneza.game.Emperor.sdk.PartnerElex;
import com.draneza.game.Emperor.sdk.util.IabBroadcastReceiver;
import com.draneza.game.Emperor.sdk.util.IabHelper;
import com.draneza.game.Emperor.sdk.util.IabResult;
import com.draneza.game.Emperor.sdk.util.Inventory;
import com.draneza.game.Emperor.sdk.util.Purchase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingManager implements
                            IabHelper.OnIabSetupFinishedListener,
                            IabBroadcastReceiver.IabBroadcastListener,
                            IabHelper.QueryInventoryFinishedListener,
                            IabHelper.OnIabPurchaseFinishedListener {
    private static final String TAG = "#Emperor#Billing";
    /**
     * Request code passed with each purchase flow; the Activity's result for that flow has to be
     * forwarded to onActivityResult.
     */
    private static final int RC_BILLING = 10311;

    private final Activity mActivity;
    private IabHelper mIabHelper;
    private IabBroadcastReceiver mBroadcastReceiver;
    /**
     * Purchases reported to PartnerElex but not yet consumed, keyed by order ID; a later purchase
     * with the same order ID replaces the entry.
     */
    private Map<String, Purchase> mPurchaseMap;

    public BillingManager(Activity activity, String pubkey) {
        mActivity = activity;
        mPurchaseMap = new HashMap<String, Purchase>();


        mIabHelper = new IabHelper(mActivity, pubkey);
        mIabHelper.enableDebugLogging(true, TAG);
        // Setup completes later in onIabSetupFinished, which is where the broadcast receiver is
        // registered.
        mIabHelper.startSetup(this);
    }

    public void destroy() {
        if (mIabHelper != null) {
            mIabHelper.disposeWhenFinished();
            // Clearing the field makes the callbacks below return early, and later helper calls
            // throw NullPointerException, which those methods catch and log.
            mIabHelper = null;
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false after destroy tells the caller the result was not handled here.
        if (mIabHelper == null) {
            complain("###################mIabHelper is null");
            return false;
        }
        return mIabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    // once billing is set up, listen for purchase updates
    @Override
    public void onIabSetupFinished(IabResult result) {
        Log.d(TAG, "Setup finished.");

        if (!result.isSuccess()) {
            complain("Problem setting up in-app billing: " + result);
        } else if (mIabHelper != null) {
            IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
            mBroadcastReceiver = new IabBroadcastReceiver(this);
            mActivity.registerReceiver(mBroadcastReceiver, broadcastFilter);
        }
    }

    @Override
    public void receivedBroadcast() {
        Log.d(TAG, "Received broadcast notification. Querying inventory.");
        queryInventoryAsync();
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        Log.d(TAG, "Query inventory finished.");
        if (mIabHelper == null) {
            return;
        }
        // Is it a failure?
        if (result.isFailure()) {
            complain("Failed to query inventory: " + result);
            return;
        }
        // Every owned purchase is reported again, including ones already reported, and each one is
        // put back into mPurchaseMap.
        List<Purchase> purchases = inventory.getAllPurchases();
        Log.d(TAG, "Query inventory was successful. size:" + purchases.size());
        notifyMultiPurchase(purchases);
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
        if (mIabHelper == null) {
            return;
        }

        if (result.isFailure()) {
            // item already owned: re-query so the pending purchase gets reported
            if (result.getResponse() == 7) {
                queryInventoryAsync();
            }
            complain("Error purchasing: " + result);
            // The failure goes to PartnerElex with the helper's response code and message, even
            // when an inventory query was just started.
            purchaseFailed(result);
            return;
        } else {
            Log.d(TAG, "Purchase successful.");
            // notifyPurchase runs before purchaseSuccess, so the purchase is already in
            // mPurchaseMap when success is reported, and a settleOrder for its order ID can find
            // it.
            notifyPurchase(purchase);
            purchaseSuccess(purchase);
        }

    }

    public void queryInventoryAsync() {
        try {
            mIabHelper.queryInventoryAsync(this);
        } catch (IabHelper.IabAsyncInProgressException e) {
            complain("Error querying inventory. Another async operation in progress.");
        } catch (NullPointerException e) {
            complain("Error queryInventoryAsync =>" + e.getMessage());
        }
    }

    public void initiatePurchaseFlow(final String productId, final String orderId) {
        try {
            Log.d(TAG, "##sku:" + productId + " #payload:" + orderId);
            mIabHelper.launchPurchaseFlow(mActivity, productId, RC_BILLING, this, orderId);
        } catch (IabHelper.IabAsyncInProgressException e) {
            complain("Error launching purchase flow. Another async operation in progress.");
        } catch (NullPointerException e) {
            complain("Error launching purchase flow =>" + e.getMessage());
        }
    }

    public void settleOrder(final String orderId) {
        // Only order IDs stored by notifyPurchase and not yet consumed are found; an unknown ID
        // does nothing and reports nothing.
        Purchase purchase = mPurchaseMap.get(orderId);
        if (purchase != null) {
            consumePurchase(purchase);
        }
    }

    private void notifyMultiPurchase(List<Purchase> purchases) {

        for (int index = 0; index < purchases.size(); index++) {
            Purchase purchase = purchases.get(index);
            notifyPurchase(purchase);
        }
    }

    private void notifyPurchase(Purchase purchase) {
        Log.w(TAG, "commit purchase success:" + purchase);
        String productId = purchase.getSku();
        String orderId = purchase.getOrderId();
        String developerPayload = purchase.getDeveloperPayload();
        String signedData = purchase.getOriginalJson();
        String signature = purchase.getSignature();
        // The key is the purchase's own order ID, not the developer payload that
        // initiatePurchaseFlow passed in as orderId.
        mPurchaseMap.put(orderId, purchase);
        // Unlike purchaseSuccess, this call also passes the signature, placed ahead of signedData.
        PartnerElex.luaNotifyPayedOrder(productId, orderId, developerPayload, signature, signedData);
    }

    private void purchaseSuccess(Purchase purchase) {
        Log.w(TAG, "notify user purchase success:" + purchase);
        String productId = purchase.getSku();
        String orderId = purchase.getOrderId();
        String developerPayload = purchase.getDeveloperPayload();
        String signedData = purchase.getOriginalJson();
        PartnerElex.luaPaySuccess(productId, orderId, developerPayload, signedData);
    }

    private void purchaseFailed(IabResult result) {
        Log.w(TAG, "notify user purchase failed:" + result);
        PartnerElex.luaPayFailed(result.getResponse(), result.getMessage());
    }


    private void consumePurchase(final Purchase purchase) {
        try {
            // Consumption finishes asynchronously, and the listener picks the success or failure
            // path from the result.
            mIabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    if (result.isSuccess()) {
                        onConsumeSuccess(purchase);
                    } else {
                        onConsumeFail(purchase, result);
                    }
                }
            });
        } catch (IabHelper.IabAsyncInProgressException e) {
            complain("Error when consuming. Another async operation in progress.");
        } catch (NullPointerException e) {
            complain("Error in consumePurchase =>" + e.getMessage());
        }
    }


    private void onConsumeSuccess(Purchase purchase) {
        Log.w(TAG, "consume purchase success:" + purchase);
        String productId = purchase.getSku();
        String orderId = purchase.getOrderId();
        String developerPayload = purchase.getDeveloperPayload();
        String signedData = purchase.getOriginalJson();
        // Removing the entry means a repeated settleOrder for this order ID does nothing.
        mPurchaseMap.remove(orderId);
        PartnerElex.luaSettleOrderSuccess(productId, orderId, developerPayload, signedData);
    }

    private void onConsumeFail(Purchase purchase, IabResult result) {
        Log.w(TAG, "consume purchase error:" + result.getMessage());
        // The entry stays in mPurchaseMap, so settleOrder can be called again for the same order.
        PartnerElex.luaSettleOrderFailed(result.getResponse(), result.getMessage());
    }

    private void complain(String message) {
        Log.e(TAG, "****BillingManager Error: " + message);
    }

    private void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(mActivity);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

}
