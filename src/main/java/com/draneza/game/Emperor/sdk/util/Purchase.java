/*
 * Parses one store purchase record at construction and keeps the raw JSON and the signature next
 * to the extracted fields, so the exact signed text stays available. A missing field becomes ""
 * (which optString returns) rather than null; only text that does not parse throws.
 */
package com.draneza.game.Emperor.sdk.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as the store reports it: its JSON and the store's signature of that JSON.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final String mOrderId;
    private final String mDeveloperPayload;
    private final String mToken;

    public Purchase(String json, String signature) throws JSONException {
        // Throws JSONException for text that is not a JSON object, in which case no field is set.
        JSONObject object = new JSONObject(json);
        mOriginalJson = json;
        mSignature = signature;
        mSku = object.optString("productId");
        mOrderId = object.optString("orderId");
        mDeveloperPayload = object.optString("developerPayload");
        // Empty when the record has no purchaseToken. IabHelper's consume rejects such a purchase
        // without calling the store.
        mToken = object.optString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    /** The store's handle for consuming this purchase. */
    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "Purchase: " + mOriginalJson;
    }
}
