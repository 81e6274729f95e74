/*
 * Bridges Cordova actions to a Bluetooth link with a paired device whose name starts with CORSA.
 * bleConnect stores its callback context, builds a CorsaBox and a Bluetooth with this plugin as
 * its callback, and starts the connection threads. Bluetooth then calls onConnect, onHired,
 * onConnectionError and onDisconnect from those threads. Each callback becomes a JSON result
 * carrying a callbackMethod name: connection events go to the connect context, and received bytes
 * go to the listener context from bleAddListeners. The callbacks also update the static
 * BluetoothConfig.isConnected flag, which bleIsConnected reports.
 */
package com.seldalio.corsabluetooth;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeldalioBluetoothPlugin extends CordovaPlugin  implements ICorsaPluginCallback {
    private static final String TAG = "SeldalioBluetoothPlugin";
    /**
     * Bluetooth.findDevice uses the first bonded device whose name starts with this prefix.
     */
    public static final String DEVICE_NAME_STARTS_WITH = "CORSA";
    /**
     * Set by the latest bleConnect. onConnect keeps it open, and the first error result from
     * onDisconnect or onConnectionError finishes it.
     */
    private CallbackContext callbackContext;
    /**
     * Set only by bleAddListeners(true); while it is null, onHired drops each received byte.
     */
    private CallbackContext recvCallbackContext = null;

    private CorsaBox corsaBox = null;
    Bluetooth bluetooth;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.d(TAG, "Initializing SeldalioBluetoothPlugin");
        Configuration.loadAll(cordova.getContext());
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        if (action.equals("bleConnect")) {
            this.bleConnect(args, callbackContext);
        }else if(action.equals("bleAddListeners")){
            this.bleAddListeners(args, callbackContext);
        }
        else if (action.equals("bleDisconnect")) {
            this.bleDisconnect(args, callbackContext);
        } else if (action.equals("bleIsConnected")) {
            this.bleIsConnected(args, callbackContext);
        } else if (action.equals("bleSendMessage")) {
            this.bleSendMessage(args, callbackContext);
        }
        // Returns true for every action, even an unrecognised one, which then gets no result at
        // all.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onReset() {
        super.onReset();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void bleConnect(JSONArray args, CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        Log.d(BluetoothConfig.LOG_TAG, "connect");
        corsaBox = new CorsaBox(null, null, null, null, null);
        // Passing this plugin as the callback routes Bluetooth's events to the methods below, and
        // they run on Bluetooth's own threads.
        bluetooth = new Bluetooth(cordova.getContext(), this);
        corsaBox.setBluetoothForSending(bluetooth);
        // Returns at once. The outcome arrives later through onConnect or onConnectionError. If no
        // adapter was found, no threads start and no result is sent.
        bluetooth.connect(DEVICE_NAME_STARTS_WITH, corsaBox);

    }

    private void bleAddListeners(JSONArray args, CallbackContext recvCallbackContext){
        try {
            // A missing or non-boolean first argument throws JSONException, which is only logged.
            // That case, and false, leave any earlier listener in place.
            boolean addProgressListener = args.getBoolean(0);
            if (addProgressListener) {
                this.recvCallbackContext= recvCallbackContext;
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void bleDisconnect(JSONArray args, CallbackContext callbackContext) {
        // disconnect stops both threads and closes the streams, then calls onDisconnect, which
        // sends an error result on the connect context.
        if (bluetooth != null)
            bluetooth.disconnect();
    }

    private void bleIsConnected(JSONArray args, CallbackContext callbackContext) {
        // When the flag is false no result is sent. When it is true the result is
        // {"callbackMethod":"isConnected","result":true}.
        if (BluetoothConfig.isConnected) {
            Log.d(BluetoothConfig.LOG_TAG, "isconnected*****" + BluetoothConfig.isConnected);
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("callbackMethod", "isConnected");
                jsonObject.put("result", BluetoothConfig.isConnected);
                if (callbackContext != null) {
                    Log.d(BluetoothConfig.LOG_TAG, jsonObject.toString());
                    callbackContext.success(jsonObject);
                }
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    private void bleSendMessage(JSONArray args, CallbackContext callbackContext) {
        try {
            if (bluetooth != null) {
                byte[] status = new byte[1];
                String statusString = args.getString(0);

                // Exactly "0" sends byte 0; any other string, e.g. "2" or "", sends byte 1. A
                // missing argument throws, and the catch below only logs it.
                if (statusString.equals("0")) {
                    status[0] = 0;
                } else {
                    status[0] = 1;
                }

                // The writer thread skips the write when no output stream is open, so a message
                // dequeued while disconnected is dropped.
                bluetooth.sendMessage(status, 0);
            }
        } catch (Exception ex) {
            Log.d(BluetoothConfig.LOG_TAG, String.valueOf(ex));
        }

    }

    @Override
    public void onConnect(String message) {
        Log.d(TAG, message + "");
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("callbackMethod", "onConnect");
            jsonObject.put("result", "connected");
            // Bluetooth calls this as soon as the socket connects, before it checks the streams,
            // and the flag is set even when no connect context exists.
            BluetoothConfig.isConnected = true;
            if (callbackContext != null) {
                Log.d(BluetoothConfig.LOG_TAG, jsonObject.toString());
                // keepCallback leaves this context open for the later disconnect or error result.
                PluginResult connectResult = new PluginResult(PluginResult.Status.OK, jsonObject);
                connectResult.setKeepCallback(true);
                this.callbackContext.sendPluginResult(connectResult);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onDisconnect(String message) {
        Log.d(TAG, message + "");
        try {
            JSONObject jsonObject = new JSONObject();
            BluetoothConfig.isConnected = false;
            jsonObject.put("callbackMethod", "onDisconnect");
            jsonObject.put("result", "disConnect");
            // An error result finishes the context, so only the first disconnect or error after a
            // connect reaches JavaScript.
            if (!callbackContext.isFinished()) {
                this.callbackContext.error(jsonObject);
            }
        } catch (JSONException ignored) {
        }
    }

    @Override
    public void onHired(String message) {
        Log.d(TAG, message + "");
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("callbackMethod", "onHired");
            // The message is one byte as a decimal string, 0 to 255; e.g. byte 0x41 arrives as
            // "65". Each byte read produces one result.
            jsonObject.put("result", message);
            PluginResult dataResult = new PluginResult(PluginResult.Status.OK, jsonObject);
            dataResult.setKeepCallback(true);
            if (recvCallbackContext != null) {
                recvCallbackContext.sendPluginResult(dataResult);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }


    @Override
    public void onConnectionError(String message) {
        Log.d(TAG, message + "");
        try {
            JSONObject jsonObject = new JSONObject();
            BluetoothConfig.isConnected = false;
            // Sent on each failed socket connect. Bluetooth retries every 2 seconds, but only the
            // first failure is delivered, because the error finishes the context.
            jsonObject.put("callbackMethod", "onFail");
            jsonObject.put("message", message);
            jsonObject.put("result", "ERROR");
            if (!callbackContext.isFinished()) {
                this.callbackContext.error(jsonObject);
            }
        } catch (JSONException ignored) {
        }
    }


}
