/*
 * Runs a repeating check on the main thread for as long as the service lives. onCreate schedules
 * the first tick one second out, and each tick calls the native onTimersCheck and then reposts
 * itself. restartTimer swaps the pending tick for one at a new period. Binding clients get a
 * LocalBinder whose getService returns this instance, so they can call restartTimer.
 */
package com.belsavex.life365.diary;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.swissmedmobile.logger.Logger;

/** Keeps the app's timers check running, each tick handing over to the native side. */
public class HealthService extends Service
{
    public class LocalBinder extends Binder
    {
        HealthService getService()
        {
            return HealthService.this;
        }
    }

    private final IBinder m_binder = new LocalBinder();
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    /**
     * Read on each repost, so a new period holds for every later tick.
     */
    private int m_nPeriodMs;

    private final Runnable m_timersCheck = new Runnable()
    {
        @Override
        public void run()
        {
            onTimersCheck();
            m_handler.postDelayed(this, m_nPeriodMs);
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        Logger.str("HealthService.onCreate()");
        restartTimer(1000);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        Logger.str("HealthService.onBind()");
        return m_binder;
    }

    /** Restarts the timers check at the given period. */
    public void restartTimer(int periodMs)
    {
        // Removing first keeps a single tick pending; otherwise each restart would start another
        // repeating chain.
        m_handler.removeCallbacks(m_timersCheck);
        m_nPeriodMs = periodMs;
        m_handler.postDelayed(m_timersCheck, periodMs);
    }

    @Override
    public void onDestroy()
    {
        Logger.str("HealthService.onDestroy()");
        m_handler.removeCallbacks(m_timersCheck);
        super.onDestroy();
    }

    private native static void onTimersCheck();
}
