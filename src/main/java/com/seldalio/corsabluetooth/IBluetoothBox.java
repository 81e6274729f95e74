/*
 * Contract between a Bluetooth link and a device protocol handler.
 */
package com.seldalio.corsabluetooth;

public interface IBluetoothBox {
	void setBluetoothForSending(Bluetooth bluetooth);
	void onRx(int rxChar);
	void onConnect();
	void sendMessage(int[] message, int flags);
}
