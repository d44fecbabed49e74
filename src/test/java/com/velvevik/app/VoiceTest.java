/*
 * Tests voice search requested by the page through the bridge. startVoiceSearch needs RECORD_AUDIO
 * first, then prefers the system recognizer activity started for a result; if none resolves but a
 * RecognitionService exists it uses SpeechRecognizer, and with neither it reports "unsupported".
 * Every outcome reaches the page as a _velvevikOnNativeVoice* call (State, Partial, Result or
 * Error), checked by substring on the last evaluated script. The page's own audio capture requests
 * through the WebView map onto the same runtime permission.
 */
package com.velvevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.webkit.PermissionRequest;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

public class VoiceTest extends AppTestBase {
    private static final String MIC = Manifest.permission.RECORD_AUDIO;

    private static ArrayList<String> list(String... items) {
        // A mutable ArrayList, the type putStringArrayListExtra and Bundle need.
        return new ArrayList<>(Arrays.asList(items));
    }

    private static Bundle recognition(String... items) {
        // The bundle shape SpeechRecognizer listeners receive, with results under
        // RESULTS_RECOGNITION.
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, list(items));
        return b;
    }

    private void assertPageGot(String call) {
        // Only the last script is checked, so each call must directly follow the step that
        // produced it.
        String js = lastJs();
        assertTrue(js, js.contains(call));
    }

    private ShadowActivity.IntentForResult startedRecognizer() {
        // Idles first so a recognizer started from a posted task is recorded.
        idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.getAction());
        return started;
    }

    @Test
    public void systemRecognizerAnswersThePage() {
        launch();
        grant(MIC);
        bridge.startVoiceSearch();
        // "listening" is sent as soon as the recognizer activity starts, before any result.
        assertPageGot("_velvevikOnNativeVoiceState(\"listening\"");
        ShadowActivity.IntentForResult started = startedRecognizer();
        Intent intent = started.intent;
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        // Indian English, free-form, with partial results and up to five alternatives.
        assertEquals("en-IN", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertTrue(intent.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
        assertEquals(5, intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, list("सैमसंग ए14", "Samsung A14")));
        // The page gets "Samsung A14", the second alternative, not the Devanagari one listed
        // first.
        assertPageGot("_velvevikOnNativeVoiceResult(\"Samsung A14\")");
    }

    @Test
    public void systemRecognizerOutcomes() {
        launch();
        // Every case is delivered with this request code straight to onActivityResult and handled
        // as a recognizer result, so nothing has to be started first.
        int code = 7201;
        // OK with an empty list means "no-speech"; network and server errors both map to
        // "network"; a cancel is a "cancelled" state rather than an error.
        Object[][] cases = {
                {Activity.RESULT_OK, list("सैमसंग"), "_velvevikOnNativeVoiceResult(\"सैमसंग\")"},
                {Activity.RESULT_OK, list(), "_velvevikOnNativeVoiceError(\"no-speech\""},
                {RecognizerIntent.RESULT_AUDIO_ERROR, null, "_velvevikOnNativeVoiceError(\"audio-capture\""},
                {RecognizerIntent.RESULT_NETWORK_ERROR, null, "_velvevikOnNativeVoiceError(\"network\""},
                {RecognizerIntent.RESULT_SERVER_ERROR, null, "_velvevikOnNativeVoiceError(\"network\""},
                {RecognizerIntent.RESULT_CLIENT_ERROR, null, "_velvevikOnNativeVoiceError(\"start-failure\""},
                {RecognizerIntent.RESULT_NO_MATCH, null, "_velvevikOnNativeVoiceError(\"no-speech\""},
                {Activity.RESULT_CANCELED, null, "_velvevikOnNativeVoiceState(\"cancelled\""},
        };
        for (Object[] c : cases) {
            @SuppressWarnings("unchecked") ArrayList<String> results = (ArrayList<String>) c[1];
            Intent data = results == null ? null
                    : new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results);
            shadowOf(activity).callOnActivityResult(code, (Integer) c[0], data);
            assertPageGot((String) c[2]);
        }
    }

    @Test
    public void asksForMicrophoneFirst() {
        launch();
        bridge.startVoiceSearch();
        // Without the permission the page first hears "requesting_permission"; a grant continues
        // straight into the recognizer.
        assertPageGot("_velvevikOnNativeVoiceState(\"requesting_permission\"");
        assertEquals(MIC, answerPermission(true));
        startedRecognizer();

        // Revoking the grant makes the next start ask again.
        shadowOf(activity.getApplication()).denyPermissions(MIC);
        bridge.startVoiceSearch();
        answerPermission(false);
        assertPageGot("_velvevikOnNativeVoiceError(\"permission-denied\"");
        // A denial with no rationale to show opens a dialog whose positive button leads to this
        // app's details settings.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.velvevik.app", settings.getDataString());

        // When a rationale would be shown, the denial only reaches the page; no new dialog
        // appears, so the latest is still the earlier one.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(MIC, true);
        bridge.startVoiceSearch();
        answerPermission(false);
        assertPageGot("_velvevikOnNativeVoiceError(\"permission-denied\"");
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    private ShadowSpeechRecognizer startFallback() {
        bridge.startVoiceSearch();
        // Idles so the SpeechRecognizer created in a posted task exists before the latest one is
        // read.
        idle();
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    @Test
    public void fallbackRecognizerWithoutRecognizerActivity() {
        launch();
        grant(MIC);
        onlyInstalledActivities();
        bridge.startVoiceSearch();
        // Only installed activities resolve and no service is installed, so nothing can recognize
        // speech.
        assertPageGot("_velvevikOnNativeVoiceError(\"unsupported\"");

        ComponentName service = new ComponentName("com.example.speech", "com.example.speech.Service");
        // A service answering RecognitionService.SERVICE_INTERFACE makes the fallback path
        // available.
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter(RecognitionService.SERVICE_INTERFACE));

        ShadowSpeechRecognizer recognizer = startFallback();
        assertEquals("en-IN", recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        recognizer.triggerOnReadyForSpeech(new Bundle());
        assertPageGot("_velvevikOnNativeVoiceState(\"listening\"");
        // Partial text goes to the page as a Partial call; the final result again passes "Samsung
        // A14", and the recognizer is destroyed afterwards.
        recognizer.triggerOnPartialResults(recognition("sams"));
        assertPageGot("_velvevikOnNativeVoicePartial(\"sams\")");
        recognizer.triggerOnResults(recognition("सैमसंग", "Samsung A14"));
        assertPageGot("_velvevikOnNativeVoiceResult(\"Samsung A14\")");
        assertTrue(recognizer.isDestroyed());

        recognizer = startFallback();
        recognizer.triggerOnPartialResults(recognition("vivo y20"));
        // Empty final results fall back to the last partial, "vivo y20".
        recognizer.triggerOnResults(recognition());
        assertPageGot("_velvevikOnNativeVoiceResult(\"vivo y20\")");

        recognizer = startFallback();
        recognizer.triggerOnPartialResults(recognition("redmi"));
        // A speech timeout after a partial delivers that partial as the result, not an error.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        assertPageGot("_velvevikOnNativeVoiceResult(\"redmi\")");

        // Each error code maps to a page error name; ERROR_CLIENT gives "unknown", while the
        // activity path maps RESULT_CLIENT_ERROR to "start-failure".
        Object[][] errors = {
                {SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS, "permission-denied"},
                {SpeechRecognizer.ERROR_NO_MATCH, "no-speech"},
                {SpeechRecognizer.ERROR_AUDIO, "audio-capture"},
                {SpeechRecognizer.ERROR_RECOGNIZER_BUSY, "start-failure"},
                {SpeechRecognizer.ERROR_NETWORK_TIMEOUT, "network"},
                {SpeechRecognizer.ERROR_CLIENT, "unknown"},
        };
        for (Object[] e : errors) {
            // Each case starts a new recognizer, so every error is checked on a fresh instance.
            startFallback().triggerOnError((Integer) e[0]);
            assertPageGot("_velvevikOnNativeVoiceError(\"" + e[1] + "\"");
        }

        recognizer = startFallback();
        // A stop from the page and a pause of the activity each destroy the running recognizer.
        bridge.stopVoiceSearch();
        idle();
        assertTrue(recognizer.isDestroyed());
        recognizer = startFallback();
        controller.pause();
        assertTrue(recognizer.isDestroyed());
    }

    @Test
    public void micPermissionFromPage() {
        launch();
        // hasMicPermission follows the current grant and changes as soon as grant runs.
        assertFalse(bridge.hasMicPermission());
        bridge.requestMicPermission();
        assertEquals(MIC, answerPermission(false));
        assertPageGot("_velvevikOnNativeVoiceError(\"permission-denied\"");
        grant(MIC);
        assertTrue(bridge.hasMicPermission());
    }

    /** A page's getUserMedia request, as the WebView hands it over. */
    private static class PageRequest extends PermissionRequest {
        final String[] resources;
        String[] granted;
        boolean denied;

        PageRequest(String... resources) {
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse("file:///android_asset/"); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    private PageRequest pageAsks(String... resources) {
        PageRequest request = new PageRequest(resources);
        shadowOf(webView).getWebChromeClient().onPermissionRequest(request);
        // Idles so a posted runtime permission request is recorded before answerPermission reads
        // it.
        idle();
        return request;
    }

    @Test
    public void pageMicrophoneRequest() {
        launch();
        // An audio request from the page triggers the RECORD_AUDIO request; a denial denies the
        // page's request, a grant grants it with the audio resource.
        PageRequest refused = pageAsks(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        answerPermission(false);
        assertTrue(refused.denied);

        PageRequest allowed = pageAsks(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        assertEquals(MIC, answerPermission(true));
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, allowed.granted[0]);

        // With the permission held, audio is granted at once with no answer from the test, while a
        // video request is denied.
        PageRequest held = pageAsks(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, held.granted[0]);
        assertTrue(pageAsks(PermissionRequest.RESOURCE_VIDEO_CAPTURE).denied);
    }
}
