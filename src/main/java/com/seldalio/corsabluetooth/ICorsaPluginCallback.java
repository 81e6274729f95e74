/*
 * Callback interface with four notifications, each receiving a MAC address string.
 */
package com.seldalio.corsabluetooth;

public interface ICorsaPluginCallback
{
	void onHired (String mac);
	void onConnect (String mac);
	void onDisconnect (String mac);
	void onConnectionError (String mac);
}
