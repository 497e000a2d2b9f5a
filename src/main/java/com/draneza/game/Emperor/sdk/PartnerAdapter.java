/*
 * Static entry point that forwards Activity and SDK calls to PartnerElex. Only init, onDestroy,
 * getLocalLanguage and onActivityResult forward anything. The other lifecycle hooks are empty, and
 * setLocalLanguage ignores its argument.
 */
package com.draneza.game.Emperor.sdk;

import android.app.Activity;
import android.content.Intent;

public class PartnerAdapter {

    public static void init(Activity activity) {
        PartnerElex.initSdk(activity);
    }

    public static void onResume() {
    }

    public static void onPause() {
    }

    public static void onRestart() {
    }

    public static void onStart() {
    }

    public static void onStop() {
    }

    public static void onDestroy() {
        PartnerElex.onDestroy();
    }

    public static String getLocalLanguage() {
        return PartnerElex.getLocalLanguage();
    }

    public static void setLocalLanguage(String language) {
    }

    /**
     * Returns whatever PartnerElex reports for this result.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return PartnerElex.onActivityResult(requestCode, resultCode, data);
    }
}
