/*
 * Stand-in for the iFlytek cloud speech SDK; the speech service is not rebuilt.
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

    public static SpeechUtility createUtility(Context context, String params) {
        return new SpeechUtility();
    }
}
