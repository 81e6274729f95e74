package com.seldalio.driver;

import static org.junit.Assert.assertNotNull;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Starts the app under Robolectric and plays the JavaScript bridge's part for the tests. */
public final class CordovaHost {
    private CordovaHost() {}

    public static ActivityController<MainActivity> start() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    public static CordovaWebView webView(CordovaActivity activity) throws Exception {
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        return (CordovaWebView) appView.get(activity);
    }

    @SuppressWarnings("unchecked")
    public static <T extends CordovaPlugin> T plugin(CordovaActivity activity, String name) throws Exception {
        return (T) webView(activity).getPluginManager().getPlugin(name);
    }

    /** Records what a plugin sends back, as the bridge would hand it to JavaScript. */
    public static class Recorder extends CallbackContext {
        private final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

        public Recorder() {
            super("test-callback", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            synchronized (this) {
                if (finished) return;
                finished = !result.getKeepCallback();
            }
            results.add(result);
        }

        /** The next result, waiting up to five seconds for it. */
        public PluginResult next() throws InterruptedException {
            PluginResult result = results.poll(5, TimeUnit.SECONDS);
            assertNotNull("no result sent", result);
            return result;
        }

        /** The next result if one comes within the given time, else null. */
        public PluginResult poll(long millis) throws InterruptedException {
            return results.poll(millis, TimeUnit.MILLISECONDS);
        }
    }
}
