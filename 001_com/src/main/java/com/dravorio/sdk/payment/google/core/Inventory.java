/*
 * Holds product details and purchases in two maps keyed by product id. The package-private add
 * methods fill the maps, and callers read them by lookup, as a copied purchase list, or filtered
 * by item type.
 */
package com.dravorio.sdk.payment.google.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The products' details and the owned purchases read from the billing service.
 */
public class Inventory {

    Map<String, SkuDetails> mSkuMap = new HashMap<>();
    Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public Inventory() {
    }

    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }

    List<String> getAllOwnedSkus(String itemType) {
        List<String> result = new ArrayList<>();
        for (Purchase p : mPurchaseMap.values()) {
            if (p.mItemType.equals(itemType)) {
                result.add(p.getSku());
            }
        }
        return result;
    }

    public List<Purchase> getAllPurchases() { return new ArrayList<>(mPurchaseMap.values()); }

    void addSkuDetails(SkuDetails d) { mSkuMap.put(d.getSku(), d); }

    /**
     * A second purchase with the same sku replaces the first, so only one entry per sku is kept.
     */
    void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
