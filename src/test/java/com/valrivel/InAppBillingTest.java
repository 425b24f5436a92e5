/*
 * Checks InAppBilling against the BillingClient in this build, which posts every answer to the
 * main looper. billing() gets an instance for a fresh Activity and the two SKUs, with a listener
 * that records purchased SKUs and error codes. It then idles the looper so that the setup answers
 * are delivered. The test fills OWNED, refreshes and expects only a completed purchase of a known
 * SKU to reach onSkuPurchased. tearDown empties OWNED because the list is static and would carry
 * purchases into the next test.
 */
package com.valrivel;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The purchase flow as MainActivity drives it, on the store stand-in that answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class InAppBillingTest {
    private static final String[] SKUS = {"com.belmeza.hide_advertis", "com.belmeza.free_download"};
    private final List<String> purchased = new ArrayList<>();
    private final List<Integer> errors = new ArrayList<>();

    private InAppBilling billing() {
        InAppBilling billing = InAppBilling.getInstance(Robolectric.buildActivity(Activity.class).get(), SKUS, null,
                new InAppBilling.PurchaseListener() {
                    @Override
                    public void onSkuPurchased(String sku) {
                        purchased.add(sku);
                    }

                    @Override
                    public void onError(int error, String message) {
                        errors.add(error);
                    }
                });
        ShadowLooper.idleMainLooper();
        return billing;
    }

    @After
    public void tearDown() {
        BillingClient.OWNED.clear();
    }

    @Test
    public void onlyACompletedPurchaseOfAKnownSkuReachesTheListener() {
        InAppBilling billing = billing();
        // A pending purchase of a known SKU, a completed purchase of an unknown SKU, and an
        // unacknowledged completed purchase of a known SKU: only the last one should come through.
        BillingClient.OWNED.add(new Purchase(SKUS[1], Purchase.PurchaseState.PENDING, false));
        BillingClient.OWNED.add(new Purchase("com.other.sku", Purchase.PurchaseState.PURCHASED, true));
        BillingClient.OWNED.add(new Purchase(SKUS[0], Purchase.PurchaseState.PURCHASED, false));
        billing.refreshPurchases();
        // The purchase query is answered by a posted task, so nothing reaches the listener until
        // the looper runs.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(SKUS[0]), purchased);
    }
}
