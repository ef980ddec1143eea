/*
 * Writes timestamped lines tagged with a level to a LogSink, through one shared instance. The
 * static method for each level compares its level with the instance's threshold and passes
 * accepted messages to writeLine. writeLine puts the current date in front and appends the line to
 * the sink. Nothing reaches the sink until init supplies one. Nothing passes the threshold until
 * setLevel lowers it, because the starting threshold is above every level.
 */
package com.renmeno.location;

import com.renmeno.clientAPI.LogSink;
import com.renmeno.error.ApiException;

import java.util.Date;

/**
 * A simple logger class that can log messages to a {@link LogSink}.
 */
public final class Logger {

    /**
     * Levels are ordered, and a message is written when its level is at least the threshold, so
     * setLevel(2) lets through warnings, errors and fatal messages.
     */
    private static final int DEBUG_LEVEL = 0;
    private static final int INFO_LEVEL = 1;
    private static final int WARN_LEVEL = 2;
    private static final int ERROR_LEVEL = 3;
    private static final int FATAL_LEVEL = 4;

    private static Logger instance = new Logger();

    private LogSink sink;
    private int level;

    private Logger() {
        sink = null;
        // One above FATAL_LEVEL, so every message is filtered out until setLevel is called.
        level = FATAL_LEVEL + 1;
    }

    public static Logger getInstance() {
        return instance;
    }

    /**
     * Replaces the sink and writes a three-line banner to it; messages logged before this call are
     * dropped, not kept for later.
     */
    public final void init(LogSink logSink, String desc) {
        sink = logSink;
        writeLine(" --------------- ");
        writeLine(" LOG INITIALIZED - " + desc);
        writeLine(" --------------- ");
    }

    /**
     * Any int is accepted: values above 4 silence every level, and values of 0 or below enable all
     * of them.
     */
    public static void setLevel(int logLevel) {
        instance.level = logLevel;
    }

    public static void fatal(String error) {
        if (FATAL_LEVEL >= instance.level) {
            write(FATAL_LEVEL, error);
        }
    }

    public static void fatal(String error, Throwable e) {
        if (FATAL_LEVEL >= instance.level) {
            writeWithError(FATAL_LEVEL, error, e);
        }
    }

    public static void error(String error) {
        if (ERROR_LEVEL >= instance.level) {
            write(ERROR_LEVEL, error);
        }
    }

    public static void error(String error, Throwable e) {
        if (ERROR_LEVEL >= instance.level) {
            writeWithError(ERROR_LEVEL, error, e);
        }
    }

    public static void warning(String warning) {
        if (WARN_LEVEL >= instance.level) {
            write(WARN_LEVEL, warning);
        }
    }

    public static void warning(String warning, Throwable e) {
        if (WARN_LEVEL >= instance.level) {
            writeWithError(WARN_LEVEL, warning, e);
        }
    }

    public static void info(String info) {
        if (INFO_LEVEL >= instance.level) {
            write(INFO_LEVEL, info);
        }
    }

    public static void info(String info, Throwable e) {
        if (INFO_LEVEL >= instance.level) {
            writeWithError(INFO_LEVEL, info, e);
        }
    }

    /**
     * True when the threshold lets info messages through, so callers can skip building messages
     * that cost time to make.
     */
    public static boolean isInfoEnabled() {
        return instance.level <= INFO_LEVEL;
    }

    public static void debug(String debug) {
        if (DEBUG_LEVEL >= instance.level) {
            write(DEBUG_LEVEL, debug);
        }
    }

    public static void debug(String debug, Throwable e) {
        if (DEBUG_LEVEL >= instance.level) {
            writeWithError(DEBUG_LEVEL, debug, e);
        }
    }

    public static boolean isDebugEnabled() {
        return instance.level <= DEBUG_LEVEL;
    }

    private static void write(final int level, final String message) {
        String line = levelToString(level) + ": " + message;
        instance.writeLine(line);
    }

    /**
     * Messages with a Throwable also go to standard output as well as the sink, and they carry
     * only the Throwable's message, not its stack trace.
     */
    private static void writeWithError(final int level,
                                       final String message, final Throwable error) {
        System.out.println(levelToString(level) + ": " + message
                + " " + error.getMessage());
        instance.writeLine(levelToString(level)
                + ": " + message + " " + error.getMessage());
    }

    /**
     * An unknown level gives an empty tag.
     */
    private static String levelToString(final int level) {
        if (level == DEBUG_LEVEL) {
            return "DEBUG";
        } else if (level == INFO_LEVEL) {
            return "INFO";
        } else if (level == WARN_LEVEL) {
            return "WARNING";
        } else if (level == ERROR_LEVEL) {
            return "ERROR";
        } else if (level == FATAL_LEVEL) {
            return "FATAL";
        } else {
            return "";
        }
    }

    /**
     * Synchronized on the shared instance so that concurrent log calls append whole lines one at a
     * time; a sink failure is printed to standard output and never reaches the caller.
     */
    private synchronized void writeLine(String line) {
        if (sink != null) {
            try {
                Date now = new Date(System.currentTimeMillis());
                line = now.toString() + " " + line;
                sink.append(line);
            } catch (ApiException ex) {
                System.out.println("plog " + ex.toString());
                ex.printStackTrace();
            }
        }
    }
}
