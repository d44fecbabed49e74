/*
 * Base for the Robolectric tests below. launch builds MainActivity from a given intent and keeps
 * the activity, its WebView and the object the page reaches as AndroidBridge; the other helpers
 * read these fields. MainActivity posts much of its work to the main looper, so each helper that
 * inspects results idles the looper first, and assertions then see queued scripts, started
 * activities and notifications. answerPermission, onlyInstalledActivities and installActivity play
 * the system's permission dialog and package manager. They use the activity's shadows, so launch
 * must run before any of them.
 */
package com.velvevik.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.List;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Launches MainActivity as Android does, and plays the system's and the page's side for the tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;
    protected VELVEVIKBridge bridge;

    protected void launch(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so the layout and
        // WebView exist once it returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The WebView is taken as the first child of the content frame's first child; a change to
        // that layout breaks this cast.
        webView = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        // Tests call methods on this object directly to stand in for script running in the page.
        bridge = (VELVEVIKBridge) shadowOf(webView).getJavascriptInterface("AndroidBridge");
    }

    protected void launch() {
        // A launcher-style start: MAIN with the LAUNCHER category and no extras.
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    protected void idle() {
        // Runs every main-looper task already due, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last script that MainActivity ran in the page. */
    protected String lastJs() {
        idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    protected Intent nextStarted() {
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    protected List<Notification> notifications() {
        idle();
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    protected void grant(String permission) {
        shadowOf(activity.getApplication()).grantPermissions(permission);
    }

    /** Answers the app's last runtime permission request the way the system does. */
    protected String answerPermission(boolean granted) {
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        String permission = request.requestedPermissions[0];
        // Granting before the result is dispatched makes a permission check inside the callback
        // agree with the answer it receives.
        if (granted) grant(permission);
        Intent result = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{granted
                        ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // The answer goes through the same "@android:requestPermissions:" result path the
        // framework uses, carrying the request code the activity sent, so its permission callback
        // runs as on a device.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                request.requestCode, Activity.RESULT_OK, result);
        idle();
        return permission;
    }

    /** Makes intents resolve as on a device: only to the activities installed by installActivity. */
    protected void onlyInstalledActivities() {
        // Without this, Robolectric records any started intent whether or not something could
        // handle it; with it, unresolvable intents fail the way they do on a device.
        shadowOf(activity.getApplication()).checkActivities(true);
    }

    protected void installActivity(String pkg, String action, String dataType, String scheme) {
        // The class name is built from the package plus ".Main"; only intent resolution depends on
        // it.
        ComponentName component = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(action);
        // DEFAULT is added because implicit activity starts only match filters with that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            if (dataType != null) filter.addDataType(dataType);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalArgumentException(e);
        }
        // A scheme marks the filter as a link handler, so BROWSABLE is added to match intents
        // built from web links.
        if (scheme != null) {
            filter.addDataScheme(scheme);
            filter.addCategory(Intent.CATEGORY_BROWSABLE);
        }
        // The activity is added only if absent, so calling again for the same package just adds
        // another filter.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }
}
