/*
 * Stand-in for the cocos2d-x engine's Cocos2dxHelper; the engine itself is not rebuilt. It holds
 * the running activity and keeps the last clock value handed to the engine.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxHelper {

    private static Activity sActivity;
    private static volatile long sLastCheckTime = -1;

    static void init(Activity activity) {
        sActivity = activity;
    }

    public static Activity getActivity() {
        return sActivity;
    }

    /** The engine's native clock check; the stand-in keeps the value. */
    public static void nativeCheckTime(long time) {
        sLastCheckTime = time;
    }

    public static long getLastCheckTime() {
        return sLastCheckTime;
    }
}
