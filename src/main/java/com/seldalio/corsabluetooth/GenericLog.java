package com.seldalio.corsabluetooth;

import java.util.Calendar;

/**
 * Provides the low-level interface of the Logging system.<br>
 * Sub-classes implement "writeLog" to store the log entries.<br>
 * An entry is only written when its level is not above the configured log level.
 */
public abstract class GenericLog
{
	/**
	 * Use ALWAYS when you really want to log something regardless of its
	 * priority.<br>
	 * e.g. Purchase of an item, completion of a job.<br>
	 * These are things that almost certainly want to be included in any
	 * report
	 */
	public static final int LOG_ALWAYS = 1;
	/**
	 * Use DANGER when a "bad-thing" has happened but you are quite capable of
	 * making it clear (to the user of the report) what the problem is.<br>
	 * Examples include connection-timeout issues etc.<br>
	 * At this level we might also log that something other-than-normal was
	 * needed to get things going again,
	 * typically this would be a service failover or tariff change, but it may
	 * be an automatic recovery action of some form.
	 */
	public static final int LOG_DANGER = 2;
	/**
	 * Use NORMAL for the stuff that is practically important.<br>
	 * In particular this means anything that helps interpret forensic reports
	 * so a general idea of "what happened".
	 */
	public static final int LOG_NORMAL = 3;
	/**
	 * Use VERBOSE for everything else that might be useful.<br>
	 * This level of logging could be information about the environment, e.g.
	 * memory availability, signal strength etc. Notification of all low-level
	 * actions that are of higher-level use e.g. Start/Complete update-cycle or
	 * Run/Complete cycle of an independent piece of function.
	 */
	public static final int LOG_VERBOSE = 4;

	public Log ALWAYS(Object who)
	{
		return new Log(this, LOG_ALWAYS, who);
	}

	public Log DANGER(Object who)
	{
		return new Log(this, LOG_DANGER, who);
	}
	/**
	 * Alias for DANGER.
	 */
	public Log IMPORTANT(Object who)
	{
		return DANGER(who);
	}

	public Log NORMAL(Object who)
	{
		return new Log(this, LOG_NORMAL, who);
	}

	public Log VERBOSE(Object who)
	{
		return new Log(this, LOG_VERBOSE, who);
	}

	protected int logLevel = LOG_NORMAL;
	protected abstract void writeLog(int level, String timeStamp, String message);

	protected GenericLog(int level)
	{
		logLevel = level;
	}

	private synchronized void writeLog(int level, String message)
	{
		// Lower numbers are higher priority. With logLevel NORMAL (3), VERBOSE (4) is dropped and
		// levels 1 to 3 are written.
		if(level > logLevel)
			return;
		Calendar now = CurrentTime.get();
		// Calendar.MONTH is zero-based, hence the +1 giving 1 for January.
		String dateTime = String.format("%d-%02d-%02d %02d:%02d:%02d",
				now.get(Calendar.YEAR),
				now.get(Calendar.MONTH)+1,
				now.get(Calendar.DATE),
				now.get(Calendar.HOUR_OF_DAY),
				now.get(Calendar.MINUTE),
				now.get(Calendar.SECOND));
		writeLog(level, dateTime, message);
	}

	public class Log
	{
		private final GenericLog logStream;
		private final int logLevel;
		private String logged = null;
		private Log(GenericLog stream, int level, Object who)
		{
			logStream = stream;
			logLevel = level;
			// The prefix is the thread id in hex, e.g. thread 26 gives "001A ", followed by the
			// caller's simple class name and a colon.
			logged = String.format("%04X ", Thread.currentThread().getId());
			if(who != null)
			{
				// who may be a Class itself or any instance of the origin class.
				Class origin = (who instanceof Class) ? (Class) who : who.getClass();
				logged += origin.getSimpleName()+":";
			}
		}
		public Log add(Object stuff)
		{
			// stuff must be non-null, since toString is called on it.
			return add(stuff.toString());
		}
		public Log add(String stuff)
		{
			// Joins parts with one space unless the text already ends in one.
			if(logged == null || logged.equals(""))
				logged = stuff;
			else if(logged.endsWith(" "))
				logged += stuff;
			else
				logged += " "+stuff;

			return this;
		}
		public void end()
		{
			if(logged != null)
				logStream.writeLog(logLevel, logged);
		}
		public void format(String format, Object... params)
		{
			// Writes the entry at once. Use add calls followed by end to build one in pieces.
			add(String.format(format, params));
			end();
		}
	}
}
