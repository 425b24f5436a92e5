/*
 * Wraps the Play Billing client for a fixed set of in-app SKUs and keeps one LiveData of purchase
 * state and one of product details per SKU. The constructor starts the connection, and once setup
 * succeeds, details and owned purchases are queried. Every purchase result, whether from a query
 * or from a finished purchase flow, goes through processPurchases, which posts states, tells the
 * listener, and then consumes or acknowledges. Details are queried again when observed after four
 * hours, and purchases are queried again on resume unless a purchase flow is running. One shared
 * instance is handed out by getInstance.
 */
package com.valrivel;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsResponseListener;

/**
 * Acts as its own listener for purchase updates, details answers and connection state, so every
 * callback lands in this object's shared maps.
 */
public class InAppBilling implements LifecycleObserver, PurchasesUpdatedListener, SkuDetailsResponseListener, BillingClientStateListener {

    /**
     * While false, all diagnostic logging below is skipped except the mixed-SKU error, which is
     * always logged.
     */
    private static final Boolean debugLogging = Boolean.FALSE;
    /**
     * Declared volatile so that the double-checked creation in getInstance publishes a fully built
     * instance to other threads.
     */
    private static volatile InAppBilling instance;

    /**
     * Values posted into each SKU's state LiveData; a consumable returns to UNPURCHASED once its
     * consume succeeds.
     */
    private enum SkuState {
        SKU_STATE_UNPURCHASED,
        SKU_STATE_PENDING,
        SKU_STATE_PURCHASED,
        SKU_STATE_PURCHASED_AND_ACKNOWLEDGED
    }

    // Handles BillingClient lifecycle management and communication
    private final BillingClient billingClient;

    /**
     * Maps each SKU to a MutableLiveData of SkuState. The keys are fixed at construction, so
     * updates for other SKUs are dropped with a log line.
     */
    private final Map skuStates = new HashMap<>();
    /**
     * Maps each SKU to a MutableLiveData of SkuDetails, which stays empty until a details query
     * answers; launchPurchaseFlow reads from it.
     */
    private final Map skuDetails = new HashMap<>();
    /**
     * The SKUs given at construction, used for details queries and to reset SKUs missing from a
     * full purchase query.
     */
    private final List skuList;
    /**
     * Purchases whose consume call is still outstanding, so a repeated result for the same
     * purchase does not start a second consume.
     */
    private final Set pendingPurchases = new HashSet<>();
    /**
     * SKUs that are consumed after purchase instead of being acknowledged.
     */
    private final Set consumableSkus;
    /**
     * Set by a successful setup callback and cleared on disconnect; resume refreshes purchases
     * only while it is true.
     */
    private boolean connected = false;
    /**
     * True from a successful launchBillingFlow until onPurchasesUpdated clears it; resume skips
     * its refresh in the meantime.
     */
    private final MutableLiveData purchaseFlow = new MutableLiveData();
    /**
     * Starts one full period in the past so the first check fires: with elapsedRealtime at 1000,
     * since is 1000 + 14400000, which is above the limit.
     */
    private long lastQueryTime = -14400000; //delay sku requery 4 hours
    /**
     * Replaced on each later getInstance call. It may be null, and every use checks for that.
     */
    private PurchaseListener listener = null;

    static Boolean isDebug() {
        return debugLogging;
    }

    /**
     * Creates both LiveData objects for each SKU. The details LiveData queries again when it gains
     * an active observer and the last successful query is over four hours old, or after a failed
     * query, which resets lastQueryTime.
     */
    private void initSkuStates(List skus) {
        for (Object str : skus) {
            MutableLiveData ldState = new MutableLiveData();
            MutableLiveData ldDetails = new MutableLiveData() {
                @Override
                protected void onActive() {
                    long since = SystemClock.elapsedRealtime() - lastQueryTime;
                    if (since > 14400000) { //force refresh after 4 hours
                        // The time is stamped before the query, so other details LiveData becoming
                        // active meanwhile do not send duplicate queries; the response then
                        // overwrites it.
                        lastQueryTime = SystemClock.elapsedRealtime();
                        if (debugLogging) {
                            Log.v("MyLog", "Skus not fresh, requerying");
                        }
                        querySkuDetails();
                    }
                }
            };
            skuStates.put((String) str, ldState);
            skuDetails.put((String) str, ldDetails);
        }
    }

    /**
     * Runs asynchronously; the result arrives in onConsumeResponse, which clears the pending mark.
     */
    private void consumePurchase(Purchase purchase) {
        if (pendingPurchases.contains(purchase)) {
            return;
        }
        pendingPurchases.add(purchase);
        billingClient.consumeAsync(ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build(),
                (result, token) -> onConsumeResponse(purchase, result, token)
        );
    }

