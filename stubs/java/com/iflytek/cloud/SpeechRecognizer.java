/*
 * Stand-in for the iFlytek cloud speech SDK; the speech service is not rebuilt. The recognizer
 * keeps its parameters and the listener of the session it started; whoever plays the cloud service
 * (a test) answers through that listener. It records nothing itself.
 */
package com.iflytek.cloud;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {

    private static SpeechRecognizer sRecognizer;

    private final Map<String, String> mParameters = new HashMap<>();
    private RecognizerListener mListener;

    public static synchronized SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        sRecognizer = new SpeechRecognizer();
        listener.onInit(0);
        return sRecognizer;
    }

    /** The recognizer created last, or null. */
    public static synchronized SpeechRecognizer getRecognizer() {
        return sRecognizer;
    }

    public synchronized boolean setParameter(String key, String value) {
        mParameters.put(key, value);
        return true;
    }

    public synchronized String getParameter(String key) {
        return mParameters.get(key);
    }

    public synchronized int startListening(RecognizerListener listener) {
        mListener = listener;
        return 0;
    }

    /** The listener of the session under way, or null when none is. */
    public synchronized RecognizerListener getListener() {
        return mListener;
    }

    public synchronized void stopListening() {
        mListener = null;
    }

    public synchronized void cancel() {
        mListener = null;
    }
}
