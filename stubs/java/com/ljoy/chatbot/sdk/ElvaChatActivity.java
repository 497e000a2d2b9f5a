/*
 * Stand-in for the Elva customer chat SDK's chat screen; the chat service is not rebuilt.
 */
package com.ljoy.chatbot.sdk;

import android.app.Activity;

public class ElvaChatActivity extends Activity {
}