    /**
     * Only the first call's context and SKU arrays are used; later calls return the same instance
     * and just swap in the new listener.
     */
    public static InAppBilling getInstance(Context context, String[] skus,
                                           String[] consumables,
                                           PurchaseListener listener) {
        if (null == instance) {
            synchronized (InAppBilling.class) {
                if (null == instance) {
                    instance = new InAppBilling(context, skus, consumables, listener);
                }
            }
        } else {
            instance.listener = listener;
        }
        return instance;
    }

    private void initialize() {
        initSkuStates(skuList);
        // setValue must run on the main thread, so construction has to happen there.
        purchaseFlow.setValue(false);
    }

    /**
     * The pending mark is dropped whatever the result, so a failed consume is tried again the next
     * time the purchase passes through processPurchases.
     */
    private void onConsumeResponse(Purchase purchase, BillingResult billingResult, String purchaseToken) {
        pendingPurchases.remove(purchase);
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (debugLogging) {
                Log.d("MyLog", "Consumption successful. Delivering entitlement.");
            }
            for (String sku : purchase.getSkus()) {
                // Since we've consumed the purchase
                setSkuState(sku, SkuState.SKU_STATE_UNPURCHASED);
            }
        } else {
            if (debugLogging) {
                Log.e("MyLog", "Error while consuming: " + billingResult.getDebugMessage());
            }
        }
        if (debugLogging) {
            Log.d("MyLog", "End consumption flow.");
        }
    }

    /**
     * On failure the SKU stays in SKU_STATE_PURCHASED, and the next purchases query, finding it
     * still unacknowledged, tries again.
     */
    private void onAcknowledgeResponse(Purchase purchase, BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            for (String sku : purchase.getSkus()) {
                setSkuState(sku, SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED);
            }
        }
    }

    /**
     * A query result lists every owned purchase, so the full skuList is passed in order to reset
     * SKUs that are absent from it.
     */
    private void onQueryPurchasesResponse(BillingResult billingResult, List purchases) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            if (debugLogging) {
                Log.e("MyLog", "Problem getting purchases: " + billingResult.getDebugMessage());
            }
        } else {
            processPurchases(purchases, skuList);
        }
    }

    /**
     * For each purchase, known SKUs are recorded, the listener hears about each purchased one, and
     * states are posted. A purchased item is then consumed when its SKUs are consumable, or
     * acknowledged otherwise. Because onSkuPurchased fires on every query, the listener may see
     * the same SKU many times. nullableSkuList is null for live purchase updates, which leave all
     * other SKUs alone.
     */
    private void processPurchases(List listPurchases, List nullableSkuList) {
        Set purchasedSet = new HashSet<>();
        if (null != listPurchases) {
            for (Purchase purchase : (List<Purchase>)listPurchases) {
                ArrayList<String> products = purchase.getSkus();
                for (String sku : products) {
                    MutableLiveData ldState = (MutableLiveData) skuStates.get(sku);
                    if (ldState == null) {
                        if (debugLogging) {
                            Log.e("MyLog", "Unknown SKU " + sku
                                    + ". Check to make sure SKU matches SKUS in the"
                                    + " Play developer console.");
                        }
                    } else {
                        purchasedSet.add(sku);
                        if (null != this.listener
                                && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            this.listener.onSkuPurchased(sku);
                        }
                    }
                }
                int purchaseState = purchase.getPurchaseState();
                updateSkuStates(purchase);
                if (purchaseState == Purchase.PurchaseState.PURCHASED) {
                    // Example: with SKUs [c, n] where only c is consumable, the flag is set at c,
                    // then n triggers the mixed-SKU error and the purchase is acknowledged
                    // instead.
                    boolean isConsumable = false;
                    for (String sku : purchase.getSkus()) {
                        if (consumableSkus.contains(sku)) {
                            isConsumable = true; //shall be all
                        } else if (isConsumable) { //bad result
                            Log.e("MyLog", "Purchase cannot contain a mixture of consumable"
                                    + "and non-consumable items: " + purchase.getSkus().toString());
                            isConsumable = false; //acknowledge instead of consuming
                            break;
                        }
                    }
                    // continue skips the acknowledgement below for this purchase.
                    if (isConsumable) { //process without acknowledging it
                        consumePurchase(purchase);
                        continue;
                    }
                    // An already acknowledged purchase needs no call, because updateSkuStates has
                    // already posted it as acknowledged.
                    if (!purchase.isAcknowledged()) { //acknowledge when confirming
                        billingClient.acknowledgePurchase(
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build(),
                                billingResult -> onAcknowledgeResponse(purchase, billingResult)
                        );
                    }
                }
            }
        } else if (debugLogging) {
            Log.d("MyLog", "Empty purchase list.");
        }

        // A pending purchase still counts as present, so its SKU is not reset here.
        if (null != nullableSkuList) { //check to clean up dangling skustates
            for (Object sku : nullableSkuList) {
                if (!purchasedSet.contains((String) sku)) {
                    setSkuState((String) sku, SkuState.SKU_STATE_UNPURCHASED);
                }
            }
        }
    }

    /**
     * Requests INAPP details for all configured SKUs, and the answer comes to
     * onSkuDetailsResponse. An empty list sends no request.
     */
    private void querySkuDetails() {
        // Query for SKUs
        if (null != skuList && !skuList.isEmpty()) {
            SkuDetailsParams skuDetailsParams = SkuDetailsParams
                    .newBuilder()
                    .setType(BillingClient.SkuType.INAPP)
                    .setSkusList(skuList)
                    .build();
            billingClient.querySkuDetailsAsync(skuDetailsParams, this);
        }
    }

    /**
     * postValue lets billing callbacks on any thread update the state. Observers receive it on the
     * main thread, and of several quick posts only the last may be delivered.
     */
    private void setSkuState(String sku, SkuState state) {
        MutableLiveData ldState = (MutableLiveData) skuStates.get(sku);
        if (ldState == null) {
            if (debugLogging) {
                Log.e("MyLog", "Unknown SKU " + sku
                        + ". Check to make sure SKU matches SKUS in the Play developer console.");
            }
        } else {
            ldState.postValue(state);
        }
    }

    /**
     * Maps the library's purchase state to a SkuState for each SKU of the purchase; an
     * unrecognised state posts nothing.
     */
    private void updateSkuStates(Purchase purchase) {
        for (String sku : purchase.getSkus()) {
            MutableLiveData ldState = (MutableLiveData) skuStates.get(sku);
            if (null != ldState) {
                switch (purchase.getPurchaseState()) {
                    case Purchase.PurchaseState.PENDING:
                        ldState.postValue(SkuState.SKU_STATE_PENDING);
                        break;
                    case Purchase.PurchaseState.UNSPECIFIED_STATE:
                        ldState.postValue(SkuState.SKU_STATE_UNPURCHASED);
                        break;
                    case Purchase.PurchaseState.PURCHASED:
                        SkuState skuState = purchase.isAcknowledged()
                                ? SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED
                                : SkuState.SKU_STATE_PURCHASED;
                        ldState.postValue(skuState);
                        break;
                    default:
                        if (debugLogging) {
                            Log.e("MyLog", "Purchase in unknown state: " + purchase.getPurchaseState());
                        }
                }
            } else {
                if (debugLogging) {
                    Log.e("MyLog", "Unknown SKU " + sku
                            + ". Check to make sure SKU matches SKUS in the Play developer console.");
                }
            }
        }
    }

    // Receives a new purchase being completed (from the launchBillingFlow method).
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List nullablePurchases) {
        // An OK result with a list goes to processPurchases without a skuList, because it carries
        // only the purchases just made. ITEM_ALREADY_OWNED and DEVELOPER_ERROR are only logged;
        // the remaining codes, including a user cancel, reach the listener's onError.
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                if (nullablePurchases != null) {
                    processPurchases(nullablePurchases, null);
                    return;
                } else if (debugLogging) {
                    Log.d("MyLog", "Null Purchase List Returned from OK response!");
                }
                break;

            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                if (debugLogging) {
                    Log.i("MyLog", "onPurchasesUpdated: The user already owns this item");
                }
                break;

            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                if (debugLogging) {
                    Log.e("MyLog", "onPurchasesUpdated: Developer error means that Google Play "
                            + "does not recognize the configuration. If you are just getting started, "
                            + "make sure you have configured the application correctly in the "
                            + "Google Play Console. The SKU product ID must match and the APK you "
                            + "are using must be signed with release keys."
                    );
                }
                break;

            default: //other errors
                if (debugLogging) {
                    Log.d("MyLog", "BillingResult ["
                            + billingResult.getResponseCode() + "]: " + billingResult.getDebugMessage());
                }
                if (null != this.listener) {
                    this.listener.onError(billingResult.getResponseCode(), billingResult.getDebugMessage());
                }

        }
        // Clears the flag set by launchPurchaseFlow so that resume may refresh purchases again.
        purchaseFlow.postValue(false);
    }

    // Setup billing is done. Initialize SKUs and query purchases.
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        if (debugLogging) {
            Log.d("MyLog", "onBillingSetupFinished: " + responseCode
                    + " " + debugMessage);
        }
        // Details and owned purchases are loaded only after a successful setup; a failed setup is
        // reported to the listener and leaves connected unchanged.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            connected = true;
            querySkuDetails();
            refreshPurchases();
        } else {
            if (null != this.listener) {
                this.listener.onError(responseCode, debugMessage);
            }
        }
    }


    /**
     * Posts each returned SkuDetails into its SKU's LiveData and ignores SKUs that are not
     * configured; error codes are only logged.
     */
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List list) {
        int response = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        switch (response) {
            case BillingClient.BillingResponseCode.OK:
                if (debugLogging) {
                    Log.i("MyLog", "onSkuDetailsResponse: "
                            + response + " " + debugMessage);
                }
                if (list == null || list.isEmpty()) {
                    if (debugLogging) {
                        Log.e("MyLog",
                                "onSkuDetailsResponse: "
                                        + "Found null or empty SkuDetails. "
                                        + "Check to see if the SKUs you requested are "
                                        + "correctly published in the Google Play Console."
                        );
                    }
                } else {
                    for (Object skuObj : list) {
                        SkuDetails skuDetails1 = (SkuDetails) skuObj;
                        String sku = skuDetails1.getSku();
                        MutableLiveData details = (MutableLiveData) skuDetails.get(sku);
                        if (details != null) {
                            details.postValue(skuDetails1);
                        } else {
                            if (debugLogging) {
                                Log.e("MyLog", "Unknown sku: " + sku);
                            }
                        }
                    }
                }
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
                if (debugLogging) {
                    Log.e("MyLog", "onSkuDetailsResponse: " + response
                            + " " + debugMessage);
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                if (debugLogging) {
                    Log.i("MyLog", "onSkuDetailsResponse: " + response
                            + " " + debugMessage);
                }
                break;
            default:
                if (debugLogging) {
                    Log.wtf("MyLog", "onSkuDetailsResponse: " + response
                            + " " + debugMessage);
                }
        }
        // A successful answer restarts the four-hour window. Any other answer moves the stamp a
        // full window back, so the next active observer queries again at once.
        lastQueryTime = (response == BillingClient.BillingResponseCode.OK)
                ? SystemClock.elapsedRealtime()
                : -14400000;
    }

    /**
     * Called to notify that the connection to the billing service was lost
     */
    @Override
    public void onBillingServiceDisconnected() {
        // Stops resume from querying purchases until a setup succeeds again.
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * sku must be one given at construction, since the map lookup is dereferenced directly. Until
     * its details have arrived, the call only logs; the outcome of the flow arrives later in
     * onPurchasesUpdated.
     */
    public void launchPurchaseFlow(Activity activity, String sku) {
        //check details
        SkuDetails skuDetail = (SkuDetails) (
                (LiveData) skuDetails.get(sku)
        ).getValue();
        if (null != skuDetail) {
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
            builder.setSkuDetails(skuDetail);
            BillingResult response = billingClient
                    .launchBillingFlow(activity, builder.build());
            if (response.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                purchaseFlow.postValue(true);
            } else {
                if (debugLogging) {
                    Log.e("MyLog", "Billing failed: + " +
                            response.getDebugMessage());
                }
            }
        } else {
            if (debugLogging) {
                Log.e("MyLog", "SkuDetails not found for: " + sku);
            }
        }
    }

    /**
     * Runs asynchronously; the full list of owned purchases arrives in onQueryPurchasesResponse.
     */
    public void refreshPurchases() {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                (result, purchases) -> onQueryPurchasesResponse(result, purchases)
        );
        if (debugLogging) {
            Log.d("MyLog", "Refreshing purchases started.");
        }
    }

    /**
     * Callbacks for the app; onSkuPurchased may repeat for an SKU it has already reported.
     */
    public interface PurchaseListener {
        void onSkuPurchased(String sku);   		 //returns single sku purchased
        void onError(int error, String message); //returns billing related error
    }

    /**
     * The constructor is public, so instances can also be built outside getInstance.
     */
    public InAppBilling(Context context, String[] skuArray,
                        String[] consumableArray,
                        PurchaseListener listener
    ) {
        // Arrays.asList gives a fixed-size list backed by the caller's array, so that array should
        // not be changed afterwards.
        skuList = (null == skuArray) //convert to list
                ? new ArrayList<>()
                : Arrays.asList(skuArray);
        consumableSkus = new HashSet<>();
        if (null != consumableArray) { //convert to set
            consumableSkus.addAll(Arrays.asList(consumableArray));
        }

        this.listener = listener;
        // enablePendingPurchases lets PENDING purchases be delivered, and processPurchases then
        // posts SKU_STATE_PENDING for them.
        billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        //then setup billing client
        billingClient.startConnection(this);
        // The per-SKU LiveData must exist before setup results are handled, because answers for
        // SKUs missing from the maps are dropped.
        initialize();
    }

    /**
     * Runs on each resume of a lifecycle this object observes; a purchaseFlow with no value counts
     * as no flow running.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void resume() {
        Boolean flowActive;
        if (debugLogging) {
            Log.d("MyLog", "ON_RESUME");
        }
        flowActive = (Boolean) purchaseFlow.getValue();
        if (connected
                && (flowActive == null || !flowActive.booleanValue())) {
            refreshPurchases();
        }
    }
}
