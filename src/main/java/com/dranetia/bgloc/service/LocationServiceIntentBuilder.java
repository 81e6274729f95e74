/*
 * Builds an Intent with the action ACTION_COMMAND, tied to this app's own package, carrying the
 * chosen int command under KEY_COMMAND. setCommand returns the builder for chaining, and if it is
 * never called, build sends command 0.
 */
package com.dranetia.bgloc.service;

import android.content.Context;
import android.content.Intent;

/**
 * Builds the Intent that hands a command to this app's location service.
 */
public class LocationServiceIntentBuilder {
    public static final String ACTION_COMMAND = "com.dranetia.bgloc.service.LOCATION_SERVICE_COMMAND";
    public static final String KEY_COMMAND = "command";

    private final Context context;
    private int command;

    public LocationServiceIntentBuilder(Context context) {
        this.context = context;
    }

    public LocationServiceIntentBuilder setCommand(int command) {
        this.command = command;
        return this;
    }

    public Intent build() {
        return new Intent(ACTION_COMMAND)
                .setPackage(context.getPackageName())
                .putExtra(KEY_COMMAND, command);
    }
}
