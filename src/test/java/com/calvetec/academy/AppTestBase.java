/*
 * Base for the app's Robolectric tests. Before each test, startApp builds MainActivity through its
 * full start-up and keeps its bridge. start hands a PluginCall straight to a named plugin, and
 * call also drains the main looper so the answer lands in a Reply. Reply overrides the message
 * handler's response method to record either the resolved data or the rejection message. The
 * service worker shadow reaches every subclass through the class-level Config.
 */
package com.calvetec.academy;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as Android does and calls its plugins as the page does, through the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.ShadowServiceWorkerController.class)
public abstract class AppTestBase {
    /**
     * Set up in startApp before every test; subclasses use it to pause, stop or destroy the
     * activity.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected Bridge bridge;

    /** Robolectric has no WebView provider, whose service worker controller the bridge sets up. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** What one call resolved (data) or rejected (error). */
    protected static class Reply extends MessageHandler {
        /**
         * Both stay null until the plugin settles the call.
         */
        JSObject data;
        String error;

        Reply(Bridge bridge) { super(bridge, bridge.getWebView(), null); }

        @Override
        public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult failure) {
            try {
                // Only the message field of a rejection is kept, and a success with no result
                // becomes an empty object. A malformed result fails the test through
                // AssertionError instead of being lost.
                if (failure != null) error = new JSObject(failure.toString()).getString("message");
                else data = new JSObject(success == null ? "{}" : success.toString());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    @Before
    public void startApp() {
        // Gives WebView.getCurrentWebViewPackage a package and version to report, set before the
        // activity is built so it is in place during start-up.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup drives the activity through create, start, resume and becoming visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = activity.getBridge();
    }

    /** Calls a plugin method as the bridge does, leaving what it posts to the main thread queued. */
    protected Reply start(String plugin, String method, String options) throws Exception {
        Reply reply = new Reply(bridge);
        // The call carries callback id "1" and the given JSON options. invoke runs the method
        // directly, so anything the plugin posts to the main looper stays queued until the test
        // runs it.
        bridge.getPlugin(plugin).invoke(method, new PluginCall(reply, plugin, "1", method, new JSObject(options)));
        return reply;
    }

    protected Reply call(String plugin, String method, String options) throws Exception {
        Reply reply = start(plugin, method, options);
        // Running every queued main-thread task lets plugins that answer from the main thread
        // settle the Reply before it is returned.
        shadowOf(getMainLooper()).idle();
        return reply;
    }
}
