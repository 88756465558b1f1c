/*
 * Gives the web layer text-to-speech for short English phrases and one-shot speech recognition,
 * asking for the microphone permission when needed. Engine state is changed on a main-looper
 * handler: plugin methods and engine callbacks post onto it, so speakingCall, listeningCall,
 * recognizer and both timeouts change on one thread. One speak and one listen call can be pending
 * at a time, and each is settled by the first of its engine callback, a timeout, stop, pause,
 * destroy or, for speak, a newer speak. The engine is rebuilt lazily when speak finds it unusable,
 * at most once every eight seconds.
 */
package com.calvetec.academy;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;

@CapacitorPlugin(
    name = "MrmaSpeech",
    permissions = {
        @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO })
    }
)
public class MrmaSpeechPlugin extends Plugin {
    private TextToSpeech tts;
    private SpeechRecognizer recognizer;
    // ttsReady ends true only when an English locale was accepted; speak treats every other state
    // as unavailable.
    private volatile boolean ttsReady = false;
    private volatile boolean englishVoice = false;
    private volatile boolean destroyed = false;
    private boolean ttsInitializing = false;
    // Starts 30 s in the past so the first initializeTts passes the 8 s throttle even right after
    // boot.
    private long lastTtsInitMs = -30_000L;
    private Locale english = Locale.US;
    // Non-null while a recognition session is active; further listen calls are rejected until it
    // clears.
    private PluginCall listeningCall;
    // Matches from the latest onResults, returned as alternatives and cleared on every finish.
    private ArrayList<String> latestAlternatives = null;
    // Serializes all state changes on the main thread, where SpeechRecognizer expects its calls.
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable speakingTimeout;
    private Runnable recognitionTimeout;
    private PluginCall speakingCall;

    @Override
    public void load() {
        super.load();
        initializeTts();
    }

    // Skips when destroyed, already initializing, already ready or throttled; otherwise shuts down
    // any old engine and builds a new one whose init callback is reposted to the handler.
    private void initializeTts() {
        handler.post(() -> {
            if (destroyed || ttsInitializing) return;
            if (tts != null && ttsReady && englishVoice) return;
            long now = SystemClock.elapsedRealtime();
            // Attempts at 40,000 and 45,000 ms differ by 5,000 < 8,000, so the second returns
            // without rebuilding.
            if (now - lastTtsInitMs < 8_000L) return;
            lastTtsInitMs = now;
            ttsInitializing = true;
            ttsReady = false;
            englishVoice = false;
            if (tts != null) {
                try { tts.shutdown(); } catch (Exception ignored) {}
                tts = null;
            }
            try {
                tts = new TextToSpeech(getContext(), status -> handler.post(() -> {
                    ttsInitializing = false;
                    // The result is dropped if destroy ran or the engine was cleared meanwhile.
                    if (destroyed || tts == null) return;
                    if (status == TextToSpeech.SUCCESS) {
                        Locale[] choices = { Locale.US, Locale.UK, Locale.ENGLISH };
                        for (Locale choice : choices) {
                            int result = tts.setLanguage(choice);
                            // LANG_AVAILABLE and the country and variant results are non-negative
                            // while missing-data and unsupported are negative; the first accepted
                            // of US, UK and plain English wins.
                            if (result >= TextToSpeech.LANG_AVAILABLE) {
                                english = choice;
                                englishVoice = true;
                                break;
                            }
                        }
                        // When no locale is accepted the engine stays unready, so the next speak
                        // triggers another throttled attempt.
                        ttsReady = englishVoice;
                    }
                }));
            } catch (Exception ignored) {
                ttsInitializing = false;
                ttsReady = false;
                englishVoice = false;
                tts = null;
            }
        });
    }

    // The first of done, error, timeout or interruption settles the call. Later ones find
    // speakingCall null and return; a late done or error leaves a newer call alone (see speak).
    private void finishSpeakingNow(boolean ok, String message) {
        // Removing the timeout here keeps it from later settling a newer speak call.
        if (speakingTimeout != null) {
            handler.removeCallbacks(speakingTimeout);
            speakingTimeout = null;
        }
        PluginCall pending = speakingCall;
        speakingCall = null;
        if (pending == null) return;
        if (!ok) { pending.reject(message); return; }
        JSObject result = new JSObject();
        result.put("available", true);
        // An interrupted speak resolves, flagged interrupted, rather than rejecting.
        if ("interrupted".equals(message)) result.put("interrupted", true);
        pending.resolve(result);
    }

