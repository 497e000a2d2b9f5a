/*
 * Stand-in for the iFlytek cloud speech SDK; the speech service is not rebuilt.
 */
package com.iflytek.cloud;

public class SpeechError extends Exception {

    public SpeechError(String description) {
        super(description);
    }

    public String getErrorDescription() {
        return getMessage();
    }
}
