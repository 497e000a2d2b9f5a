/*
 * Stand-in for the Facebook SDK (login and Graph); the sign-in service is not rebuilt. SHELL: to be written.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    public FacebookRequestError getError() { return null; }
    public JSONObject getJSONObject() { return null; }
}
