/*
 * Connects a Unity game to Google Play Billing and reports every result back as a UnitySendMessage
 * call to the "GameBase" object. setup builds the client and starts the connection, and
 * m_billingClientStateListener records whether it is up in m_isBillingStateOK. That flag gates
 * most public calls: while it is false they start a reconnect and return early. requestProducts
 * fills the SkuDetails cache that launchBilling and getLocalizePrice read, so it must succeed
 * before either does anything useful. Purchase results arrive in m_purchasesUpdatedListener.
 * finishTransactionById later consumes or acknowledges a purchase, and queryLostPurchases reports
 * purchases that were bought but never finished.
 */
package com.pridelor.matchcity.sdk.gpBilling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayBillingHandler {
    static final String TAG = "GPBillingHandler";
    /**
     * The single shared handler, created lazily by GetInstance and then reused for the life of the
     * process.
     */
    private static GooglePlayBillingHandler m_instance = null;

    private Activity m_activity;
    private BillingClient m_billingClient;
    private GooglePlayBillingLifecycle m_lifecycle;
    /**
     * Starts false, becomes true only on a successful setup callback and false again on
     * disconnect, so calls made before the first connection completes only trigger
     * startConnection.
     */
    private boolean m_isBillingStateOK;
    /**
     * Product ID passed to the latest launchBilling; the purchase listener labels its success or
     * failure report with this value, not with the SKU held in the returned purchase.
     */
    private String m_curProductionID = "";
    /**
     * Cache of product details keyed by SKU string. It fills across requests and nothing in this
     * class clears it.
     */
    private Map<String, SkuDetails> m_skuDetailsMap = new HashMap<String, SkuDetails>();
    /**
     * Pending detail queries keyed by SKU type (INAPP or SUBS); while it is non-empty a request is
     * in flight and requestProducts refuses to start another.
     */
    private Map<String, ProductionRequestData> m_curProductionRequestMap = new HashMap<>();
    /**
     * Every subscription ID ever passed to requestProducts; IsSubProduction reads it, so an ID
     * never listed here is handled as a one-time (INAPP) product.
     */
    private HashSet<String> m_subsProductionIDSet = new HashSet<>();

    /**
     * Tracks one pending detail query of one SKU type; hasResponse is set when that type's OK
     * response has been merged.
     */
    private class ProductionRequestData {
        public String skuType; // BillingClient.SkuType value
        public boolean hasResponse;
        public List<String> productions;

        public ProductionRequestData(String skuType) {
            this.skuType = skuType;
            this.hasResponse = false;
            this.productions = new ArrayList<>();
        }

    }

    private GooglePlayBillingHandler() {
    }

    /**
     * Creates the instance on the first call; later calls return the same object.
     */
    public static GooglePlayBillingHandler GetInstance() {
        if (m_instance == null) {
            m_instance = new GooglePlayBillingHandler();
        }

        return m_instance;
    }

    /**
     * Must run before any other public method, since they all use m_billingClient; each call
     * builds a fresh client bound to the given activity and connects it.
     */
    public void setup(Activity activity) {
        m_activity = activity;

        m_billingClient = BillingClient.newBuilder(m_activity)
                .enablePendingPurchases()
                .setListener(m_purchasesUpdatedListener).build();

        // Lifecycle callbacks are registered only on the first setup, so a repeated setup does not
        // register them twice.
        if (m_lifecycle == null) {
            m_lifecycle = new GooglePlayBillingLifecycle(this);
            ((Application) m_activity.getApplicationContext()).registerActivityLifecycleCallbacks(m_lifecycle);
        }

        startConnection();
    }

    /**
     * Takes two comma-separated ID lists; the outcome is reported later through
     * RequestProductsCallback.
     */
    public void requestProducts(String inAPPIDList, String subsIDList) {

        Log.d(TAG, "[IAP] requestProducts " + inAPPIDList);
        Log.d(TAG, "[IAP] requestProducts " + subsIDList);
        // While disconnected nothing is queried and no callback is sent, so the caller has to
        // retry after ConnectBillingServerCallback reports "true".
        if (m_isBillingStateOK == false) {
            startConnection();
            return;
        }

        // A second call during a pending request is dropped with only a log line and gets no
        // callback of its own.
        if (m_curProductionRequestMap.size() > 0) {
            Log.d(TAG, "[IAP] last Products request NOT finished");
            return;
        }

        // For example, "a, b,,c" splits into "a", " b", "" and "c"; an empty input yields a single
        // "" and so contributes no products.
        List<String> inAPPProductions = new ArrayList<String>(Arrays.asList(inAPPIDList.split(",")));
        List<String> subProductions = new ArrayList<String>(Arrays.asList(subsIDList.split(",")));
        ProductionRequestData inAppRequestData = new ProductionRequestData(BillingClient.SkuType.INAPP);
        ProductionRequestData subRequestData = new ProductionRequestData(BillingClient.SkuType.SUBS);

        for (int i = 0; i < inAPPProductions.size(); i++) {
            String pro = inAPPProductions.get(i).trim();
            // Trimming only decides whether to skip an entry; the entry that is kept is the
            // untrimmed string from the split.
            if (!pro.equals("")) {
                inAppRequestData.productions.add(inAPPProductions.get(i));
            }

        }

        for (int i = 0; i < subProductions.size(); i++) {
            String subPro = subProductions.get(i).trim();
            if (!subPro.equals("")) {
                m_subsProductionIDSet.add(subProductions.get(i));
                subRequestData.productions.add(subProductions.get(i));
            }

        }

        Log.d(TAG, "[IAP] inApp request size " + inAppRequestData.productions.size());
        Log.d(TAG, "[IAP] subs request size " + subRequestData.productions.size());
        // The entry goes into m_curProductionRequestMap before its query so the response can mark
        // it answered; if both lists are empty no query runs and no callback is sent.
        if (inAppRequestData.productions.size() > 0) {
            m_curProductionRequestMap.put(BillingClient.SkuType.INAPP, inAppRequestData);
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder()
                    .setSkusList(inAppRequestData.productions)
                    .setType(BillingClient.SkuType.INAPP);

            m_billingClient.querySkuDetailsAsync(params.build(), m_inAppDetailsListener);
        }

        if (subRequestData.productions.size() > 0) {
            m_curProductionRequestMap.put(BillingClient.SkuType.SUBS, subRequestData);

            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder()
                    .setSkusList(subRequestData.productions)
                    .setType(BillingClient.SkuType.SUBS);

            m_billingClient.querySkuDetailsAsync(params.build(), m_subDetailsListener);
        }
    }

    /**
     * Merges one type's returned details into the cache, marks that type answered, and only after
     * every pending type has answered clears the map and reports. For example, with INAPP and SUBS
     * both requested, an INAPP reply leaves SUBS waiting; the SUBS reply then completes the
     * request.
     */
    private void checkReceivedProducts(String skuType, List<SkuDetails> skuDetailsList) {

        if (skuDetailsList != null) {
            Log.d(TAG, "skuDetailsList.size: " + skuDetailsList.size());
            for (SkuDetails pro : skuDetailsList) {
                // The first SkuDetails stored for an ID is kept; a later response for the same ID
                // does not replace it.
                if (!m_skuDetailsMap.containsKey(pro.getSku())) {
                    m_skuDetailsMap.put(pro.getSku(), pro);
                }
            }
        }

        // A response whose type is not pending (for instance after an error cleared the map) only
        // adds to the cache.
        if (m_curProductionRequestMap.containsKey(skuType)) {
            m_curProductionRequestMap.get(skuType).hasResponse = true;
        }

        boolean productionsDone = true;
        for (ProductionRequestData data : m_curProductionRequestMap.values()) {
            if (!data.hasResponse) {
                productionsDone = false;
                Log.d(TAG, "[IAP] waiting for " + data.skuType + "'s response");
            }
            System.out.println("Value = " + data);
        }

        if (productionsDone) {
            Log.d(TAG, "[IAP] request Productions DONE, get " + m_skuDetailsMap.size() + " productions");
            m_curProductionRequestMap.clear();
            // "true" means the whole cache holds at least one product, including products cached
            // by earlier requests, not that this request returned any.
            UnityPlayer.UnitySendMessage("GameBase", "RequestProductsCallback", m_skuDetailsMap.size() > 0 ? "true" : "false");
        }

    }

    /**
     * Asynchronous; the outcome arrives in m_billingClientStateListener.
     */
    private void startConnection() {
        m_billingClient.startConnection(m_billingClientStateListener);
    }

    /**
     * Receives the outcome of a flow started by launchBilling and turns it into one
     * OnPurchaseSuccess or OnPurchaseFail message.
     */
    private PurchasesUpdatedListener m_purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // Purchases not yet in PURCHASED state (for example pending ones) are skipped. An OK
            // result with a null list falls to the last branch and is reported as fail code "0".
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (int i = 0; i < purchases.size(); i++) {
                    Purchase cur = purchases.get(i);
                    if (cur.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !cur.isAcknowledged()) {
                        PurchaseSuccess(m_curProductionID, cur.getOrderId(), cur.getOriginalJson(), cur.getPurchaseToken(), cur.getSignature());
                        // Only the first purchased, unacknowledged purchase in the list is
                        // reported.
                        break;
                    }
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                PurchaseFailed(m_curProductionID, "Cancelled");
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                PurchaseFailed(m_curProductionID, "ItemAlreadyOwned");
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                PurchaseFailed(m_curProductionID, "ItemNotOwned");
            } else {
                // Response codes without a named case are passed to Unity as their decimal number.
                PurchaseFailed(m_curProductionID, Integer.toString(billingResult.getResponseCode()));
            }
        }
    };
    /**
     * Receives the result of each startConnection and reports it through
     * ConnectBillingServerCallback.
     */
    private BillingClientStateListener m_billingClientStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            Log.d(TAG, "BillingStateOK " + billingResult.getResponseCode());
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                m_isBillingStateOK = true;
                UnityPlayer.UnitySendMessage("GameBase", "ConnectBillingServerCallback", "true");
                Log.d(TAG, "BillingStateOK");
            } else {
                UnityPlayer.UnitySendMessage("GameBase", "ConnectBillingServerCallback", "false");
            }
        }

        @Override
        public void onBillingServiceDisconnected() {
            // No reconnect starts here; the next gated public call starts one.
            m_isBillingStateOK = false;
            Log.d(TAG, "Billing Service Disconnected");
            UnityPlayer.UnitySendMessage("GameBase", "DisconnectBillingServerCallback", "");
        }
    };

    /**
     * Handles the INAPP detail query. On an OK result it merges the details; on an error it
     * cancels the whole request.
     */
    SkuDetailsResponseListener m_inAppDetailsListener = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                checkReceivedProducts(BillingClient.SkuType.INAPP, skuDetailsList);
            } else {
                Log.d(TAG, "get inApp productions error : " + billingResult.getResponseCode());
                // The size check keeps a second error (after both types failed) from sending
                // another "false". An OK response of the other type that arrives after the clear
                // still runs checkReceivedProducts, which finds the map empty and sends
                // RequestProductsCallback again.
                if (m_curProductionRequestMap.size() > 0) {
                    m_curProductionRequestMap.clear();
                    UnityPlayer.UnitySendMessage("GameBase", "RequestProductsCallback", "false");
                }
            }
        }
    };

    /**
     * Handles the SUBS detail query; it mirrors m_inAppDetailsListener.
     */
    SkuDetailsResponseListener m_subDetailsListener = new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                checkReceivedProducts(BillingClient.SkuType.SUBS, skuDetailsList);
            } else {
                Log.d(TAG, "get subs productions error : " + billingResult.getResponseCode());
                if (m_curProductionRequestMap.size() > 0) {
                    m_curProductionRequestMap.clear();
                    UnityPlayer.UnitySendMessage("GameBase", "RequestProductsCallback", "false");
                }
            }
        }
    };

    /**
     * Starts the Play purchase UI for a product whose details were cached by requestProducts;
     * every result comes back asynchronously through OnPurchaseFail or OnPurchaseSuccess.
     */
    public void launchBilling(String productionID) {
        Log.d(TAG, "[IAP] Purchase");

        if (m_isBillingStateOK == false) {
            // AlertDialog must be created on the UI thread, so the alert is posted there with
            // runOnUiThread rather than shown from the calling thread.
            m_activity.runOnUiThread(new Runnable() {
                public void run() {
                    alert("");
                }
            });

            // The failure is reported with an empty fail code, the same code used for an unknown
            // product below.
            PurchaseFailed(productionID, "");
            startConnection();
            return;
        }

        Log.d(TAG, "[IAP] Purchase android java: " + productionID);
        if (!m_skuDetailsMap.containsKey(productionID)) {
            PurchaseFailed(productionID, "");
            Log.d(TAG, "[IAP] can't find Purchasing productionID " + productionID);
            return;
        }

        // Stored before the flow launches so m_purchasesUpdatedListener can tie its result to this
        // product.
        m_curProductionID = productionID;
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(m_skuDetailsMap.get(productionID))
                .build();

        m_billingClient.launchBillingFlow(m_activity, billingFlowParams);
    }

    /**
     * Returns true as soon as the query is sent, not when the purchase is finished; nothing
     * reports whether the consume or acknowledge succeeded. Only a purchased, unacknowledged
     * purchase whose order ID matches orderID is handled.
     */
    public boolean finishTransactionById(String productionID, final String orderID) {
        if (m_isBillingStateOK == false) {
            startConnection();
            return false;
        }
        Log.d(TAG, "[IAP] finishTransactionById order_id:" + orderID);

        // The type comes from m_subsProductionIDSet, so a subscription ID that never went through
        // requestProducts is queried and consumed as INAPP.
        final boolean isSubs = IsSubProduction(productionID);
        String skuType = isSubs ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
        m_billingClient.queryPurchasesAsync(skuType, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesList) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    return;
                }

                Log.d(TAG, "[IAP] requestUnFinishedTransactionById purchasesList.size():" + purchasesList.size());
                if (purchasesList != null && purchasesList.size() > 0) {
                    for (int i = 0; i < purchasesList.size(); i++) {
                        Purchase cur = purchasesList.get(i);
                        Log.d(TAG, "[IAP] requestUnFinishedTransactionById purchasesList.get(i).getPurchaseState():" + cur.getPurchaseState());
                        Log.d(TAG, "[IAP] requestUnFinishedTransactionById purchasesList.get(i).isAcknowledged():" + cur.isAcknowledged());
                        Log.d(TAG, "[IAP] requestUnFinishedTransactionById purchasesList.get(i).getOrderId();:" + cur.getOrderId());
                        if (cur.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !cur.isAcknowledged()
                                && cur.getOrderId().equals(orderID)) {
                            // Subscriptions are acknowledged, one-time products are consumed
                            if (isSubs) {
                                acknowledgePurchase(cur);
                            } else {
                                consumePurchase(cur);
                            }
                        }
                    }
                }
            }
        });
        return true;
    }

    /**
     * Like queryPurchase, narrowed to the purchases of the product's own type that hold it. Returns
     * true as soon as the query is sent; false while disconnected, after starting a reconnect.
     */
    public boolean requestUnFinishedTransactionById(String productionID) {
        if (m_isBillingStateOK == false) {
            startConnection();
            return false;
        }
        Log.d(TAG, "[IAP] requestUnFinishedTransactionById " + productionID);
        queryLostPurchases(IsSubProduction(productionID) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP, productionID);
        return true;
    }

    /**
     * Always returns null; its results arrive only as OnReceiveLostTransaction messages from the
     * two queries issued here, one per SKU type.
     */
    public String queryPurchase() {
        if (m_isBillingStateOK == false) {
            startConnection();
            return null;
        }
        Log.d(TAG, "start requestUnFinishedTransaction");
        queryLostPurchases(BillingClient.SkuType.SUBS, null);
        queryLostPurchases(BillingClient.SkuType.INAPP, null);

        return null;
    }

    /**
     * Same as queryPurchase.
     */
    public String requestUnFinishedTransaction() {
        queryPurchase();
        return null;

    }

    /**
     * Returns null while disconnected (after starting a reconnect), "" for a product not in the
     * cache, and otherwise the formatted price string from its SkuDetails.
     */
    public String getLocalizePrice(String productionID) {
        if (m_isBillingStateOK == false) {
            startConnection();
            return null;
        }

        if (m_skuDetailsMap.containsKey(productionID)) {
            return m_skuDetailsMap.get(productionID).getPrice();
        }
        return "";
    }

    /**
     * Consuming removes a one-time purchase from later purchase queries and lets it be bought
     * again. The result code is read and then ignored.
     */
    private void consumePurchase(Purchase purchase) {
        final String purchase_token = purchase.getPurchaseToken();
        Log.d(TAG, "[IAP] consumeAsync purchase_token:" + purchase_token);

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase_token)
                        .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                billingResult.getResponseCode();
            }
        };

        m_billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Checks state and acknowledgement again, so a call with an already acknowledged purchase
     * sends nothing; the response is ignored.
     */
    private void acknowledgePurchase(Purchase purchase) {
        final String purchase_token = purchase.getPurchaseToken();
        Log.d(TAG, "[IAP] acknowledgePurchase purchase_token:" + purchase_token);

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener =
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            }
                        };

                m_billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }
        }
    }

    /**
     * A purchase with no SKUs is dropped without any message; otherwise only its first SKU is
     * reported, with no token or signature.
     */
    private void PurchaseLost(Purchase cur) {
        String JsonString = "";
        if (cur.getSkus().size() > 0) {
            try {

                JSONObject paramJsonObject = new JSONObject();
                paramJsonObject.put("productionID", cur.getSkus().get(0));
                paramJsonObject.put("sorderId", cur.getOrderId());
                paramJsonObject.put("receipt", cur.getOriginalJson());
                JsonString = paramJsonObject.toString();
                Log.d(TAG, "[IAP] JsonString: " + JsonString);

                UnityPlayer.UnitySendMessage("GameBase", "OnReceiveLostTransaction", JsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * If building the JSON throws, an empty string is still sent to OnPurchaseSuccess.
     */
    private void PurchaseSuccess(String productionID, String orderId, String receipt, String token, String signature) {
        String JsonString = "";

        try {

            JSONObject paramJsonObject = new JSONObject();
            paramJsonObject.put("productionID", productionID);
            paramJsonObject.put("sorderId", orderId);
            paramJsonObject.put("receipt", receipt);
            paramJsonObject.put("gptoken", token);
            paramJsonObject.put("signature", signature);
            JsonString = paramJsonObject.toString();
            Log.d(TAG, "[IAP] JsonString: " + JsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        UnityPlayer.UnitySendMessage("GameBase", "OnPurchaseSuccess", JsonString);
    }

    /**
     * The product key here is "productId", while the success and lost messages use "productionID",
     * so Unity reads a different key for failures.
     */
    private void PurchaseFailed(String productionID, String failCode) {
        String JsonString = "";

        try {
            JSONObject paramJsonObject = new JSONObject();
            paramJsonObject.put("productId", productionID);
            paramJsonObject.put("failCode", failCode);
            JsonString = paramJsonObject.toString();
            Log.d(TAG, "[IAP] JsonString: " + JsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        UnityPlayer.UnitySendMessage("GameBase", "OnPurchaseFail", JsonString);
    }

    /**
     * Must run on the UI thread; the only caller shown posts it there through runOnUiThread.
     */
    private void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(m_activity);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "[IAP] Showing alert dialog: " + message);
        bld.create().show();
    }

    private boolean IsSubProduction(String proID) {
        return m_subsProductionIDSet.contains(proID);
    }

    /**
     * Returns true when any SKU in the purchase equals proID exactly; a null purchase gives false.
     */
    private boolean checkPurchaseHasProductionID(Purchase purchase, String proID) {
        if (purchase == null)
            return false;

        for (String pID : purchase.getSkus()) {
            if (pID.equals(proID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports, through PurchaseLost, each purchased, unacknowledged purchase of the given type; with
     * a productionID, only the purchases that hold it.
     */
    private void queryLostPurchases(String skuType, final String productionID) {
        m_billingClient.queryPurchasesAsync(skuType, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult,List<Purchase> list) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    return;
                }

                // Reporting neither consumes nor acknowledges, so the same purchase is reported
                // again on every query until finishTransactionById handles it.
                for(Purchase purchase : list) {
                    if(purchase.getPurchaseState() ==  Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()
                            && (productionID == null || checkPurchaseHasProductionID(purchase, productionID))) {
                        PurchaseLost(purchase);
                    }
                }

            }
        });
    }

    /**
     * Returns null while disconnected (and starts a reconnect), "" when no subscription purchase
     * holds the product, and otherwise that purchase's order ID.
     */
    public String GetSubsProductionOrderID(String proID) {
        if (m_isBillingStateOK == false) {
            startConnection();
            return null;
        }

        // Uses the synchronous queryPurchases so an order ID can be returned directly; the first
        // subscription purchase holding the product wins, whatever its purchase state.
        List<Purchase> purchases = m_billingClient.queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();
        if (purchases != null) {
            for (Purchase cur : purchases) {
                if (checkPurchaseHasProductionID(cur, proID)) {
                    return cur.getOrderId();
                }
            }
        }
        return "";
    }
}
