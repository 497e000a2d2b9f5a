/*
 * Tests Google Play billing end to end against a fake BillingService. A purchase goes from
 * PartnerElex.pay to the purchase screen, whose result AppActivity passes on; the signature is
 * verified and Lua is notified. The tests also cover owned-purchase queries at start and on
 * broadcast, consumption by settleOrder, and unbinding at destroy. Purchases are signed with the
 * test's own RSA key: startWithTestKey swaps in a BillingManager holding its public key, and
 * without that swap the shipped key rejects them.
 */
package com.draneza.game.Emperor.sdk.billing;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.BillingService;
import com.draneza.game.Emperor.AppActivity;
import com.draneza.game.Emperor.GameHost;
import com.draneza.game.Emperor.sdk.PartnerElex;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.cocos2dx.lib.util.ShadowJavaLua;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /**
     * Shared by the tests and generated on first use.
     */
    private static KeyPair keys;
    private ActivityController<AppActivity> host;

    /** The test's own key pair, made once. */
    private static KeyPair keys() throws Exception {
        if (keys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keys = generator.generateKeyPair();
        }
        return keys;
    }

    /** A purchase as the store sends it: order n of "gem", payload "p"+n, token "t"+n, signed with the test's key. */
    private static String[] purchase(String order) throws Exception {
        // For example, purchase("1") has orderId "1", developerPayload "p1" and purchaseToken
        // "t1".
        String json = "{\"orderId\":\"" + order + "\",\"productId\":\"gem\",\"developerPayload\":\"p" + order
                + "\",\"purchaseToken\":\"t" + order + "\"}";
        // The signature is SHA1withRSA over the UTF-8 JSON, encoded in Base64, and the manager is
        // given the public key as Base64 X.509 bytes.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys().getPrivate());
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        return new String[] {json, Base64.getEncoder().encodeToString(signer.sign())};
    }

    /** Starts the game with a BillingManager holding the test's key in PartnerElex's place. */
    private void startWithTestKey() throws Exception {
        host = GameHost.start();
        Field field = PartnerElex.class.getDeclaredField("appBillingManager");
        field.setAccessible(true);
        ((BillingManager) field.get(null)).destroy();
        field.set(null, new BillingManager(host.get(), Base64.getEncoder().encodeToString(keys().getPublic().getEncoded())));
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the purchase screen the game started and hands its result to AppActivity, as Android would. */
    private void purchaseScreen() {
        shadowOf(getMainLooper()).idle();
        ShadowActivity game = shadowOf(host.get());
        // The game must have launched the purchase through an IntentSender with request code
        // 10311.
        assertEquals(10311, game.getLastIntentSenderRequest().requestCode);
        Activity screen = Robolectric.buildActivity(BillingService.PurchaseScreen.class, game.getNextStartedActivity()).create().get();
        // The screen's result code and intent are passed back under the same request code.
        game.callOnActivityResult(10311, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void payFailsUnpaidAfterARecreateAndWithTheShippedKey() throws Exception {
        GameHost.start().pause().stop().destroy();
        // The second instance is built without a reset, as a recreate in the same process would
        // be. With no purchase queued, the first pay fails with 1.
        host = Robolectric.buildActivity(AppActivity.class).setup(); // created again in the same process
        PartnerElex.pay("gem", "p1");
        purchaseScreen();
        assertEquals(1, GameHost.awaitLua("payFailed").args.get(0));
        String[] paid = purchase("1");
        BillingService.payNextPurchase(paid[0], paid[1]);
        PartnerElex.pay("gem", "p1");
        purchaseScreen();
        GameHost.drain();
        // The second failure, -1003, comes from the shipped key rejecting the test signature, and
        // nothing is notified or paid.
        assertEquals(-1003, GameHost.lua("payFailed").get(1).args.get(0));
        assertTrue(GameHost.lua("notifyPayedOrder").isEmpty() && GameHost.lua("paySuccess").isEmpty());
    }

    @Test
    public void verifiedPurchaseIsNotifiedThenPaidAndOwnedItemRequeried() throws Exception {
        startWithTestKey();
        String[] paid = purchase("1");
        BillingService.payNextPurchase(paid[0], paid[1]);
        PartnerElex.pay("gem", "p1");
        purchaseScreen();
        assertEquals(asList("gem", "1", "p1", paid[0]), GameHost.awaitLua("paySuccess").args);
        assertEquals(asList("gem", "1", "p1", paid[1], paid[0]), GameHost.lua("notifyPayedOrder").get(0).args);
        List<String> order = ShadowJavaLua.calls().stream().map(call -> call.method).collect(Collectors.toList());
        // Lua must be notified of the order before it is told of the payment.
        assertTrue(order.indexOf("notifyPayedOrder") < order.indexOf("paySuccess"));
        ShadowJavaLua.clear();
        PartnerElex.pay("gem", "p2");
        // Paying again for the owned, unconsumed product fails with 7 and brings a new notice for
        // order 1.
        assertEquals(7, GameHost.awaitLua("payFailed").args.get(0));
        assertEquals("1", GameHost.awaitLua("notifyPayedOrder").args.get(1));
    }

    @Test
    public void gameStartNotifiesEachOwnedVerifiedPurchaseOnce() throws Exception {
        startWithTestKey();
        String[] owned = purchase("1");
        BillingService.own(owned[0], owned[1]);
        // The second purchase has payload p2 but keeps p1's signature, so it fails verification.
        // Two gameStart calls still give one notice.
        BillingService.own(owned[0].replace("\"p1\"", "\"p2\""), owned[1]);
        PartnerElex.gameStart();
        PartnerElex.gameStart();
        assertEquals(asList("gem", "1", "p1", owned[1], owned[0]), GameHost.awaitLua("notifyPayedOrder").args);
        GameHost.drain();
        assertEquals(1, GameHost.lua("notifyPayedOrder").size());
    }

    @Test
    public void purchasesUpdatedBroadcastQueriesInventory() throws Exception {
        startWithTestKey();
        String[] owned = purchase("1");
        BillingService.own(owned[0], owned[1]);
        // The broadcast reaches the receiver registered at create.
        host.get().sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        assertEquals("1", GameHost.awaitLua("notifyPayedOrder").args.get(1));
    }

    @Test
    public void settleOrderConsumesOnlyNotifiedPurchases() throws Exception {
        startWithTestKey();
        String[] first = purchase("1");
        String[] second = purchase("2");
        BillingService.own(first[0], first[1]);
        BillingService.own(second[0], second[1]);
        PartnerElex.gameStart();
        GameHost.awaitLua("notifyPayedOrder");
        PartnerElex.settleOrder("g0", "unknown");
        // Order "unknown" was never notified, so only order 1 is consumed.
        PartnerElex.settleOrder("g1", "1");
        assertEquals(asList("gem", "1", "p1", first[0]), GameHost.awaitLua("settleOrderSuccess").args);
        BillingService.reset();
        PartnerElex.settleOrder("g2", "2");
        // After the store is reset, order 2 is no longer owned and settling it fails with 8.
        assertEquals(8, GameHost.awaitLua("settleOrderFailed").args.get(0));
        assertEquals(1, GameHost.lua("settleOrderSuccess").size());
    }

    @Test
    public void destroyUnbindsAfterTheRunningQueryAndDropsItsResult() throws Exception {
        startWithTestKey();
        String[] owned = purchase("1");
        BillingService.own(owned[0], owned[1]);
        PartnerElex.gameStart();
        // Only the first queued task runs, so the query is still going when the activity is
        // destroyed.
        shadowOf(getMainLooper()).runOneTask();
        host.pause().stop().destroy();
        List<?> unbound = shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections();
        // The loop waits up to 10 s of real time for the second unbind, which comes once the
        // running query ends.
        for (long end = System.currentTimeMillis() + 10000; unbound.size() < 2 && System.currentTimeMillis() < end; ) {
            shadowOf(getMainLooper()).idle();
        }
        GameHost.drain();
        assertEquals(2, unbound.size());
        // The finished query's result must be dropped.
        assertTrue(GameHost.lua("notifyPayedOrder").isEmpty());
    }

    @Test
    public void payWithoutPlayBillingFails() throws Exception {
        // No billing service is installed, so pay fails with -1006.
        GameHost.reset();
        Robolectric.buildActivity(AppActivity.class).setup();
        PartnerElex.pay("gem", "p1");
        assertEquals(-1006, GameHost.awaitLua("payFailed").args.get(0));
    }
}
