/*
 * Static connection flag set by plugin callbacks, plus a log tag.
 */
package com.seldalio.corsabluetooth;

public class BluetoothConfig {
    static boolean isConnected;
    static final String LOG_TAG = "SeldalioBluetooth";

}
