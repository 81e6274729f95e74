/*
 * Daemon thread that ends quietly when its task throws ShutdownException, which delay raises on
 * interrupt. Only the named constructor installs the handler that logs any other uncaught
 * exception through Android Log.
 */
package com.seldalio.corsabluetooth;

import android.util.Log;

public class ThreadEx extends Thread implements Thread.UncaughtExceptionHandler
{
	public static class ShutdownException extends RuntimeException
	{
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Sleeps the calling thread and turns an interrupt into an unchecked ShutdownException, so the
	 * task unwinds to run's catch without handling a checked exception.
	 */
	public static void delay(long millis)
	{
		try
		{
			sleep(millis);
		}
		catch (InterruptedException e)
		{
			throw new ShutdownException();
		}
	}

	public ThreadEx(Runnable r)
	{
		super(r);
		this.setDaemon(true);
	}

	public ThreadEx(Runnable r, String name)
	{
		super(r,name);
		this.setDaemon(true);
		this.setUncaughtExceptionHandler(this);
	}

	/**
	 * Interrupts the thread, sleeps the calling thread for 100 ms, then joins for up to one
	 * second; it returns even if the thread is still alive.
	 */
	public void kill()
	{
		if (this.isAlive()) this.interrupt();

		if (this.isAlive())
		{
			try
			{
				sleep(100);
			}
			catch (InterruptedException e) {}
		}

		if (this.isAlive())
		{
			try
			{
				this.join(1000);
			}
			catch (InterruptedException e) {}
		}
	}

	@Override
	public void run()
	{
		try
		{
			super.run();
		}
		catch (ShutdownException e)
		{
			// Break gracefully
		}
	}

	@Override
	public void uncaughtException (Thread t, Throwable e)
	{
		Log.d("***Uncaught exception",t.getName());
		if (e.getMessage() != null) Log.d("***Uncaught exception",e.getMessage());
		for (StackTraceElement element : e.getStackTrace())
			Log.d("***Uncaught exception",element.toString());
	}
}
