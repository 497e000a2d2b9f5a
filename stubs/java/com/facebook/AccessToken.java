/*
 * Stand-in for the Facebook SDK (login and Graph); the sign-in service is not rebuilt. SHELL: to be written.
 */
package com.facebook;

import java.util.Set;

public class AccessToken {
    public static AccessToken getCurrentAccessToken() { return null; }
    public String getToken() { return null; }
    public boolean isExpired() { return true; }
    public Set<String> getPermissions() { return null; }
}
