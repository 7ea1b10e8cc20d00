/*
 * Reconfigures logback at runtime and sends messages to both an SLF4J logger and the Android log.
 * configure resets the logback context and loads a Joran configuration from a stream. It can also
 * point every appender named DebugLog at another file and rolling pattern. The log overloads go
 * through logWithLevel, which calls the SLF4J method for the level, then logToAndroid for DEBUG
 * and above.
 */
package app.time;

import android.util.Log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;

import java.io.InputStream;
import java.util.List;

import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;

public class LogConfigurator {

    public static void configure(InputStream configurationFileStream, String userLogFilePath, String rollingLogFileNamePattern) {
        // assume SLF4J is bound to logback in the current environment
        ILoggerFactory loggerFactory = null;
        try {
            // Errors during SLF4J initialization surface here as IllegalStateException. The
            // factory then stays null, and the instanceof check below skips all reconfiguration.
            loggerFactory = LoggerFactory.getILoggerFactory();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // If SLF4J is bound to anything other than logback's LoggerContext, the call does nothing.
        if (loggerFactory instanceof LoggerContext) {
            LoggerContext loggerContext = (LoggerContext) loggerFactory;

            // wipe what is there to prepare to reconfigure
            loggerContext.reset();

            JoranConfigurator configurator = new JoranConfigurator();
            configurator.setContext(loggerContext);

            // With a null stream, the context stays reset with no appenders. A parse failure is
            // only printed, and whatever part of the configuration was already applied stays in
            // place.
            if (configurationFileStream != null) {
                try {
                    configurator.doConfigure(configurationFileStream);
                } catch (JoranException e) {
                    e.printStackTrace();
                }
            }

            // override the default file name in the logback configuration file for the debug log
            // this allows us to put the DebugLog in a different directory
            if (userLogFilePath != null) {
                // Every logger known to the context is checked, not only the root, so each logger
                // carrying a DebugLog appender is redirected. The casts assume a
                // RollingFileAppender with a FixedWindowRollingPolicy; any other type throws
                // ClassCastException.
                List<Logger> loggerList = loggerContext.getLoggerList();
                for (Logger logger : loggerList) {
                    RollingFileAppender<?> debugLogFile = (RollingFileAppender<?>) logger.getAppender("DebugLog");
                    if (debugLogFile != null) {
                        debugLogFile.setFile(userLogFilePath);
                        FixedWindowRollingPolicy rollingPolicy = (FixedWindowRollingPolicy) debugLogFile.getRollingPolicy();
                        rollingPolicy.setFileNamePattern(rollingLogFileNamePattern);
                        // Restarting the policy makes it parse the new file name pattern before
                        // the appender starts again.
                        rollingPolicy.stop();
                        rollingPolicy.start();
                        debugLogFile.stop();
                        // stop() stops the policies too, and start() refuses a stopped triggering policy.
                        debugLogFile.getTriggeringPolicy().start();
                        // Starting the appender opens the file at the new path.
                        debugLogFile.start();
                    }
                }
            }

        }
    }

    /**
     * TRACE reaches only the SLF4J logger. DEBUG and INFO also go to the Android log, without the
     * throwable. WARN and ERROR pass the throwable to both logs. Any other level, such as OFF,
     * logs nothing.
     */
    private static void logWithLevel(Level verbosityLevel, String message, org.slf4j.Logger logger, Throwable exceptionToLog, String androidTag) {

        if (verbosityLevel == Level.TRACE) {
            if (exceptionToLog == null) {
                logger.trace(message);
            } else {
                logger.trace(message, exceptionToLog);
            }
        } else if (verbosityLevel == Level.DEBUG) {
            if (exceptionToLog == null) {
                logger.debug(message);
            } else {
                logger.debug(message, exceptionToLog);
            }
            logToAndroid(Log.DEBUG, message, androidTag, null);
        } else if (verbosityLevel == Level.INFO) {
            if (exceptionToLog == null) {
                logger.info(message);
            } else {
                logger.info(message, exceptionToLog);
            }
            logToAndroid(Log.INFO, message, androidTag, null);
        } else if (verbosityLevel == Level.WARN) {
            if (exceptionToLog == null) {
                logger.warn(message);
            } else {
                logger.warn(message, exceptionToLog);
            }
            logToAndroid(Log.WARN, message, androidTag, exceptionToLog);
        } else if (verbosityLevel == Level.ERROR) {
            if (exceptionToLog == null) {
                logger.error(message);
            } else {
                logger.error(message, exceptionToLog);
            }
            logToAndroid(Log.ERROR, message, androidTag, exceptionToLog);
        }
    }

    private static void logToAndroid(int verbosity, String message, String androidTag, Throwable exceptionToLog) {
        // A null tag turns off Android output, and verbosity values other than DEBUG, INFO, WARN
        // and ERROR are ignored.
        if (androidTag != null) {
            if (verbosity == Log.DEBUG) {
                Log.d(androidTag, message);
            } else if (verbosity == Log.INFO) {
                Log.i(androidTag, message);
            } else if (verbosity == Log.WARN) {
                if (exceptionToLog == null) {
                    Log.w(androidTag, message);
                } else {
                    Log.w(androidTag, message, exceptionToLog);
                }
            } else if (verbosity == Log.ERROR) {
                if (exceptionToLog == null) {
                    Log.e(androidTag, message);
                } else {
                    Log.e(androidTag, message, exceptionToLog);
                }
            }
        }
    }

    /**
     * Frame 0 is this method and frame 1 is its caller, so index 2 is the caller's caller: if A
     * calls helper B and B calls this, the frame for A is returned. A shallower trace gives null.
     */
    public static StackTraceElement getCallerFrame() {
        // Define the index of the caller frame in the stack trace
        int callerFrameIndex = 2;

        // Capture the stack trace at this point
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();

        // Return the caller frame if it exists, otherwise return null
        return stackTrace.length > callerFrameIndex ? stackTrace[callerFrameIndex] : null;
    }

    public static void log(Level verbosityLevel, String message, org.slf4j.Logger logger, String androidTag) {
        logWithLevel(verbosityLevel, message, logger, null, androidTag);
    }

    public static void log(Level verbosityLevel, String message, org.slf4j.Logger logger, Throwable exceptionToLog, String androidTag) {
        logWithLevel(verbosityLevel, message, logger, exceptionToLog, androidTag);
    }

}
