/*
 * Shared test harness that lets each test start AppActivity as a fresh process would. start clears
 * the static fields that earlier tests in the same JVM may have set, installs the fake billing
 * service, then runs the activity through setup. The Lua calls the app makes are recorded by
 * ShadowJavaLua. lua filters those calls by name, awaitLua runs the main looper until a matching
 * call appears, and drain runs the main looper and then waits for the GL thread's queue to empty.
 */
package com.draneza.game.Emperor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.telmeren.game.libElixir.update.Updater;

import com.adjust.sdk.Adjust;
import com.android.vending.billing.BillingService;
import com.android.vending.billing.BillingServiceInstaller;
import com.draneza.game.Emperor.sdk.PartnerElex;
import com.facebook.login.LoginManager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.iflytek.cloud.SpeechRecognizer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.util.ShadowJavaLua;
import org.cocos2dx.lib.util.ShadowJavaLua.Call;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The host's part in tests: a fresh process's state, AppActivity started, Lua calls awaited. */
public final class GameHost {

    public static ActivityController<AppActivity> start() {
        // Reset runs before the activity is built so its create sees empty statics, and the
        // billing service is installed before setup so the bind at create can find it.
        reset();
        BillingServiceInstaller.install();
        return Robolectric.buildActivity(AppActivity.class).setup();
    }

    /** Static state that a new process starts without. */
    public static void reset() {
        // Fields are found by name through reflection, so renaming one of these fields makes clear
        // fail with an AssertionError.
        clear(PartnerElex.class, "appActivity", "appBillingManager", "accountInfo", "facebookCallbackManager");
        clear(VoiceManager.class, "_activity", "_handler", "_audioPath", "_speechRecognizer", "_iatReady", "_recognizedResult");
        clear(SpeechRecognizer.class, "sRecognizer");
        clear(RawVoiceManager.class, "_outputFile", "_recorder", "_isRecording", "_hasCancelled", "_volume", "_handler");
        clear(ApkUpdater.class, "_UPDATER");
        clear(Updater.class, "_SHOWING_DIALOG", "_WAIT_DIALOG", "_DOWNLOAD_SERVICE_CONN", "_DOWNLOAD_SERVICE_BINDER");
        Adjust.trackedEvents.clear();
        Adjust.sessionCallbackParameters.clear();
        AdvertisingIdClient.setAvailable(true);
        LoginManager.getInstance().logOut();
        ShadowJavaLua.clear();
        BillingService.reset();
    }

    private static void clear(Class<?> type, String... names) {
        try {
            for (String name : names) {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                // Each field gets its type's default: false for boolean, 0 for int, null
                // otherwise. A field of another primitive type would get null, and set would throw
                // IllegalArgumentException.
                field.set(null, field.getType() == boolean.class ? false : field.getType() == int.class ? (Object) 0 : null);
            }
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails the test.
            throw new AssertionError(e);
        }
    }

    /** Lua calls of that function so far. */
    public static List<Call> lua(String method) {
        // Matches are by exact method name and keep the order of the calls.
        List<Call> found = new ArrayList<>();
        for (Call call : ShadowJavaLua.calls()) {
            if (call.method.equals(method)) {
                found.add(call);
            }
        }
        return found;
    }

    /** Runs the main looper until Lua has had that function called, and returns its last call. */
    public static Call awaitLua(String method) throws InterruptedException {
        // The 10 s limit is in real time. Each round runs the main looper's posted work, then
        // sleeps 10 ms so background threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Call> found = lua(method);
            if (!found.isEmpty()) {
                // Calls are kept until ShadowJavaLua.clear, so this can return a call made before
                // the current step; callers clear first where that matters.
                return found.get(found.size() - 1);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("Lua never got " + method + "; calls: " + ShadowJavaLua.calls());
    }

    /** Runs the main looper, then waits until the GL thread has run what was queued before. */
    public static void drain() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        // The latch's countdown is queued behind every earlier GL event, and GL events run in
        // order, so the release means all of them have run. A timeout after 10 s is not reported.
        Cocos2dxGLSurfaceView.getInstance().queueEvent(done::countDown);
        done.await(10, TimeUnit.SECONDS);
    }
}
