/*
 * Counters for chip-and-PIN authorisation attempts, successes and failure kinds, plus a check on
 * whether retries are allowed.
 */
package com.seldalio.corsabluetooth;

public interface IChipPinAuthAttempts {
	public void incChipPinAuthAttempts();
	public void incChipPinAuthSuccesses();
	public void incChipPinAuthNetworkFailures();
	public void incChipPinAuthMiscFailures();

	public int getChipPinAuthAttempts();
	public int getChipPinAuthSuccesses();
	public int getChipPinAuthNetworkFailures();
	public int getChipPinAuthMiscFailures();

	public boolean canAllowRetries();
}