    private void finishSpeaking(boolean ok, String message) {
        handler.post(() -> finishSpeakingNow(ok, message));
    }

    @PluginMethod
    public void speak(PluginCall call) {
        String text = call.getString("text", "");
        if (text == null || text.trim().isEmpty() || text.length() > 160) {
            call.reject("Invalid pronunciation text");
            return;
        }
        // Rate is clamped to 0.55–1.10 with default 0.82; 1.5 becomes 1.10 and 0.3 becomes 0.55.
        float rate = (float) Math.max(0.55, Math.min(1.10, call.getFloat("rate", 0.82f)));
        handler.post(() -> {
            // An unready engine resolves with available false after requesting a throttled
            // rebuild, letting the page fall back instead of handling an error.
            if (tts == null || !ttsReady || !englishVoice) {
                initializeTts();
                JSObject result = new JSObject();
                result.put("available", false);
                call.resolve(result);
                return;
            }
            // An earlier pending speak is resolved as interrupted before this call takes its
            // place.
            finishSpeakingNow(true, "interrupted");
            try {
                tts.stop();
                tts.setLanguage(english);
                tts.setSpeechRate(rate);
                // A fresh id per call lets the listener ignore callbacks for earlier utterances.
                String utteranceId = UUID.randomUUID().toString();
                speakingCall = call;
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override public void onStart(String id) {}
                    // The posted settlement checks the call too, as a newer speak may replace it first.
                    @Override public void onDone(String id) { if (utteranceId.equals(id)) handler.post(() -> { if (speakingCall == call) finishSpeakingNow(true, null); }); }
                    @Override public void onError(String id) { if (utteranceId.equals(id)) handler.post(() -> { if (speakingCall == call) finishSpeakingNow(false, "تعذر تشغيل الصوت"); }); }
                });
                // The 20 s guard settles the call if neither onDone nor onError arrives.
                speakingTimeout = () -> finishSpeakingNow(false, "لم يكتمل النطق؛ حاول مرة أخرى");
                handler.postDelayed(speakingTimeout, 20_000L);
                int result = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
                // ERROR means the utterance was not queued, so no progress callback will follow.
                if (result == TextToSpeech.ERROR) finishSpeakingNow(false, "تعذر تشغيل الصوت");
            } catch (Exception err) {
                finishSpeakingNow(false, "تعذر تشغيل الصوت");
            }
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // A pending speak resolves as interrupted while a pending listen is rejected with a stop
        // message.
        handler.post(() -> {
            if (tts != null) tts.stop();
            finishSpeakingNow(true, "interrupted");
            cancelRecognitionNow("تم إيقاف الاستماع");
            call.resolve();
        });
    }

