// Stand-in for Google Play Billing (com.android.billingclient:billing), members the app calls only.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult result, String purchaseToken);
}
