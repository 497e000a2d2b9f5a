/*
 * Connects the Cocos2d-x Lua game to Android-side services: Facebook login, in-app billing through
 * BillingManager, Adjust event tracking, the ELva chat screen and the stored game account. Each
 * public entry point packs its arguments into a Bundle and posts a message to _handler, whose
 * handleMessage dispatches by message code to the matching private do* method, so the work runs on
 * the handler's thread instead of the caller's. Results go back to Lua through the lua* methods,
 * which queue a Runnable on the GL view's thread that pushes values and calls a named Lua
 * function. All state lives in static fields filled by initSdk, which must run before any path
 * that dereferences accountInfo or appActivity, while billing requests are dropped whenever the
 * billing manager is null.
 */
package com.draneza.game.Emperor.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.ljoy.chatbot.sdk.ELvaChatServiceSdk;
import com.draneza.game.Emperor.sdk.billing.BillingManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.util.JavaLua;
import org.json.JSONException;
import org.json.JSONObject;

public class PartnerElex {
    private static final String TAG = "#Emperor#PartnerElEX";
    private static final String FB_GRAPH_PATH = "me/permissions";
    private static final String FB_RES_SUCCESS = "success";
    /**
     * Latest activity given to initSdk; Facebook login and the advertising ID lookup use it.
     */
    private static Activity appActivity = null;
    private static BillingManager appBillingManager;
    /**
     * Created once in initSdk; the reset, update, Facebook profile and advertising ID paths
     * dereference it without a null check, so initSdk must come first.
     */
    private static AccountInfo accountInfo;
    /**
     * Created once with the login callback; onActivityResult hands it activity results so the
     * login callback can fire.
     */
    private static CallbackManager facebookCallbackManager = null;

    /**
     * Message codes sent by the public entry points and mapped in handleMessage to do* methods;
     * they only need to be distinct from one another.
     */
    private static final int CHAT_SERVICE = 30;
    private static final int PAY = 40;
    private static final int TRACK_EVENT = 41;
    private static final int GAME_START = 42;
    private static final int SETTLE_ORDER = 43;
    private static final int RETRIEVE_ACCOUNT = 50;
    private static final int BIND_FACEBOOK = 51;
    private static final int SWITCH_FACEBOOK = 52;
    private static final int UPDATE_ACCOUNT = 53;
    private static final int RESET_ACCOUNT = 54;

    /**
     * A Handler built with no Looper binds to the looper of the thread that first initialises this
     * class, so every do* method runs there, one message at a time in the order the messages were
     * sent.
     */
    public static Handler _handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CHAT_SERVICE:
                    doShowElvaChatService(msg.getData());
                    break;
                case PAY:
                    doPay(msg.getData());
                    break;
                case TRACK_EVENT:
                    doAdjustTrackEvent(msg.getData());
                    break;
                case GAME_START:
                    doGameStart();
                    break;
                case SETTLE_ORDER:
                    doSettleOrder(msg.getData());
                    break;
                case RETRIEVE_ACCOUNT:
                    doRetrieveAccount();
                    break;
                case BIND_FACEBOOK:
                    doBindFacebook();
                    break;
                case SWITCH_FACEBOOK:
                    doSwitchFacebook();
                    break;
                case UPDATE_ACCOUNT:
                    doUpdateAccount(msg.getData());
                    break;
                case RESET_ACCOUNT:
                    doResetAccount(msg.getData());
                    break;
                default:
                    // Codes not listed fall through to the base Handler behaviour.
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    public static String getLocalLanguage()
    {
        // Locale.toString joins language and country with an underscore, e.g. "en_US", or gives
        // just "en" when the default locale has no country.
        return Locale.getDefault().toString();
    }

    public static void bindFacebook()
    {
        // An empty message is enough because doBindFacebook reads no arguments.
        _handler.sendEmptyMessage(BIND_FACEBOOK);
    }

    /**
     * Both branches end in requestFacebookMeData: directly when a usable token already exists, or
     * through the onSuccess of the login callback registered in initSdk once the login dialog
     * completes.
     */
    private static void doBindFacebook() {
        if (isFacebookLogIn()) {
            Log.i(TAG, "authorize success, access token exists");
            requestFacebookMeData();
        }
        else {
            Log.i(TAG, "without access token, notify player to login");
            // An empty permission list is passed, and the login outcome arrives through
            // onActivityResult and facebookCallbackManager, not as a return value here.
            LoginManager.getInstance().logInWithPublishPermissions(appActivity, Collections.<String>emptyList());
        }
    }

