package com.draneza.game.Emperor.sdk.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The owned in-app purchases an inventory query found, each with a verified signature.
 */
public class Inventory {
    private final List<Purchase> mPurchases = new ArrayList<Purchase>();

    void addPurchase(Purchase purchase) {
        mPurchases.add(purchase);
    }

    public List<Purchase> getAllPurchases() {
        return mPurchases;
    }
}
