/*
 * Hosts a web app bundled in the assets folder inside a full-screen WebView, and supplies the
 * native services that page uses: notifications, deep links from notification taps, voice search,
 * microphone grants for getUserMedia, file picking, and sending outside links to other apps. Page
 * scripts call in through one bridge object registered under four names. The activity answers by
 * evaluating guarded calls to window._velvevik* functions, each posted to the main thread through
 * mainHandler. Notification consent is kept as flags in a private SharedPreferences file, and
 * those flags decide what the page is told. Asynchronous answers come back by request code, to
 * onRequestPermissionsResult or onActivityResult, and each resumes state that was saved in a
 * pending field beforehand.
 */
package com.velvevik.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Extends the plain framework Activity, so checkSelfPermission, requestPermissions and
 * shouldShowRequestPermissionRationale are the framework's own methods, which exist from API 23.
 */
public class MainActivity extends Activity {

    private static final String TAG = "VELVEVIK_MAIN";
    private static final String APP_URL = "file:///android_asset/index.html";

    // ── Notification Channel ─────────────────────────────────────────────────────
    private static final String CHANNEL_ID   = "velvevik_notifications_high";
    private static final String CHANNEL_NAME = "BM CARE Alerts & Offers";

    // ── Permission / Request codes ────────────────────────────────────────────────
    static final int REQ_CODE_RECORD_AUDIO            = 7101; // voice search mic
    private static final int REQ_CODE_NOTIFICATIONS   = 7102; // POST_NOTIFICATIONS (Android 13+)
    private static final int REQ_CODE_WEB_AUDIO       = 7103; // WebView getUserMedia / PermissionRequest
    private static final int REQ_CODE_VOICE_SEARCH    = 7201; // Native speech recognizer result
    private static final int REQ_CODE_FILE_CHOOSER    = 7202;

    /**
     * Private preferences file holding the flags notif_opted_out, notif_onboarding_done,
     * notif_sys_asked and mic_sys_asked.
     */
    private static final String PREFS_NAME   = "velvevik_app_prefs";
    private static final String PERM_RECORD_AUDIO  = Manifest.permission.RECORD_AUDIO;
    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33. Every checkSelfPermission or
     * requestPermissions use of it here sits behind a TIRAMISU version test.
     */
    private static final String PERM_POST_NOTIFICATIONS = Manifest.permission.POST_NOTIFICATIONS; // API 33

    private WebView webView;
    private ProgressBar progressBar;

    /**
     * Bound to the main looper. Work that arrives from bridge threads or WebView callbacks is
     * posted here, so it runs on the UI thread, where the WebView, dialogs and permission requests
     * must be used.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // ── Voice state ──────────────────────────────────────────────────────────────
    private boolean pendingVoiceAfterMicGrant = false;

    /** Pending PermissionRequest from WebView getUserMedia (audio capture). */
    private PermissionRequest pendingWebPermissionRequest = null;

    /** For onShowFileChooser callback. */
    private ValueCallback<Uri[]> pendingFilePathCallback = null;

    /** Optional direct SpeechRecognizer fallback when RecognizerIntent cannot start. */
    private SpeechRecognizer fallbackRecognizer = null;
    /**
     * Latest non-empty partial transcript from the fallback recognizer. onError and onResults read
     * it as a stand-by answer when no final text arrives, and both reset it to empty before
     * reporting.
     */
    private String lastPartialVoiceText = "";

    /** Pending deep-link extras captured from notification tap before WebView ready. */
    private String pendingDeepLinkJson = null;

