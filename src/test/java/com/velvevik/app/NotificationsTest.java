/*
 * Covers notification permission and the bridge calls the page uses for notifications. Shortly
 * after launch a first-launch dialog asks about notifications; its answer, the system permission
 * result, or the page's own request each end in a _velvevikOnAndroidPermissionResult script.
 * getPlatformInfo reports the permission state and an opt-out flag that survives relaunches until
 * the "velvevik_app_prefs" preferences are cleared. Other tests post local notifications, pass
 * notification targets from launch intents to the page and check the settings intents. The prompt
 * appears only after the looper clock advances, and a permission can be answered only once it has
 * been requested.
 */
package com.velvevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class NotificationsTest extends AppTestBase {
    private static final String POST = "android.permission.POST_NOTIFICATIONS";
    /**
     * Tests match these by substring, so the script may carry other code around the call.
     */
    private static final String GRANTED = "_velvevikOnAndroidPermissionResult('granted')";
    private static final String DENIED = "_velvevikOnAndroidPermissionResult('denied')";

    private AlertDialog firstLaunchPrompt() {
        // The prompt is posted with a delay; moving the clock 700 ms lets it run. Robolectric's
        // latest dialog can still be one from an earlier launch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private JSONObject platformInfo() throws Exception {
        // getPlatformInfo returns a JSON string; it is parsed on each read so values reflect the
        // current state.
        return new JSONObject(bridge.getPlatformInfo());
    }

    @Test
    public void firstLaunchAllowThenGrantedPostsWelcome() throws Exception {
        launch();
        // Allow leads to the system request; a grant gets 'granted' to the page, exactly one
        // notification posted and "granted" reported.
        firstLaunchPrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(POST, answerPermission(true));
        assertTrue(lastJs().contains(GRANTED));
        assertEquals(1, notifications().size());
        assertEquals("granted", platformInfo().getString("permissionStatus"));
    }

    /** Launches as after a new install: the app's preferences cleared. */
    private void launchFresh() {
        // commit writes synchronously, so the clear is done before the next launch reads the
        // preferences.
        activity.getSharedPreferences("velvevik_app_prefs", 0).edit().clear().commit();
        launch();
    }

    @Test
    public void firstLaunchRefusedNotNowOrCancelledOptsOut() throws Exception {
        launch();
        // Three routes end the same way: denying the system dialog, the negative button, and
        // cancelling the prompt each send 'denied' and set optedOut; a denial posts no
        // notification.
        firstLaunchPrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        answerPermission(false);
        assertTrue(lastJs().contains(DENIED));
        assertTrue(platformInfo().getBoolean("optedOut"));
        assertTrue(notifications().isEmpty());

        launchFresh();
        firstLaunchPrompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(lastJs().contains(DENIED));
        assertTrue(platformInfo().getBoolean("optedOut"));

        launchFresh();
        firstLaunchPrompt().cancel();
        assertTrue(lastJs().contains(DENIED));
        assertTrue(platformInfo().getBoolean("optedOut"));
    }

    @Test
    public void firstLaunchPromptShowsOnceAndNotWhenGranted() {
        launch();
        AlertDialog first = firstLaunchPrompt();
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // A relaunch keeps the preferences, so no new dialog appears and the latest recorded
        // dialog is still the first.
        launch();
        assertEquals(first, firstLaunchPrompt());

        // With permission already held, even a fresh launch shows no prompt and tells the page
        // 'granted' directly.
        grant(POST);
        launchFresh();
        assertEquals(first, firstLaunchPrompt());
        assertTrue(lastJs().contains(GRANTED));
    }

    @Test
    public void pageRequestsPermission() {
        launch();
        bridge.setPushOptOut(true);
        // Even after the page opted out, its request goes to the system dialog; a grant posts one
        // notification.
        bridge.requestNotificationPermission();
        assertEquals(POST, answerPermission(true));
        assertTrue(lastJs().contains(GRANTED));
        assertEquals(1, notifications().size());

        bridge.setPushOptOut(true);
        // Once granted, a second request needs no answer from the test: 'granted' arrives at once
        // and another notification is posted, making two.
        bridge.requestNotificationPermission();
        assertTrue(lastJs().contains(GRANTED));
        assertEquals(2, notifications().size());
    }

    @Test
    public void platformInfoReportsState() throws Exception {
        launch();
        // ANDROID_ID is set after launch, yet the token is "android_native_a1b2", so it is read no
        // earlier than the getPlatformInfo call.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        JSONObject info = platformInfo();
        assertTrue(info.getBoolean("isAndroidApp"));
        // sdkInt is the SDK level Robolectric emulates, 35 here; before any request the status is
        // "default".
        assertEquals(35, info.getInt("sdkInt"));
        assertEquals("default", info.getString("permissionStatus"));
        assertEquals("android_native_a1b2", info.getString("fcmToken"));
        assertFalse(info.getBoolean("optedOut"));
        assertTrue(bridge.isNativeApp());

        bridge.requestNotificationPermission();
        answerPermission(false);
        // Turning opt-out off afterwards does not hide the system denial: the status stays
        // "denied".
        bridge.setPushOptOut(false);
        assertEquals("denied", platformInfo().getString("permissionStatus"));
    }

    @Test
    public void optOutStopsNotifications() throws Exception {
        launch();
        grant(POST);
        // Opt-out overrides a granted permission: the notification is dropped and permissionStatus
        // reads "denied".
        bridge.setPushOptOut(true);
        bridge.showLocalNotification("Title", "Body", "", "/", "m1", "", "OFFER");
        assertTrue(notifications().isEmpty());
        assertEquals("denied", platformInfo().getString("permissionStatus"));
        assertTrue(platformInfo().getBoolean("optedOut"));

        bridge.setPushOptOut(false);
        bridge.showLocalNotification("Title", "Body", "", "/", "m1", "", "OFFER");
        assertEquals(1, notifications().size());
    }

    @Test
    public void localNotificationFromPage() {
        launch();
        grant(POST);
        bridge.showLocalNotification("Title", "Body", "img", "/orders/7", "m7", "Long body", "ORDER_UPDATE");
        Notification n = notifications().get(0);
        assertEquals("Title", shadowOf(n).getContentTitle().toString());
        assertEquals("Body", shadowOf(n).getContentText().toString());
        // Tapping targets MainActivity and carries the id, target URL and type as extras for the
        // page.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("m7", tap.getStringExtra("notificationId"));
        assertEquals("/orders/7", tap.getStringExtra("targetUrl"));
        assertEquals("ORDER_UPDATE", tap.getStringExtra("type"));

        // A title of a single space and an empty body fall back to fixed default texts.
        bridge.showLocalNotification(" ", "", "img", "/", "m8", "", "OFFER");
        Notification blank = notifications().get(1);
        assertEquals("BM CARE Wholesale", shadowOf(blank).getContentTitle().toString());
        assertEquals("नया अपडेट उपलब्ध है।", shadowOf(blank).getContentText().toString());
    }

    /** The payload that the page's _velvevikOpenNotificationTarget was last handed. */
    private JSONObject openedTarget() throws Exception {
        String js = lastJs();
        assertTrue(js.contains("_velvevikOpenNotificationTarget(JSON.parse("));
        // Skips past "JSON.parse(" (11 characters), reads the next JSON value, a quoted string,
        // and parses that string as the payload object.
        String quoted = (String) new JSONTokener(js.substring(js.indexOf("JSON.parse(") + 11)).nextValue();
        return new JSONObject(quoted);
    }

    @Test
    public void notificationTapOpensTargetInPage() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN).putExtra("notificationId", "n1").putExtra("productId", "p9"));
        // Nothing reaches the page before it finishes loading; onPageFinished then delivers the
        // pending target.
        assertNull(lastJs());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/index.html");
        JSONObject payload = openedTarget();
        assertEquals("n1", payload.getString("notificationId"));
        assertEquals("p9", payload.getString("productId"));
        // Missing extras take defaults: targetUrl "/" and type "ADMIN_ANNOUNCEMENT".
        assertEquals("/", payload.getString("targetUrl"));
        assertEquals("ADMIN_ANNOUNCEMENT", payload.getString("type"));

        // A new intent with a target URL goes to the page at once, since it has already loaded.
        controller.newIntent(new Intent().putExtra("targetUrl", "/offers").putExtra("type", "OFFER"));
        payload = openedTarget();
        assertEquals("/offers", payload.getString("targetUrl"));
        assertEquals("OFFER", payload.getString("type"));

        launch();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/index.html");
        // An intent with only a type is not treated as a notification tap, and a plain launch
        // sends nothing on page finish either.
        controller.newIntent(new Intent().putExtra("type", "OFFER"));
        assertNull(lastJs());
    }

    @Test
    public void settingsScreens() {
        launch();
        // Notification settings open for this package through EXTRA_APP_PACKAGE; app settings use
        // a package: URI.
        bridge.openNotificationSettings();
        Intent notif = nextStarted();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notif.getAction());
        assertEquals("com.velvevik.app", notif.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        bridge.openAppSettings();
        Intent details = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:com.velvevik.app"), details.getData());
    }
}
