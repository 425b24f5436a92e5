// Stand-in for Google Play Billing (com.android.billingclient:billing), members the app calls only.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}
