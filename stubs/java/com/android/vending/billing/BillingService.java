/*
 * Stand-in for Play's in-app billing service and its purchase screen; the store is not rebuilt.
 * It answers as the store does for a player who pays nothing: billing is supported, a buy intent
 * opens PurchaseScreen, which ends without payment, nothing is owned, and consuming a token it
 * doesn't hold fails. Only a test's own call gives it an owned purchase (own) or makes the next
 * purchase screen return one (payNextPurchase); the JSON and signature are the test's.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BillingService extends Service {

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    /** One owned purchase: JSON, signature, product id, purchase token. */
    private static final List<String[]> sOwned = new ArrayList<>();
    private static String[] sNextPurchase;

    /** The store holds this purchase as owned and unconsumed. */
    public static synchronized void own(String json, String signature) {
        try {
            JSONObject purchase = new JSONObject(json);
            sOwned.add(new String[] {json, signature, purchase.optString("productId"), purchase.optString("purchaseToken")});
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The next purchase screen returns this purchase, as if the player paid; the store owns it then. */
    public static synchronized void payNextPurchase(String json, String signature) {
        sNextPurchase = new String[] {json, signature};
    }

    public static synchronized void reset() {
        sOwned.clear();
        sNextPurchase = null;
    }

    private static synchronized boolean owns(String sku) {
        for (String[] purchase : sOwned) {
            if (purchase[2].equals(sku)) {
                return true;
            }
        }
        return false;
    }

    private static synchronized String[] takeNextPurchase() {
        String[] purchase = sNextPurchase;
        sNextPurchase = null;
        if (purchase != null) {
            own(purchase[0], purchase[1]);
        }
        return purchase;
    }

    private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            if (owns(sku)) {
                answer.putInt(RESPONSE_CODE, ITEM_ALREADY_OWNED);
                return answer;
            }
            Intent screen = new Intent(BillingService.this, PurchaseScreen.class);
            answer.putInt(RESPONSE_CODE, OK);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingService.this, 0, screen, PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> jsons = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            synchronized (BillingService.class) {
                for (String[] purchase : sOwned) {
                    jsons.add(purchase[0]);
                    signatures.add(purchase[1]);
                }
            }
            Bundle answer = new Bundle();
            answer.putInt(RESPONSE_CODE, OK);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", jsons);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (BillingService.class) {
                for (Iterator<String[]> it = sOwned.iterator(); it.hasNext(); ) {
                    if (it.next()[3].equals(purchaseToken)) {
                        it.remove();
                        return OK;
                    }
                }
            }
            return ITEM_NOT_OWNED;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /** The store's purchase screen: it ends at once, paid only if payNextPurchase said so. */
    public static class PurchaseScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String[] paid = takeNextPurchase();
            Intent result = new Intent();
            if (paid == null) {
                result.putExtra(RESPONSE_CODE, USER_CANCELED);
                setResult(RESULT_CANCELED, result);
            } else {
                result.putExtra(RESPONSE_CODE, OK);
                result.putExtra("INAPP_PURCHASE_DATA", paid[0]);
                result.putExtra("INAPP_DATA_SIGNATURE", paid[1]);
                setResult(RESULT_OK, result);
            }
            finish();
        }
    }
}
