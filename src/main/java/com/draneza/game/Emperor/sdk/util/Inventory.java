package com.draneza.game.Emperor.sdk.util;

import java.util.ArrayList;
import java.util.List;

// SHELL: to be written.
public class Inventory {
    public List<Purchase> getAllPurchases() { return new ArrayList<Purchase>(); }
}