    @PluginMethod
    public void listen(PluginCall call) {
        // Without RECORD_AUDIO the call is held and resumed in microphonePermissionResult after
        // the prompt.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionForAlias("microphone", call, "microphonePermissionResult");
            return;
        }
        startListening(call);
    }

    @PermissionCallback
    private void microphonePermissionResult(PluginCall call) {
        // Reads the permission state again instead of relying on the prompt result.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) startListening(call);
        else call.reject("تم رفض إذن الميكروفون. يمكنك السماح به من إعدادات التطبيق.");
    }

    // Network and network-timeout errors share one message, and unlisted codes get a generic retry
    // message.
    private static String speechError(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
            case SpeechRecognizer.ERROR_NETWORK: return "الإنترنت ضعيف؛ حاول مرة أخرى";
            case SpeechRecognizer.ERROR_AUDIO: return "الميكروفون غير متاح الآن؛ أغلق أي تطبيق يستخدمه";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: return "لم أسمع صوتًا، حاول التحدث بعد فتح الميكروفون";
            case SpeechRecognizer.ERROR_NO_MATCH: return "لم أسمع الكلمة بوضوح، حاول مرة أخرى";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: return "الميكروفون مشغول؛ حاول بعد لحظة";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "اسمح للتطبيق باستخدام الميكروفون";
            default: return "تعذر سماع الكلمة؛ حاول مرة أخرى";
        }
    }

    private void startListening(PluginCall call) {
        handler.post(() -> {
            if (destroyed) { call.reject("أعد فتح التطبيق لتشغيل الميكروفون"); return; }
            // A second listen while one is pending is rejected, not queued.
            if (listeningCall != null) { call.reject("الميكروفون مشغول بالفعل"); return; }
            if (!SpeechRecognizer.isRecognitionAvailable(getContext())) { call.reject("لا توجد خدمة للتعرف على الكلام على هذا الهاتف"); return; }
            listeningCall = call;
            recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
            // current pins this session's recognizer so callbacks from a replaced or destroyed one
            // are ignored.
            final SpeechRecognizer current = recognizer;
            recognizer.setRecognitionListener(new RecognitionListener() {
                @Override public void onReadyForSpeech(Bundle params) {}
                @Override public void onBeginningOfSpeech() {}
                @Override public void onRmsChanged(float rmsdB) {}
                @Override public void onBufferReceived(byte[] buffer) {}
                @Override public void onEndOfSpeech() {}
                @Override public void onError(int error) { if (recognizer == current) finishListening(null, speechError(error)); }
                @Override public void onResults(Bundle results) {
                    ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    // Alternatives are stored before finishing so finishListeningNow can return
                    // them; the first match becomes the transcript, or an empty string when there
                    // is none.
                    if (recognizer == current) { latestAlternatives = matches; finishListening(matches != null && !matches.isEmpty() ? matches.get(0) : "", null); }
                }
                @Override public void onPartialResults(Bundle partialResults) {}
                @Override public void onEvent(int eventType, Bundle params) {}
            });
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            String requestedLocale = call.getString("language", "en-US");
            // Only ar-EG passes, compared case-insensitively; any other value, including null,
            // falls back to en-US.
            String safeLocale = "ar-EG".equalsIgnoreCase(requestedLocale) ? "ar-EG" : "en-US";
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, safeLocale);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
            recognitionTimeout = () -> finishListeningNow(null, "انتهت مهلة الاستماع؛ حاول مرة أخرى");
            // The 12 s cap covers the whole session, including the wait before speech begins.
            handler.postDelayed(recognitionTimeout, 12_000L);
            try { recognizer.startListening(intent); }
            catch (Exception err) { finishListeningNow(null, "تعذر تشغيل الميكروفون"); }
        });
    }

    // Clears the timeout and recognizer, then settles any pending call; with none pending it only
    // resets state, which lets stop, pause and destroy call it unconditionally.
    private void finishListeningNow(String transcript, String error) {
        if (recognitionTimeout != null) {
            handler.removeCallbacks(recognitionTimeout);
            recognitionTimeout = null;
        }
        // recognizer is cleared before destroy, so any callback the old instance still fires fails
        // its identity check and is dropped.
        SpeechRecognizer old = recognizer;
        recognizer = null;
        if (old != null) {
            try { old.destroy(); } catch (Exception ignored) {}
        }
        PluginCall pending = listeningCall;
        listeningCall = null;
        if (pending != null) {
            if (error != null) pending.reject(error);
            else { JSObject result = new JSObject(); result.put("transcript", transcript); result.put("alternatives", new JSONArray(latestAlternatives == null ? new ArrayList<String>() : latestAlternatives)); pending.resolve(result); }
        }
        // Cleared even when nothing was pending, so old matches do not carry into the next
        // session's result.
        latestAlternatives = null;
    }

    // The posted settlement is dropped if the recognizer was replaced while it waited.
    private void finishListening(String transcript, String error) {
        SpeechRecognizer from = recognizer;
        handler.post(() -> { if (recognizer == from) finishListeningNow(transcript, error); });
    }

    private void cancelRecognitionNow(String reason) {
        finishListeningNow(null, reason);
    }

    private void cancelRecognition(String reason) {
        handler.post(() -> cancelRecognitionNow(reason));
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        // Leaving the app stops speech and ends an active listen; both settlements are posted to
        // the handler.
        if (tts != null) tts.stop();
        finishSpeaking(true, "interrupted");
        cancelRecognition("تم إيقاف الميكروفون عند مغادرة التطبيق");
    }

    @Override
    protected void handleOnDestroy() {
        // destroyed is set first so pending init callbacks bail out, new listen calls are rejected
        // and later speak calls report unavailable because initializeTts returns at once.
        destroyed = true;
        finishSpeakingNow(true, "interrupted");
        if (tts != null) {
            try { tts.stop(); tts.shutdown(); } catch (Exception ignored) {}
            tts = null;
        }
        ttsReady = false;
        englishVoice = false;
        cancelRecognitionNow("تم إغلاق التطبيق");
        super.handleOnDestroy();
    }
}
