/*
 * Tests GooglePlayBillingHandler under Robolectric with the billing library replaced by Mockito
 * mocks. connectPaidStore mocks the static BillingClient.newBuilder so that setup builds the store
 * mock and hands its listeners back to the test. The store answers later on the main looper, from
 * the catalog, skuAnswers and owned maps. Handler messages to the game reach the "Unity" log
 * through the UnityPlayer stub and are read back with messages and newMessages. Tests that skip
 * connectPaidStore get the real BillingClient, and setup then reports false.
 */
package com.pridelor.matchcity.sdk.gpBilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.RETURNS_SELF;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.velvitix.match3.free.games.android.FirebaseUnityPlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingHandlerTest {
    private Activity activity;
    private GooglePlayBillingHandler handler;
    // The paid store: tests alone set it up, as a mock client that setup's builder hands out.
    private MockedStatic<BillingClient> billingClientClass;
    /**
     * A new mock for each test instance; the mocked builder returns it from build().
     */
    private final BillingClient store = mock(BillingClient.class);
    /**
     * Captured from setListener; tests call it to stand in for the library reporting purchase
     * results.
     */
    private PurchasesUpdatedListener purchasesUpdated;
    /**
     * Captured from startConnection; tests call onBillingServiceDisconnected on it to simulate
     * losing the service.
     */
    private BillingClientStateListener connection;
    /**
     * SKU details returned by querySkuDetailsAsync, filtered by the queried type and ids.
     */
    private final List<SkuDetails> catalog = new ArrayList<>();
    /**
     * Response code per SKU type for detail queries; a type with no entry answers OK.
     */
    private final Map<String, Integer> skuAnswers = new HashMap<>();
    /**
     * Purchases per SKU type, served by both the async and sync purchase queries; a type with no
     * entry gives an empty list.
     */
    private final Map<String, List<Purchase>> owned = new HashMap<>();

    @Before
    public void startGame() throws Exception {
        // Clears the singleton so each test gets a new handler rather than one carrying connection
        // or product state from an earlier test.
        ReflectionHelpers.setStaticField(GooglePlayBillingHandler.class, "m_instance", null);
        handler = GooglePlayBillingHandler.GetInstance();
        // Creating the activity sets UnityPlayer.currentActivity through the activity stub.
        activity = Robolectric.setupActivity(FirebaseUnityPlayerActivity.class);
        // The "type" must equal the queried SKU type, or the store mock's filter drops the entry.
        catalog.add(new SkuDetails("{\"productId\":\"gem\",\"type\":\"inapp\",\"price\":\"€1.99\"}"));
        catalog.add(new SkuDetails("{\"productId\":\"coin\",\"type\":\"inapp\",\"price\":\"€0.99\"}"));
        catalog.add(new SkuDetails("{\"productId\":\"vip\",\"type\":\"subs\",\"price\":\"€4.99\"}"));
    }

    @After
    public void closeStore() {
        // Null when the test never connected the paid store; an open static mock must be closed,
        // or it stays active on this thread and a later mockStatic fails.
        if (billingClientClass != null) {
            billingClientClass.close();
        }
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /**
     * Token and signature derive from the order id: order "o1" gives token "token-o1" and
     * signature "sig-o1", which the success payload checks expect.
     */
    private static Purchase purchase(String sku, String order, int state, boolean acknowledged) throws Exception {
        return new Purchase(new JSONObject().put("productId", sku).put("orderId", order).put("purchaseToken", "token-" + order)
                .put("purchaseState", state).put("acknowledged", acknowledged).toString(), "sig-" + order);
    }

    /** Answers later on the main looper, as the library does. */
    private static void later(Runnable answer) {
        // Posting instead of calling directly lets the handler finish the call that triggered the
        // answer first; the answer runs only when the looper is idled.
        new Handler(Looper.getMainLooper()).post(answer);
    }

    private List<String> messages() {
        // Runs every posted answer, including any answers those answers post in turn. The log is
        // not cleared here, so repeated calls also return earlier messages.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private List<String> newMessages() {
        List<String> all = messages();
        // Clearing means the next call returns only messages logged after this point.
        ShadowLog.clear();
        return all;
    }

    /** The messages without their receipts. */
    private static List<String> lostOrders(List<String> messages) {
        // Cuts everything from ,"receipt" to the end, closing brackets included. For example,
        // {"productionID":"gem","sorderId":"o1","receipt":...}) becomes
        // {"productionID":"gem","sorderId":"o1". This is why the expected strings below have no
        // closing brace.
        return messages.stream().map(message -> message.replaceAll(",\"receipt\".*", "")).collect(Collectors.toList());
    }

    private void connectPaidStore() throws Exception {
        // RETURNS_SELF makes every builder method that returns a Builder return this same mock,
        // whatever chain of calls setup makes.
        BillingClient.Builder builder = mock(BillingClient.Builder.class, RETURNS_SELF);
        billingClientClass = mockStatic(BillingClient.class);
        billingClientClass.when(() -> BillingClient.newBuilder(any())).thenReturn(builder);
        // Stubbed separately from RETURNS_SELF so that the purchase listener passed by the handler
        // is kept.
        when(builder.setListener(any())).thenAnswer(call -> {
            purchasesUpdated = call.getArgument(0);
            return builder;
        });
        when(builder.build()).thenReturn(store);
        doAnswer(call -> {
            connection = call.getArgument(0);
            // Connection always succeeds, but only once the looper is idled.
            later(() -> connection.onBillingSetupFinished(result(BillingResponseCode.OK)));
            return null;
        }).when(store).startConnection(any());
        doAnswer(call -> {
            SkuDetailsParams params = call.getArgument(0);
            SkuDetailsResponseListener listener = call.getArgument(1);
            // Keeps details of the queried type whose id is in the list. For example, an inapp
            // query for [gem, coin] returns gem and coin, but not vip.
            List<SkuDetails> found = catalog.stream().filter(details -> details.getType().equals(params.getSkuType())
                    && params.getSkusList().contains(details.getSku())).collect(Collectors.toList());
            int code = skuAnswers.getOrDefault(params.getSkuType(), BillingResponseCode.OK);
            later(() -> listener.onSkuDetailsResponse(result(code), found));
            return null;
        }).when(store).querySkuDetailsAsync(any(), any());
        doAnswer(call -> {
            PurchasesResponseListener listener = call.getArgument(1);
            // Argument 0 is the SKU type string, used as the key into owned.
            List<Purchase> purchases = owned.getOrDefault(call.getArgument(0), new ArrayList<>());
            later(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases));
            return null;
        }).when(store).queryPurchasesAsync(anyString(), any());
        when(store.queryPurchases(anyString())).thenAnswer(call -> new Purchase.PurchasesResult(
                result(BillingResponseCode.OK), owned.getOrDefault(call.getArgument(0), new ArrayList<>())));
        // Must come after all the stubbing, because setup builds the client and connects right
        // away.
        handler.setup(activity);
        // newMessages also empties the log, so each test starts with no messages.
        assertEquals(Arrays.asList("GameBase.ConnectBillingServerCallback(true)"), newMessages());
    }

    @Test
    public void unpaidStoreRefusesConnection() {
        // No builder is mocked here, so the real BillingClient is used.
        handler.setup(activity);
        assertEquals(Arrays.asList("GameBase.ConnectBillingServerCallback(false)"), messages());
    }

    @Test
    public void disconnectIsReportedAndLaterCallsReconnect() throws Exception {
        connectPaidStore();
        connection.onBillingServiceDisconnected();
        assertEquals(Arrays.asList("GameBase.DisconnectBillingServerCallback()"), newMessages());

        // Once disconnected, the price lookup answers null.
        assertNull(handler.getLocalizePrice("gem"));
        // Two connection attempts in all: the first from setup and one more since the disconnect.
        verify(store, times(2)).startConnection(any());
    }

    @Test
    public void productQueryAnswersOnceAfterEveryType() throws Exception {
        connectPaidStore();
        // The empty item between the commas is dropped: the inapp query lists only gem and coin.
        handler.requestProducts("gem,,coin", "vip");
        handler.requestProducts("gem", "");
        // Both requests come before any answer is delivered, and together they lead to two store
        // queries and a single callback.
        assertEquals(Arrays.asList("GameBase.RequestProductsCallback(true)"), newMessages());
        verify(store).querySkuDetailsAsync(argThat(params -> params.getSkusList().equals(Arrays.asList("gem", "coin"))), any());
        verify(store, times(2)).querySkuDetailsAsync(any(), any());

        // One failing type makes the whole request report false, even though inapp still answers
        // OK.
        skuAnswers.put(SkuType.SUBS, BillingResponseCode.ERROR);
        handler.requestProducts("gem", "vip");
        assertEquals(Arrays.asList("GameBase.RequestProductsCallback(false)"), messages());
    }

    @Test
    public void localizedPriceComesFromQueriedDetails() throws Exception {
        connectPaidStore();
        handler.requestProducts("gem", "");
        messages();
        assertEquals("€1.99", handler.getLocalizePrice("gem"));
        // A product whose details were never queried gives an empty string, while a disconnected
        // store gives null.
        assertEquals("", handler.getLocalizePrice("coin"));

        connection.onBillingServiceDisconnected();
        assertNull(handler.getLocalizePrice("gem"));
    }

    @Test
    public void purchaseReportsSuccessOrFailCode() throws Exception {
        connectPaidStore();
        handler.launchBilling("gem");
        // Launching before the product's details are known fails at once with an empty failCode
        // and never opens the billing flow.
        assertEquals(Arrays.asList("GameBase.OnPurchaseFail({\"productId\":\"gem\",\"failCode\":\"\"})"), newMessages());
        verify(store, never()).launchBillingFlow(any(), any());

        handler.requestProducts("gem", "");
        newMessages();
        handler.launchBilling("gem");
        // The flow is opened on the activity that was passed to setup.
        verify(store).launchBillingFlow(eq(activity), any());
        Purchase bought = purchase("gem", "o1", Purchase.PurchaseState.PURCHASED, false);
        purchasesUpdated.onPurchasesUpdated(result(BillingResponseCode.OK), Arrays.asList(bought));
        String success = newMessages().get(0);
        assertTrue(success.startsWith("GameBase.OnPurchaseSuccess("));
        // The JSON payload is everything between the first parenthesis and the final character.
        JSONObject payload = new JSONObject(success.substring(success.indexOf('(') + 1, success.length() - 1));
        assertEquals("gem", payload.getString("productionID"));
        assertEquals("o1", payload.getString("sorderId"));
        assertEquals(bought.getOriginalJson(), payload.getString("receipt"));
        assertEquals("token-o1", payload.getString("gptoken"));
        assertEquals("sig-o1", payload.getString("signature"));

        // Failures arrive with no purchase list. Cancelling maps to "Cancelled", and other codes
        // are sent as their number, as ERROR shows with "6". Both messages still name gem, the
        // product that was launched.
        purchasesUpdated.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        purchasesUpdated.onPurchasesUpdated(result(BillingResponseCode.ERROR), null);
        assertEquals(Arrays.asList("GameBase.OnPurchaseFail({\"productId\":\"gem\",\"failCode\":\"Cancelled\"})",
                "GameBase.OnPurchaseFail({\"productId\":\"gem\",\"failCode\":\"6\"})"), messages());
    }

    @Test
    public void finishingConsumesProductAndAcknowledgesSubscription() throws Exception {
        // Two unacknowledged orders of one product: finishing by order id must pick o2 and leave
        // o1 alone.
        owned.put(SkuType.INAPP, Arrays.asList(purchase("gem", "o1", Purchase.PurchaseState.PURCHASED, false),
                purchase("gem", "o2", Purchase.PurchaseState.PURCHASED, false)));
        owned.put(SkuType.SUBS, Arrays.asList(purchase("vip", "o3", Purchase.PurchaseState.PURCHASED, false)));
        connectPaidStore();
        handler.requestProducts("gem", "vip");
        messages();

        assertTrue(handler.finishTransactionById("gem", "o2"));
        assertTrue(handler.finishTransactionById("vip", "o3"));
        messages();
        verify(store).consumeAsync(argThat(params -> params.getPurchaseToken().equals("token-o2")), any());
        // Exactly one consume call: the in-app purchase is consumed, while the subscription below
        // is only acknowledged.
        verify(store, times(1)).consumeAsync(any(), any());
        verify(store).acknowledgePurchase(argThat(params -> params.getPurchaseToken().equals("token-o3")), any());
    }

    @Test
    public void unfinishedTransactionsAreReportedPerProduct() throws Exception {
        // o4 is already acknowledged and o5 has a different purchase state; the expected reports
        // below leave out both.
        owned.put(SkuType.INAPP, Arrays.asList(purchase("gem", "o1", Purchase.PurchaseState.PURCHASED, false),
                purchase("coin", "o2", Purchase.PurchaseState.PURCHASED, false),
                purchase("gem", "o4", Purchase.PurchaseState.PURCHASED, true),
                new Purchase("{\"productId\":\"gem\",\"orderId\":\"o5\",\"purchaseState\":4,\"acknowledged\":false}", "")));
        owned.put(SkuType.SUBS, Arrays.asList(purchase("vip", "o3", Purchase.PurchaseState.PURCHASED, false)));
        connectPaidStore();
        // Only the subscription is requested, yet unfinished in-app orders are still reported.
        handler.requestProducts("", "vip");
        newMessages();

        handler.requestUnFinishedTransaction();
        List<String> lost = lostOrders(newMessages());
        // Sorted because the two type queries answer in an order the test does not fix.
        lost.sort(null);
        assertEquals(Arrays.asList("GameBase.OnReceiveLostTransaction({\"productionID\":\"coin\",\"sorderId\":\"o2\"",
                "GameBase.OnReceiveLostTransaction({\"productionID\":\"gem\",\"sorderId\":\"o1\"",
                "GameBase.OnReceiveLostTransaction({\"productionID\":\"vip\",\"sorderId\":\"o3\""), lost);

        // Reports only that product's unfinished orders and returns true while connected; after a
        // disconnect the call returns false.
        assertTrue(handler.requestUnFinishedTransactionById("gem"));
        assertTrue(handler.requestUnFinishedTransactionById("vip"));
        assertEquals(Arrays.asList("GameBase.OnReceiveLostTransaction({\"productionID\":\"gem\",\"sorderId\":\"o1\"",
                "GameBase.OnReceiveLostTransaction({\"productionID\":\"vip\",\"sorderId\":\"o3\""),
                lostOrders(messages()));

        connection.onBillingServiceDisconnected();
        assertFalse(handler.requestUnFinishedTransactionById("gem"));
    }

    @Test
    public void subscriptionOrderIdComesFromPurchaseHoldingIt() throws Exception {
        owned.put(SkuType.SUBS, Arrays.asList(purchase("vip", "o3", Purchase.PurchaseState.PURCHASED, true)));
        connectPaidStore();
        // Found from the held subscription purchase even though it is acknowledged; a product with
        // no subscription gives "", and a disconnected store gives null.
        assertEquals("o3", handler.GetSubsProductionOrderID("vip"));
        assertEquals("", handler.GetSubsProductionOrderID("gem"));

        connection.onBillingServiceDisconnected();
        assertNull(handler.GetSubsProductionOrderID("vip"));
    }

    @Test
    public void resumeAfterTwoSetupsQueriesPurchasesOnce() throws Exception {
        connectPaidStore();
        // A second setup on the same handler must not make each resume query twice.
        handler.setup(activity);
        messages();
        // Clears earlier calls so that only queries from the new activity's resume are counted.
        clearInvocations(store);

        // Building and resuming another activity fires the lifecycle callback; exactly one query
        // per type shows that the callback is registered only once.
        Robolectric.buildActivity(FirebaseUnityPlayerActivity.class).setup();
        verify(store).queryPurchasesAsync(eq(SkuType.SUBS), any());
        verify(store).queryPurchasesAsync(eq(SkuType.INAPP), any());
    }
}
