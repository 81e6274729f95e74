package com.seldalio.darwin.plugins.nativetimer;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class NativeTimer extends CordovaPlugin {

    private ConcurrentHashMap<Integer, Timer> timers = new ConcurrentHashMap<Integer, Timer>();

    /**
     * Sets the context of the Command. This can then be used to do things like
     * get file paths associated with the Activity.
     *
     * @param cordova The context of the main Activity.
     * @param webView The CordovaWebView Cordova is running in.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    /**
     * Executes the request.
     *
     * @param action          The action to execute.
     * @param args            JSONArray of arguments for the plugin.
     * @param callbackContext The callback id used when calling back into JavaScript.
     * @return True if the action was valid, or false if not.
     * @throws JSONException
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("startTimer")) {
            // Arguments arrive as [delay, repeat flag, timer id]; a missing or mistyped entry
            // throws JSONException out of execute.
            return this.startTimer(args.getLong(0), args.getBoolean(1), args.getInt(2), callbackContext);
        }
        else if (action.equals("cancelTimer")) {
            return this.cancelTimer(args.getInt(0), callbackContext);
        }
        else if (action.equals("clearTimers")) {
            return this.clearTimers(callbackContext);
        }
        // Returning false makes Cordova report the action as invalid.
        return false;
    }

    public boolean startTimer(long millis, boolean repeat, final int timerId, final CallbackContext callbackContext) {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
                if (repeat) {
                    // Keeping the callback lets the same JavaScript callback receive every
                    // repeated firing instead of only the first.
                    pluginResult.setKeepCallback(true);
                } else {
                    // A one-shot timer drops its own map entry when it fires, so later cancels
                    // find nothing.
                    timers.remove(timerId);
                }

                callbackContext.sendPluginResult(pluginResult);
            }
        };

        // Each id gets its own Timer thread, so cancelling one leaves the others running.
        Timer timer = new Timer();
        this.timers.put(timerId, timer);
        if (repeat) {
            // millis = 1000 fires after one second and then once a second.
            timer.scheduleAtFixedRate(timerTask, millis, millis);
        } else {
            timer.schedule(timerTask, millis);
        }
        return true;
    }

    public boolean cancelTimer(int timerId, final CallbackContext callbackContext) {
        Timer timer = this.timers.get(timerId);
        // An unknown or already finished id still gets an OK reply.
        if (timer != null) timer.cancel();
        this.timers.remove(timerId);
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        return true;
    }

    public boolean clearTimers(final CallbackContext callbackContext) {
        for (Timer timer : this.timers.values()) {
            timer.cancel();
        }
        this.timers.clear();
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        return true;
    }

}
