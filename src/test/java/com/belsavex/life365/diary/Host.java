package com.belsavex.life365.diary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the system's part for the app under Robolectric, as the start command and the tests use it:
 * HealthService is created and bound when the activity binds it, and the intents that start it reach
 * its onStartCommand.
 */
class Host
{
    static HealthService service;

    static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /** The manifest's launcher intent. */
    static Intent launcher()
    {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    static ActivityController<HealthActivity> launch(Intent intent)
    {
        service = Robolectric.buildService(HealthService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), HealthService.class), service.onBind(null));
        ActivityController<HealthActivity> controller = Robolectric.buildActivity(HealthActivity.class, intent).setup();
        idle();
        return controller;
    }

    /**
     * Runs what is due on the main thread and hands each started intent to the service once
     * (Robolectric lists one startService call twice).
     */
    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started, last = null; (started = shadowOf(app()).getNextStartedService()) != null; last = started)
            if (started != last)
                service.onStartCommand(started, 0, 1);
    }

    /** The native stand-in's record. */
    static List<String> record()
    {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("libhealth"))
            lines.add(item.msg);
        return lines;
    }
}
