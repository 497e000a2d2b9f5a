/*
 * Handles release updates, text sharing and version checks for the game on Android. onNewRelease
 * creates the one static Updater on first use and runs its process step on the UI thread. When the
 * updater reports cancel or finish, the callback dismisses it, clears the field and queues the Lua
 * function "endGame" on the GL thread; AppActivity's onDestroy also dismisses and clears it.
 * CheckVersion fetches a URL on a worker thread and hands the response to Lua's
 * "setAndroidVersion" on the GL thread.
 */
package com.draneza.game.Emperor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.ShareCompat;
import android.util.Log;

import cn.telmeren.game.libElixir.interf.IUpdateResult;
import cn.telmeren.game.libElixir.update.Updater;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.util.JavaLua;

public class ApkUpdater
{
    /**
     * Shared by every method here; it is null until the first onNewRelease and again after each
     * dismiss, so a later release builds a fresh Updater.
     */
    private static Updater _UPDATER;

    public static void onDestroy(Context context) {
        if (_UPDATER != null) {
            _UPDATER.dismiss(context);
            _UPDATER = null;
        }
    }

    public static void onNewRelease(final String releaseInfo)
    {
        if (_UPDATER == null) {
            _UPDATER = new Updater(new UpdateResultCallback());
        }

        Runnable updater = new Runnable() {
            public void run() {
                // A queued finishGame or onDestroy may have let the updater go since this was posted.
                if (_UPDATER != null) {
                    _UPDATER.process(Cocos2dxHelper.getActivity(), releaseInfo);
                }
            }
        };
        Cocos2dxHelper.getActivity().runOnUiThread(updater);
    }

    /**
     * Cancel and finish end the same way: finishGame runs on the UI thread, dismisses the updater
     * and asks Lua to end the game.
     */
    private static class UpdateResultCallback implements IUpdateResult
    {
        public void onCancel()
        {
            Runnable updater = new Runnable() {
                public void run() {
                    finishGame();
                }
            };
            Cocos2dxHelper.getActivity().runOnUiThread(updater);
        }

        public void onFinish()
        {
            Runnable updater = new Runnable() {
                public void run() {
                    finishGame();
                }
            };
            Cocos2dxHelper.getActivity().runOnUiThread(updater);
        }

        private void finishGame()
        {
            Activity activity = Cocos2dxHelper.getActivity();
            if (_UPDATER != null) {
                _UPDATER.dismiss(activity);
                _UPDATER = null;
            }

            // endGame is called with no arguments on the GL thread, after the updater has been
            // dismissed.
            Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                @Override
                public void run() {
                    JavaLua.call("endGame", 0);
                }
            });
        }
    }

    public static void ShareText(String title, String text, String type) {
        Intent intent;
        // Only the exact type "text/html" sends the text as HTML, and every other type sends it as
        // plain text. type must not be null, since equals is called on it.
        if (type.equals("text/html")) {
            intent = ShareCompat.IntentBuilder.from(Cocos2dxHelper.getActivity())
                    .setType(type)
                    .setSubject(title)
                    .setHtmlText(text)
                    .getIntent();
        } else {
            intent = ShareCompat.IntentBuilder.from(Cocos2dxHelper.getActivity())
                    .setType(type)
                    .setSubject(title)
                    .setText(text)
                    .getIntent();
        }

        // Starting an intent that no installed app can take throws ActivityNotFoundException, so
        // the share is skipped without notice when resolveActivity finds none.
        if (intent.resolveActivity(Cocos2dxHelper.getActivity().getPackageManager()) != null) {
            Cocos2dxHelper.getActivity().startActivity(intent);
        }
    }



    public static void CheckVersion(final String url, final int times) {
        Log.d("##Emperor#CheckVersion"  ,"left times:"+times);
        // A count of 0 or less falls back to 3: CheckVersion(url, 0) fetches with 3 tries and
        // CheckVersion(url, 5) with 5. The log above shows the value as passed.
        final int retryTimes = times>0 ?times : 3;
        Runnable updater = new Runnable() {
            public void run() {
                // The UI-thread task only starts a worker, so the blocking network call stays off
                // both the UI and GL threads.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final String response = NetUtils.get(url, retryTimes);

                        // The response goes to Lua as the one argument of setAndroidVersion.
                        Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                JavaLua.pushString(response);
                                JavaLua.call("setAndroidVersion", 1);
                            }
                        });
                    }
                }).start();
            }
        };
        Cocos2dxHelper.getActivity().runOnUiThread(updater);
    }
}
