package com.draneza.game.Emperor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Test
    public void checkTimeRunsAtOnceThenEvery3000ms() throws InterruptedException {
        long before = System.nanoTime() / 1000 / 1000;
        GameHost.start();
        long first = Cocos2dxHelper.getLastCheckTime();
        assertTrue(first >= before && first <= System.nanoTime() / 1000 / 1000);
        Thread.sleep(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertEquals(first, Cocos2dxHelper.getLastCheckTime());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(Cocos2dxHelper.getLastCheckTime() > first);
    }

    @Test
    public void flavorAndLanguage() {
        Locale.setDefault(Locale.CHINA);
        assertEquals("ElexGP", AppActivity.ProductFlavor("x"));
        assertEquals("zh_CN", AppActivity.GetLocalLanguage("x"));
        AppActivity.SetLocalLanguage("en");
        assertEquals("zh_CN", AppActivity.GetLocalLanguage("x"));
    }
}
