/*
 * Stand-in for the iFlytek cloud speech SDK; the speech service is not rebuilt. The service
 * answers through this listener; here whoever plays the service calls it.
 */
package com.iflytek.cloud;

import android.os.Bundle;

public interface RecognizerListener {
    void onVolumeChanged(int volume, byte[] data);

    void onBeginOfSpeech();

    void onEndOfSpeech();

    void onResult(RecognizerResult result, boolean isLast);

    void onError(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
