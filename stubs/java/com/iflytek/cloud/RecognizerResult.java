/*
 * Stand-in for the iFlytek cloud speech SDK; the speech service is not rebuilt.
 */
package com.iflytek.cloud;

public class RecognizerResult {

    private final String mResult;

    public RecognizerResult(String result) {
        mResult = result;
    }

    public String getResultString() {
        return mResult;
    }
}
