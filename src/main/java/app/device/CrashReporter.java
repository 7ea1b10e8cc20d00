/*
 * Installs a process-wide handler for uncaught exceptions. It logs the throwable, hands its stack
 * trace to the app's crash recorder tagged as a main-thread or other-thread crash, and then passes
 * the exception on to whichever handler was the default before.
 */
package app.device;

import android.os.Looper;

import com.dalvador.client.SavvyConnectApplication;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private static final Logger logger = LoggerFactory.getLogger(CrashReporter.class);

    private final Thread.UncaughtExceptionHandler defaultHandler;

    private CrashReporter(Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    /**
     * Each call wraps the handler that is current at that moment, so calling this twice chains two
     * reporters and records each crash twice.
     */
    public static void install() {
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        CrashReporter crashReporter = new CrashReporter(uncaughtExceptionHandler);
        Thread.setDefaultUncaughtExceptionHandler(crashReporter);
    }

    @Override
    public void uncaughtException(Thread t, Throwable ex) {
        logger.error(String.format("Uncaught exception handler caught %s exception, dumping stack trace", ex.getClass()), ex);
        // Arrays.toString renders the frames as one bracketed, comma-separated line, which is the
        // form stored with the crash.
        String stackTrace = Arrays.toString(ex.getStackTrace());
        logger.error(stackTrace);
        SavvyConnectApplication.getPulseReportHandler().recordCrash(System.currentTimeMillis(), stackTrace, isBackgroundThread(t) ? "Background" : "Foreground");

        // Give control back to Android to handle the unhandled exception
        defaultHandler.uncaughtException(t, ex);
    }

    private boolean isBackgroundThread(Thread thread) {
        // Every thread but the main (UI) thread counts as background.
        return thread != Looper.getMainLooper().getThread();
    }
}
