/*
 * Exposes Android text-to-speech to JavaScript in a ZaptWebView: the page calls speak and stop
 * through the JavaScript bridge, and utterance start, finish, error, cancel and progress come back
 * as window CustomEvents. speak parses JSON options, chooses a voice matching the requested locale
 * after normalizing three-letter language and country codes, and queues the text. It refuses until
 * the engine's init callback has set ready. Bluetooth headset state is prepared at construction
 * and again on engine init. An unavailable locale shows a dialog that can open the system
 * voice-data installer.
 */
package tech.galvero.sdk.webapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import tech.galvero.sdk.location.R;

public class ZaptTTS {
    private final Context context;

    private final ZaptWebView webView;
    private final TextToSpeech tts;
    /**
     * Set only by the engine's asynchronous init callback; speak returns -1 until it is true.
     */
    private Boolean ready = false;
    /**
     * Never reset here, so the unavailable-locale dialog is shown at most once per instance.
     */
    private AlertDialog unavailableLocaleDialog;
    /**
     * Filled asynchronously by the profile proxy listener; null until connected and again after
     * disconnection.
     */
    private BluetoothHeadset btHeadset;
    private Set<BluetoothDevice> pairedDevices;

    /* TTS errors */
    public static final String ERR_INVALID_OPTIONS = "ERR_INVALID_OPTIONS";
    /**
     * These names are only logged; speak's numeric return values do not carry them.
     */
    public static final String ERR_NOT_INITIALIZED = "ERR_NOT_INITIALIZED";
    public static final String ERR_ERROR_INITIALIZING = "ERR_ERROR_INITIALIZING";

    public final static String TAG = "TTS";

    public ZaptTTS(Context appContext, ZaptWebView webView)
    {
        this.webView = webView;
        this.context = appContext;

        setupBluetooth(this.context);

        this.tts = new TextToSpeech(this.context,
                new TextToSpeech.OnInitListener() {
                    public void onInit(int status)
                    {
                        // The first setupBluetooth call ran before any proxy connected, so its
                        // stopBTVoiceRecognition did nothing; this second call can stop voice
                        // recognition if the headset proxy has arrived by now.
                        setupBluetooth(context);
                        setUtteranceProgress();
                        // ready is set after the progress listener is installed, so the first
                        // accepted speak already reports its events.
                        ready = status == TextToSpeech.SUCCESS;
                    }
                });
    }

