/*
 * Game Activity that connects Cocos2d-x to the voice managers, the partner SDK adapter and the
 * updater. onCreate sets up voice and partner code and starts the repeating native clock report.
 * Start, resume, pause, stop and destroy are passed on to PartnerAdapter after the superclass has
 * run, and onDestroy also stops the clock report and dismisses the updater. Activity results go to
 * PartnerAdapter first. The static methods expose the build flavor and language settings.
 */
package com.draneza.game.Emperor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.draneza.game.Emperor.sdk.PartnerAdapter;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class AppActivity extends Cocos2dxActivity {

    /**
     * Delay in ms between clock reports; only timeRunnable uses it.
     */
    private final int checkTimeDt = 3000;

    /**
     * Created with the Activity, so it posts to the looper of the thread that builds it, and
     * timeRunnable runs there.
     */
    private Handler handler = new Handler();
    /**
     * Passes a monotonic millisecond clock to native code. It is not wall time: 5,000,000,000 ns
     * since the clock's origin gives 5000. The runnable reposts itself, so it repeats every 3000
     * ms until onDestroy removes it.
     */
    private Runnable timeRunnable = new Runnable() {
        @Override
        public void run() {
            long time = System.nanoTime()/1000/1000;
            Cocos2dxHelper.nativeCheckTime(time);
            handler.postDelayed(this,checkTimeDt);
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // RawVoiceManager.init builds its Handler here, so recording volume reports post to this
        // thread's looper; it has to run before any startRecord.
        VoiceManager.initMsc(this);
        RawVoiceManager.init();

        PartnerAdapter.init(this);

        // The first clock report is sent at once; later ones follow every checkTimeDt ms.
        handler.post(timeRunnable);
    }



    protected void onRestart() {
        super.onRestart();
    }

    protected void onStart() {
        super.onStart();
        PartnerAdapter.onStart();
    }

    protected void onResume() {
        super.onResume();
        PartnerAdapter.onResume();
    }

    protected void onStop() {
        super.onStop();
        PartnerAdapter.onStop();
    }

    protected void onPause() {
        super.onPause();
        PartnerAdapter.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The handler holds the reposting runnable, and the runnable holds the Activity. Without
        // this, native calls would go on after destroy.
        handler.removeCallbacks(timeRunnable);
        ApkUpdater.onDestroy(this);
        PartnerAdapter.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 优先让 PartnerAdapter 处理其插件的回调
        boolean handled = PartnerAdapter.onActivityResult(requestCode, resultCode, data);
        // Results that PartnerAdapter consumes never reach Cocos2dxActivity.
        if (!handled) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("AppActivity", "onActivityResult handled by PartnerAdapter");
        }
    }

    /**
     * param is ignored; the value is the build-time constant from BuildConfig.
     */
    public static String ProductFlavor(String param) {
        return BuildConfig.PRODUCT_FLAVOR;
    }

    /**
     * param is ignored; the language comes from PartnerAdapter.
     */
    public static String GetLocalLanguage(String param) {
        return PartnerAdapter.getLocalLanguage();
    }

    public static void SetLocalLanguage(String language) {
        PartnerAdapter.setLocalLanguage(language);
    }
}
