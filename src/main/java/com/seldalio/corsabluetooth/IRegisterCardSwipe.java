/*
 * Receiver interface for a swiped card's number, expiry and device id strings.
 */
package com.seldalio.corsabluetooth;

public interface IRegisterCardSwipe {
    void swipe(String cardNumber, String expiry, String deviceId);
}
