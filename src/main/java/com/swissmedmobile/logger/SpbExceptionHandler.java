/*
 * Puts a logging step in front of the process-wide uncaught-exception handler: installHandler
 * wraps the current default handler, and each uncaught exception is logged with its thread name
 * and stack trace before the wrapped handler gets it.
 */
package com.swissmedmobile.logger;

import android.app.Activity;
import android.util.Log;

/** Logs an uncaught exception, then passes it to the handler that was there before. */
public class SpbExceptionHandler implements Thread.UncaughtExceptionHandler
{
    private final Thread.UncaughtExceptionHandler m_previous;

    private SpbExceptionHandler(Thread.UncaughtExceptionHandler previous)
    {
        m_previous = previous;
    }

    public static void installHandler(Activity activity)
    {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Repeat calls leave a single wrapper, so each exception is logged once.
        if (!(current instanceof SpbExceptionHandler))
            Thread.setDefaultUncaughtExceptionHandler(new SpbExceptionHandler(current));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e)
    {
        Logger.err("Uncaught exception in " + thread.getName() + ": " + Log.getStackTraceString(e));
        if (m_previous != null)
            m_previous.uncaughtException(thread, e);
    }
}
