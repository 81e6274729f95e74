/*
 * Interface that takes text to print together with an IBluetoothBox to send it through.
 */
package com.seldalio.corsabluetooth;

public interface IPrinter {
    void print(String text, IBluetoothBox box);
}
