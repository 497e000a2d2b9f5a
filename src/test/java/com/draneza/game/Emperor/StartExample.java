/*
 * Starts AppActivity as Android would, then advances the main looper by two 3000 ms periods and
 * destroys it. Along the way it prints the clock check's time after each step and the Lua calls
 * made. It asserts nothing and is meant for watching start-up by hand.
 */
package com.draneza.game.Emperor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.util.ShadowJavaLua;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android would: mvn -B test -Dtest=StartExample */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        ActivityController<AppActivity> app = GameHost.start();
        System.out.println("clock " + Cocos2dxHelper.getLastCheckTime());
        for (int tick = 0; tick < 2; tick++) {
            // Each step moves the paused looper clock by one full period of the clock check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
            System.out.println("clock " + Cocos2dxHelper.getLastCheckTime());
        }
        System.out.println("lua calls " + ShadowJavaLua.calls());
        app.pause().stop().destroy();
    }
}
