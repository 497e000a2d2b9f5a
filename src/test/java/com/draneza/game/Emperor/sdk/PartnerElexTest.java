/*
 * Tests PartnerElex's account, Facebook, chat and Adjust calls on a started AppActivity.
 * updateAccount stores an account, and retrieveAccount sends Lua an id (the advertising id, or a
 * pseudo id without one) plus the account JSON; the stored account must survive a restart.
 * Facebook screens are handled by taking the next started intent and feeding a result back to the
 * activity. Adjust calls are checked through the lists the fake Adjust records.
 */
package com.draneza.game.Emperor.sdk;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static com.draneza.game.Emperor.GameHost.awaitLua;
import static com.draneza.game.Emperor.GameHost.drain;
import static com.draneza.game.Emperor.GameHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.adjust.sdk.Adjust;
import com.draneza.game.Emperor.AppActivity;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ljoy.chatbot.sdk.ElvaChatActivity;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.cocos2dx.lib.util.ShadowJavaLua;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PartnerElexTest {

    /**
     * The facebook entry supplies fb_id "f1" and fb_name "Ann"; the gp entry does not appear in
     * the result.
     */
    private static final String BINDS = "[{\"open_platform\":\"gp\",\"open_id\":\"g\",\"open_name\":\"G\"},"
            + "{\"open_platform\":\"facebook\",\"open_id\":\"f1\",\"open_name\":\"Ann\"}]";

    /** retrieveAccount's arguments as "id game_account_id game_account_sign fb_id fb_name identifier_id". */
    private static String retrieve() throws Exception {
        ShadowJavaLua.clear();
        PartnerElex.retrieveAccount();
        List<Object> args = awaitLua("retrieveAccount").args;
        // An empty second argument means no account is stored, so the result is the id and a
        // space.
        if (args.get(1).equals("")) {
            return args.get(0) + " ";
        }
        JSONObject a = new JSONObject((String) args.get(1));
        return args.get(0) + " " + a.getString("game_account_id") + " " + a.getString("game_account_sign") + " "
                + a.getString("fb_id") + " " + a.getString("fb_name") + " " + a.optString("identifier_id", "-");
    }

    private static Intent screen(AppActivity app, Class<?> type) throws Exception {
        // The screen is started from queued work, so drain runs that work before the intent is
        // taken.
        drain();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void logIn(AppActivity app, String id, String name) throws Exception {
        Intent request = screen(app, FacebookActivity.class);
        ShadowJavaLua.clear();
        // Lua calls are cleared first so awaitLua returns this login's success. receiveResult
        // hands the screen's result to the activity as Android would.
        shadowOf(app).receiveResult(request, RESULT_OK, FacebookActivity.loggedIn(request, id, name));
        assertEquals(List.of(id, name, AccessToken.getCurrentAccessToken().getToken()),
                awaitLua("getFacebookAccountSuccess").args);
    }

    @Test
    public void accountGetsAdIdAndIsKeptForTheNextStart() throws Exception {
        start();
        PartnerElex.updateAccount("g1", "s1", BINDS);
        PartnerElex.updateAccount("g2", "s2", "[{\"open_platform\":\"facebook\",\"open_id\":\"f2\"}]");
        // Neither the bind without open_name nor the malformed "[" replaces the first account,
        // since retrieve still gives g1 s1 f1 Ann.
        PartnerElex.updateAccount("g3", "s3", "[");
        String first = retrieve();
        String adId = first.substring(0, first.indexOf(' '));
        // identifier_id must equal the advertising id, which must differ from the pseudo id.
        assertEquals(adId + " g1 s1 f1 Ann " + adId, first);
        assertFalse(adId.equals(PartnerElex.getUniquePsuedoID()));
        // start clears statics but not preferences, so the account comes back from storage.
        start();
        assertEquals(first, retrieve());
    }

    @Test
    public void withoutAdIdThePseudoIdAndOnlyAValidAccount() throws Exception {
        start();
        AdvertisingIdClient.setAvailable(false);
        String id = PartnerElex.getUniquePsuedoID();
        // UUID.fromString throws if the pseudo id is not a UUID.
        UUID.fromString(id);
        assertEquals(id + " ", retrieve());
        PartnerElex.updateAccount("g1", "s1", BINDS);
        PartnerElex.resetAccount("g2", "s2");
        awaitLua("logoutSuccess");
        // resetAccount leaves g2 s2 with empty Facebook fields and no identifier_id, which gives
        // "id g2 s2   -".
        assertEquals(id + " g2 s2   -", retrieve());
        assertEquals(id, PartnerElex.getUniquePsuedoID());
    }

    @Test
    public void bindFacebookLogsInOnlyWithoutALogin() throws Exception {
        AppActivity app = start().get();
        PartnerElex.bindFacebook();
        // A cancel with no data is reported as canceled, and a cancel carrying an error is
        // reported as failed with its message.
        shadowOf(app).receiveResult(screen(app, FacebookActivity.class), RESULT_CANCELED, null);
        awaitLua("getFacebookAccountCanceled");
        PartnerElex.bindFacebook();
        shadowOf(app).receiveResult(screen(app, FacebookActivity.class), RESULT_CANCELED, FacebookActivity.failed("no"));
        assertEquals(List.of("no"), awaitLua("getFacebookAccountFailed").args);
        PartnerElex.bindFacebook();
        logIn(app, "u1", "Ann");
        assertTrue(AccessToken.getCurrentAccessToken().getPermissions().contains("public_profile"));
        ShadowJavaLua.clear();
        PartnerElex.bindFacebook();
        assertEquals("u1", awaitLua("getFacebookAccountSuccess").args.get(0));
        // With a login already held, success is reported without starting a screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void switchFacebookRevokesLogsOutAndLogsInAgain() throws Exception {
        AppActivity app = start().get();
        PartnerElex.switchFacebook();
        logIn(app, "u1", "Ann");
        AccessToken old = AccessToken.getCurrentAccessToken();
        PartnerElex.switchFacebook();
        logIn(app, "u2", "Bob");
        // Switching clears the old token's permissions before the new login.
        assertTrue(old.getPermissions().isEmpty());
    }

    @Test
    public void chatOpensWithTheValuesAndTags() throws Exception {
        AppActivity app = start().get();
        PartnerElex.showElvaChatService("n", "u", "i", "p", "s", "1");
        PartnerElex.showElvaChatService2("n", "u", "i", "p", "s", "1", "vip|payer");
        // The second call's screen comes off first.
        Intent tagged = screen(app, ElvaChatActivity.class);
        Intent plain = screen(app, ElvaChatActivity.class);
        for (Intent chat : new Intent[] {plain, tagged}) {
            String values = "";
            // The six extras joined must read "nuips1" in both intents.
            for (String key : "npcName userName uid parseId serverId showConversationFlag".split(" ")) {
                values += chat.getStringExtra(key);
            }
            assertEquals("nuips1", values);
        }
        assertFalse(plain.hasExtra("config"));
        Map<?, ?> config = (Map<?, ?>) tagged.getSerializableExtra("config");
        // "vip|payer" is split on "|" into the list under elva-tags inside elva-custom-metadata.
        assertEquals(List.of("vip", "payer"), ((Map<?, ?>) config.get("elva-custom-metadata")).get("elva-tags"));
    }

    @Test
    public void adjustTracksByCategoryAndNothingForAMalformedParam() throws Exception {
        start();
        String kv = "{\"k\":\"v\"}";
        // In the revenue JSON, "currency" holds the amount and "currencyName" holds the code,
        // which gives "4.99 USD".
        PartnerElex.adjustTrackEvent("r", "revenue", "{\"currency\":\"4.99\",\"currencyName\":\"USD\"}");
        PartnerElex.adjustTrackEvent("c", "callback", kv);
        PartnerElex.adjustTrackEvent("p", "partner", kv);
        // The session category tracks no event and only sets session callback parameters.
        PartnerElex.adjustTrackEvent("s", "session", kv);
        PartnerElex.adjustTrackEvent("e", "", kv);
        for (String category : new String[] {"revenue", "callback", "partner", "session"}) {
            // For every category, the truncated JSON tracks nothing and sets no parameters.
            PartnerElex.adjustTrackEvent("x", category, "{\"k\":");
        }
        // Tracking runs from queued work, so drain lets it finish before the lists are read.
        drain();
        assertEquals("[AdjustEvent{token=r, revenue=4.99 USD, callback={}, partner={}},"
                + " AdjustEvent{token=c, revenue=null null, callback={k=v}, partner={}},"
                + " AdjustEvent{token=p, revenue=null null, callback={}, partner={k=v}},"
                + " AdjustEvent{token=e, revenue=null null, callback={}, partner={}}]", Adjust.trackedEvents.toString());
        assertEquals(Map.of("k", "v"), Adjust.sessionCallbackParameters);
    }
}
