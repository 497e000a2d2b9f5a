/*
 * Stand-in for Play services' advertising id client; the ad service is not rebuilt. The id is made
 * once and kept, as a device keeps it; a test's own call may make it unavailable. Like Play
 * services, it refuses to be asked on the main thread.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    private static final String sId = UUID.randomUUID().toString();
    private static volatile boolean sAvailable = true;

    public static final class Info {
        private final String mId;
        private final boolean mLimitAdTrackingEnabled;

        Info(String id, boolean limitAdTrackingEnabled) {
            mId = id;
            mLimitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return mId;
        }

        public boolean isLimitAdTrackingEnabled() {
            return mLimitAdTrackingEnabled;
        }
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        if (!sAvailable) {
            throw new IOException("Play services unavailable");
        }
        return new Info(sId, false);
    }

    /** For tests: makes the id (un)available, as a device without Play services would be. */
    public static void setAvailable(boolean available) {
        sAvailable = available;
    }
}
