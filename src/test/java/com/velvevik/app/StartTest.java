package com.velvevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import org.robolectric.shadows.ShadowWebView;

/** Starts the app as Android's launcher does and checks what the user gets. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsTheAppPage() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals("com.velvevik.app", activity.getPackageName());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ViewGroup root = activity.findViewById(android.R.id.content);
        ViewGroup frame = (ViewGroup) root.getChildAt(0);
        WebView webView = (WebView) frame.getChildAt(0);
        ProgressBar progress = (ProgressBar) frame.getChildAt(1);
        ShadowWebView web = shadowOf(webView);

        assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
        activity.getAssets().open("index.html").close();
        for (String name : new String[]{"AndroidBridge", "VELVEVIKBridge", "Android", "VelveVikPushBridge"}) {
            assertTrue(name, web.getJavascriptInterface(name) instanceof VELVEVIKBridge);
        }
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("velvevik_notifications_high"));
        assertNotNull(activity.getPackageManager().resolveContentProvider(BMFileProvider.AUTHORITY, 0));

        web.getWebViewClient().onPageStarted(webView, "file:///android_asset/index.html", null);
        web.getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        web.getWebViewClient().onPageFinished(webView, "file:///android_asset/index.html");
        assertEquals(View.GONE, progress.getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
    }
}
