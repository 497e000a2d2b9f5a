/*
 * Fetches the device's advertising id on a new thread, because the Play services call blocks, and
 * reports the outcome through two abstract callbacks that a subclass supplies. Each getID call
 * starts its own thread. Each outcome, the id or an exception, is handed to the activity's UI
 * thread before its callback runs.
 */
package com.draneza.game.Emperor.sdk;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Asks Play services for the advertising id off the main thread, then reports on the activity's
 * UI thread.
 */
public abstract class AdvertisingIDUtil {
    private static final String TAG = "#Emperor#AdvertisingID";

    public abstract void onRetrievedID(String id, boolean limitAdTrackingEnabled);

    public abstract void onFailedToRetrieveID();

    public void getID(final Activity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception from this call goes to onFailedToRetrieveID instead. info is
                    // final so that the UI-thread runnable can read it.
                    final AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onRetrievedID(info.getId(), info.isLimitAdTrackingEnabled());
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "get advertising id err:" + e.getMessage());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onFailedToRetrieveID();
                        }
                    });
                }
            }
        }).start();
    }
}
