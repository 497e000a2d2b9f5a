/*
 * Stand-in for the Facebook SDK (login and Graph); the sign-in service is not rebuilt. SHELL: to be written.
 */
package com.facebook.login;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager sInstance = new LoginManager();
    public static LoginManager getInstance() { return sInstance; }
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) { }
    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) { }
    public void logOut() { }
}
