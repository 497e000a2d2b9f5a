/*
 * Stand-in for the Facebook SDK's Graph error; the Graph service is not rebuilt.
 */
package com.facebook;

public class FacebookRequestError {

    private final String mMessage;

    FacebookRequestError(String message) {
        mMessage = message;
    }

    public String getErrorMessage() {
        return mMessage;
    }
}
