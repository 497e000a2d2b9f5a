/*
 * Stand-in for the iFlytek cloud speech SDK; the speech service is not rebuilt.
 */
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
