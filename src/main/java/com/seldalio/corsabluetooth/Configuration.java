/*
 * Holds the ExternalHw from loadAll in a volatile static field; getExternalHw returns null until
 * loadAll runs.
 */
package com.seldalio.corsabluetooth;

import android.content.Context;

public class Configuration {
    private static volatile ExternalHw externalHw;

    public static ExternalHw getExternalHw() {
        return externalHw;
    }

    public static void loadAll(Context context) {
        externalHw = ExternalHw.load(context);
    }
}
