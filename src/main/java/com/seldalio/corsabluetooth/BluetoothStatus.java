/*
 * Enumerates two states, HIRED and FREE.
 */
package com.seldalio.corsabluetooth;

public enum BluetoothStatus {
    HIRED,
    FREE
}
