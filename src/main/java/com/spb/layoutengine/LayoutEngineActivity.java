package com.spb.layoutengine;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

/** Base of the activities that host the native layout engine. */
public class LayoutEngineActivity extends FragmentActivity
{
    /** The engine's handle, set by the subclass from the native side. */
    protected long m_nNativePtr;
    /**
     * Set only when the timers were actually paused, so onResume resumes just what onPause paused.
     */
    private boolean m_bTimersPaused = false;

    /** Puts the view into the container in place of what was there, and hands it to the engine. */
    public void setView(int containerId, View view)
    {
        ViewGroup container = findViewById(containerId);
        // Clearing first leaves the new view as the container's only child.
        container.removeAllViews();
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setEngineView(m_nNativePtr, view);
    }

    /** Asked when the activity is deactivated: true pauses the engine's timers until it is active again. */
    protected boolean isPauseTimersOnDeactivate()
    {
        return true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // A first resume, or one after a pause that kept the timers running, sends nothing to the
        // engine.
        if (m_bTimersPaused)
        {
            m_bTimersPaused = false;
            resumeTimers(m_nNativePtr);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Asked at every pause, so a subclass's answer may change from one pause to the next.
        if (isPauseTimersOnDeactivate())
        {
            m_bTimersPaused = true;
            pauseTimers(m_nNativePtr);
        }
    }

    public void exit()
    {
        finish();
    }

    private native static void setEngineView(long nNativePtr, View view);
    private native static void pauseTimers(long nNativePtr);
    private native static void resumeTimers(long nNativePtr);
}
