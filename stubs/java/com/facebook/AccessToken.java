/*
 * Stand-in for the Facebook SDK's access token; the sign-in service is not rebuilt. A token is
 * issued for one user by the stand-in's login (FacebookActivity), holds the permissions granted
 * and lasts 60 days; the current one is kept here, as the SDK keeps it.
 */
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AccessToken {

    private static final long LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    private static AccessToken sCurrent;

    private final String mToken;
    final String mUserId;
    final String mUserName;
    final Set<String> mPermissions;
    private final long mExpires;

    public AccessToken(String token, String userId, String userName, Collection<String> permissions) {
        mToken = token;
        mUserId = userId;
        mUserName = userName;
        mPermissions = new HashSet<>(permissions);
        mExpires = System.currentTimeMillis() + LIFETIME_MS;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        sCurrent = token;
    }

    public String getToken() {
        return mToken;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= mExpires;
    }

    public Set<String> getPermissions() {
        return Collections.unmodifiableSet(mPermissions);
    }
}
