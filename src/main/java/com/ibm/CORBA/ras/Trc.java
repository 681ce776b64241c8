package com.ibm.CORBA.ras;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Tracing of the ORB classes through java.util.logging, logger "com.ibm.CORBA". */
public final class Trc {

    /** Entries, exits and decisions. */
    public static final int FINER = 1;

    /** Details. */
    public static final int FINEST = 2;

    private static final Logger LOGGER = Logger.getLogger("com.ibm.CORBA");

    private static final Level[] LEVELS = { Level.FINE, Level.FINER, Level.FINEST };

    private Trc() {
    }

    /** Returns true when warnings are logged. */
    public static boolean enabled() {
        return LOGGER.isLoggable(Level.WARNING);
    }

    /** Returns true when the level is logged. */
    public static boolean enabled(int level) {
        return LOGGER.isLoggable(LEVELS[level]);
    }

    /** Logs the entry to a method. */
    public static void begin(int level, String cls, String method) {
        LOGGER.logp(LEVELS[level], cls, method, "ENTRY");
    }

    /** Logs the entry to a method with one argument. */
    public static void begin1(int level, Object arg, String cls, String method) {
        LOGGER.logp(LEVELS[level], cls, method, "ENTRY {0}", arg);
    }

    /** Logs the entry to a method with two arguments. */
    public static void begin2(int level, Object arg1, Object arg2, String cls, String method) {
        LOGGER.logp(LEVELS[level], cls, method, "ENTRY {0} {1}", new Object[] { arg1, arg2 });
    }

    /** Logs the return from a method. */
    public static void complete(int level, String cls, String method) {
        LOGGER.logp(LEVELS[level], cls, method, "RETURN");
    }

    /** Logs the return from a method with its result. */
    public static void complete(int level, Object result, String cls, String method) {
        LOGGER.logp(LEVELS[level], cls, method, "RETURN {0}", result);
    }

    /** Logs a message. */
    public static void info(int level, String message, String cls, String method) {
        LOGGER.logp(LEVELS[level], cls, method, message);
    }

    /** Logs a message with values. */
    public static void info(int level, String message, Object[] values, String cls,
                            String method) {
        LOGGER.logp(LEVELS[level], cls, method, message + " " + Arrays.toString(values));
    }

    /** Logs a warning. */
    public static void warn(String message, String cls, String method) {
        LOGGER.logp(Level.WARNING, cls, method, message);
    }

    /** Logs a warning at a trace level. */
    public static void warn(int level, String message, String cls, String method) {
        LOGGER.logp(LEVELS[level], cls, method, message);
    }

    /** Records a failure; always logged. */
    public static void ffdc(Object failure, String cls, String method) {
        LOGGER.logp(Level.SEVERE, cls, method, String.valueOf(failure),
                (failure instanceof Throwable) ? (Throwable) failure : null);
    }
}
