/*
 * Stand-in for the Facebook SDK's LoginManager; the sign-in service is not rebuilt. Login opens the
 * stand-in's login screen (FacebookActivity) for result; the answer, passed on by the host's
 * CallbackManager, makes the current token (success), or reaches the callback as cancel or error.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {

    private static final int REQUEST_CODE = 0xFB10;

    private static final LoginManager sInstance = new LoginManager();

    public static LoginManager getInstance() {
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) callbackManager).register(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                String error = data == null ? null : data.getStringExtra(FacebookActivity.EXTRA_ERROR);
                if (error != null) {
                    callback.onError(new FacebookException(error));
                } else if (resultCode == Activity.RESULT_OK && data != null) {
                    AccessToken.setCurrentAccessToken(new AccessToken(data.getStringExtra(FacebookActivity.EXTRA_TOKEN),
                            data.getStringExtra(FacebookActivity.EXTRA_USER_ID),
                            data.getStringExtra(FacebookActivity.EXTRA_USER_NAME),
                            data.getStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS)));
                    // This LoginResult carries no token or permissions, unlike the SDK's, which
                    // holds them.
                    callback.onSuccess(new LoginResult());
                } else {
                    callback.onCancel();
                }
                return true;
            }
        });
    }

    /**
     * Unlike the Facebook SDK, which throws FacebookException when a read permission is passed
     * here, this stub passes any permissions on.
     */
    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(activity, FacebookActivity.class)
                .putStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
