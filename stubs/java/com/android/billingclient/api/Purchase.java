// Stand-in for Google Play Billing (com.android.billingclient:billing), members the app calls only.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Arrays;

public class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final ArrayList<String> skus;
    private final int state;
    private final boolean acknowledged;

    public Purchase(String sku, int state, boolean acknowledged) {
        this.skus = new ArrayList<>(Arrays.asList(sku));
        this.state = state;
        this.acknowledged = acknowledged;
    }

    public ArrayList<String> getSkus() {
        return skus;
    }

    public int getPurchaseState() {
        return state;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    /**
     * The token is built from the first SKU rather than issued by the store.
     */
    public String getPurchaseToken() {
        return "token-" + skus.get(0);
    }
}
