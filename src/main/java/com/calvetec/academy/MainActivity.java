/*
 * Hosts the web app in a Capacitor bridge activity: it registers four native plugins, marks the
 * window secure and routes the system back button through page JavaScript. Only a "true" answer
 * from the page arms a two-second double-press window, and a second press inside it sends the task
 * to the background instead of finishing the activity. Media playback without a user gesture is
 * enabled once the web view exists.
 */
package com.calvetec.academy;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    /**
     * Elapsed-realtime stamp of the last armed root back press; 0 means disarmed.
     */
    private long previousRootBackAt = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, which builds the bridge that loads them.
        registerPlugin(MrmaSpeechPlugin.class);
        registerPlugin(MrmaFileSharePlugin.class);
        registerPlugin(MrmaScreenPlugin.class);
        registerPlugin(RintelUpdatesPlugin.class);
        super.onCreate(savedInstanceState);
        // Block screenshots and screen recording.
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_SECURE
        );
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (getBridge() != null && getBridge().getWebView() != null) {
                    getBridge().getWebView().evaluateJavascript(
                        "window.rintelNativeBackHandler ? window.rintelNativeBackHandler() : (window.dispatchEvent(new Event('rintel-native-back')), false);",
                        result -> {
                            // evaluateJavascript hands back the JSON-encoded result, so only a
                            // literal true counts; any other answer, including a missing handler,
                            // disarms the double press.
                            if (!"true".equals(result)) {
                                previousRootBackAt = 0;
                                return;
                            }
                            long now = SystemClock.elapsedRealtime();
                            // Presses at 10,000 and 11,500 ms: the first stores 10,000 and shows
                            // the hint, the second sees 1,500 < 2,000 and backgrounds the task.
                            if (now - previousRootBackAt < 2000) {
                                previousRootBackAt = 0;
                                moveTaskToBack(true);
                            } else {
                                previousRootBackAt = now;
                                Toast.makeText(
                                    MainActivity.this,
                                    "اضغط رجوع مرة ثانية للخروج",
                                    Toast.LENGTH_SHORT
                                ).show();
                            }
                        }
                    );
                    return;
                }
                // With no web view there is nothing to ask, so back simply backgrounds the task.
                moveTaskToBack(true);
            }
        });
        if (getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
    }
}
