package com.seldalio.corsabluetooth;

/**
 * Static front over one shared GenericLog. Until logTo is called, every level falls back to a
 * NullLog, which writes nothing.
 */
public class LOG
{
	private static GenericLog loggingInstance;

	/**
	 * {@link LOG} calls will be logged to a Generic Log wrappper
	 * of your choice. The default is {@link NullLog}
	 * 
	 * @param loggingInstance The Log wrapper
	 */
	public static void logTo(GenericLog loggingInstance)
	{
		// Null is accepted here: the next logging call installs a NullLog instead of failing.
		LOG.loggingInstance = loggingInstance;
	}

	/**
	 * {@link GenericLog.Log} this message irrespective of the log verbosity level active.
	 * 
	 * @param message The message to log
	 * @return A chainable {@link GenericLog.Log} call
	 */
	public static GenericLog.Log ALWAYS(Object message)
	{
		ensureLoggingInstance();
		return LOG.loggingInstance.ALWAYS(message);
	}

	/**
	 * {@link GenericLog.Log} this message as one to be critical attention only.
	 * 
	 * @param message The message to log
	 * @return A chainable {@link GenericLog.Log} call
	 */
	public static GenericLog.Log IMPORTANT(Object message)
	{
		ensureLoggingInstance();
		return LOG.loggingInstance.IMPORTANT(message);
	}

	/**
	 * {@link GenericLog.Log} this message as one that indicates a potential problem in a 
	 * critical part of the code.
	 * 
	 * @param message The message to log
	 * @return A chainable {@link GenericLog.Log} call
	 */
	public static GenericLog.Log DANGER(Object message)
	{
		ensureLoggingInstance();
		return LOG.loggingInstance.DANGER(message);
	}

	/**
	 * {@link GenericLog.Log} this message as an indication of normal program code flow.
	 * 
	 * @param message The message to log
	 * @return A chainable {@link GenericLog.Log} call
	 */
	public static GenericLog.Log NORMAL(Object message)
	{
		ensureLoggingInstance();
		return LOG.loggingInstance.NORMAL(message);
	}

	/**
	 * {@link GenericLog.Log} this message as one that will indicate a long, deep call 
	 * stack that is invoked very often.
	 * 
	 * @param message The message to log
	 * @return A chainable {@link GenericLog.Log} call
	 */
	public static GenericLog.Log VERBOSE(Object message)
	{
		ensureLoggingInstance();
		return LOG.loggingInstance.VERBOSE(message);
	}

	/**
	 * Installs the default lazily, so every level method can call loggingInstance without checking
	 * for null.
	 */
	private static void ensureLoggingInstance()
	{
		if (loggingInstance == null)
		{
			loggingInstance = new NullLog();
		}
	}
}
