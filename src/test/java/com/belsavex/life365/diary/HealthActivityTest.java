/*
 * Drives HealthActivity through Robolectric and checks its effects, mostly by the native record
 * from Host.record(). Launch must set the engine view and start, bind and tick HealthService. The
 * engine timers must pause and resume with the activity unless Bluetooth is discovering. The
 * service start must be given up after three attempts outside the foreground.
 */
package com.belsavex.life365.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class HealthActivityTest
{
    @Test
    public void launchSetsEngineViewAndStartsBoundServiceWhoseTicksReachNativeSide() throws InterruptedException
    {
        // Taken before launch so only timer threads created during the test are checked at the
        // end.
        Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();
        ActivityController<HealthActivity> controller = Host.launch(Host.launcher());
        HealthActivity activity = controller.get();

        ViewGroup container = activity.findViewById(R.id.context);
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof HealthView);
        List<String> record = Host.record();
        // The first record line names the native handle as "GetNativeCallback() = <handle>", and
        // setEngineView must get that same handle.
        String handle = record.get(0).replace("GetNativeCallback() = ", "");
        assertTrue(record.stream().anyMatch(line -> line.startsWith("setEngineView(" + handle + ", com.belsavex.life365.diary.HealthView{")));
        assertEquals(HealthService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf(Host.app()).getBoundServiceConnections().size());
        // The service's first tick comes one second after its creation, so it shows only once the
        // looper is advanced by that second.
        assertFalse(record.contains("onTimersCheck()"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Host.record().contains("onTimersCheck()"));

        controller.destroy(); // the activity's retry timer thread ends with it
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (!threadsBefore.contains(thread) && thread.getName().startsWith("Timer-"))
            {
                thread.join(1000);
                assertFalse(thread.isAlive());
            }
    }

    @Test
    public void timersPauseOnDeactivationUnlessBluetoothIsActive()
    {
        ActivityController<HealthActivity> controller = Host.launch(Host.launcher());
        controller.pause();
        assertTrue(Host.record().get(Host.record().size() - 1).startsWith("pauseTimers("));
        controller.resume();
        assertTrue(Host.record().get(Host.record().size() - 1).startsWith("resumeTimers("));

        // Discovery makes BtMan.isAnyActivity true, and then a pause and resume must add no record
        // line.
        BluetoothAdapter.getDefaultAdapter().startDiscovery();
        int before = Host.record().size();
        controller.pause().resume();
        assertEquals(before, Host.record().size());
    }

    @Test
    public void servicesStartAtMostThreeAttemptsWhileNotForeground() throws InterruptedException
    {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        ActivityManager activityManager = (ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setProcesses(Collections.singletonList(process));

        Robolectric.buildActivity(HealthActivity.class, Host.launcher()).create().start(); // the first attempt
        Thread.sleep(2500); // the two retries, 1 s apart
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(activityManager).setProcesses(Collections.singletonList(process));
        // With the process now in the foreground, waiting past the third attempt checks that no
        // fourth one starts the service.
        Thread.sleep(1500);
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }
}
