package com.draneza.game.Emperor.sdk.util;

// SHELL: to be written.
public class Purchase {
    public String getSku() { return null; }
    public String getOrderId() { return null; }
    public String getDeveloperPayload() { return null; }
    public String getOriginalJson() { return null; }
    public String getSignature() { return null; }
}
