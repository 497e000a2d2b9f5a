/*
 * Checks AppActivity's start and stop under Robolectric. Starting it must give the speech
 * recognizer its "iat" domain, bind one billing service, register for purchase-update broadcasts
 * and read back a saved account. Destroying it must unbind that service. A clock check must run at
 * once and then every 3000 ms of looper time until destroy. The static flavor and language helpers
 * are checked on their own, without an activity.
 */
package com.draneza.game.Emperor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.draneza.game.Emperor.sdk.PartnerAdapter;
import com.draneza.game.Emperor.sdk.PartnerElex;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.iflytek.cloud.SpeechRecognizer;

import java.time.Duration;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void createReadiesVoiceAndPartnersAndDestroyReleasesBilling() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String saved = "{\"game_account_id\":\"g1\",\"game_account_sign\":\"s1\"}";
        // The account JSON is stored Base64-encoded under "emperor_gp_account" in the
        // "AppActivity" preferences before start, so getting "g1" back from retrieveAccount shows
        // it was read from storage.
        app.getSharedPreferences("AppActivity", Activity.MODE_PRIVATE).edit()
                .putString("emperor_gp_account", Base64.encodeToString(saved.getBytes(), Base64.DEFAULT)).commit();
        ActivityController<AppActivity> game = GameHost.start();
        VoiceManager.start();
        // Running the main looper lets the work posted by VoiceManager.start finish before the
        // recognizer's parameters are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("iat", SpeechRecognizer.getRecognizer().getParameter("domain"));
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("com.android.vending.billing.PURCHASES_UPDATED")));
        // With no advertising id available, retrieveAccount must still report the stored account.
        AdvertisingIdClient.setAvailable(false);
        PartnerElex.retrieveAccount();
        assertEquals("g1", new JSONObject((String) GameHost.awaitLua("retrieveAccount").args.get(1)).get("game_account_id"));

        // PartnerAdapter does not claim a result with request code 1.
        assertFalse(PartnerAdapter.onActivityResult(1, Activity.RESULT_OK, new Intent()));
        game.pause().stop().destroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void checkTimeRunsAtOnceThenEvery3000msUntilDestroy() throws InterruptedException {
        // The bounds are taken in nanoTime milliseconds, so the recorded check time must use the
        // same clock.
        long before = System.nanoTime() / 1000 / 1000;
        ActivityController<AppActivity> game = GameHost.start();
        long first = Cocos2dxHelper.getLastCheckTime();
        assertTrue(first >= before && first <= System.nanoTime() / 1000 / 1000);
        // The real 2 ms sleep makes a later check's nanoTime strictly greater than first, since
        // idleFor moves only Robolectric's clock.
        Thread.sleep(2);
        // After 2999 ms of looper time the check has not repeated; one more millisecond fires it,
        // so the period is exactly 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertEquals(first, Cocos2dxHelper.getLastCheckTime());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(Cocos2dxHelper.getLastCheckTime() > first);
        game.pause().stop().destroy();
        long last = Cocos2dxHelper.getLastCheckTime();
        Thread.sleep(2);
        // A full period after destroy brings no new check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(last, Cocos2dxHelper.getLastCheckTime());
    }

    @Test
    public void flavorAndLanguage() {
        Locale.setDefault(Locale.CHINA);
        assertEquals("ElexGP", AppActivity.ProductFlavor("x"));
        assertEquals("zh_CN", AppActivity.GetLocalLanguage("x"));
        AppActivity.SetLocalLanguage("en");
        // The reported language follows the default locale; SetLocalLanguage("en") does not change
        // it.
        assertEquals("zh_CN", AppActivity.GetLocalLanguage("x"));
    }
}
