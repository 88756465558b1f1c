/*
 * Checks MainActivity after start-up: the four plugins registered under their names, the WebView
 * type and media setting, the secure window flag, and the two-press back handling driven by the
 * page's answer to an evaluated script.
 */
package com.calvetec.academy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;

import com.getcapacitor.CapacitorWebView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {
    @Test
    public void startRegistersTheFourPluginsAndLetsMediaPlayWithoutAGesture() {
        for (String name : new String[] { "MrmaSpeech", "MrmaFileShare", "MrmaScreen", "RintelUpdates" }) {
            assertNotNull(name, bridge.getPlugin(name));
        }
        assertTrue(bridge.getWebView() instanceof CapacitorWebView);
        assertFalse(bridge.getWebView().getSettings().getMediaPlaybackRequiresUserGesture());
    }

    @Test
    public void windowBlocksScreenshots() {
        // FLAG_SECURE on the window keeps its content out of screenshots and non-secure displays.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void backAtTheRootWarnsFirstAndLeavesOnASecondPress() {
        // A phone has been up for longer than the 2 s window; Robolectric's clock starts near 0.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        back("true");
        assertEquals("اضغط رجوع مرة ثانية للخروج", ShadowToast.getTextOfLatestToast());
        // The false answer shows no toast. The next true press still only warns, which gives two
        // toasts and no exit, so the false answer cleared the first warning.
        back("false");
        back("true");
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        // Only this second true in a row, still inside the window, moves the task to the back.
        back("true");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    private void back(String pageAnswer) {
        // The back press makes the activity evaluate a script in the WebView, and its handling
        // continues from the value given to that script's callback.
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(bridge.getWebView()).getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
    }
}
