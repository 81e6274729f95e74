/*
 * Bridges Cordova JavaScript calls to a bound service that draws a fare meter over other apps.
 * execute dispatches the actions: open stores labels from a config and binds the service only when
 * overlay drawing is allowed, update turns price, distance and waiting time into display strings,
 * and close unbinds and stops the service. Binding is asynchronous, so onServiceConnected pushes
 * the config, the latest values and night mode in that order, and until then update only keeps the
 * strings. The permission actions run on Cordova's thread pool, and a permission request is
 * answered later through onActivityResult.
 */
package com.seldalio.darwin.plugins.faremeterwidget;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FareMeterWidget extends CordovaPlugin {

    private FareMeterWidgetService fareMeterWidgetService = null;
    private boolean bound = false;
    // Set from open()'s bindService until close() unbinds; Android throws on unbinding anything else.
    private boolean bindRequested = false;
    /**
     * True while the last update was in waiting or frozen mode; it is sent to the service both
     * with the values and with the night-mode style.
     */
    private boolean isInFrozenOrWaitingMode = false;

    /**
     * Formatted display strings are kept here so onServiceConnected can push the latest values
     * even when update arrived before binding finished.
     */
    private String fareName = "";
    private String fareDistance = "";
    private String fareWaitTime = "";
    private String farePrice = "";
    private String distanceLabel = "";
    private String waitingTimeLabel = "";
    private String waitingTimeModeLabel = "";
    private String frozenModeLabel = "";
    private String distanceUnitKm = "";
    private String distanceUnitMiles = "";
    /**
     * Country code from the config; only "GBR" switches distance to miles and the currency to the
     * pound sign, and every other value gives kilometres and the euro sign.
     */
    private String locale = "";
    private boolean useDarkModeStyle = false;
    private boolean canUseMeteredBreakdown = false;

    /**
     * Set only in onServiceConnected and cleared in close; the isOpen action reports it.
     */
    private boolean isAlreadyOpen = false;

    private final double kmPerMile = 1.609344;

    /**
     * timeFormatted picks one of these on each call: mm:ss under one hour, HH:mm:ss otherwise.
     */
    private final SimpleDateFormat timeFormatterMins = new SimpleDateFormat("mm:ss");
    private final SimpleDateFormat timeFormatterHours = new SimpleDateFormat("HH:mm:ss");
    /**
     * Two fixed decimals with grouping, e.g. 1234.5 becomes 1,234.50 with the default locale's
     * separators; distance and price share it.
     */
    private final DecimalFormat numberFormat = new DecimalFormat("#,##0.00");
 
	private Gson gson;

    /**
     * Key of the boolean that both permission actions return to JavaScript.
     */
    private final static String KEY_RESULT_PERMISSION = "hasPermission";

    // The request code used to launch the ask for permissions screen.
    private static int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 5469;

     /**
      * Callback of the pending requestPermission call; onActivityResult clears it once answered,
      * and a newer request replaces an older unanswered one.
      */
     private CallbackContext permissionsCallback;

	@Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        GsonBuilder gsonBuilder = new GsonBuilder();
	    // Custom deserializers map the JSON strings sent from JavaScript onto the config and value
	    // types; the config one returns null when any key is missing.
	    gsonBuilder.registerTypeAdapter(FareMeterWidgetConfig.class, new FareMeterWidgetConfigDeserializer());
	    gsonBuilder.registerTypeAdapter(FareMeterWidgetValue.class, new FareMeterWidgetValueDeserializer());
	    this.gson = gsonBuilder.create();		
	}

	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
		if (action.equals("update")) {
			FareMeterWidgetValue value = this.gson.fromJson(args.getString(0), FareMeterWidgetValue.class);
			// A null value rejects the call without touching the stored strings.
			if (value == null) {
				return false;
			}

			// Waiting mode wins over frozen mode when both flags are set; either one replaces the
			// fare name with the matching label from open, which is empty if open has not run.
			if (value.getIsInWaitingMode()) {
         		this.fareName = this.waitingTimeModeLabel;
         		this.isInFrozenOrWaitingMode = true;
		 	} else if (value.getIsInFrozenMode()) {
		 		this.fareName = this.frozenModeLabel;
         		this.isInFrozenOrWaitingMode = true;
		 	} else {
		 		this.fareName = value.getFareMeterName();
		 		this.isInFrozenOrWaitingMode = false;
		 	}

         	this.farePrice = currencyFormatted(value.getFarePrice());
        	this.fareDistance = distanceFormatted(value.getDistanceKm());
        	this.fareWaitTime = timeFormatted(value.getWaitingTimeSecs());

         	// Always true; the service only sees the values while it is bound.
         	return update();
		} else if (action.equals("open")) {
			return open(this.gson.fromJson(args.getString(0), FareMeterWidgetConfig.class));									
		} else if (action.equals("close")) {
			return close();
		} else if (action.equals("checkPermission")) {
          cordova.getThreadPool().execute(() -> checkPermissionAction(callbackContext));
          return true;
        } else if (action.equals("requestPermission")) {
          cordova.getThreadPool().execute(() -> requestPermissionAction(callbackContext));
          return true;
        } else if (action.equals("androidOSVersion")) {
          cordova.getThreadPool().execute(() -> androidOSVersion(callbackContext));
          return true;
        } else if (action.equals("isOpen")) {
          cordova.getThreadPool().execute(() -> isOpen(callbackContext));
          return true;  
        }

		return false;
	}	

    @Override public void onActivityResult(int requestCode, int resultCode, Intent intent) {
      // Check if permission callback was set
      if (permissionsCallback != null) {
        // We want to return the permission value
        JSONObject result = new JSONObject();

        // Results for other request codes are ignored and leave the callback pending.
        if (requestCode == ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) {
          // The answer is read from canDrawOverlays, not from resultCode.
          addProperty(result, KEY_RESULT_PERMISSION, Settings.canDrawOverlays(cordova.getActivity().getApplicationContext()));
          permissionsCallback.success(result);
          permissionsCallback = null;
        } 
      }
    }    

    /**
     * Answers at once with {hasPermission: true|false} for the overlay permission.
     */
    private void checkPermissionAction(final CallbackContext callbackContext) {
        JSONObject result = new JSONObject();
        addProperty(result, KEY_RESULT_PERMISSION, Settings.canDrawOverlays(cordova.getActivity().getApplicationContext()));
        callbackContext.success(result);        
    }

    private void requestPermissionAction(final CallbackContext callbackContext) {
        // Set callback, when the request comes back to the onActivityResult method we will
        // be able to resolve.
         permissionsCallback = callbackContext;

		// Opens the system overlay-permission screen, with the package URI pointing it at this
		// app.
		Intent intent = new Intent(
			Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
			Uri.parse("package:" + cordova.getActivity().getPackageName()));

		// Passing this plugin routes the result to its onActivityResult with the same request
		// code.
		cordova.startActivityForResult(
			this,
			intent,
			ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds and stops the overlay service together with the plugin.
        close();
    }

    /**
     * Puts key into obj, storing a null value as JSONObject.NULL; a JSONException is swallowed and
     * leaves the key unset.
     */
    private void addProperty(JSONObject obj, String key, Object value) {
        //Touching the JSON may trigger an exception which we need to absorb
        try {
            // a null value is stored as JSONObject.NULL
            if (value == null) {
                obj.put(key, JSONObject.NULL);
            } else {
                obj.put(key, value);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * update, setNightMode and updateConfig each forward stored state only while bound with a
     * service reference, and always return true.
     */
    private boolean update() {
		if (this.bound && this.fareMeterWidgetService != null) {
			this.fareMeterWidgetService.update(cordova.getActivity(), this.fareName, this.fareWaitTime, this.fareDistance, this.farePrice, this.isInFrozenOrWaitingMode);		
		}

		return true;		
	}

	private boolean setNightMode() {
		if (this.bound && this.fareMeterWidgetService != null) {
			this.fareMeterWidgetService.setNightMode(cordova.getActivity(), this.useDarkModeStyle, this.isInFrozenOrWaitingMode);
		}

		return true;
	}	

	private boolean updateConfig() {
		if (this.bound && this.fareMeterWidgetService != null) {
			this.fareMeterWidgetService.updateConfig(cordova.getActivity(), this.distanceLabel, this.waitingTimeLabel, this.canUseMeteredBreakdown);
		}

		return true;		
	}


	private boolean open(FareMeterWidgetConfig config) {
		final Activity currentActivity = this.cordova.getActivity();

        // A null config, e.g. from JSON missing any of its keys, makes open return false before
        // any state changes.
        if (config == null) {
         	return false;            
        }

        this.locale = config.getCountryCode();
        this.distanceLabel = config.getDistanceLabel();
        this.waitingTimeLabel = config.getWaitingTimeLabel();
        this.waitingTimeModeLabel = config.getWaitingModeLabel();
        this.frozenModeLabel = config.getFrozenModeLabel();
        this.distanceUnitKm = config.getDistanceUnitKm();
        this.distanceUnitMiles = config.getDistanceUnitMiles();
        this.useDarkModeStyle = config.getUseDarkModeStyle();
        this.canUseMeteredBreakdown = config.getCanUseMeteredBreakdown();

		// Returning true here only means the bind was requested; the widget appears once
		// onServiceConnected runs.
		if (Settings.canDrawOverlays(this.cordova.getContext())) {
	       	Intent intent = new Intent(currentActivity, FareMeterWidgetService.class);
        	currentActivity.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
        	this.bindRequested = true;

        	return true;
		} else {
			// Without the overlay permission nothing is bound, a short toast tells the user, and
			// open returns false while keeping the stored config.
			Toast.makeText(currentActivity, "You need System Alert Window Permission to do this", Toast.LENGTH_SHORT).show();
		}

		return false;
	}

	private boolean close() {
		final Activity currentActivity = this.cordova.getActivity();

		// Unbinding only after a bind request lets close run repeatedly, e.g. from onDestroy after
		// an explicit close, without unbinding twice.
		if (this.bindRequested) {
			currentActivity.unbindService(this.connection);
			this.bindRequested = false;
		}
    	// bound is cleared here directly because unbinding does not trigger onServiceDisconnected.
    	this.bound = false;
     	this.isAlreadyOpen = false;

		//stop now
        currentActivity.stopService(new Intent(currentActivity, FareMeterWidgetService.class));			

		return true;
	}

    private boolean androidOSVersion(CallbackContext callbackContext) {
		int currentapiVersion = Build.VERSION.SDK_INT;  

		// Replies with the integer API level, e.g. 26 on Android 8.0.
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, currentapiVersion);
		callbackContext.sendPluginResult(pluginResult);	

		return true;
	}  

    private boolean isOpen(CallbackContext callbackContext) {
		// True only after the service connected and before close; a disconnect reported by
		// onServiceDisconnected leaves it true.
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, this.isAlreadyOpen);
		callbackContext.sendPluginResult(pluginResult);	

		return true;
	} 	   

    private ServiceConnection connection = new ServiceConnection() { 
      
        @Override 
        public void onServiceConnected(ComponentName name, IBinder service) {             
            // The cast holds only for a service in this process whose binder is its LocalBinder.
            FareMeterWidgetService.LocalBinder binder = (FareMeterWidgetService.LocalBinder) service; 
            FareMeterWidget.this.fareMeterWidgetService = binder.getService(); 
            FareMeterWidget.this.bound = true;    
            FareMeterWidget.this.isAlreadyOpen = true;

            // update widget now
            FareMeterWidget.this.updateConfig();
            FareMeterWidget.this.update();
            FareMeterWidget.this.setNightMode();
        } 
      
        @Override 
        public void onServiceDisconnected(ComponentName name) { 
            // Only bound is cleared, so update calls skip the service until a new connection sets
            // it again; the service reference stays.
            FareMeterWidget.this.bound = false; 
        }
    }; 	

    public String distanceFormatted(double km) {
        final boolean isUK = locale.equals("GBR");
        final String unitDisplay = isUK ? distanceUnitMiles : distanceUnitKm;
        // Example: with "GBR", 16.09344 km divided by 1.609344 shows as 10.00 plus the miles unit;
        // otherwise the km value is shown unchanged with the km unit.
        final double distanceDisplay = isUK ? (km / kmPerMile) : km;

        return String.format("%s %s", numberFormat.format(distanceDisplay), unitDisplay);
    }    

    private String timeFormatted(long sec) {
        final Date date = new Date(sec * 1000);
        // Example: 125 s is 125000 ms, under 3600000, so mm:ss gives 02:05; 3725 s gives 01:02:05
        // with HH:mm:ss, and HH wraps after 24 hours.
        final SimpleDateFormat timeFormatter = (date.getTime() < 3600000) ? timeFormatterMins : timeFormatterHours;
        // elapsed time, so no local time zone offset
        timeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        
        return timeFormatter.format(date);
    }   

    private String currencyFormatted(double fare) {
        final boolean isUK = locale.equals("GBR");
        // Symbol first, then the number: 12.5 becomes the pound sign plus 12.50 for GBR, and the
        // euro sign plus 12.50 otherwise.
        final String currSymbol = isUK ? "\u00a3" : "\u20ac";

        return String.format("%s%s", currSymbol, numberFormat.format(fare));
    }  
}
