/*
 * Receiver interface notified with a single boolean paying state.
 */
package com.seldalio.corsabluetooth;

public interface IRegisterTaxiMeter {
    void state(boolean Paying);
}