    /**
     * Speaks the given text with the given options.
     *
     * @param json Parameters for the request.
     * @return Error code.
     */
    @JavascriptInterface
    public int speak(@Nullable final String json) throws JSONException {
        if (json == null) {
            Log.e(TAG, ERR_INVALID_OPTIONS);
            return -1;
        }

        // Malformed JSON makes the JSONObject constructor throw JSONException to the caller
        // instead of returning a code.
        JSONObject jsonParams = new JSONObject(json);

        if (jsonParams.isNull("text")) {
            Log.e(TAG, ERR_INVALID_OPTIONS);
            return -8;
        }

        String text = jsonParams.getString("text");
        // Absent or JSON-null options take defaults: locale pt-BR, rate 1.0, and cancel true,
        // which flushes the queue.
        String locale = jsonParams.isNull("locale") ? "pt-BR" : jsonParams.getString("locale");
        double rate  = jsonParams.isNull("rate") ? 1.0 : jsonParams.getDouble("rate");
        boolean cancel = jsonParams.isNull("cancel") || jsonParams.getBoolean("cancel");
        // A generated id is a random int modulo 9999999, so it may be negative, for example
        // -1234567.
        String utteranceID = jsonParams.isNull("utteranceID") ? ( (new Random().nextInt() % 9999999) + "" ) : jsonParams.getString("utteranceID");

        if (this.tts == null) {
            Log.e(TAG, ERR_ERROR_INITIALIZING);
            return -1;
        }

        if (!this.ready) {
            Log.e(TAG, ERR_NOT_INITIALIZED);
            return -1;
        }

        // Check if locale has country code.
        this.tts.setSpeechRate((float) rate);
        // Both pt_BR and pt-BR give lang pt and country BR; plain pt gives an empty country, which
        // isVoiceLocaleCompatible treats as matching any country.
        String[] localeArgs = locale.replace('_', '-').split("-");
        String lang = localeArgs[0];
        String country = localeArgs.length > 1 ? localeArgs[1] : "";

        Locale loc = new Locale(lang, country);

        // Results below LANG_AVAILABLE, such as missing data or unsupported language, return -2
        // without speaking; the rate set above stays applied to the engine.
        if (this.tts.setLanguage(loc) < TextToSpeech.LANG_AVAILABLE) { //0 is TextToSpeech.LANG_AVAILABLE
            Log.w(TAG,"Unavailable locale: "+locale);
            // Offers to install the voice data; a dialog needs the WebView's thread, like sendEvent.
            webView.post(this::showUnavailableTtsDialog);
            return -2;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Voice voice = null;
            Voice defaultVoice = this.tts.getDefaultVoice();

            // The default voice is kept if it matches language and country; otherwise the first
            // listed voice that matches, and failing that a voice whose language contains the
            // requested one.
            if (defaultVoice != null && isVoiceLocaleCompatible(defaultVoice, loc)) {
                voice = defaultVoice;
            } else {
                Voice languageVoice = null;

                for (Voice tmpVoice : this.tts.getVoices()) {
                    if (isVoiceLocaleCompatible(tmpVoice, loc)) {
                        voice = tmpVoice;
                        break;
                    }

                    if (tmpVoice.getLocale().getLanguage().toLowerCase().contains(lang.toLowerCase())) {
                        // Overwritten on each hit, so the fallback is the last such voice seen
                        // before any exact match ends the loop.
                        languageVoice = tmpVoice;
                    }
                }

                if (voice == null && languageVoice != null) {
                    voice = languageVoice;
                }
            }

            if (voice == null) {
                Log.w(TAG,"Unavailable voice for: " + locale);
                return -2;
            }

            this.tts.setVoice(voice);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // QUEUE_FLUSH drops current and queued speech when cancel is true; the returned value
            // is the engine's own result, for example TextToSpeech.SUCCESS.
            return this.tts.speak(text, cancel ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, utteranceID);
        } else {
            HashMap<String, String> ttsParams = new HashMap<>();
            // Older engines take the utterance id through this map, so progress events still carry
            // it; this path always appends and ignores cancel.
            ttsParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceID);
            return this.tts.speak(text, TextToSpeech.QUEUE_ADD, ttsParams);
        }
    }

    /**
     * Stop speaking.
     */
    @JavascriptInterface
    public void stop()
    {
        if (this.tts != null) {
            this.tts.stop();
        }
    }

    /**
     * Shows a dialog with an OK and Cancel option. If OK is chosen, opens the device's TTS settings
     * so the user can install the TTS voice data. Otherwise, does nothing and dismisses the dialog.
     */
    private void showUnavailableTtsDialog()
    {
        if (this.unavailableLocaleDialog != null) {
            // Only a single dialog can be opened at a time.
            return;
        }

        // Not cancelable, so it closes only through OK, which opens the installer, or Cancel.
        this.unavailableLocaleDialog = new AlertDialog.Builder(context)
                .setTitle(this.context.getString(R.string.zapt_tts_dialog_title))
                .setMessage(this.context.getString(R.string.zapt_tts_dialog_message))
                .setCancelable(false)
                .setPositiveButton(this.context.getText(R.string.zapt_tts_dialog_ok), (dialog, id) -> openTtsConfig())
                .setNegativeButton(this.context.getText(R.string.zapt_tts_dialog_cancel), null)
                .show();
    }

    /**
     * Opens the device's screen for installing TTS voice data.
     * The caller of this method should have a valid Context.
     */
    private void openTtsConfig()
    {
        Intent intent = new Intent("android.speech.tts.engine.INSTALL_TTS_DATA");
        // NEW_TASK lets startActivity work from a non-Activity context such as the application
        // context given to the constructor.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(intent);
    }

    /**
     * Adds listeners for TTS events
     */
    private void setUtteranceProgress()
    {
        if (tts != null) {
            // Each callback forwards only the engine's utterance id as the event detail;
            // onRangeStart runs only on platform versions that report word ranges, and the range
            // itself is not sent.
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                    sendEvent("ttsAndroidStart", utteranceId);
                }

                @Override
                public void onDone(String utteranceId) {
                    sendEvent("ttsAndroidFinish", utteranceId);
                }

                @Override
                public void onError(String utteranceId)
                {
                    sendEvent("ttsAndroidError", utteranceId);
                }

                @Override
                public void onStop(String utteranceId, boolean interrupted) {
                    sendEvent("ttsAndroidCancel", utteranceId);
                }

                @Override
                public void onRangeStart(String utteranceId, int start, int end, int frame) {
                    sendEvent("ttsAndroidProgress", utteranceId);
                }
            });
        }
    }

    @SuppressLint("MissingPermission")
    private void setupBluetooth(Context context) {
        // Failures such as a device with no adapter, where getDefaultAdapter returns null, or a
        // missing Bluetooth permission are printed and skipped, so TTS setup continues.
        try {
            // Runs before the new proxy request, so it uses the headset and device set from an
            // earlier call, if any.
            stopBTVoiceRecognition();
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            pairedDevices = btAdapter.getBondedDevices();

            BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    if (profile == BluetoothProfile.HEADSET) {
                        btHeadset = (BluetoothHeadset) proxy;
                    }
                }

                public void onServiceDisconnected(int profile) {
                    if (profile == BluetoothProfile.HEADSET) {
                        btHeadset = null;
                    }
                }
            };

            // The proxy arrives later through the listener, so btHeadset is still unchanged when
            // this method returns.
            btAdapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("MissingPermission")
    private void stopBTVoiceRecognition() {
        try {
            if (btHeadset != null && pairedDevices != null) {
                // Stops at the first paired device on which stopVoiceRecognition reports success.
                for (BluetoothDevice tryDevice : pairedDevices) {
                    if (tryDevice != null) {
                        if (btHeadset.stopVoiceRecognition(tryDevice)) {
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both sides are normalized to two-letter codes before comparing; for example a voice with por
     * and BRA and a requested pt-BR both become pt and BR and match.
     */
    private boolean isVoiceLocaleCompatible(Voice voice, Locale locale)
    {
        String localeLanguage = normalizeLanguageCode(locale.getLanguage());
        String localeCountry = normalizeCountryCode(locale.getCountry());
        String voiceLanguage = normalizeLanguageCode(voice.getLocale().getLanguage());
        String voiceCountry = normalizeCountryCode(voice.getLocale().getCountry());

        boolean isSameLanguage = Objects.equals(voiceLanguage.toLowerCase().trim(), localeLanguage.toLowerCase().trim());
        boolean isSameCountry = localeCountry.isEmpty() || Objects.equals(voiceCountry.toLowerCase().trim(), localeCountry.toLowerCase().trim());

        return isSameLanguage && isSameCountry;
    }

    /**
     * Convert country code from Alpha-3 to Alpha-2 format if needed
     */
    private String normalizeCountryCode(String countryCode)
    {
        // Null or blank gives an empty string, which isVoiceLocaleCompatible treats as no country
        // requested.
        if (countryCode == null || countryCode.trim().isEmpty()) {
            return "";
        }

        final String cleanCode = countryCode.trim().toUpperCase();

        if (cleanCode.length() == 2) {
            return cleanCode;
        }

        // Three-letter codes are matched against installed locales' ISO3 countries; without a
        // match, the first two characters of the input are kept in their original case, for
        // example bra gives br, and later comparisons lowercase both sides.
        if (cleanCode.length() == 3) {
            for (Locale locale : Locale.getAvailableLocales()) {
                // getISO3Country can throw for some locales, which are skipped.
                try {
                    if (locale.getISO3Country().equals(cleanCode)) {
                        return locale.getCountry();
                    }
                } catch (Exception e) { }
            }

            return countryCode.substring(0, 2);
        }

        // Codes of any other length are returned trimmed and uppercased.
        return cleanCode;
    }

    /**
     * Convert language code from Alpha-3 to Alpha-2 format if needed
     * @param languageCode The language code (2 or 3 letters)
     * @return ISO 639-1 (2 letters) code
     */
    private String normalizeLanguageCode(String languageCode)
    {
        if (languageCode == null || languageCode.trim().isEmpty()) {
            return "";
        }

        final String cleanCode = languageCode.trim().toLowerCase();

        if (cleanCode.length() == 2) {
            return cleanCode;
        }

        // Installed locales' ISO3 languages are tried first, then the fixed table below, which
        // returns unknown codes unchanged.
        if (cleanCode.length() == 3) {
            for (Locale locale : Locale.getAvailableLocales()) {
                try {
                    if (locale.getISO3Language().equalsIgnoreCase(cleanCode)) {
                        return locale.getLanguage();
                    }
                } catch (Exception e) { }
            }

            return convertLanguageAlpha3ToAlpha2(cleanCode);
        }

        return cleanCode;
    }

    /**
     * Convert language code from ISO 639-2 (3 letters) to ISO 639-1 (2 letters)
     * @param alpha3 The ISO 639-2 code
     * @return The ISO 639-1 code
     */
    private String convertLanguageAlpha3ToAlpha2(String alpha3)
    {
        // Lowercasing here keeps the table case-insensitive for any caller, although
        // normalizeLanguageCode already passes a lowercased code.
        switch (alpha3.toLowerCase()) {
            case "por": return "pt"; // Portuguese
            case "eng": return "en"; // English
            case "spa": return "es"; // Spanish
            case "fra": return "fr"; // French
            case "deu": return "de"; // German
            case "ita": return "it"; // Italian
            case "jpn": return "ja"; // Japanese
            case "zho": return "zh"; // Chinese
            case "rus": return "ru"; // Russian
            case "ara": return "ar"; // Arabic
            case "hin": return "hi"; // Hindi
            case "kor": return "ko"; // Korean
            case "nld": return "nl"; // Dutch
            case "pol": return "pl"; // Polish
            case "swe": return "sv"; // Swedish
            case "tur": return "tr"; // Turkish
            case "vie": return "vi"; // Vietnamese
            case "tha": return "th"; // Thai
            case "ind": return "id"; // Indonesian
            case "ces": return "cs"; // Czech
            case "ron": return "ro"; // Romanian
            case "ukr": return "uk"; // Ukrainian
            case "cat": return "ca"; // Catalan
            case "hrv": return "hr"; // Croatian
            case "dan": return "da"; // Danish
            case "fin": return "fi"; // Finnish
            case "ell": return "el"; // Greek
            case "heb": return "he"; // Hebrew
            case "hun": return "hu"; // Hungarian
            case "nor": return "no"; // Norwegian
            case "slk": return "sk"; // Slovak
            default: return alpha3;
        }
    }

    private void sendEvent(String eventName, String eventArg) {
        // The argument comes from the page, so it is quoted as a JS string literal.
        final String script = "var event = new CustomEvent('"+ eventName +"',{detail:"+ JSONObject.quote(eventArg) +"});window.dispatchEvent(event);";

        // The dispatch is posted to the WebView's thread because callers such as the utterance
        // listener may run off it; eventName is inserted unquoted, so only the fixed names used
        // above are passed.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavaScriptWithFallback(script);
            }
        });
    }
}
