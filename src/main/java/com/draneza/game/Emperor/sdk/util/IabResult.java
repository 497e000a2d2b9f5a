package com.draneza.game.Emperor.sdk.util;

// SHELL: to be written.
public class IabResult {
    public int getResponse() { return 0; }
    public String getMessage() { return null; }
    public boolean isSuccess() { return false; }
    public boolean isFailure() { return true; }
}
