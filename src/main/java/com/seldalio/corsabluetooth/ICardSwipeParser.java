/*
 * Decodes card-swipe payloads into callbacks and switches a box's swipe mode.
 */
package com.seldalio.corsabluetooth;

public interface ICardSwipeParser {
	void parseCardSwipe(byte[] payload, IRegisterCardSwipe cardSwipeCallback);
	void enterCardSwipeMode(IBluetoothBox bluetoothBox);
	void exitCardSwipeMode(IBluetoothBox bluetoothBox);
}
