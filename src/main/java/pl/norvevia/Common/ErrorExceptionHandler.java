/*
 * Turns a crashing thread's stack trace into text, logs it to logcat and, when the database is
 * open, stores it before passing the exception on. The handler it chains to is whichever default
 * was installed when the constructor ran.
 */
package pl.norvevia.Common;

import android.content.Context;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes an uncaught exception to the system log table (code MOBILE_ERROR), then hands it to the
 * handler that was installed before.
 */
public class ErrorExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "KOIOS_CONTROL_ERROR";
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public ErrorExceptionHandler(Context context) {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));
        Log.e(TAG, stackTrace.toString());
        // A failure while storing the trace is caught so that the chained handler still gets the
        // exception.
        try {
            if (Global.dataSource != null) {
                Global.dataSource.systemLogInsert(SystemLogEvents.MOBILE_ERROR, stackTrace.toString());
            }
        } catch (Exception e) {
            Log.e(TAG, "systemLogInsert", e);
        }
        // Without an earlier handler, nothing more is done with the exception here.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
