/*
 * Robolectric tests for ApkUpdater's release dialog, APK download and install, version check, text
 * sharing and dialog teardown. GameHost starts the activity, and assertions compare what
 * GameHost.awaitLua returns for a Lua function name with the expected call text. serve runs a real
 * HTTP server on a free local port, counting every request in hits, and stopServer shuts it down
 * after each test. Release notices go in as Base64-encoded JSON, and the main looper is idled so
 * the posted dialog exists before it is read.
 */
package com.draneza.game.Emperor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.widget.TextView;

import cn.telmeren.game.libElixir.service.GHDownloadApkService;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.cocos2dx.lib.util.ShadowJavaLua;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdaterTest {

    /**
     * A 300 KiB body. One byte is set to 42 before the real download, so a file of the right
     * length but all zero bytes fails the byte comparison.
     */
    private final byte[] apk = new byte[300 * 1024];
    /**
     * Counts every request, including those answered with 500, so the version test can count
     * tries.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer server;

    /** Serves the APK at /app.apk, "1.1.3" at /version, and 500 anywhere else. */
    private String serve() throws Exception {
        // Port 0 lets the system pick a free port; the base URL returned below carries the port
        // the server actually got.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/app.apk") ? apk : path.equals("/version") ? "1.1.3".getBytes() : new byte[0];
            // A length of -1 sends no body, so any path other than the two served ones gets an
            // empty 500.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 500, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static AlertDialog release(String json) {
        // Hands the JSON over Base64-encoded, then returns the newest dialog, or null when none
        // was ever shown.
        ApkUpdater.onNewRelease(Base64.encodeToString(json.getBytes(), Base64.DEFAULT));
        // Runs what onNewRelease posted to the main looper, so the dialog exists before it is
        // returned.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void laterEndsTheGame() throws Exception {
        GameHost.start();
        AlertDialog dialog = release("{\"title\":\"新版本\",\"content\":\"更新内容\",\"url\":\"http://127.0.0.1/a.apk\"}");
        assertEquals("新版本", text(dialog, android.support.v7.appcompat.R.id.alertTitle));
        assertEquals("更新内容", text(dialog, android.R.id.message));
        assertEquals("立即下载", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The dialog must not be cancelable, so one of its buttons has to be chosen.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button must lead to a call of Lua endGame and close the dialog.
        assertEquals("endGame()", GameHost.awaitLua("endGame").toString());
        assertFalse(dialog.isShowing());
    }

    /** "立即下载" on a release of that url. */
    private static void downloadNow(Activity activity, String url) {
        // The host's part: Android would create the service and hand its binder to bindService.
        Intent intent = new Intent(activity, GHDownloadApkService.class)
                .putExtra(GHDownloadApkService.BUNDLE_KEY_ACTIVITY_CLASS_NAME, AppActivity.class.getName())
                .putExtra(GHDownloadApkService.BUNDLE_KEY_DOWNLOAD_URL, url);
        // Registers this service's binder for this intent, so a bindService call with a matching
        // intent is handed this service.
        GHDownloadApkService service = Robolectric.buildService(GHDownloadApkService.class, intent).create().get();
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(activity, GHDownloadApkService.class), service.onBind(intent));

        // Cleared so that getNextStartedService afterwards sees only the start caused by this
        // click.
        shadowOf(activity).clearStartedServices();
        release("{\"title\":\"t\",\"content\":\"c\",\"url\":\"" + url + "\"}")
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadNowInstallsTheApkThenEndsTheGame() throws Exception {
        Activity activity = GameHost.start().get();
        String base = serve();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // a failed download ends the game too, with no install
        downloadNow(activity, base + "/missing.apk");
        GameHost.awaitLua("endGame");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // After a failed download there must be no install activity and no notification.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        ShadowJavaLua.clear();
        // Makes the served APK differ from the all-zero array it started as.
        apk[7] = 42;
        String url = base + "/app.apk";
        downloadNow(activity, url);
        // The started service must carry the URL of the clicked release.
        assertEquals(url, shadowOf(activity).getNextStartedService().getStringExtra(GHDownloadApkService.BUNDLE_KEY_DOWNLOAD_URL));
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("正在拼命下载 ...", shadowOf(wait).getMessage());

        GameHost.awaitLua("endGame");
        // Expected save location: telmeren/download under external storage, named after the last
        // segment of the URL.
        File saved = new File(Environment.getExternalStorageDirectory(), "telmeren/download/app.apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        // The install must be a VIEW intent on the saved file with the APK MIME type.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(saved), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // The wait dialog must be gone once the game has ended.
        assertFalse(wait.isShowing());
    }

    @Test
    public void releaseWithoutUrlShowsNothing() {
        GameHost.start();
        // A release without a url must show no dialog at all.
        assertNull(release("{\"title\":\"t\",\"content\":\"c\"}"));
    }

    @Test
    public void checkVersionGivesTheBodyOrEmptyAfterTheTries() throws Exception {
        GameHost.start();
        String base = serve();
        // Worked counts: /version succeeds on the first of 2 tries (1 hit) and /missing fails both
        // tries (2 hits), for 3 in total. A try count of 0 must then still make 3 requests,
        // reaching 6, and still report a version.
        ApkUpdater.CheckVersion(base + "/version", 2);
        assertEquals("setAndroidVersion(\"1.1.3\")", GameHost.awaitLua("setAndroidVersion").toString());
        ShadowJavaLua.clear();
        ApkUpdater.CheckVersion(base + "/missing", 2);
        assertEquals("setAndroidVersion(\"\")", GameHost.awaitLua("setAndroidVersion").toString());
        assertEquals(3, hits.get());
        ShadowJavaLua.clear();
        ApkUpdater.CheckVersion(base + "/missing", 0);
        GameHost.awaitLua("setAndroidVersion");
        assertEquals(6, hits.get());
    }

    @Test
    public void shareTextStartsOnlyWhenAnAppHandlesIt() throws Exception {
        Activity activity = GameHost.start().get();
        ComponentName target = new ComponentName("share.target", "share.target.Share");
        // The only handler accepts text/html with the default category, so the text/plain share
        // finds no activity and starts nothing.
        IntentFilter html = new IntentFilter(Intent.ACTION_SEND);
        html.addDataType("text/html");
        html.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(target);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(target, html);

        ApkUpdater.ShareText("标题", "<b>hi</b>", "text/plain");
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The html share must carry the title as the subject and the body as EXTRA_HTML_TEXT.
        ApkUpdater.ShareText("标题", "<b>hi</b>", "text/html");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/html", share.getType());
        assertEquals("标题", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("<b>hi</b>", share.getStringExtra(Intent.EXTRA_HTML_TEXT));
    }

    @Test
    public void destroyDismissesAnOpenUpdateDialog() {
        ActivityController<AppActivity> controller = GameHost.start();
        AlertDialog dialog = release("{\"title\":\"t\",\"content\":\"c\",\"url\":\"http://127.0.0.1/a.apk\"}");
        // Destroying the activity must dismiss the update dialog it showed.
        controller.pause().stop().destroy();
        assertFalse(dialog.isShowing());
    }
}
