/*
 * Tests the MrmaSpeech speak, listen and stop calls against Robolectric's text-to-speech and
 * speech recogniser shadows. Helpers make the plugin's TextToSpeech ready in US English, grant the
 * microphone and register a recognition service. They then start a speak and a listen together and
 * step the main looper one task at a time, so both stay pending. The tests settle those calls by
 * stop, by pausing, or by stopping and destroying the activity. They also check each listen
 * outcome: results, a recogniser error, a timeout and a refused permission.
 */
package com.calvetec.academy;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

public class MrmaSpeechPluginTest extends AppTestBase {
    private TextToSpeech readyEnglishVoice() {
        // Makes US English available before init, then reports success to the listener on the most
        // recently created engine.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Idling runs whatever the plugin posts to the main thread after init.
        shadowOf(getMainLooper()).idle();
        return tts;
    }

    /** The microphone is granted and the phone has a recognition service. */
    private void microphoneAndRecogniser() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ComponentName service = new ComponentName("com.example.voice", "com.example.voice.Recogniser");
        // Registering a service with RecognitionService's interface filter lets the package
        // manager find a recogniser.
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    private ShadowSpeechRecognizer recogniser() {
        // Looked up afresh on each use, so it always refers to the most recently created
        // recogniser.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /** A speak whose utterance is under way and a listen that waits for the recogniser. */
    private Reply[] speakingAndListening() throws Exception {
        readyEnglishVoice();
        microphoneAndRecogniser();
        // Both calls are only started, so neither reply is settled until the looper is stepped
        // below.
        Reply speak = start("MrmaSpeech", "speak", "{text: 'apple'}");
        Reply listen = start("MrmaSpeech", "listen", "{}");
        ShadowLooper main = shadowOf(getMainLooper());
        main.runOneTask(); // the engine starts speaking; its progress is queued behind the listen
        main.runOneTask(); // the recogniser starts
        return new Reply[] { speak, listen };
    }

    private static void assertInterrupted(Reply speak) throws Exception {
        assertTrue(speak.data.getBoolean("available"));
        assertTrue(speak.data.getBoolean("interrupted"));
    }

    @Test
    public void speakSaysTheTextInEnglishOnceTheVoiceIsReady() throws Exception {
        // Before the engine reports init, speak resolves with available false rather than
        // rejecting.
        assertFalse(call("MrmaSpeech", "speak", "{text: 'apple'}").data.getBoolean("available"));
        TextToSpeech tts = readyEnglishVoice();
        // A rate of 1.5 is above what the plugin allows.
        Reply reply = call("MrmaSpeech", "speak", "{text: 'apple', rate: 1.5}");
        assertTrue(reply.data.getBoolean("available"));
        assertFalse(reply.data.has("interrupted"));
        assertEquals("apple", shadowOf(tts).getLastSpokenText());
        // The rate is clamped to 1.10, which the engine keeps in hundredths.
        assertEquals(110, ReflectionHelpers.<Bundle>getField(tts, "mParams").getInt("rate"));
        // Text made only of spaces is rejected.
        assertEquals("Invalid pronunciation text", call("MrmaSpeech", "speak", "{text: '   '}").error);
    }

    @Test
    public void stopInterruptsSpeechAndListening() throws Exception {
        Reply[] pending = speakingAndListening();
        // stop resolves the pending speak as interrupted, rejects the pending listen with the stop
        // message, and resolves itself with data.
        Reply stop = call("MrmaSpeech", "stop", "{}");
        assertInterrupted(pending[0]);
        assertEquals("تم إيقاف الاستماع", pending[1].error);
        assertNotNull(stop.data);
    }

    @Test
    public void listenHearsOneRequestAtATimeAndRejectsErrorsAndSilence() throws Exception {
        microphoneAndRecogniser();
        // AR-eg reaches the recogniser as ar-EG: the language in lower case and the region in
        // upper case.
        Reply reply = call("MrmaSpeech", "listen", "{language: 'AR-eg'}");
        assertEquals("ar-EG", recogniser().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // A second listen while the first is still pending is rejected with the busy message. The
        // first listen stays in place and receives the results below.
        assertEquals("الميكروفون مشغول بالفعل", call("MrmaSpeech", "listen", "{}").error);
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("apple", "apples")));
        // The first recognised string becomes the transcript, and the whole list becomes the
        // alternatives.
        recogniser().triggerOnResults(results);
        shadowOf(getMainLooper()).idle();
        assertEquals("apple", reply.data.getString("transcript"));
        assertEquals("[\"apple\",\"apples\"]", reply.data.getJSONArray("alternatives").toString());

        reply = call("MrmaSpeech", "listen", "{language: 'fr-FR'}");
        // The French tag is not passed on; the recogniser is asked for en-US instead.
        assertEquals("en-US", recogniser().getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // ERROR_NO_MATCH leads to a rejection with a try-again message.
        recogniser().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        shadowOf(getMainLooper()).idle();
        assertEquals("لم أسمع الكلمة بوضوح، حاول مرة أخرى", reply.error);

        reply = call("MrmaSpeech", "listen", "{}");
        // With no recogniser callback, running 12 s of delayed main-thread tasks fires the
        // plugin's timeout, so that timeout is at most 12 s.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals("انتهت مهلة الاستماع؛ حاول مرة أخرى", reply.error);
    }

    @Test
    public void listenAsksForTheMicrophoneAndRejectsARefusal() throws Exception {
        // The microphone is not granted here, so listen asks for RECORD_AUDIO.
        Reply reply = call("MrmaSpeech", "listen", "{}");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO }, request.requestedPermissions);
        // The denial is delivered through the activity, and idling lets the plugin reject the
        // pending listen.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        shadowOf(getMainLooper()).idle();
        assertEquals("تم رفض إذن الميكروفون. يمكنك السماح به من إعدادات التطبيق.", reply.error);
    }

    @Test
    public void leavingTheAppSettlesSpeechAndListening() throws Exception {
        Reply[] pending = speakingAndListening();
        // Pausing settles both calls: speak resolves as interrupted and listen is rejected with
        // the pause message.
        controller.pause();
        shadowOf(getMainLooper()).idle();
        assertInterrupted(pending[0]);
        assertEquals("تم إيقاف الميكروفون عند مغادرة التطبيق", pending[1].error);

        // A fresh pair is started so the stop-and-destroy path is checked on its own.
        pending = speakingAndListening();
        // Taken before destroy so its shutdown can be checked afterwards.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        controller.stop().destroy();
        assertInterrupted(pending[0]);
        assertEquals("تم إغلاق التطبيق", pending[1].error);
        // Destroying the activity also shuts the engine down.
        assertTrue(shadowOf(tts).isShutdown());
    }
}
