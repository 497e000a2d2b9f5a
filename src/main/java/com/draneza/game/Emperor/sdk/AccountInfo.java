/*
 * Holds the player's game account id and sign, a Facebook binding and an identifier id, and stores
 * them as Base64-encoded JSON under one key in the Activity's private preferences. The constructor
 * starts every field at "" except identifierId, which stays null. init loads saved values over
 * those defaults. setIdentifierId, update and resetGameAccount each change fields and then write
 * everything back through save. encode gives the same JSON without Base64, and the last-Facebook
 * pair lives only in memory.
 */
package com.draneza.game.Emperor.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfo {
    private final static String TAG = "#Emperor#AccountInfo";

    private final static String GAME_ACCOUNT_ID = "game_account_id";
    private final static String GAME_ACCOUNT_SIGN = "game_account_sign";
    private final static String FACEBOOK_OPEN_ID = "fb_id";
    private final static String FACEBOOK_OPEN_NAME = "fb_name";
    private final static String IDENTIFIER_ID = "identifier_id";

    /**
     * getPreferences keeps this key in a preference file private to this Activity class.
     */
    private final static String PREFER_KEY_GP_ACCOUNT = "emperor_gp_account";

    private final Activity appActivity;
    private String identifierId;
    private String facebookOpenId;
    private String facebookOpenName;
    private String gameAccountId;
    private String gameAccountSign;
    /**
     * Set only by setLastFacebook; neither save nor encode includes these two fields.
     */
    private String lastFacebookOpenId;
    private String lastFacebookOpenName;

    /**
     * identifierId is not initialised here, so it is null until init or setIdentifierId sets it;
     * isValid treats null the same as "".
     */
    public AccountInfo(Activity app) {
        appActivity = app;
        facebookOpenId = "";
        facebookOpenName = "";
        gameAccountId = "";
        gameAccountSign = "";
        lastFacebookOpenId = "";
        lastFacebookOpenName = "";
    }

    /**
     * 设置标识id
     * @param identifierId 标识id
     */
    public void setIdentifierId(String identifierId) {
        this.identifierId = identifierId;
        save();
    }

    /**
     * Each saved field overwrites its default only when present and not JSON null. Facebook
     * id/name and game id/sign load only as pairs. A Base64 or JSON failure is logged and leaves
     * the constructor values for fields not yet read.
     */
    public void init() {
        SharedPreferences pref = appActivity.getPreferences(Context.MODE_PRIVATE);
        String savedAccountInfo = pref.getString(PREFER_KEY_GP_ACCOUNT, null);
        if (savedAccountInfo != null) {
            try {
                byte[] content = Base64.decode(savedAccountInfo.getBytes("UTF-8"), Base64.DEFAULT);
                String jsonStrContent = new String(content, "UTF-8");
                JSONObject jsonObj = new JSONObject(jsonStrContent);

                if (isValid(jsonObj, IDENTIFIER_ID)) {
                    identifierId = jsonObj.getString(IDENTIFIER_ID);
                }
                if (isValid(jsonObj, FACEBOOK_OPEN_ID) && isValid(jsonObj, FACEBOOK_OPEN_NAME)) {
                    facebookOpenId = jsonObj.getString(FACEBOOK_OPEN_ID);
                    facebookOpenName = jsonObj.getString(FACEBOOK_OPEN_NAME);
                }
                if (isValid(jsonObj, GAME_ACCOUNT_ID)  && isValid(jsonObj, GAME_ACCOUNT_SIGN)) {
                    gameAccountId = jsonObj.getString(GAME_ACCOUNT_ID);
                    gameAccountSign = jsonObj.getString(GAME_ACCOUNT_SIGN);
                }
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "init err:" + e.getMessage());
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "init encoding err:" + e.getMessage());
            } catch (JSONException e) {
                Log.e(TAG, "init json err:" + e.getMessage());
            }
        }
    }


    public boolean isValid() {
        // True with a non-empty game id and sign, or a non-empty identifier; e.g. id "123", sign
        // "" and identifier null gives false.
        return (!TextUtils.isEmpty(gameAccountId) && !TextUtils.isEmpty(gameAccountSign)) || !TextUtils.isEmpty(identifierId);
    }

    public void update(String gameAccountId, String gameAccountSign, String bindJsonEncoded) {
        try {
            // Every entry is read before any field changes, so a malformed array leaves the account
            // untouched.
            JSONArray bindJsonArr = new JSONArray(bindJsonEncoded);

            String fbOpenName = "";
            String fbOpenId = "";

            int bindSize = bindJsonArr.length();
            // If several entries have open_platform "facebook", the last one wins; with none, the
            // Facebook fields become "", which removes an earlier binding.
            for (int i = 0; i < bindSize; i++) {
                JSONObject bindJsonObj = bindJsonArr.getJSONObject(i);
                String openPlatform = bindJsonObj.getString("open_platform");
                if (openPlatform.equals("facebook")) {
                    fbOpenId = bindJsonObj.getString("open_id");
                    fbOpenName = bindJsonObj.getString("open_name");
                }
            }

            this.gameAccountId = gameAccountId;
            this.gameAccountSign = gameAccountSign;
            facebookOpenId = fbOpenId;
            facebookOpenName = fbOpenName;
            save();
        } catch (JSONException e) {
            Log.e(TAG, "update account info err:" + e.getMessage());
        }
    }

    /**
     * Clears the Facebook binding along with replacing the game credentials, then saves.
     */
    public void resetGameAccount(String gameAccountId, String gameAccountSign) {
        this.gameAccountId = gameAccountId;
        this.gameAccountSign = gameAccountSign;
        this.facebookOpenId = "";
        this.facebookOpenName = "";
        save();
    }

    public void setLastFacebook(String fbId, String fbName) {
        this.lastFacebookOpenId = fbId;
        this.lastFacebookOpenName = fbName;
    }

    /**
     * Returns "" if building the JSON fails; org.json drops a key whose value is null, so a null
     * identifierId is left out.
     */
    public String encode() {
        String s = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(FACEBOOK_OPEN_ID, facebookOpenId);
            jsonObject.put(FACEBOOK_OPEN_NAME, facebookOpenName);
            jsonObject.put(GAME_ACCOUNT_ID, gameAccountId);
            jsonObject.put(GAME_ACCOUNT_SIGN, gameAccountSign);
            jsonObject.put(IDENTIFIER_ID, identifierId);

            s = jsonObject.toString();
        } catch (JSONException e) {
            Log.e(TAG, "encode account info err:" + e.getMessage());
        }
        return s;
    }


    /**
     * Writes all five persisted fields at once; commit writes synchronously before returning.
     */
    private void save() {
        try {
            SharedPreferences sharedPref = appActivity.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put(GAME_ACCOUNT_ID, gameAccountId);
            jsonObject.put(GAME_ACCOUNT_SIGN, gameAccountSign);
            jsonObject.put(FACEBOOK_OPEN_ID, facebookOpenId);
            jsonObject.put(FACEBOOK_OPEN_NAME, facebookOpenName);
            jsonObject.put(IDENTIFIER_ID, identifierId);

            // Base64.DEFAULT may insert line breaks, and init decodes with the same flag, which
            // accepts them.
            String accountInfoEncoded = Base64.encodeToString(jsonObject.toString().getBytes("UTF-8"), Base64.DEFAULT);
            editor.putString(PREFER_KEY_GP_ACCOUNT, accountInfoEncoded);
            editor.commit();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "save err:" + e.getMessage());
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "save encoding err:" + e.getMessage());
        } catch (JSONException e) {
            Log.e(TAG, "save json err:" + e.getMessage());
        }
    }


    /**
     * Treats a missing key and an explicit JSON null alike as absent.
     */
    private boolean isValid(JSONObject jsonObject, String key) {
        return jsonObject.has(key) && !jsonObject.isNull(key);
    }

}
