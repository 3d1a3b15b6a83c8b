/*
 * Robolectric tests put a ZaptWebView into a live Activity and call directly what a page would
 * reach through the view's JavaScript bridges and its web and chrome clients: speech, permission
 * and settings queries, the script run when a page finishes, and the microphone and geolocation
 * prompts. @Config replaces Robolectric's TextToSpeech shadow with TtsEngine so a test can choose
 * the default voice, and setUp clears that voice along with SdkTestSupport.reset. Effects are read
 * back from the ShadowWebView (registered interfaces, last evaluated JavaScript), from the
 * application and activity shadows (started intents, permission requests) and from the dialog
 * shadows. Posted callbacks and permission polling run when SdkTestSupport.advance moves the
 * clock.
 */
package tech.galvero.sdk.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

import tech.galvero.sdk.location.SdkTestSupport;
import tech.galvero.sdk.location.WebViewBeaconListener;
import tech.galvero.sdk.location.ZaptSDK;

/**
 * An activity lays out a ZaptWebView, and the test calls what the page calls through the bridges.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ZaptWebViewTest.TtsEngine.class)
public class ZaptWebViewTest {
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;

    /** The device's speech engine, with the default voice that Robolectric's shadow lacks. */
    @Implements(TextToSpeech.class)
    public static class TtsEngine extends ShadowTextToSpeech {
        /**
         * A static field, because the shadow instance is created by Robolectric; it stays null
         * unless a test sets it, and setUp resets it to null before each test.
         */
        static Voice defaultVoice;

        @Implementation
        protected Voice getDefaultVoice() {
            return defaultVoice;
        }
    }

    /** What the page's getUserMedia asks for. */
    static class PageRequest extends PermissionRequest {
        final String[] resources;
        /**
         * Holds "granted" or "denied" from the first answer; any second answer turns it into
         * "twice", so an assertion on a single word also shows the request was answered exactly
         * once.
         */
        String answer;

        PageRequest(String resource) {
            resources = new String[]{resource};
        }

        @Override
        public Uri getOrigin() {
            // A fixed origin, since no test here depends on it.
            return Uri.parse("https://page.example");
        }

        @Override
        public String[] getResources() {
            return resources;
        }

        @Override
        public void grant(String[] granted) {
            answer = answer == null ? "granted" : "twice";
        }

        @Override
        public void deny() {
            answer = answer == null ? "denied" : "twice";
        }
    }

    private Application app;
    private Activity activity;
    private ZaptWebView view;

    @Before
    public void setUp() {
        // reset() runs before the activity and view are built. The view is then set as the content
        // view so that it is attached to a window.
        app = SdkTestSupport.reset();
        TtsEngine.defaultVoice = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new ZaptWebView(activity);
        activity.setContentView(view);
    }

    private ShadowWebView page() {
        return shadowOf(view);
    }

    /**
     * Only the name and locale vary: normal quality and latency, no network, no features.
     */
    private static Voice voice(String name, Locale locale) {
        return new Voice(name, locale, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Collections.emptySet());
    }

    @Test
    public void everyConstructorSetsClientsBridgesAndSettingsAndRegistersWithTheSdk() {
        // All three constructors are checked the same way, one against each assertion in the loop.
        List<ZaptWebView> views = new ArrayList<>();
        views.add(view);
        views.add(new ZaptWebView(activity, Robolectric.buildAttributeSet().build()));
        views.add(new ZaptWebView(activity, Robolectric.buildAttributeSet().build(), 0));
        for (ZaptWebView each : views) {
            ShadowWebView shadow = shadowOf(each);
            assertTrue(shadow.getWebViewClient() instanceof ZaptWebViewClient);
            assertTrue(shadow.getWebChromeClient() instanceof ZaptWebChromeClient);
            assertTrue(shadow.getJavascriptInterface("AndroidTTS") instanceof ZaptTTS);
            assertTrue(shadow.getJavascriptInterface("ZaptSDKPermissionsInterface") instanceof CheckPermissions);
            assertTrue(shadow.getJavascriptInterface("ZaptSDKSettingsInterface") instanceof ZaptAppSettingsBridge);
            WebSettings settings = each.getSettings();
            assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
            assertTrue(((RoboWebSettings) settings).getGeolocationEnabled());
            assertTrue(settings.getAllowFileAccess() && settings.getAllowContentAccess());
            assertTrue(settings.getBuiltInZoomControls());
            assertFalse(settings.getDisplayZoomControls());
        }
        // Three views were built, yet the SDK holds a single beacon listener, and it wraps the
        // last view built. Building a view also turns off syncing for positioning in the SDK
        // options.
        ZaptSDK sdk = ZaptSDK.getInstance(app);
        assertEquals(1, sdk.getBeaconListeners().size());
        assertSame(views.get(2), ((WebViewBeaconListener) sdk.getBeaconListeners().iterator().next()).getWebView());
        assertTrue(sdk.getSdkContext().getOptions().getDisableSyncingForPositioning());
    }

    @Test
    public void aFinishedPageRunsTheInjectedScriptThenTheCallback() {
        // With no injected script, nothing is evaluated, but the page-finished callback still
        // receives the URL.
        String[] finished = new String[1];
        view.setOnPageFinished(url -> finished[0] = url);
        page().getWebViewClient().onPageFinished(view, "https://page.example/a");
        assertNull(page().getLastEvaluatedJavascript());
        assertEquals("https://page.example/a", finished[0]);

        // The script is wrapped in an immediately called function, with a semicolon added:
        // "start()" becomes "(function() {\nstart();\n})();".
        view.setInjectedJS("start()");
        page().getWebViewClient().onPageFinished(view, "https://page.example/b");
        assertEquals("(function() {\nstart();\n})();", page().getLastEvaluatedJavascript());
        assertEquals("https://page.example/b", finished[0]);

        // With JavaScript off in the settings, the injected script is not evaluated.
        ZaptWebView noScript = new ZaptWebView(activity);
        noScript.getSettings().setJavaScriptEnabled(false);
        noScript.setInjectedJS("start()");
        shadowOf(noScript).getWebViewClient().onPageFinished(noScript, "https://page.example/c");
        assertNull(shadowOf(noScript).getLastEvaluatedJavascript());
    }

    @Test
    public void speakChoosesLocaleVoiceAndQueueAndReportsEvents() throws Exception {
        ZaptTTS tts = (ZaptTTS) page().getJavascriptInterface("AndroidTTS");
        // Both a null argument and a call made before the engine reports init return -1. After a
        // successful init, JSON with no text returns -8.
        assertEquals(-1, tts.speak(null));
        assertEquals(-1, tts.speak("{\"text\":\"Olá\"}"));
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        TtsEngine shadow = (TtsEngine) shadowOf(engine);
        shadow.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(-8, tts.speak("{}"));

        // With pt_BR available, no locale in the request and no default voice, the voice chosen is
        // the one whose locale uses the three-letter codes por and BRA, not pt-PT. With no cancel
        // field, the queue mode is QUEUE_FLUSH.
        ShadowTextToSpeech.addLanguageAvailability(new Locale("pt", "BR"));
        ShadowTextToSpeech.addVoice(voice("pt-PT", new Locale("pt", "PT")));
        ShadowTextToSpeech.addVoice(voice("pt-BR-iso3", new Locale("por", "BRA")));
        assertEquals("no default voice", 0, tts.speak("{\"text\":\"Olá\",\"utteranceID\":\"u-1\",\"rate\":1.5}"));
        assertEquals("pt-BR-iso3", shadow.getCurrentVoice().getName());
        assertEquals("Olá", shadow.getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadow.getQueueMode());
        // The finish event is posted, so it reaches the page only after advance(0), with the
        // request's utteranceID as its detail.
        SdkTestSupport.advance(0);
        assertEquals("var event = new CustomEvent('ttsAndroidFinish',{detail:\"u-1\"});window.dispatchEvent(event);",
                page().getLastEvaluatedJavascript());

        // The default voice is English and the request asks for pt_AO, so the choice falls to the
        // last Portuguese voice added, pt-PT. cancel false gives QUEUE_ADD, and with no
        // utteranceID the detail is a generated integer, possibly negative.
        TtsEngine.defaultVoice = voice("en-US", Locale.US);
        assertEquals(0, tts.speak("{\"text\":\"Oi\",\"locale\":\"pt_AO\",\"cancel\":false}"));
        assertEquals("the last voice of the language", "pt-PT", shadow.getCurrentVoice().getName());
        assertEquals(TextToSpeech.QUEUE_ADD, shadow.getQueueMode());
        SdkTestSupport.advance(0);
        assertTrue(page().getLastEvaluatedJavascript().matches(".*\\{detail:\"-?\\d+\"}.*"));

        // Once the default voice's language matches the requested "pt", that default voice is the
        // one used.
        TtsEngine.defaultVoice = voice("pt-default", new Locale("pt", "BR"));
        assertEquals(0, tts.speak("{\"text\":\"Oi\",\"locale\":\"pt\"}"));
        assertEquals("pt-default", shadow.getCurrentVoice().getName());
        SdkTestSupport.advance(0);

        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        // en_US is available as a language but no English voice was added, so speak returns -2.
        assertEquals("no English voice", -2, tts.speak("{\"text\":\"Hi\",\"locale\":\"en-US\"}"));

        // Each progress callback is paired with the page event it must raise, and the detail
        // carries the utterance id given to the callback.
        String[][] events = {{"onStart", "ttsAndroidStart"}, {"onError", "ttsAndroidError"},
                {"onStop", "ttsAndroidCancel"}, {"onRangeStart", "ttsAndroidProgress"}};
        for (String[] event : events) {
            switch (event[0]) {
                case "onStart": shadow.getUtteranceProgressListener().onStart("u-2"); break;
                case "onError": shadow.getUtteranceProgressListener().onError("u-2"); break;
                case "onStop": shadow.getUtteranceProgressListener().onStop("u-2", true); break;
                default: shadow.getUtteranceProgressListener().onRangeStart("u-2", 0, 1, 0);
            }
            // Events are posted, so each one is evaluated only after advance(0).
            SdkTestSupport.advance(0);
            assertTrue(page().getLastEvaluatedJavascript().startsWith("var event = new CustomEvent('" + event[1] + "',{detail:\"u-2\"}"));
        }
        // The bridge's stop reaches the engine's stop.
        tts.stop();
        assertTrue(shadow.isStopped());
    }

    @Test
    public void anUnavailableLanguageOffersTheVoiceDataOnce() throws Exception {
        ZaptTTS tts = (ZaptTTS) page().getJavascriptInterface("AndroidTTS");
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // French is not available, so speak returns -2, and after advance(0) a dialog built from
        // the SDK's string resources appears.
        assertEquals(-2, tts.speak("{\"text\":\"Bonjour\",\"locale\":\"fr-FR\"}"));
        SdkTestSupport.advance(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(tech.galvero.sdk.location.R.string.zapt_tts_dialog_title), shadowOf(dialog).getTitle());
        assertEquals(app.getString(tech.galvero.sdk.location.R.string.zapt_tts_dialog_message), shadowOf(dialog).getMessage());
        // The positive button starts the INSTALL_TTS_DATA activity from the host activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SdkTestSupport.advance(0);
        assertEquals("android.speech.tts.engine.INSTALL_TTS_DATA", shadowOf(activity).getNextStartedActivity().getAction());

        // A second unavailable request still returns -2 but shows no new dialog, so the total
        // stays at one.
        assertEquals(-2, tts.speak("{\"text\":\"Bonjour\",\"locale\":\"fr-FR\"}"));
        SdkTestSupport.advance(0);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void permissionsBridgeAnswersFromTheDevice() {
        CheckPermissions bridge = (CheckPermissions) page().getJavascriptInterface("ZaptSDKPermissionsInterface");
        // hasAllPermissions stays false until SdkTestSupport grants the scan permissions. The
        // location and Bluetooth queries follow the shadow location manager and adapter directly.
        assertFalse(bridge.hasAllPermissions());
        SdkTestSupport.grantScanPermissions(app);
        assertTrue(bridge.hasAllPermissions());

        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setLocationEnabled(false);
        assertFalse(bridge.isLocationEnabled());
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setLocationEnabled(true);
        assertTrue(bridge.isLocationEnabled());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertFalse(bridge.isBluetoothEnabled());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertTrue(bridge.isBluetoothEnabled());
    }

    /**
     * Registers a resolver for the intent, so that once checkActivities(true) is on, starting this
     * screen succeeds instead of failing.
     */
    private void installScreen(Intent intent) {
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, new ResolveInfo());
    }

    /**
     * Returns null when nothing was started, which tests use to show that a failed call opened no
     * screen.
     */
    private String nextScreen() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getAction();
    }

    @Test
    public void settingsBridgeOpensTheScreensOrFallsBack() {
        ZaptAppSettingsBridge bridge = (ZaptAppSettingsBridge) page().getJavascriptInterface("ZaptSDKSettingsInterface");
        // Without activity checking, every start succeeds, and the permission screen intent
        // carries the app's package as EXTRA_APP_PACKAGE.
        assertTrue(bridge.openAppPermissionsSettings());
        Intent permissions = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.APP_PERMISSION_SETTINGS", permissions.getAction());
        assertEquals(app.getPackageName(), permissions.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // With checking on and no screen resolvable, all four methods return false and start
        // nothing.
        shadowOf(app).checkActivities(true);
        assertFalse(bridge.openAppPermissionsSettings());
        assertFalse(bridge.openAppSettings());
        assertFalse(bridge.openBluetoothSettings());
        assertFalse(bridge.openLocationSettings());
        assertNull(nextScreen());

        // With only the app details and wireless screens resolvable, both app methods fall back to
        // app details, and the Bluetooth and location methods fall back to wireless settings.
        installScreen(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", app.getPackageName(), null)));
        installScreen(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        assertTrue(bridge.openAppPermissionsSettings());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextScreen());
        assertTrue(bridge.openAppSettings());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextScreen());
        assertTrue(bridge.openBluetoothSettings());
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextScreen());
        assertTrue(bridge.openLocationSettings());
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, nextScreen());

        // Once the specific screens resolve, Bluetooth and location open them instead of the
        // wireless fallback.
        installScreen(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
        installScreen(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        assertTrue(bridge.openBluetoothSettings());
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, nextScreen());
        assertTrue(bridge.openLocationSettings());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextScreen());
    }

    @Test
    public void thePageGetsTheMicrophoneOnlyThroughTheHostActivity() {
        ZaptWebChromeClient chrome = (ZaptWebChromeClient) page().getWebChromeClient();
        // With no host activity, a microphone request is denied outright.
        PageRequest orphan = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(orphan);
        assertEquals("denied", orphan.answer);

        view.setHostActivity(activity);
        // A video request is denied, with no Android permission requested.
        PageRequest video = new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(video);
        assertEquals("default handling", "denied", video.answer);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // The first microphone request stays open while the activity is asked with code 3. A
        // second request during that wait is denied at once.
        PageRequest first = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(first);
        assertNull(first.answer);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        PageRequest second = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(second);
        assertEquals("denied", second.answer);
        // The result for code 3 grants only the waiting request, and the already denied one is not
        // answered a second time.
        view.onRequestPermissionResult(3, new String[]{AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("granted", first.answer);
        assertEquals("denied", second.answer);

        // The request stays open for 1000 ms, then a grant made outside the dialog is picked up by
        // polling within 500 ms.
        PageRequest polled = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(polled);
        SdkTestSupport.advance(1000);
        assertNull(polled.answer);
        shadowOf(app).grantPermissions(AUDIO);
        SdkTestSupport.advance(500);
        assertEquals("granted", polled.answer);

        // The permission is already held, so the request is granted at once.
        PageRequest held = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(held);
        assertEquals("granted", held.answer);

        shadowOf(app).denyPermissions(AUDIO);
        // With no answer from the user, the request is still open after 59 s and denied at 60 s.
        PageRequest unanswered = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(unanswered);
        SdkTestSupport.advance(59000);
        assertNull(unanswered.answer);
        SdkTestSupport.advance(1000);
        assertEquals("denied after a minute", "denied", unanswered.answer);

        // When a rationale becomes due while the request is open, polling treats it as a refusal
        // and denies.
        PageRequest refused = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(refused);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(AUDIO, true);
        SdkTestSupport.advance(500);
        assertEquals("denied", refused.answer);

        // A rationale was already due when this request started, so polling waits, and it denies
        // once the rationale flag turns off.
        PageRequest askedAgain = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(askedAgain);
        SdkTestSupport.advance(500);
        assertNull("denied once before, the dialog is still open", askedAgain.answer);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(AUDIO, false);
        SdkTestSupport.advance(500);
        assertEquals("denied for good", "denied", askedAgain.answer);
    }

    @Test
    public void geolocationIsAllowedForEveryOriginWithoutRemembering() {
        Object[] answer = new Object[3];
        // Every origin gets allow = true and retain = false, so the choice is not remembered for
        // the origin.
        page().getWebChromeClient().onGeolocationPermissionsShowPrompt("https://any.example",
                (origin, allow, retain) -> {
                    answer[0] = origin;
                    answer[1] = allow;
                    answer[2] = retain;
                });
        assertEquals("https://any.example", answer[0]);
        assertEquals(true, answer[1]);
        assertEquals(false, answer[2]);
    }

    /**
     * Records each callback in arrival order, so a list with one entry shows a single answer.
     */
    static class Answers implements WebPermissionsManager.PermissionCallback {
        final List<String> answers = new ArrayList<>();

        @Override
        public void onGranted() {
            answers.add("granted");
        }

        @Override
        public void onDenied() {
            answers.add("denied");
        }
    }

    @Test
    public void webPermissionsManagerAnswersEachCallbackOnce() {
        WebPermissionsManager manager = new WebPermissionsManager();
        Answers replaced = new Answers();
        Answers byResult = new Answers();
        // A second request on code 5 replaces the first, which is denied at once. The first result
        // goes to the new callback, and the second result for the same code is ignored.
        manager.requestPermission(activity, 5, Manifest.permission.CAMERA, replaced);
        assertEquals(5, shadowOf(activity).getLastRequestedPermission().requestCode);
        manager.requestPermission(activity, 5, Manifest.permission.CAMERA, byResult);
        assertEquals(Collections.singletonList("denied"), replaced.answers);
        manager.handlePermissionResult(5, new int[]{PackageManager.PERMISSION_GRANTED});
        manager.handlePermissionResult(5, new int[]{PackageManager.PERMISSION_DENIED});
        // Advancing 1000 ms shows that no polling adds a further answer after the result.
        SdkTestSupport.advance(1000);
        assertEquals(Collections.singletonList("granted"), byResult.answers);

        Answers empty = new Answers();
        manager.requestPermission(activity, 6, Manifest.permission.CAMERA, empty);
        // An empty results array counts as a denial.
        manager.handlePermissionResult(6, new int[0]);
        assertEquals(Collections.singletonList("denied"), empty.answers);

        Answers late = new Answers();
        manager.requestPermission(activity, 7, AUDIO, late);
        // After 61 s the request has already been denied at the 60 s limit, so the later grant
        // adds nothing.
        SdkTestSupport.advance(61000);
        shadowOf(app).grantPermissions(AUDIO);
        SdkTestSupport.advance(1000);
        assertEquals("denied after 60 s", Collections.singletonList("denied"), late.answers);

        Answers polled = new Answers();
        // RECORD_AUDIO is already granted from the previous step, so polling grants the request
        // within 500 ms.
        manager.requestPermission(activity, 8, AUDIO, polled);
        SdkTestSupport.advance(500);
        assertEquals(Collections.singletonList("granted"), polled.answers);

        Answers rationale = new Answers();
        // The request stays open until a rationale becomes due, and then it is denied.
        manager.requestPermission(activity, 9, Manifest.permission.CAMERA, rationale);
        SdkTestSupport.advance(500);
        assertTrue(rationale.answers.isEmpty());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        SdkTestSupport.advance(500);
        assertEquals(Collections.singletonList("denied"), rationale.answers);

        Answers askedAgain = new Answers();
        // A rationale was already due at request time, so the request waits until that flag
        // clears, and then it is denied.
        manager.requestPermission(activity, 10, Manifest.permission.CAMERA, askedAgain);
        SdkTestSupport.advance(500);
        assertTrue("denied once before, the dialog is still open", askedAgain.answers.isEmpty());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        SdkTestSupport.advance(500);
        assertEquals(Collections.singletonList("denied"), askedAgain.answers);
    }
}
