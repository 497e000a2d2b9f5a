/*
 * Stand-in for the Facebook SDK (login and Graph); the sign-in service is not rebuilt. SHELL: to be written.
 */
package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

public class GraphRequest {
    public interface Callback { void onCompleted(GraphResponse response); }
    public interface GraphJSONObjectCallback { void onCompleted(JSONObject object, GraphResponse response); }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) { }
    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) { return null; }
    public void setParameters(Bundle parameters) { }
    public void executeAsync() { }
}
