/*
 * Answers the Cordova action "isAppInBackground" with 1 when this process's importance is anything
 * but foreground, and 0 otherwise. Any other action returns false, so Cordova treats it as
 * unknown.
 */
package com.seldalio.appstate;

import android.app.ActivityManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class SeldalioBackgroundStatePlugin extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("isAppInBackground".equals(action)){
            callbackContext.success(isAppInBackground() ? 1 : 0);
            return true;
        }
        return false;
    }

    private boolean isAppInBackground(){
        final ActivityManager.RunningAppProcessInfo appInfo = new ActivityManager.RunningAppProcessInfo();
        // getMyMemoryState fills the passed object with this process's current importance.
        ActivityManager.getMyMemoryState(appInfo);
        return appInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }
}
