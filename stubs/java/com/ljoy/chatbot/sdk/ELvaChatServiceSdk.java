/*
 * Stand-in for the Elva customer chat SDK; the chat service is not rebuilt. Showing the chat
 * opens its chat screen (ElvaChatActivity) with an Intent carrying the values and the custom map.
 */
package com.ljoy.chatbot.sdk;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;

public class ELvaChatServiceSdk {

    private static Activity sActivity;

    /**
     * This stub keeps only the activity and ignores appKey, domain and appId, which the Elva SDK
     * needs to reach its chat service.
     */
    public static void init(Activity activity, String appKey, String domain, String appId) {
        sActivity = activity;
    }

    public static void showElvaChatService(String npcName, String userName, String uid, String parseId,
                                           String serverId, String showConversationFlag) {
        sActivity.startActivity(chatIntent(npcName, userName, uid, parseId, serverId, showConversationFlag));
    }

    public static void showElvaChatService(String npcName, String userName, String uid, String parseId,
                                           String serverId, String showConversationFlag, HashMap<String, Object> config) {
        Intent intent = chatIntent(npcName, userName, uid, parseId, serverId, showConversationFlag);
        intent.putExtra("config", config);
        sActivity.startActivity(intent);
    }

    private static Intent chatIntent(String npcName, String userName, String uid, String parseId,
                                     String serverId, String showConversationFlag) {
        Intent intent = new Intent(sActivity, ElvaChatActivity.class);
        intent.putExtra("npcName", npcName);
        intent.putExtra("userName", userName);
        intent.putExtra("uid", uid);
        intent.putExtra("parseId", parseId);
        intent.putExtra("serverId", serverId);
        intent.putExtra("showConversationFlag", showConversationFlag);
        return intent;
    }
}
