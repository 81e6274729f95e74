package com.seldalio.corsabluetooth;

import android.os.SystemClock;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Stub implementation of a provider of the current time.<p>
 * By default this simply returns the time stored by the host system.<br>
 * You can create a sub-class which in the constructor calls markTime if you need to change that.
 */
public class CurrentTime {
	private static CurrentTime theCurrentTime;
	
	/**
	 * With no instance installed this falls back to the system calendar. The other accessors throw
	 * instead.
	 */
	public static Calendar get(){
		if(theCurrentTime != null)
			return theCurrentTime._get();
		return Calendar.getInstance();
	}
	public static long getMillis(){
		Check.throwIfNull(CurrentTime.class, "theCurrentTime", theCurrentTime);
		return theCurrentTime._getMillis();
	}
	public static int getSeconds(){
		Check.throwIfNull(CurrentTime.class, "theCurrentTime", theCurrentTime);
		return (int)(getMillis() / 1000);
	}
	
	public static void markTime(int provided){
		Check.throwIfNull(CurrentTime.class, "theCurrentTime", theCurrentTime);
		theCurrentTime._markTime(provided);
	}
	
	public static void setInstance(CurrentTime implementation){
		theCurrentTime = implementation;
	}
	
	private long millisecondOffset = 0;
	public CurrentTime(){
		// Wall-clock offset of the boot-relative clock, fixed here. Later changes to the system
		// clock are not followed.
		millisecondOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime();
	}
	protected Calendar _get()
	{
		Calendar now = new GregorianCalendar();
		now.setTimeInMillis(getMillis());
		return now;
	}
	protected long _getMillis(){
		return SystemClock.elapsedRealtime() + millisecondOffset;
	}
	protected void _markTime(int providedSeconds){
		// Afterwards getMillis returns providedSeconds*1000 plus elapsed time. The long multiply
		// avoids int overflow.
		millisecondOffset = 1000L * providedSeconds - SystemClock.elapsedRealtime();
	}
}
