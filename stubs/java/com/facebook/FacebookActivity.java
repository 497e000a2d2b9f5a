/*
 * Stand-in for the Facebook SDK's login screen; the sign-in service is not rebuilt. It shows
 * nothing: whoever plays the user answers the request LoginManager started with loggedIn (a new
 * token for that user, granting public_profile beside the permissions asked), failed (an error),
 * or RESULT_CANCELED without data.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.UUID;

public class FacebookActivity extends Activity {

    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_USER_NAME = "user_name";
    public static final String EXTRA_ERROR = "error";

    public static Intent loggedIn(Intent request, String userId, String userName) {
        ArrayList<String> granted = new ArrayList<>(request.getStringArrayListExtra(EXTRA_PERMISSIONS));
        granted.add("public_profile");
        return new Intent()
                .putExtra(EXTRA_TOKEN, UUID.randomUUID().toString())
                .putExtra(EXTRA_USER_ID, userId)
                .putExtra(EXTRA_USER_NAME, userName)
                .putStringArrayListExtra(EXTRA_PERMISSIONS, granted);
    }

    public static Intent failed(String message) {
        return new Intent().putExtra(EXTRA_ERROR, message);
    }
}
