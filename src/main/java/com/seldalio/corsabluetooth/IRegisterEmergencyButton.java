/*
 * Receiver interface notified with a single boolean pressed state.
 */
package com.seldalio.corsabluetooth;

public interface IRegisterEmergencyButton {
    void state(boolean Pressed);
}
