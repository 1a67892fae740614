package com.belsavex.life365.diary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Launches the app in Robolectric for the start command and the tests. Robolectric plays the
 * system: with robolectric.bindRealServices (pom.xml) it creates and binds HealthService when the
 * activity binds it.
 */
class Host
{
    static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /** The manifest's launcher intent. */
    static Intent launcher()
    {
        // Null if the manifest has no launcher activity.
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    static ActivityController<HealthActivity> launch(Intent intent)
    {
        // setup drives the activity through create, start, resume and visible.
        ActivityController<HealthActivity> controller = Robolectric.buildActivity(HealthActivity.class, intent).setup();
        // Runs posted main-looper work, such as the service binding, before the caller looks at
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** The native stand-in's record. */
    static List<String> record()
    {
        List<String> lines = new ArrayList<>();
        // Only the "libhealth" tag, in logging order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("libhealth"))
            lines.add(item.msg);
        return lines;
    }
}
