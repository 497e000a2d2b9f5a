/*
 * Stand-in for the Facebook SDK's Graph request; the Graph service is not rebuilt. It answers from
 * the token's own user, later on the main thread as the SDK does: GET "me" gives {"id","name"}
 * (only the "fields" asked, when given); DELETE "me/permissions" takes every permission from the
 * token and gives {"success":true}. A missing, expired or permissionless token, or another
 * request, gets an error.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mToken;
    private final String mPath;
    private final HttpMethod mMethod;
    private final Callback mCallback;
    private Bundle mParameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mToken = accessToken;
        mPath = graphPath;
        mParameters = parameters;
        mMethod = httpMethod;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mCallback.onCompleted(answer());
            }
        });
    }

    private GraphResponse answer() {
        if (mToken == null || mToken.isExpired() || mToken.mPermissions.isEmpty()) {
            return new GraphResponse(null, new FacebookRequestError("Invalid OAuth access token."));
        }
        try {
            if (mMethod == HttpMethod.GET && "me".equals(mPath)) {
                JSONObject me = new JSONObject().put("id", mToken.mUserId).put("name", mToken.mUserName);
                String fields = mParameters == null ? null : mParameters.getString("fields");
                if (fields != null) {
                    JSONObject asked = new JSONObject();
                    for (String field : fields.split(",")) {
                        asked.putOpt(field.trim(), me.opt(field.trim()));
                    }
                    me = asked;
                }
                return new GraphResponse(me, null);
            }
            if (mMethod == HttpMethod.DELETE && "me/permissions".equals(mPath)) {
                mToken.mPermissions.clear();
                return new GraphResponse(new JSONObject().put("success", true), null);
            }
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(e.getMessage()));
        }
        return new GraphResponse(null, new FacebookRequestError("Unsupported " + mMethod + " request: " + mPath));
    }
}