    public static void switchFacebook()
    {
        _handler.sendEmptyMessage(SWITCH_FACEBOOK);
    }

    /**
     * Without a usable token this is the same as binding; with one, it first revokes the app's
     * permissions and then starts a fresh binding so the player can log in with another Facebook
     * account.
     */
    private static void doSwitchFacebook()
    {
        if (!isFacebookLogIn()) {
            doBindFacebook();
        } else {
            GraphRequest.Callback cb = new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse graphResponse) {
                    try {
                        // Logout and rebinding happen only when the response has no error and its
                        // "success" field is true; otherwise the callback returns without
                        // notifying Lua, and only a JSON parsing failure is reported.
                        if (graphResponse.getError() == null && graphResponse.getJSONObject().getBoolean(FB_RES_SUCCESS)) {
                            LoginManager.getInstance().logOut();
                            // LoginManager.logOut clears the current access token, so this call
                            // takes the login branch and shows the login dialog again.
                            doBindFacebook();
                        }
                    } catch (JSONException e) {
                        luaGetFacebookAccountFailed(e.getMessage());
                    }
                }
            };

            // A DELETE on me/permissions with the current token revokes the permissions granted to
            // the app.
            GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), FB_GRAPH_PATH, new Bundle(), HttpMethod.DELETE, cb);
            request.executeAsync();
        }
    }

    public static void resetAccount(String gameAccountId, String gameAccountIdSign) {
        Log.e(TAG, "in java resetAccount account id:"+gameAccountId);
        Message msg = new Message();
        msg.what = RESET_ACCOUNT;
        Bundle args = new Bundle();
        args.putString("game_account", gameAccountId);
        args.putString("game_account_sign", gameAccountIdSign);
        msg.setData(args);
        _handler.sendMessage(msg);
    }

    /**
     * Replaces the stored game account with the given id and signature, then immediately tells Lua
     * that the logout succeeded.
     */
    private static void doResetAccount(Bundle args) {
        String account = args.getString("game_account");
        String sign = args.getString("game_account_sign");
        accountInfo.resetGameAccount(account, sign);
        luaLogoutSuccess();
    }

    /**
     * The token is captured when the request is built and sent to Lua with the id and name. The
     * fields parameter limits the reply to id and name, which the callback reads as required keys.
     */
    private static void requestFacebookMeData() {
        final AccessToken token = AccessToken.getCurrentAccessToken();
        GraphRequest.GraphJSONObjectCallback callback = new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
                // A null object means the request failed; the Graph error message is forwarded
                // when present, otherwise the fixed text "empty response".
                if (jsonObject == null) {
                    luaGetFacebookAccountFailed(graphResponse != null && graphResponse.getError() != null
                            ? graphResponse.getError().getErrorMessage() : "empty response");
                    return;
                }
                try {
                    // getString throws JSONException when a key is missing, which is reported to
                    // Lua as a failure instead of a partial success.
                    String meId = jsonObject.getString("id");
                    String meName = jsonObject.getString("name");
                    Log.e(TAG, "##me id:"+meId + " name:"+meName);
                    // The profile is stored in accountInfo before Lua is notified.
                    accountInfo.setLastFacebook(meId, meName);
                    luaGetFacebookAccountSuccess(meId, meName, token.getToken());
                } catch (JSONException e) {
                    Log.e(TAG, "json get data err:"+e.getMessage());
                    luaGetFacebookAccountFailed(e.getMessage());
                }
            }
        };

        GraphRequest request = GraphRequest.newMeRequest(token, callback);
        Bundle args = new Bundle();
        args.putString("fields", "id,name");
        request.setParameters(args);
        request.executeAsync();
    }

    public static void updateAccount(String gameAccountId, String gameAccountSign, String bindList) {
        Log.e(TAG, "updateAccount account:"+gameAccountId + " bind:" + bindList);
        Message msg = new Message();
        msg.what = UPDATE_ACCOUNT;
        Bundle args = new Bundle();
        args.putString("game_account", gameAccountId);
        args.putString("game_account_sign", gameAccountSign);
        args.putString("bind_list", bindList);
        msg.setData(args);
        _handler.sendMessage(msg);
    }

    /**
     * Hands the account id, signature and bind-list string to accountInfo; Lua gets no callback
     * for this step.
     */
    private static void doUpdateAccount(Bundle args) {
        String account = args.getString("game_account");
        String sign = args.getString("game_account_sign");
        String bindList = args.getString("bind_list");
        Log.e(TAG, "doUpdateAccount account:"+account + " bind:" + bindList);
        accountInfo.update(account, sign, bindList);
    }

    public static void retrieveAccount() {
        _handler.sendEmptyMessage(RETRIEVE_ACCOUNT);
    }

    private static void doRetrieveAccount() {
        getAAID();
    }

    /**
     * Asks AdvertisingIDUtil for the advertising ID and always answers Lua through
     * luaRetrieveAccount. On success, the ID becomes the stored identifier and is sent with the
     * encoded account. On failure, the pseudo device ID is sent instead, and the encoded account
     * goes out only when accountInfo.isValid, otherwise an empty string.
     */
    private static void getAAID() {
        AdvertisingIDUtil util = new AdvertisingIDUtil() {
            @Override
            public void onRetrievedID(String advertisingId, boolean limitAdTrackingEnabled) {
                accountInfo.setIdentifierId(advertisingId);
                luaRetrieveAccount(advertisingId, accountInfo.encode());
            }

            @Override
            public void onFailedToRetrieveID() {
                Log.d(TAG, "get advertising id failed");
                if (accountInfo.isValid()) {
                    luaRetrieveAccount(getUniquePsuedoID(), accountInfo.encode());
                } else {
                    luaRetrieveAccount(getUniquePsuedoID(), "");
                }
            }
        };

        util.getID(appActivity);
    }

    /**
     * Builds a deterministic ID from the literal prefix followed by six digits, each being a build
     * property's length mod 10. For example, a BRAND of length 13 contributes the digit 3. The
     * string's hashCode becomes the UUID's high bits and the serial's hashCode its low bits, so
     * devices with equal property lengths and equal serials get the same ID.
     */
    public static String getUniquePsuedoID() {
        // Pseudo device id built from the lengths of the build properties
        String szDevIDShort = "35" +
                (Build.BOARD.length() % 10)+ (Build.BRAND.length() % 10) +
                (Build.DEVICE.length() % 10) +
                (Build.MANUFACTURER.length() % 10) +
                (Build.MODEL.length() % 10) +
                (Build.PRODUCT.length() % 10);

        // Use the build serial when it can be read
        String serial = null;
        // Build.SERIAL is read by reflection; any exception, including a null value reaching
        // toString, falls back to the literal "serial".
        try {
            serial =  Build.class.getField("SERIAL").get(null).toString();
            // On success this returns at once, so the return below is reached only on the fallback
            // path.
            return new UUID(szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception e) {
            serial = "serial"; // fallback
        }

        return new UUID(szDevIDShort.hashCode(), serial.hashCode()).toString();
    }

    public static void showElvaChatService(String npcName, String userName, String uid, String parseId, String serverId, String showConversationFlag) {
        Message msg = new Message();
        msg.what = CHAT_SERVICE;
        Bundle bundle = new Bundle();
        bundle.putString("npcName", npcName);
        bundle.putString("userName", userName);
        bundle.putString("uid", uid);
        bundle.putString("parseId", parseId);
        bundle.putString("serverId", serverId);
        bundle.putString("showConversationFlag", showConversationFlag);
        msg.setData(bundle);
        _handler.sendMessage(msg);
    }

    /**
     * Same as showElvaChatService but also sets the "extra" key; doShowElvaChatService branches on
     * that key being present, not on its value.
     */
    public static void showElvaChatService2(String npcName, String userName, String uid, String parseId, String serverId, String showConversationFlag, String extraData) {
        Message msg = new Message();
        msg.what = CHAT_SERVICE;
        Bundle bundle = new Bundle();
        bundle.putString("npcName", npcName);
        bundle.putString("userName", userName);
        bundle.putString("uid", uid);
        bundle.putString("parseId", parseId);
        bundle.putString("serverId", serverId);
        bundle.putString("showConversationFlag", showConversationFlag);
        bundle.putString("extra", extraData);
        msg.setData(bundle);
        _handler.sendMessage(msg);
    }

    private static void doShowElvaChatService(Bundle bundle) {
        String npcName = bundle.getString("npcName");
        String userName = bundle.getString("userName");
        String uid = bundle.getString("uid");
        String parseId = bundle.getString("parseId");
        String serverId = bundle.getString("serverId");
        String showConversationFlag = bundle.getString("showConversationFlag");
        if (bundle.containsKey("extra")) {
            HashMap<String, Object> customDataMap = new HashMap<String, Object>();
            String ex = bundle.getString("extra");
            ArrayList<String> tags = new ArrayList<>();
            // split takes a regex, so the pipe is escaped. For example, "vip|en" yields ["vip",
            // "en"], "a||b" keeps an empty middle tag, and trailing empty tags are dropped.
            for (String tag : ex.split("\\|")) {
                tags.add(tag);
            }
            customDataMap.put("elva-tags", tags);
            HashMap<String, Object> tmpMap = new HashMap<String, Object>();
            // The chat SDK receives the tags nested as elva-custom-metadata → elva-tags → list.
            tmpMap.put("elva-custom-metadata", customDataMap);
            ELvaChatServiceSdk.showElvaChatService(npcName, userName, uid, parseId, serverId, showConversationFlag, tmpMap);
        } else {
            ELvaChatServiceSdk.showElvaChatService(npcName, userName, uid, parseId, serverId, showConversationFlag);
        }
    }

    public static void pay(String productId, String payload) {
        Message msg = new Message();
        msg.what = PAY;
        Bundle args = new Bundle();
        args.putString("productId", productId);
        args.putString("payload", payload);
        msg.setData(args);
        _handler.sendMessage(msg);
    }

    /**
     * Purchase requests are dropped silently while there is no billing manager, that is, before
     * initSdk or after onDestroy.
     */
    private static void doPay(Bundle args) {
        if (appBillingManager != null) {
            String productId = args.getString("productId");
            String payload = args.getString("payload");
            appBillingManager.initiatePurchaseFlow(productId, payload);
        }
    }

    /**
     * The game order id comes first in the arguments and is stored under "gameOrder"; the second
     * argument goes under "googleOrder".
     */
    public static void settleOrder(String gameOrderId, String googleOrderId) {
        Message msg = new Message();
        msg.what = SETTLE_ORDER;
        Bundle args = new Bundle();
        args.putString("googleOrder", googleOrderId);
        args.putString("gameOrder", gameOrderId);
        msg.setData(args);
        _handler.sendMessage(msg);
    }

    private static void doSettleOrder(Bundle args) {
        if (appBillingManager != null) {
            String gameOrderId = args.getString("gameOrder");
            String googleOrderId = args.getString("googleOrder");
            Log.i(TAG, "settle order game:"+gameOrderId +" google:"+googleOrderId);
            // Only the store order id reaches the billing manager; the game order id is used only
            // in the log line.
            appBillingManager.settleOrder(googleOrderId);
        }
    }

    public static void gameStart() {
        _handler.sendEmptyMessage(GAME_START);
    }

    /**
     * Starts an asynchronous inventory query when billing is available, and does nothing
     * otherwise.
     */
    private static void doGameStart() {
        if (appBillingManager != null) {
            appBillingManager.queryInventoryAsync();
        }
    }

    public static void adjustTrackEvent(String token, String category, String param) {
        Message msg = new Message();
        msg.what = TRACK_EVENT;
        Bundle args = new Bundle();
        args.putString("token", token);
        args.putString("category", category);
        args.putString("param", param);
        msg.setData(args);
        _handler.sendMessage(msg);
    }

    /**
     * The category picks the Adjust call. param is read only for the four named categories,
     * "session" ignores the token, and any other category tracks a plain event with just the
     * token.
     */
    private static void doAdjustTrackEvent(Bundle args) {
        String token = args.getString("token");
        String category = args.getString("category");
        switch (category) {
            case "revenue": {
                String param = args.getString("param");
                adjustRevenueTrack(token, param);
                break;
            }
            case "callback": {
                String param = args.getString("param");
                adjustCallbackEventTrack(token, param);
                break;
            }
            case "partner": {
                String param = args.getString("param");
                adjustPartnerEventTrack(token, param);
                break;
            }
            case "session": {
                String param = args.getString("param");
                adjustAddSessionParam(param);
                break;
            }
            default: {
                adjustEventTrack(token);
                break;
            }
        }
    }

    private static void adjustEventTrack(String token) {
        Log.d(TAG, "revenue track token:"+token);
        AdjustEvent event = new AdjustEvent(token);
        Adjust.trackEvent(event);
    }

    /**
     * param must be a JSON object with currencyName and currency. For example,
     * {"currency":"4.99","currencyName":"USD"} becomes setRevenue(4.99, "USD"). Malformed JSON or
     * a missing key is logged and nothing is tracked.
     */
    private static void adjustRevenueTrack(String token, String param) {
        Log.d(TAG, "revenue track token:"+token +" param:"+param);
        try {
            JSONObject paramObj = new JSONObject(param);
            AdjustEvent event = new AdjustEvent(token);
            String currencyName = paramObj.getString("currencyName");
            Double currency = Double.valueOf(paramObj.getString("currency"));
            event.setRevenue(currency, currencyName);
            Adjust.trackEvent(event);
        } catch (JSONException e) {
            Log.e(TAG, "revenue track err:"+e.getMessage());
        }
    }

    /**
     * Every key of the JSON object becomes a callback parameter, with values read through
     * getString. The event is tracked only after all parameters are added, so a parse error tracks
     * nothing.
     */
    private static void adjustCallbackEventTrack(String token, String param) {
        Log.d(TAG, "callback track token:"+token +" param:"+param);
        try {
            JSONObject paramObj = new JSONObject(param);
            AdjustEvent event = new AdjustEvent(token);
            Iterator<String> it = paramObj.keys();
            while (it.hasNext()) {
                String key = it.next();
                String value = paramObj.getString(key);
                event.addCallbackParameter(key, value);
            }
            Adjust.trackEvent(event);
        } catch (JSONException e) {
            Log.e(TAG, "callback track err:"+e.getMessage());
        }
    }

    /**
     * Same pattern as the callback variant, but the pairs are attached as partner parameters.
     */
    private static void adjustPartnerEventTrack(String token, String param) {
        Log.d(TAG, "partner track token:"+token +" param:"+param);
        try {
            JSONObject paramObj = new JSONObject(param);
            AdjustEvent event = new AdjustEvent(token);
            Iterator<String> it = paramObj.keys();
            while (it.hasNext()) {
                String key = it.next();
                String value = paramObj.getString(key);
                event.addPartnerParameter(key, value);
            }
            Adjust.trackEvent(event);
        } catch (JSONException e) {
            Log.e(TAG, "callback track err:"+e.getMessage());
        }
    }

    /**
     * The pairs go to Adjust as session callback parameters, set through Adjust itself rather than
     * on a single event, and no event is tracked here.
     */
    private static void adjustAddSessionParam(String param){
        Log.d(TAG, "add session param:"+param);
        try {
            JSONObject paramObj = new JSONObject(param);
            Iterator<String> it = paramObj.keys();
            while (it.hasNext()) {
                String key = it.next();
                String value = paramObj.getString(key);
                Adjust.addSessionCallbackParameter(key, value);
            }
        } catch (JSONException e) {
            Log.e(TAG, "add session param err:"+e.getMessage());
        }
    }

    /**
     * Safe to call more than once. The Facebook callback and account info are created only on the
     * first call and keep the first activity. The billing manager is created again for a new
     * activity once onDestroy has let go of the old one. The chat SDK is initialised on every call.
     */
    public static void initSdk(Activity activity) {
        // appActivity follows the latest activity, so login and the advertising ID lookup use it
        // even when accountInfo was built with an earlier one.
        if (appActivity != activity) {
            appActivity = activity;
        }

        ELvaChatServiceSdk.init(appActivity, "YOUR_ELVA_APP_KEY", "YOUR_ELVA_DOMAIN",
                "YOUR_ELVA_APP_ID");

        if (facebookCallbackManager == null) {
            facebookCallbackManager = CallbackManager.Factory.create();
            // Registered once, this callback serves every login started by doBindFacebook; success
            // feeds requestFacebookMeData, while cancel and error go straight to Lua.
            LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    Log.i(TAG, "login success, get new access token");
                    // fetch the profile of the logged-in user
                    requestFacebookMeData();
                }

                @Override
                public void onCancel() {
                    Log.i(TAG, "login be canceled");
                    luaGetFacebookAccountCancel();
                }

                @Override
                public void onError(FacebookException e) {
                    Log.e(TAG, "fb login occur an error:"+e.getMessage());
                    luaGetFacebookAccountFailed(e.getMessage());
                }
            });
        }

        if (appBillingManager == null) {
            appBillingManager =  new BillingManager(appActivity, "");
        }

        if (accountInfo == null) {
            accountInfo = new AccountInfo(appActivity);
            // init runs right after construction, before any handler message can read the account.
            accountInfo.init();
        }
    }

    /**
     * Only billing is torn down; after this, pay, settleOrder and gameStart are ignored until
     * initSdk creates a new manager. The Facebook callback and account info are kept.
     */
    public static void onDestroy() {
        if (appBillingManager != null) {
            appBillingManager.destroy();
            appBillingManager = null;
        }
    }

    /**
     * The result goes to billing first and then to Facebook, and the first one that claims it ends
     * the chain. false means neither handled it, so the caller can process the result itself.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        if (appBillingManager != null) {
            handled = appBillingManager.onActivityResult(requestCode, resultCode, data);
            if (handled) {
                return handled;
            }
        }

        // check with facebook
        if (facebookCallbackManager != null) {
            handled = facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
            if (handled) {
                return handled;
            }
        }

        return false;
    }

    public static void luaRetrieveAccount(final String identifierId, final String account) {
        // Each lua* method runs on the GL thread, where values are pushed in Lua parameter order
        // and the count passed to call must equal the number of pushes.
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                JavaLua.pushString(identifierId);
                JavaLua.pushString(account);
                JavaLua.call("retrieveAccount", 2);
            }
        });
    }

    /**
     * fbToken is the token captured when the profile request was built.
     */
    public static void luaGetFacebookAccountSuccess(final String fbId, final String fbName, final String fbToken) {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                JavaLua.pushString(fbId);
                JavaLua.pushString(fbName);
                JavaLua.pushString(fbToken);
                JavaLua.call("getFacebookAccountSuccess", 3);
            }
        });
    }

    public static void luaGetFacebookAccountFailed(final String err) {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                JavaLua.pushString(err);
                JavaLua.call("getFacebookAccountFailed", 1);
            }
        });
    }

    public static void luaGetFacebookAccountCancel() {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                // Called with zero arguments, since a cancelled login carries no data.
                JavaLua.call("getFacebookAccountCanceled", 0);
            }
        });
    }

    public static void luaLogoutSuccess() {
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                // Sent right after the account reset, with no arguments.
                JavaLua.call("logoutSuccess", 0);
            }
        });
    }

    /**
     * Five values are pushed in this order: product id, order id, payload, order signature and
     * order info.
     */
    public static void luaNotifyPayedOrder(final String productId, final String orderId, final String payload, final String orderSign, final String orderInfo) {
        Log.d(TAG, "notify payed order:"+orderId +" payload:"+payload + " pro:"+productId);
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                JavaLua.pushString(productId);
                JavaLua.pushString(orderId);
                JavaLua.pushString(payload);
                JavaLua.pushString(orderSign);
                JavaLua.pushString(orderInfo);
                JavaLua.call("notifyPayedOrder", 5);
            }
        });
    }

    public static void luaPaySuccess(final String productId, final String orderId, final String payload, final String orderInfo) {
        Log.d(TAG, "notify user pay success order:"+orderId+" payload:"+payload + " order:"+orderId);
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                JavaLua.pushString(productId);
                JavaLua.pushString(orderId);
                JavaLua.pushString(payload);
                JavaLua.pushString(orderInfo);
                JavaLua.call("paySuccess", 4);
            }
        });
    }

    /**
     * The response code is pushed as an integer before the message, so Lua receives (code,
     * message).
     */
    public static void luaPayFailed(final int response, final String message) {
        Log.d(TAG, "notify user pay failed message:"+message + " code:"+response);
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                JavaLua.pushInteger(response);
                JavaLua.pushString(message);
                JavaLua.call("payFailed", 2);
            }
        });
    }

    public static void luaSettleOrderSuccess(final String productId, final String orderId, final String payload, final String orderInfo) {
        Log.d(TAG, "settle order success order:"+orderId+" payload:"+payload);
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                JavaLua.pushString(productId);
                JavaLua.pushString(orderId);
                JavaLua.pushString(payload);
                JavaLua.pushString(orderInfo);
                JavaLua.call("settleOrderSuccess", 4);
            }
        });
    }

    /**
     * Mirrors luaPayFailed: an integer code and then the message, but delivered to
     * settleOrderFailed.
     */
    public static void luaSettleOrderFailed(final int response, final String message) {
        Log.d(TAG, "settle order failed message:"+message + " code:"+response);
        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
            @Override
            public void run() {
                JavaLua.pushInteger(response);
                JavaLua.pushString(message);
                JavaLua.call("settleOrderFailed", 2);
            }
        });
    }

    /**
     * A token counts only when it exists, has not expired and carries at least one granted
     * permission; for example, an expired token gives false, and binding then opens the login
     * dialog.
     */
    private static boolean isFacebookLogIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && !accessToken.isExpired() && !accessToken.getPermissions().isEmpty();
    }
}