    /**
     * The deep link is captured before the page loads, so onPageFinished can deliver it. The
     * notification prompt is scheduled last, after the WebView exists and loading has started.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create the channel before any notification is posted
        ensureNotificationChannel();

        // Capture any deep link from notification tap
        captureNotificationIntent(getIntent());

        // Status bar color and default system UI flags
        Window win = getWindow();
        // Sets an opaque ARGB colour on the status bar, an API 21 window feature.
        win.setStatusBarColor(0xFFEA580C);
        // Clears every system UI visibility flag. The status and navigation bars stay visible,
        // with no fullscreen, immersive or light-icon flag.
        win.getDecorView().setSystemUiVisibility(0);

        // WebView root (FrameLayout holds WebView + thin progress strip)
        FrameLayout root = new FrameLayout(this);
        // This colour shows behind the WebView until the page draws its first frame.
        root.setBackgroundColor(0xFF0B0F19);

        webView = new WebView(this);
        // A determinate horizontal bar, 8 pixels high and as wide as the screen. It stays hidden
        // until a load reports progress.
        progressBar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 8));
        progressBar.setVisibility(View.GONE);

        // The bar is added after the WebView, so FrameLayout draws it on top. It overlays the
        // page's top edge instead of pushing the page down.
        root.addView(webView);
        root.addView(progressBar);
        setContentView(root);

        // ── WebView settings ────────────────────────────────────────────────────
        WebSettings ws = webView.getSettings();
        // JavaScript must be on for the bridge objects and for every window._velvevik callback
        // evaluated by evalJs.
        ws.setJavaScriptEnabled(true);
        // DOM storage lets the page keep localStorage data inside the WebView's profile between
        // launches.
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setAllowFileAccess(true);
        // The two flags block scripts in a file: page from reading other file: URLs (first flag)
        // and content from any other origin (second flag).
        ws.setAllowFileAccessFromFileURLs(false);
        ws.setAllowUniversalAccessFromFileURLs(false);
        // Honours the page's viewport meta tag and starts zoomed out to fit the screen width.
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // Lets audio and video start from script without a user tap.
        ws.setMediaPlaybackRequiresUserGesture(false);
        // Appends a token to the stock user agent, so page scripts and servers can see that the
        // request comes from this app.
        ws.setUserAgentString(ws.getUserAgentString() + " VelveVikApp/3.7");

        // Any exception here is swallowed, and the WebView keeps its default cookie policy.
        // Third-party cookies are switched on per WebView instance, which is why webView is passed
        // in.
        try {
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);
            cm.setAcceptThirdPartyCookies(webView, true);
        } catch (Exception ignored) {}

        // ── JavaScript bridges ───────────────────────────────────────────────────
        VELVEVIKBridge bridge = new VELVEVIKBridge(this);
        // The same bridge object is exposed under four global names, so page scripts can reach
        // identical methods through window.AndroidBridge, window.VELVEVIKBridge, window.Android or
        // window.VelveVikPushBridge.
        webView.addJavascriptInterface(bridge, "AndroidBridge");
        webView.addJavascriptInterface(bridge, "VELVEVIKBridge");
        webView.addJavascriptInterface(bridge, "Android");
        webView.addJavascriptInterface(bridge, "VelveVikPushBridge");

        // ── WebChrome (progress + getUserMedia permission) ──────────────────────
        webView.setWebChromeClient(new WebChromeClient() {
            // Shows the strip for any value below 100 and hides it at 100. For example, 35 sets
            // the bar to 35 of its maximum of 100.
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress < 100) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }

            // Defers to the default handling, so console output is treated as the base class
            // treats it.
            @Override
            public boolean onConsoleMessage(ConsoleMessage msg) {
                return super.onConsoleMessage(msg);
            }

            // The work is posted to the main handler, because the grant, deny and
            // permission-request calls below need the UI thread. A null request is ignored
            // outright.
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                if (request == null) return;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String[] resources = request.getResources();
                            // Once audio capture is among the requested resources, all of them are
                            // granted together. A camera-plus-microphone request therefore gets
                            // both when the mic permission is held, while a request without audio
                            // capture is denied.
                            boolean wantsAudio = false;
                            if (resources != null) {
                                for (String r : resources) {
                                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) {
                                        wantsAudio = true;
                                        break;
                                    }
                                }
                            }
                            if (wantsAudio) {
                                if (hasMicPermission()) {
                                    request.grant(resources);
                                } else {
                                    // Held until onRequestPermissionsResult answers
                                    // REQ_CODE_WEB_AUDIO. A second page request that arrives
                                    // meanwhile overwrites this field.
                                    pendingWebPermissionRequest = request;
                                    requestMicRuntimePermission(REQ_CODE_WEB_AUDIO);
                                }
                            } else {
                                request.deny();
                            }
                        } catch (Exception e) {
                            // Any failure while inspecting or answering the request ends in a
                            // deny, so the page's getUserMedia promise still settles.
                            Log.e(TAG, "onPermissionRequest error", e);
                            try { request.deny(); } catch (Exception ignore) {}
                        }
                    }
                });
            }

            @Override
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // WebView expects an answer on every callback it hands out. An earlier callback
                // still waiting is answered with null, which reads as a cancel, before the new one
                // is stored.
                if (pendingFilePathCallback != null) {
                    try { pendingFilePathCallback.onReceiveValue(null); } catch (Exception ignore) {}
                    pendingFilePathCallback = null;
                }
                pendingFilePathCallback = filePathCallback;
                try {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    String[] accept = fileChooserParams != null
                            ? fileChooserParams.getAcceptTypes() : null;
                    String mime = "*/*";
                    if (accept != null && accept.length > 0 && accept[0] != null
                            && !accept[0].trim().isEmpty()) {
                        mime = accept[0].trim();
                    }
                    intent.setType(mime);
                    if (fileChooserParams != null
                            && fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                        // With EXTRA_ALLOW_MULTIPLE the picker may return several items through
                        // ClipData. onActivityResult handles both the ClipData and the single-Uri
                        // form.
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    }
                    startActivityForResult(Intent.createChooser(intent, "फाइल चुनें (Select File)"),
                            REQ_CODE_FILE_CHOOSER);
                } catch (Exception e) {
                    Log.e(TAG, "onShowFileChooser error", e);
                    pendingFilePathCallback = null;
                    // The stored callback is cleared before returning false. False tells WebView
                    // the chooser did not open, so onActivityResult will not answer it a second
                    // time.
                    return false;
                }
                // Returning true commits the app to answering the callback. onActivityResult does
                // this for REQ_CODE_FILE_CHOOSER, whether the result is OK or cancelled.
                return true;
            }
        });

        // ── WebViewClient ────────────────────────────────────────────────────────
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
                // The page's scripts exist once loading finishes, so a deep link captured at
                // launch is delivered here. The flush clears the stored link, so later page loads
                // do not replay it.
                flushPendingDeepLink();
            }

            // Returns true when the URL was handed to another app, or dropped after a failure, so
            // the WebView stays on its page. Returns false to let the WebView load it. Tests run
            // in order: messaging links, intent: URIs, tel:, mailto:, the app's own file pages,
            // then everything else to an outside viewer.
            private boolean handleUrlNavigation(WebView view, String url) {
                // A null URL returns false and leaves the decision to the WebView.
                if (url == null) return false;

                // WhatsApp direct
                if (url.startsWith("whatsapp:") || url.contains("api.whatsapp.com") || url.contains("wa.me")) {
                    try {
                        // Tries the first package name, then the second, then an unrestricted
                        // chooser. A toast appears only when even the chooser fails to start.
                        // Matching is by prefix or substring, so any URL that contains one of the
                        // host strings is taken by this branch.
                        Intent waIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // NEW_TASK starts the target in its own task, so its screens do not stack
                        // inside this app's task.
                        waIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            waIntent.setPackage("com.whatsapp");
                            startActivity(waIntent);
                        } catch (ActivityNotFoundException e) {
                            try {
                                waIntent.setPackage("com.whatsapp.w4b");
                                startActivity(waIntent);
                            } catch (ActivityNotFoundException ex) {
                                try {
                                    waIntent.setPackage(null);
                                    Intent chooser = Intent.createChooser(waIntent, "Open with WhatsApp");
                                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(chooser);
                                } catch (Exception ignore) {
                                    Toast.makeText(MainActivity.this,
                                            "WhatsApp is not installed on this device",
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error handling WhatsApp URI: " + url, e);
                    }
                    // Every path through this branch returns true, so these links never load
                    // inside the WebView, even when no app could open them.
                    return true;
                }

                // intent: URIs
                if (url.startsWith("intent:")) {
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // Clearing the component and selector, adding BROWSABLE and stripping the
                        // four URI-grant flags leaves resolution to the intent's action and data
                        // among browsable activities. A page link can then neither name a specific
                        // component nor pass URI permissions along.
                        intent.setComponent(null);
                        intent.setSelector(null);
                        intent.setFlags(intent.getFlags()
                                & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // Only an http or https browser_fallback_url is followed, by
                            // re-entering this method. Such a URL matches none of the earlier
                            // prefixes, so it falls through to the outside-viewer branch at the
                            // end and cannot loop back here.
                            String fallback = intent.getStringExtra("browser_fallback_url");
                            if (fallback != null && (fallback.startsWith("https://") || fallback.startsWith("http://"))) {
                                handleUrlNavigation(view, fallback);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error parsing intent URI: " + url, e);
                    }
                    return true;
                }

                // tel:
                if (url.startsWith("tel:")) {
                    try {
                        // ACTION_DIAL opens the dialer with the number filled in but does not
                        // place the call, so no call permission is needed.
                        Intent tel = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        tel.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(tel);
                    } catch (Exception e) {
                        Log.e(TAG, "Error handling tel URI: " + url, e);
                    }
                    return true;
                }

                // mailto:
                if (url.startsWith("mailto:")) {
                    try {
                        // ACTION_SENDTO with a mailto: URI resolves only to apps that handle that
                        // scheme.
                        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                        mail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(mail);
                    } catch (Exception e) {
                        Log.e(TAG, "Error handling mailto URI: " + url, e);
                    }
                    return true;
                }

                // The app's own pages load inside WebView; every other site opens outside it
                if (url.startsWith("file:///android_asset/") ||
                    url.startsWith("file:///android_res/")) return false;

                try {
                    // Every remaining scheme, http and https included, goes to whichever app
                    // handles ACTION_VIEW for it. On failure the error is logged and the WebView
                    // still does not load the URL.
                    Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    browse.addCategory(Intent.CATEGORY_BROWSABLE);
                    browse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(browse);
                } catch (Exception e) {
                    Log.e(TAG, "Error opening URL outside the app: " + url, e);
                }
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // String overload, called by older WebView versions. It shares handleUrlNavigation
                // with the request overload, so both give the same routing.
                return handleUrlNavigation(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A missing request or URL returns false, letting the WebView handle the
                // navigation itself.
                if (request == null || request.getUrl() == null) return false;
                return handleUrlNavigation(view, request.getUrl().toString());
            }
        });

        // Loading starts only after both clients and all bridges are attached, so the first page's
        // progress, navigations and script calls all reach them.
        webView.loadUrl(APP_URL);

        // Prompt notification permission after the page has a moment to settle
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                maybeAskFirstLaunchNotificationPermission();
            }
        }, 700);
    }

    // ── Notification Intent Capture (cold start / background tap) ────────────
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent instead of the launch
        // intent.
        setIntent(intent);
        captureNotificationIntent(intent);
        // The notification tap intent uses CLEAR_TOP and SINGLE_TOP, which reuses this instance.
        // The page is usually loaded already, so the link is evaluated at once instead of waiting
        // for onPageFinished.
        flushPendingDeepLink();
    }

    @Override
    protected void onDestroy() {
        // The recognizer is released before super.onDestroy, while the activity context it was
        // created with is still valid.
        destroyFallbackRecognizer();
        super.onDestroy();
    }

    // ── Prefs helper ──────────────────────────────────────────────────────────
    private SharedPreferences getAppPrefs() {
        // Every read and write in this class goes through this one private file.
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Posts even when already on the main thread, so callers on bridge threads are covered and the
     * script runs after the current UI work. A null webView skips it. Each script built here first
     * tests that its window function exists, so a missing handler makes the call a no-op. The
     * result callback is null, so return values are discarded.
     */
    private void evalJs(final String script) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (webView == null) return;
                try {
                    webView.evaluateJavascript(script, null);
                } catch (Exception e) {
                    Log.e(TAG, "evalJs error", e);
                }
            }
        });
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  NOTIFICATION CHANNEL
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Creates the high-importance notification channel (API 26+) via reflection.
     * Called from onCreate() and before each native notification.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void ensureNotificationChannel() {
        // Channels exist only from API 26. Below that, notifications go straight to the builder
        // without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Reflection lets this compile without the API 26 NotificationChannel type. Calling
            // createNotificationChannel again with an existing id keeps any importance the user
            // has changed, so the repeated calls before each notification do no harm.
            Class channelClass = Class.forName("android.app.NotificationChannel");
            Constructor ctor = channelClass.getConstructor(String.class, CharSequence.class, int.class);
            Object channel = ctor.newInstance(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            channelClass.getMethod("setDescription", String.class)
                    .invoke(channel, "New mobile spare parts, wholesale rate updates, offers & order status alerts");
            channelClass.getMethod("enableVibration", boolean.class).invoke(channel, true);
            NotificationManager.class.getMethod("createNotificationChannel", channelClass)
                    .invoke(nm, channel);
        } catch (Exception e) {
            // Failure is only logged, so the caller carries on and tries to post the notification
            // anyway.
            Log.w(TAG, "ensureNotificationChannel fallback: " + e.getMessage());
        }
    }

    /**
     * Returns true whenever the answer cannot be read, whether no manager is available or the
     * reflected call fails, so an unknown state counts as enabled.
     */
    private boolean areSystemNotificationsEnabled() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return true;
            Object enabled = NotificationManager.class.getMethod("areNotificationsEnabled").invoke(nm);
            if (enabled instanceof Boolean) return (Boolean) enabled;
        } catch (Exception ignored) {}
        return true;
    }

    /** True after the user declined notifications. */
    public boolean isPushOptedOut() {
        // Defaults to false. It is written by setPushOptOut, by the onboarding dialog's three
        // outcomes and by the POST_NOTIFICATIONS result.
        return getAppPrefs().getBoolean("notif_opted_out", false);
    }

    public void setPushOptOut(boolean optOut) {
        getAppPrefs().edit().putBoolean("notif_opted_out", optOut).apply();
    }

    /** API 33+: requires runtime POST_NOTIFICATIONS grant */
    @SuppressLint("InlinedApi")
    public boolean hasNotificationPermission() {
        // Opt-out is checked first and wins over any system grant. After Not Now, nothing is
        // posted, even if the permission is later granted in Settings, until a path calls
        // setPushOptOut(false).
        if (isPushOptedOut()) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(PERM_POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        // Below API 33, and on API 33+ once the runtime grant is held, the app-level notification
        // switch decides the result.
        return areSystemNotificationsEnabled();
    }

    /** Permission state for the JS layer: "granted", "denied" or "default". */
    public String getNotificationPermissionStatus() {
        // Traces: an opt-out gives "denied". On API 33+ without the grant, the result is "denied"
        // once notif_sys_asked is set, else "default". Below API 33 the last line re-reads the
        // system switch; a false switch gives "denied" there.
        if (hasNotificationPermission()) return "granted";
        if (isPushOptedOut()) return "denied";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (getAppPrefs().getBoolean("notif_sys_asked", false)) return "denied";
            return "default";
        }
        return areSystemNotificationsEnabled() ? "granted" : "denied";
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  FIRST-LAUNCH NOTIFICATION PERMISSION (Hindi)
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Shows once after install / first open on this device.
     * Android 13+: "Allow" triggers system POST_NOTIFICATIONS runtime dialog.
     * Older versions: "Allow" reports the current state and opens notification settings if disabled.
     */
    private void maybeAskFirstLaunchNotificationPermission() {
        // Guards the delayed call against an activity that started finishing during the 700 ms
        // wait.
        if (isFinishing()) return;
        final SharedPreferences prefs = getAppPrefs();
        // notif_onboarding_done is set on every outcome below, so the dialog shows at most once
        // per install.
        if (prefs.getBoolean("notif_onboarding_done", false)) return;

        // When the runtime grant is already held on API 33+, the dialog is skipped, the opt-out is
        // cleared and the page hears "granted" straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(PERM_POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            prefs.edit()
                    .putBoolean("notif_onboarding_done", true)
                    .putBoolean("notif_opted_out", false)
                    .apply();
            notifyWebViewPermissionResult(true);
            return;
        }

        try {
            AlertDialog.Builder b = new AlertDialog.Builder(this,
                    android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
            b.setTitle("BM CARE नोटिफिकेशन अनुमति");
            b.setMessage(
                "नए मोबाइल स्पेयर पार्ट्स, होलसेल रेट अपडेट, स्पेशल ऑफर्स " +
                "और आपके ऑर्डर की जानकारी सीधे अपने मोबाइल नोटिफिकेशन में पाने के लिए " +
                "Allow (अनुमति दें) पर क्लिक करें।\n\n" +
                "Allow notifications to receive product arrivals, wholesale offers & order alerts."
            );
            // A cancellable dialog can be dismissed by back or an outside tap. The cancel listener
            // treats that the same as Not Now.
            b.setCancelable(true);
            b.setPositiveButton("Allow (अनुमति दें)", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Marks onboarding done and clears the opt-out before asking the system.
                    // Without the cleared flag, hasNotificationPermission would reject the welcome
                    // notification that follows a grant.
                    prefs.edit()
                            .putBoolean("notif_onboarding_done", true)
                            .putBoolean("notif_opted_out", false)
                            .apply();
                    requestNotificationPermissionFromSystem();
                }
            });
            b.setNegativeButton("Not Now (अभी नहीं)", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Not Now records an opt-out that hasNotificationPermission checks first, so
                    // no notifications are posted until a later grant path clears it.
                    prefs.edit()
                            .putBoolean("notif_onboarding_done", true)
                            .putBoolean("notif_opted_out", true)
                            .apply();
                    notifyWebViewPermissionResult(false);
                }
            });
            b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    prefs.edit()
                            .putBoolean("notif_onboarding_done", true)
                            .putBoolean("notif_opted_out", true)
                            .apply();
                    notifyWebViewPermissionResult(false);
                }
            });
            b.show();
        } catch (Exception e) {
            Log.e(TAG, "First-launch notification dialog error", e);
            // If the dialog cannot be shown, onboarding is marked done and the system request runs
            // directly, so the launch never keeps retrying the dialog.
            prefs.edit().putBoolean("notif_onboarding_done", true).apply();
            requestNotificationPermissionFromSystem();
        }
    }

    /**
     * Shows the Android 13+ POST_NOTIFICATIONS system dialog,
     * or opens notification settings on older versions when notifications are disabled.
     */
    public void requestNotificationPermissionFromSystem() {
        // Posted to the main thread because bridge callers may arrive on other threads, and
        // requestPermissions and the dialogs must run on the UI thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The opt-out is cleared first. showNativeNotification checks
                // hasNotificationPermission, which would skip the welcome message while the flag
                // is still set.
                setPushOptOut(false);
                getAppPrefs().edit().putBoolean("notif_onboarding_done", true).apply();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (checkSelfPermission(PERM_POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                        notifyWebViewPermissionResult(true);
                        // The id includes the current time, so each welcome message gets its own
                        // request code and does not replace an earlier notification.
                        showNativeNotification(
                            "bm_welcome_" + System.currentTimeMillis(),
                            "BM CARE Notifications चालू हैं",
                            "अब आपको नए मोबाइल स्पेयर पार्ट्स, ऑफर्स और ऑर्डर अपडेट्स सीधे नोटिफिकेशन में मिलेंगे।",
                            "",
                            "",
                            "/",
                            "ADMIN_ANNOUNCEMENT"
                        );
                        return;
                    }
                    // Recorded before asking. getNotificationPermissionStatus then reports
                    // "denied" instead of "default" once the system prompt has been shown,
                    // whatever its answer.
                    getAppPrefs().edit().putBoolean("notif_sys_asked", true).apply();
                    try {
                        // The system's answer arrives in onRequestPermissionsResult under
                        // REQ_CODE_NOTIFICATIONS, which sets the opt-out flag and informs the
                        // page.
                        requestPermissions(
                            new String[]{PERM_POST_NOTIFICATIONS},
                            REQ_CODE_NOTIFICATIONS
                        );
                    } catch (Exception e) {
                        Log.e(TAG, "requestPermissions POST_NOTIFICATIONS error", e);
                        openNotificationSettings();
                    }
                } else {
                    // Below API 33: no runtime permission; enable notifications in Settings
                    boolean enabled = areSystemNotificationsEnabled();
                    notifyWebViewPermissionResult(enabled);
                    if (enabled) {
                        showNativeNotification(
                            "bm_welcome_" + System.currentTimeMillis(),
                            "BM CARE Notifications चालू हैं",
                            "अब आपको नए मोबाइल स्पेयर पार्ट्स, ऑफर्स और ऑर्डर अपडेट्स सीधे नोटिफिकेशन में मिलेंगे।",
                            "",
                            "",
                            "/",
                            "ADMIN_ANNOUNCEMENT"
                        );
                    } else {
                        openNotificationSettings();
                    }
                }
            }
        });
    }

    /**
     * App notification settings page (Android 8+), app details page otherwise.
     * Falls back to the app details page if the settings page cannot open.
     */
    @SuppressLint("NewApi")
    public void openNotificationSettings() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent;
                    // ACTION_APP_NOTIFICATION_SETTINGS exists from API 26. Older versions get the
                    // app details page, addressed by a package: URI.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                    } else {
                        intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    // Any failure to open the notification page falls back to the app details
                    // page, which logs its own errors.
                    openAppSettings();
                }
            }
        });
    }

    public void openAppSettings() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e(TAG, "openAppSettings error", e);
                }
            }
        });
    }

    /**
     * status is always one of two fixed words, so it is placed inside the quotes of the script
     * directly, without escaping.
     */
    private void notifyWebViewPermissionResult(boolean granted) {
        String status = granted ? "granted" : "denied";
        evalJs("if(window._velvevikOnAndroidPermissionResult){" +
            "window._velvevikOnAndroidPermissionResult('" + status + "');}");
    }

    // ── Notification payload intent handling ─────────────────────────────────

    /**
     * Extracts deep-link extras from an incoming notification intent
     * and keeps them as JSON until the page can handle them.
     */
    private void captureNotificationIntent(Intent intent) {
        // Returns early on an intent without extras, so an ordinary launcher start leaves any
        // stored link untouched.
        if (intent == null || intent.getExtras() == null) return;
        Bundle extras = intent.getExtras();

        String notifId   = extras.getString("notificationId");
        String productId = extras.getString("productId");
        String targetUrl = extras.getString("targetUrl");
        String type      = extras.getString("type");

        // A payload is built only when at least one of notificationId, productId or targetUrl is
        // non-empty; a lone type does not count. For example, extras with productId "42" alone
        // give {"notificationId":"","productId":"42","targetUrl":"/","type":"ADMIN_ANNOUNCEMENT"}.
        if ((notifId != null && !notifId.isEmpty()) ||
            (productId != null && !productId.isEmpty()) ||
            (targetUrl != null && !targetUrl.isEmpty())) {
            try {
                JSONObject payload = new JSONObject();
                payload.put("notificationId", notifId != null ? notifId : "");
                payload.put("productId",      productId != null ? productId : "");
                // These defaults match the ones showNativeNotification writes into its tap intent.
                payload.put("targetUrl",      targetUrl != null ? targetUrl : "/");
                payload.put("type",           type != null ? type : "ADMIN_ANNOUNCEMENT");
                // Only the latest capture is kept. A second tap before the flush replaces the
                // first payload.
                pendingDeepLinkJson = payload.toString();
            } catch (Exception ignore) {}
        }
    }

    private void flushPendingDeepLink() {
        if (pendingDeepLinkJson == null) return;
        final String json = pendingDeepLinkJson;
        // The field is cleared before the script is queued, so a later page finish or new intent
        // cannot deliver the same link twice.
        pendingDeepLinkJson = null;
        // JSONObject.quote turns the JSON text into a quoted, escaped JavaScript string literal.
        // JSON.parse then rebuilds the object in the page.
        evalJs("if(window._velvevikOpenNotificationTarget){" +
            "window._velvevikOpenNotificationTarget(JSON.parse(" + JSONObject.quote(json) + "));}");
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  NOTIFICATION DISPLAY
    // ══════════════════════════════════════════════════════════════════════════

    /**
     * Builds and posts a notification whose tap opens this activity with deep-link extras.
     */
    public void showNativeNotification(
        final String notifId,
        final String title,
        final String body,
        final String productId,
        final String imageUrl,
        final String targetUrl,
        final String type
    ) {
        // The permission and opt-out check runs on the calling thread, before anything is posted.
        // A skipped notification is only logged, and no callback reaches the page.
        if (!hasNotificationPermission()) {
            Log.d(TAG, "Notification skipped (permission not granted or opted out)");
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ensureNotificationChannel();

                    NotificationManager nm = (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);
                    if (nm == null) return;

                    // Tap → open MainActivity with extras for deep linking
                    Intent tapIntent = new Intent(MainActivity.this, MainActivity.class);
                    // CLEAR_TOP with SINGLE_TOP brings the running instance forward and passes the
                    // extras to onNewIntent instead of stacking a new activity. On a cold start,
                    // onCreate reads them through getIntent.
                    tapIntent.addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    tapIntent.putExtra("notificationId", notifId != null ? notifId : "");
                    tapIntent.putExtra("productId",      productId != null ? productId : "");
                    tapIntent.putExtra("targetUrl",      targetUrl != null ? targetUrl : "/");
                    tapIntent.putExtra("type",           type != null ? type : "ADMIN_ANNOUNCEMENT");

                    // The same notifId always hashes to the same int. With FLAG_UPDATE_CURRENT, a
                    // repeat id refreshes the existing PendingIntent's extras, and notify below
                    // replaces the earlier notification. A null id uses the current time,
                    // truncated to an int.
                    int requestCode = notifId != null ? notifId.hashCode() : (int) System.currentTimeMillis();
                    // FLAG_IMMUTABLE keeps the recipient from filling in the intent. Apps
                    // targeting API 31 or higher must state mutability on every PendingIntent.
                    int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                    PendingIntent contentIntent = PendingIntent.getActivity(
                        MainActivity.this, requestCode, tapIntent, piFlags);

                    Notification.Builder builder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // The channel-aware constructor is looked up by reflection. On API 26+ a
                        // notification without a channel is not shown.
                        Constructor<?> b = Notification.Builder.class
                                .getConstructor(Context.class, String.class);
                        builder = (Notification.Builder) b.newInstance(MainActivity.this, CHANNEL_ID);
                    } else {
                        builder = new Notification.Builder(MainActivity.this);
                    }

                    // Blank or null text is replaced by fixed defaults after trimming. A body of
                    // only spaces shows the default body.
                    String safeTitle = (title != null && !title.trim().isEmpty())
                        ? title.trim() : "BM CARE Wholesale";
                    String safeBody = (body != null && !body.trim().isEmpty())
                        ? body.trim() : "नया अपडेट उपलब्ध है।";

                    // Uses the application's launcher icon and falls back to a platform drawable
                    // when the manifest sets none, because a notification needs a small icon.
                    int smallIcon = getApplicationInfo().icon;
                    if (smallIcon == 0) {
                        smallIcon = android.R.drawable.ic_dialog_info;
                    }

                    // BigTextStyle lets the full body expand beyond one line. setPriority and
                    // setDefaults take effect below API 26; from API 26 the channel's importance
                    // governs.
                    Notification notification = builder
                        .setSmallIcon(smallIcon)
                        .setContentTitle(safeTitle)
                        .setContentText(safeBody)
                        .setStyle(new Notification.BigTextStyle().bigText(safeBody))
                        .setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setContentIntent(contentIntent)
                        .build();

                    // The request code doubles as the notification id, so the tap intent and the
                    // shown notification stay paired.
                    nm.notify(requestCode, notification);
                } catch (Exception e) {
                    Log.e(TAG, "showNativeNotification error", e);
                }
            }
        });
    }

    // ── Voice callbacks to JS ─────────────────────────────────────────────────

    private void notifyVoiceState(String state, String message) {
        // Both arguments pass through JSONObject.quote, so quotes, backslashes and line breaks in
        // the Hindi or English text cannot break the evaluated script.
        evalJs("if(window._velvevikOnNativeVoiceState){" +
            "window._velvevikOnNativeVoiceState(" +
            JSONObject.quote(state) + "," +
            JSONObject.quote(message != null ? message : "") + ");}");
    }

    private void notifyVoiceResult(String transcript) {
        evalJs("if(window._velvevikOnNativeVoiceResult){" +
            "window._velvevikOnNativeVoiceResult(" +
            JSONObject.quote(transcript != null ? transcript : "") + ");}");
    }

    private void notifyVoicePartial(String transcript) {
        evalJs("if(window._velvevikOnNativeVoicePartial){" +
            "window._velvevikOnNativeVoicePartial(" +
            JSONObject.quote(transcript != null ? transcript : "") + ");}");
    }

    private void notifyVoiceError(String code, String message) {
        evalJs("if(window._velvevikOnNativeVoiceError){" +
            "window._velvevikOnNativeVoiceError(" +
            JSONObject.quote(code != null ? code : "unknown") + "," +
            JSONObject.quote(message != null ? message : "") + ");}");
    }

    // ── Voice Search ──────────────────────────────────────────────────────────

    public boolean hasMicPermission() {
        // Reports only the runtime grant; there is no separate opt-out for the microphone.
        return checkSelfPermission(PERM_RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestMicRuntimePermission(final int reqCode) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Records that the system mic prompt has been requested at least once.
                getAppPrefs().edit().putBoolean("mic_sys_asked", true).apply();
                try {
                    requestPermissions(new String[]{PERM_RECORD_AUDIO}, reqCode);
                } catch (Exception e) {
                    Log.e(TAG, "requestPermissions RECORD_AUDIO error", e);
                    // The page's error handler hears of a failure to even show the system prompt.
                    // The grant or denial itself arrives in onRequestPermissionsResult.
                    notifyVoiceError("permission-denied",
                        "माइक्रोफ़ोन अनुमति नहीं मिल सकी। कृपया ऐप Settings में Microphone को Allow करें।");
                }
            }
        });
    }

    /** Requests the mic permission if needed, then starts speech recognition. */
    public void handleStartVoiceSearch() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!hasMicPermission()) {
                    // The flag marks this request as one that should start listening once the mic
                    // is granted. onRequestPermissionsResult reads it under REQ_CODE_RECORD_AUDIO.
                    pendingVoiceAfterMicGrant = true;
                    notifyVoiceState("requesting_permission", "माइक अनुमति दें (Tap Allow)...");
                    requestMicRuntimePermission(REQ_CODE_RECORD_AUDIO);
                    return;
                }
                launchNativeSpeechRecognizer();
            }
        });
    }

    public void handleStopVoiceSearch() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Clearing the flag stops a grant still pending from starting recognition.
                // Stopping affects only the direct recognizer; a system dialog already on screen
                // still returns through onActivityResult.
                pendingVoiceAfterMicGrant = false;
                destroyFallbackRecognizer();
            }
        });
    }

    /**
     * Launches Android's built-in RecognizerIntent (system voice dialog)
     * with en-IN for model search like "Samsung A14".
     */
    private void launchNativeSpeechRecognizer() {
        // Resets the partial text kept from any earlier session before the page is told listening
        // has begun.
        lastPartialVoiceText = "";
        notifyVoiceState("listening", "सुन रहे हैं... बोलिए (Listening...)");

        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // Both the language and the preference are en-IN. With ONLY_RETURN_LANGUAGE_PREFERENCE
            // false, the service may still return other languages, which pickBestVoiceResult then
            // filters.
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-IN");
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en-IN");
            intent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, false);
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            // The silence and minimum-length values are hints in milliseconds that a recognition
            // service may honour. EXTRA_MAX_RESULTS 5 asks for up to five alternatives for
            // pickBestVoiceResult to choose from.
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1500L);
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 1200L);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                "बोलकर मॉडल सर्च करें (जैसे Vivo Y20, Samsung A14)...");
            // Results return to onActivityResult under REQ_CODE_VOICE_SEARCH.
            startActivityForResult(intent, REQ_CODE_VOICE_SEARCH);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "RecognizerIntent UI unavailable, starting direct SpeechRecognizer fallback");
            // When no activity handles the recognizer intent, or starting it fails, the direct
            // recognizer is tried instead.
            startFallbackDirectSpeechRecognizer();
        } catch (Exception e) {
            Log.e(TAG, "launchNativeSpeechRecognizer error", e);
            startFallbackDirectSpeechRecognizer();
        }
    }

    /**
     * Direct SpeechRecognizer without visible system dialog (requires RECORD_AUDIO).
     * Used only if RecognizerIntent cannot start.
     */
    private void startFallbackDirectSpeechRecognizer() {
        try {
            // Without a recognition service on the device, the page gets an "unsupported" error
            // and no recognizer is created.
            if (!SpeechRecognizer.isRecognitionAvailable(this)) {
                notifyVoiceError("unsupported",
                    "आपके फोन में Google Voice Search सर्विस बंद है। कृपया Google ऐप को Enable करें।");
                return;
            }
            // Any earlier instance is released first, so at most one direct recognizer holds the
            // microphone.
            destroyFallbackRecognizer();
            lastPartialVoiceText = "";
            fallbackRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
            fallbackRecognizer.setRecognitionListener(new RecognitionListener() {
                @Override public void onReadyForSpeech(Bundle params) {
                    notifyVoiceState("listening", "सुन रहे हैं... बोलिए (Listening...)");
                }
                @Override public void onBeginningOfSpeech() {}
                @Override public void onRmsChanged(float rmsdB) {}
                @Override public void onBufferReceived(byte[] buffer) {}
                @Override public void onEndOfSpeech() {}

                @Override public void onError(int error) {
                    // The partial text is copied and the field reset before the recognizer is
                    // destroyed, so the decision below uses this session's text only.
                    String lastPartial = lastPartialVoiceText;
                    lastPartialVoiceText = "";
                    destroyFallbackRecognizer();
                    // A no-match or timeout that still produced partial text is reported as a
                    // result. For example, partial "Vivo Y20" followed by ERROR_SPEECH_TIMEOUT
                    // yields the result "Vivo Y20" instead of a no-speech error.
                    if ((error == SpeechRecognizer.ERROR_NO_MATCH ||
                         error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) &&
                        lastPartial != null && !lastPartial.trim().isEmpty()) {
                        notifyVoiceResult(lastPartial.trim());
                        return;
                    }
                    // Maps SpeechRecognizer error codes onto the string codes the page also
                    // receives from the dialog path: permission-denied, no-speech, audio-capture,
                    // start-failure, network and unknown.
                    if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                        notifyVoiceError("permission-denied",
                            "माइक्रोफ़ोन अनुमति अस्वीकृत है। कृपया Microphone को Allow करें।");
                    } else if (error == SpeechRecognizer.ERROR_NO_MATCH ||
                               error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                        notifyVoiceError("no-speech",
                            "कोई आवाज़ सुनाई नहीं दी। कृपया माइक के पास साफ़ बोलें।");
                    } else if (error == SpeechRecognizer.ERROR_AUDIO) {
                        notifyVoiceError("audio-capture",
                            "माइक्रोफ़ोन उपलब्ध नहीं है। कृपया जांचें कि किसी अन्य ऐप में माइक चालू न हो।");
                    } else if (error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
                        notifyVoiceError("start-failure",
                            "माइक अभी व्यस्त है। कृपया एक सेकंड बाद दोबारा टैप करें।");
                    } else if (error == SpeechRecognizer.ERROR_NETWORK ||
                               error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT) {
                        notifyVoiceError("network",
                            "इंटरनेट कनेक्शन कमजोर है। कृपया दोबारा बोलें।");
                    } else {
                        notifyVoiceError("unknown",
                            "वॉइस सर्च में समस्या आई। कृपया पुनः प्रयास करें।");
                    }
                }

                @Override public void onResults(Bundle results) {
                    // A null bundle gives null matches, which pickBestVoiceResult turns into an
                    // empty string.
                    ArrayList<String> matches = results != null ?
                        results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) : null;
                    String lastPartial = lastPartialVoiceText;
                    lastPartialVoiceText = "";
                    destroyFallbackRecognizer();

                    String best = pickBestVoiceResult(matches);
                    // An empty final result falls back to the last partial text. Only when both
                    // are empty does the page get a no-speech error.
                    if ((best == null || best.isEmpty()) &&
                        lastPartial != null && !lastPartial.trim().isEmpty()) {
                        best = lastPartial.trim();
                    }
                    if (best != null && !best.isEmpty()) {
                        notifyVoiceResult(best);
                    } else {
                        notifyVoiceError("no-speech",
                            "कोई आवाज़ सुनाई नहीं दी। कृपया साफ़ बोलें।");
                    }
                }

                @Override public void onPartialResults(Bundle partialResults) {
                    if (partialResults == null) return;
                    ArrayList<String> p = partialResults.getStringArrayList(
                        SpeechRecognizer.RESULTS_RECOGNITION);
                    // Partial text goes through the same chooser as final results. Only non-empty
                    // text replaces the stored partial and reaches the page.
                    String partial = pickBestVoiceResult(p);
                    if (partial != null && !partial.isEmpty()) {
                        lastPartialVoiceText = partial;
                        notifyVoicePartial(partial);
                    }
                }

                @Override public void onEvent(int eventType, Bundle params) {}
            });

            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-IN");
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en-IN");
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 1500L);
            intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 1200L);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
            // No system UI appears on this path, so the listening state is reported from
            // onReadyForSpeech. Settings match the dialog path, except that no prompt text or
            // ONLY_RETURN flag is passed.
            fallbackRecognizer.startListening(intent);
        } catch (Exception e) {
            Log.e(TAG, "Direct SpeechRecognizer error", e);
            // Any exception while creating or starting the recognizer releases it and tells the
            // page with a start-failure error.
            destroyFallbackRecognizer();
            notifyVoiceError("start-failure",
                "माइक शुरू नहीं हो सका। कृपया पुनः प्रयास करें।");
        }
    }

    private void destroyFallbackRecognizer() {
        if (fallbackRecognizer != null) {
            // cancel then destroy, each guarded separately, so a failing cancel still lets destroy
            // run. Setting the field to null makes repeat calls do nothing.
            try { fallbackRecognizer.cancel(); } catch (Exception ignore) {}
            try { fallbackRecognizer.destroy(); } catch (Exception ignore) {}
            fallbackRecognizer = null;
        }
    }

    /**
     * Prefers the first result without Devanagari characters (Latin model names).
     * Falls back to the first result.
     */
    private String pickBestVoiceResult(ArrayList<String> results) {
        // Returns the first trimmed entry with no Devanagari character. For example, ["सैमसंग
        // ए14", " Samsung A14 "] gives "Samsung A14". Null or empty entries are skipped.
        if (results == null || results.isEmpty()) return "";
        for (int i = 0; i < results.size(); i++) {
            String r = results.get(i);
            if (r == null) continue;
            r = r.trim();
            if (r.isEmpty()) continue;
            if (!isDevanagariPresent(r)) return r;
        }
        // If every entry contains Devanagari or is blank, the first entry is returned trimmed, or
        // "" when it is null, so callers never receive null.
        return results.get(0) != null ? results.get(0).trim() : "";
    }

    private boolean isDevanagariPresent(String text) {
        if (text == null) return false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // U+0900 to U+097F is the Unicode Devanagari block. One such character marks the whole
            // string.
            if (c >= '\u0900' && c <= '\u097F') return true;
        }
        return false;
    }

    /**
     * Offers a shortcut to the app details page, where the microphone permission can be switched
     * on by hand.
     */
    private void showMicSettingsDialog() {
        try {
            new AlertDialog.Builder(this,
                    android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                .setTitle("माइक्रोफ़ोन अनुमति बंद है")
                .setMessage("वॉइस सर्च का उपयोग करने के लिए App Settings -> Permissions -> Microphone को Allow करें।")
                .setPositiveButton("Settings खोलें", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openAppSettings();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
        } catch (Exception ignore) {}
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each request here asks for a single permission, so only the first result is read. An
        // empty array, which occurs when the request is interrupted, counts as denied.
        boolean granted = grantResults != null && grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED;

        if (requestCode == REQ_CODE_RECORD_AUDIO) {
            // The flag is read and cleared before the result is checked, so a denial also drops
            // the pending start.
            boolean startAfter = pendingVoiceAfterMicGrant;
            pendingVoiceAfterMicGrant = false;
            if (granted) {
                if (startAfter) launchNativeSpeechRecognizer();
            } else {
                notifyVoiceError("permission-denied",
                    "🎙️ माइक्रोफ़ोन अनुमति अस्वीकृत: कृपया Allow पर टैप करें या ऐप Settings में Microphone को Allow करें।");
                try {
                    // After a denial, a false rationale answer usually means the system will no
                    // longer show the prompt. In that case the dialog points the user to Settings
                    // instead.
                    if (!shouldShowRequestPermissionRationale(PERM_RECORD_AUDIO)) {
                        showMicSettingsDialog();
                    }
                } catch (Exception ignore) {}
            }
        } else if (requestCode == REQ_CODE_WEB_AUDIO) {
            // The stored request is taken and cleared before answering, so a second callback with
            // the same code finds nothing to answer.
            PermissionRequest pending = pendingWebPermissionRequest;
            pendingWebPermissionRequest = null;
            if (pending == null) return;
            try {
                if (granted) pending.grant(pending.getResources());
                else pending.deny();
            } catch (Exception ignore) {}
        } else if (requestCode == REQ_CODE_NOTIFICATIONS) {
            // A denial is recorded as an opt-out. hasNotificationPermission then returns false,
            // even if the permission is later granted outside the app, until a path clears the
            // flag.
            setPushOptOut(!granted);
            notifyWebViewPermissionResult(granted);
            if (granted) {
                showNativeNotification(
                    "bm_welcome_" + System.currentTimeMillis(),
                    "BM CARE Notifications चालू हैं",
                    "अब आपको नए मोबाइल स्पेयर पार्ट्स, होलसेल ऑफर्स और ऑर्डर अपडेट्स सीधे नोटिफिकेशन में मिलेंगे।",
                    "",
                    "",
                    "/",
                    "ADMIN_ANNOUNCEMENT"
                );
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The dialog path returns its alternatives through EXTRA_RESULTS. pickBestVoiceResult
        // picks one, and an empty choice becomes a no-speech error.
        if (requestCode == REQ_CODE_VOICE_SEARCH) {
            if (resultCode == RESULT_OK && data != null) {
                ArrayList<String> results = data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS);
                String transcript = pickBestVoiceResult(results);
                if (transcript != null && !transcript.isEmpty()) {
                    notifyVoiceResult(transcript);
                } else {
                    notifyVoiceError("no-speech",
                        "कोई आवाज़ सुनाई नहीं दी। कृपया साफ़ बोलें।");
                }
            } else if (resultCode == RecognizerIntent.RESULT_AUDIO_ERROR) {
                notifyVoiceError("audio-capture",
                    "माइक्रोफ़ोन ऑडियो कैप्चर में समस्या आई। कृपया दोबारा प्रयास करें।");
            } else if (resultCode == RecognizerIntent.RESULT_NETWORK_ERROR ||
                       resultCode == RecognizerIntent.RESULT_SERVER_ERROR) {
                notifyVoiceError("network",
                    "स्पीच नेटवर्क में समस्या आई। कृपया इंटरनेट कनेक्शन जांचें।");
            } else if (resultCode == RecognizerIntent.RESULT_CLIENT_ERROR) {
                notifyVoiceError("start-failure",
                    "वॉइस सर्च शुरू नहीं हो सका। कृपया पुनः प्रयास करें।");
            } else if (resultCode == RecognizerIntent.RESULT_NO_MATCH) {
                notifyVoiceError("no-speech",
                    "कोई आवाज़ सुनाई नहीं दी। कृपया माइक के पास साफ़ बोलें।");
            } else {
                // RESULT_CANCELED, from back or a dismissed dialog, and any code not listed above
                // end here as "cancelled", not as an error.
                notifyVoiceState("cancelled", "");
            }
            return;
        }

        if (requestCode == REQ_CODE_FILE_CHOOSER) {
            // The callback is taken and cleared first, so a repeat result cannot answer it twice,
            // and a later chooser request starts from a clean field.
            ValueCallback<Uri[]> cb = pendingFilePathCallback;
            pendingFilePathCallback = null;
            if (cb == null) return;
            Uri[] results = null;
            if (resultCode == RESULT_OK && data != null) {
                // Multiple picks arrive through ClipData and a single pick through getData;
                // ClipData is checked first. A cancel or empty result leaves results null.
                if (data.getClipData() != null) {
                    int count = data.getClipData().getItemCount();
                    results = new Uri[count];
                    for (int i = 0; i < count; i++) {
                        results[i] = data.getClipData().getItemAt(i).getUri();
                    }
                } else if (data.getData() != null) {
                    results = new Uri[]{data.getData()};
                }
            }
            // Answers the WebView even when nothing was picked. Null tells the page the chooser
            // was cancelled.
            try { cb.onReceiveValue(results); } catch (Exception ignore) {}
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Direct listening stops whenever the activity leaves the foreground, so the microphone is
        // not held in the background.
        destroyFallbackRecognizer();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key walks the WebView history first. Only with no history left does it fall
        // through to the default, which finishes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
