/*
 * Checks how MainActivity's WebView client and chrome client route what the page does. Links go
 * through shouldOverrideUrlLoading in both its request form and its deprecated string form; a true
 * return means the app handled the link itself, false lets the WebView load it. File inputs go
 * through onShowFileChooser and are answered with activity results, and back keys are sent to the
 * activity. Each test launches the app, then reads the intents it started, the toasts it showed
 * and what the page's callbacks received.
 */
package com.velvevik.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class NavigationTest extends AppTestBase {

    /** A link the page follows, in the WebResourceRequest form that current WebViews use. */
    private boolean follow(String url) {
        // The request claims a main-frame, user-initiated GET with no headers, so redirect and
        // subframe cases are not exercised here.
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request);
    }

    @SuppressWarnings("deprecation")
    private boolean followOld(String url) {
        // Drives the older string overload, so the tests check that both overloads route links
        // alike.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    @Test
    public void whatsAppLinksOpenOutside() {
        launch();
        // Before onlyInstalledActivities, intents resolve regardless of what is installed, so the
        // link starts the "com.whatsapp" package directly.
        assertTrue(follow("https://wa.me/919876543210?text=hi"));
        Intent wa = nextStarted();
        assertEquals(Intent.ACTION_VIEW, wa.getAction());
        assertEquals("com.whatsapp", wa.getPackage());
        assertEquals("https://wa.me/919876543210?text=hi", wa.getDataString());

        // From here only installed activities resolve; the business package alone has a whatsapp:
        // filter, so the link goes to it.
        onlyInstalledActivities();
        installActivity("com.whatsapp.w4b", Intent.ACTION_VIEW, null, "whatsapp");
        assertTrue(followOld("whatsapp://send?phone=919876543210"));
        assertEquals("com.whatsapp.w4b", nextStarted().getPackage());

        // With neither package resolvable and no chooser installed, nothing starts and only a
        // toast appears.
        assertTrue(follow("https://api.whatsapp.com/send?phone=1"));
        assertNull(nextStarted());
        assertEquals("WhatsApp is not installed on this device", ShadowToast.getTextOfLatestToast());
        // Once a chooser resolves, the link is offered through it, and the wrapped intent has no
        // package, so any handler may take it.
        installActivity("android", Intent.ACTION_CHOOSER, null, null);
        assertTrue(follow("https://api.whatsapp.com/send?phone=1"));
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertNull(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
    }

    @Test
    public void intentLinksStartBrowsableOrFallBack() {
        launch();
        // An intent: URI that names a package, a component, launch flags and a percent-encoded
        // fallback URL.
        String url = "intent://scan/#Intent;scheme=zxing;package=com.example.scan;"
                + "component=com.example.scan/.Scan;launchFlags=0x43;"
                + "S.browser_fallback_url=https%3A%2F%2Fexample.com%2Fscan;end";
        assertTrue(follow(url));
        Intent started = nextStarted();
        // The started intent keeps only the scheme and path, adds BROWSABLE, and drops the
        // component, selector and every URI-grant flag the URI asked for.
        assertEquals("zxing://scan/", started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(started.getComponent());
        assertNull(started.getSelector());
        assertEquals(0, started.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));

        onlyInstalledActivities();
        installActivity("com.example.browser", Intent.ACTION_VIEW, null, "https");
        assertTrue(follow(url));
        assertEquals("https://example.com/scan", nextStarted().getDataString());
        // A fallback with the file: scheme is not started; nothing starts and the WebView's last
        // loaded URL is still the app's own page.
        assertTrue(follow("intent://scan/#Intent;scheme=zxing;"
                + "S.browser_fallback_url=file%3A%2F%2F%2Fsdcard%2FDownload%2Fscan.html;end"));
        assertNull(nextStarted());
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void dialerMailAndPageLinks() {
        launch();
        // tel: links open the dialer with ACTION_DIAL rather than placing a call, and mailto:
        // links use ACTION_SENDTO.
        assertTrue(follow("tel:+919876543210"));
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+919876543210", dial.getDataString());
        assertTrue(followOld("mailto:orders@example.com"));
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:orders@example.com", mail.getDataString());

        // A link inside the bundled page returns false so the WebView navigates itself; an outside
        // https link becomes a browsable VIEW intent.
        assertFalse(follow("file:///android_asset/index.html#orders"));
        assertTrue(followOld("https://example.com/catalog"));
        Intent site = nextStarted();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertTrue(site.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://example.com/catalog", site.getDataString());
    }

    /** The page's file input, as the WebView describes it. */
    private boolean choose(ValueCallback<Uri[]> callback, int mode, String... accept) {
        // createIntent returns null, so the activity must build its own picker intent from the
        // mode and accept types alone.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return accept; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        return shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, params);
    }

    /** Records what the page's callback was handed; "unset" until it is called. */
    private static class Picked implements ValueCallback<Uri[]> {
        /**
         * "unset" differs from null, which tells a callback never called apart from one handed
         * null.
         */
        Object value = "unset";

        @Override public void onReceiveValue(Uri[] uris) { value = uris; }
    }

    private Intent chooserTarget(ShadowActivity.IntentForResult started) {
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        // The picker is wrapped in a chooser; the GET_CONTENT intent is read back from
        // EXTRA_INTENT.
        return started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void fileUploadFromPage() {
        launch();
        Uri a = Uri.parse("content://docs/a.pdf");
        Uri b = Uri.parse("content://docs/b.pdf");
        Picked one = new Picked();
        // Accept types "application/pdf" and ".xls" give the picker the type "application/pdf",
        // and single mode sets no EXTRA_ALLOW_MULTIPLE.
        assertTrue(choose(one, WebChromeClient.FileChooserParams.MODE_OPEN, "application/pdf", ".xls"));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent pick = chooserTarget(started);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertTrue(pick.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("application/pdf", pick.getType());
        assertFalse(pick.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));
        // A single pick answers with the data URI, which reaches the page as a one-element array.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(a));
        assertArrayEquals(new Uri[]{a}, (Uri[]) one.value);

        Picked several = new Picked();
        choose(several, WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
        started = shadowOf(activity).getNextStartedActivityForResult();
        pick = chooserTarget(started);
        assertEquals("*/*", pick.getType());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // A multiple pick answers with ClipData; its items reach the page in order, here a then b.
        ClipData clip = ClipData.newRawUri("files", a);
        clip.addItem(new ClipData.Item(b));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertArrayEquals(new Uri[]{a, b}, (Uri[]) several.value);

        Picked first = new Picked();
        Picked second = new Picked();
        choose(first, WebChromeClient.FileChooserParams.MODE_OPEN);
        // Opening a second chooser while one is pending hands null to the first callback, so the
        // page's first file input is not left waiting.
        choose(second, WebChromeClient.FileChooserParams.MODE_OPEN);
        assertNull(first.value);
        // A cancelled result with no data hands null to the pending callback.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertNull(second.value);
    }

    @Test
    public void backKeyGoesBackInPage() {
        launch();
        // Two history entries make canGoBack true for the first back key.
        shadowOf(webView).pushEntryToHistory("file:///android_asset/index.html");
        shadowOf(webView).pushEntryToHistory("file:///android_asset/index.html#orders");
        // With history, back is consumed and goes back once inside the WebView.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        // With no history left, the key pair goes to default handling: no further goBack, and the
        // activity finishes.
        assertFalse(webView.canGoBack());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }
}
