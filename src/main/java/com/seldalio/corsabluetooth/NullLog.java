/*
 * GenericLog subclass whose writeLog does nothing, so every message sent to it is dropped; LOG
 * falls back to it.
 */
package com.seldalio.corsabluetooth;

public class NullLog extends GenericLog
{
	public NullLog()
	{
		super(0);
	}

	@Override
	protected final void writeLog(int logLevel, String timeStamp, String message)
	{
		// No-op
	}
}
