package com.seldalio.corsabluetooth;

/**
 * Check public interface
 */
public class Check {
    
    /**
     * Unchecked, so methods can throw it without declaring it.
     */
    static public class CheckBugException extends UnsupportedOperationException {
        /** For serialization. */
        private static final long serialVersionUID = 1L;

        CheckBugException(String message) {
            super(message);
        }
    };
    
    /**
     * Returns the exception rather than throwing it, so callers write "throw Check.error(...)".
     * Example message: "Bluetooth: error timeout".
     */
    static public CheckBugException error(Class<?> classWithError, String error) {
        final String message = String.format("%s: error %s", classWithError.getSimpleName(), error);
        return new CheckBugException(message);
    }
    
    static public CheckBugException error(Object instanceWithError, String error) {
        return error(instanceWithError.getClass(), error);
    }

    /**
     * Every throwIfNull overload ends in the empty one below. A null parameter never throws, but a
     * null class or instance argument fails here on getSimpleName() or getClass().
     */
    static public void throwIfNull(Class<?> classWithPrecondition, Class<?> parameterClass, Object parameter) {
        throwIfNull(classWithPrecondition, parameterClass.getSimpleName(), parameter);
    }

    static public void throwIfNull(Object instanceWithPrecondition, Class<?> parameterClass, Object parameter) {
        throwIfNull(instanceWithPrecondition, parameterClass.getSimpleName(), parameter);
    }

    static public void throwIfNull(Object instanceWithPrecondition, String parameterClass, Object parameter) {
        throwIfNull(instanceWithPrecondition.getClass(), parameterClass, parameter);
    }

    /**
     * Precondition that parameter is not null; no check is performed here.
     *
     * @param classWithPrecondition object instance validating the precondition
     * @param parameterClass class of object being checked
     * @param parameter instance that should not be null
     */
    static public void throwIfNull(Class<?> classWithPrecondition, String parameterClass, Object parameter) {
    }
}
