/*
 * Checks the app right after a launcher start: the bundled page is loaded, one bridge object is
 * exposed under four script names, file-URL access is off, the notification channel exists and the
 * file provider is registered. It then replays page-load callbacks to watch the progress view
 * hide, and shows that the first-launch dialog appears only once the clock has moved 700 ms.
 */
package com.velvevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as Android's launcher does and checks what the user gets. */
public class StartTest extends AppTestBase {

    @Test
    public void launcherStartsTheAppPage() throws Exception {
        launch();
        assertEquals("com.velvevik.app", activity.getPackageName());
        ShadowWebView web = shadowOf(webView);
        assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
        // open throws if the page asset is missing, failing the test.
        activity.getAssets().open("index.html").close();
        // Each name must reach a VELVEVIKBridge, so page script written against any of them
        // reaches native code.
        for (String name : new String[]{"AndroidBridge", "VELVEVIKBridge", "Android", "VelveVikPushBridge"}) {
            assertTrue(name, web.getJavascriptInterface(name) instanceof VELVEVIKBridge);
        }
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
        assertNotNull(activity.getSystemService(NotificationManager.class)
                .getNotificationChannel("velvevik_notifications_high"));
        assertNotNull(activity.getPackageManager().resolveContentProvider(BMFileProvider.AUTHORITY, 0));

        // The progress view is the WebView's sibling at index 1 in the same parent.
        View progress = ((ViewGroup) webView.getParent()).getChildAt(1);
        web.getWebViewClient().onPageStarted(webView, "file:///android_asset/index.html", null);
        // At 40 percent the view is visible; after progress 100 and page finished it is GONE, not
        // merely invisible.
        web.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        web.getWebChromeClient().onProgressChanged(webView, 100);
        web.getWebViewClient().onPageFinished(webView, "file:///android_asset/index.html");
        assertEquals(View.GONE, progress.getVisibility());

        // No dialog exists at launch; the prompt shows only after the clock moves.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
