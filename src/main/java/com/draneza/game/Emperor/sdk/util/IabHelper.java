package com.draneza.game.Emperor.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

// SHELL: to be written.
public class IabHelper {
    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) { super(message); }
    }

    public IabHelper(Context ctx, String base64PublicKey) { }
    public void enableDebugLogging(boolean enable, String tag) { }
    public void startSetup(OnIabSetupFinishedListener listener) { }
    public void disposeWhenFinished() { }
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) { return false; }
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException { }
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException { }
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException { }
}
