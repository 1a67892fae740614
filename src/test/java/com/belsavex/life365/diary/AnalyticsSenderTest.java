/*
 * Checks through Robolectric that AnalyticsSender.sendEvent turns a JSON object into a Firebase
 * Analytics event, by finding the log line Firebase Analytics writes under the "FA" tag for each
 * logged event. It also checks that data which is no JSON object throws JSONException.
 */
package com.belsavex.life365.diary;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.util.Log;

import com.belsavex.AnalyticsSender.AnalyticsSender;
import com.google.firebase.provider.FirebaseInitProvider;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsSenderTest
{
    /** Waits for Firebase Analytics' own log of an event that the app logged. */
    private static String loggedEvent(String name) throws InterruptedException
    {
        // Up to 100 rounds of 100 ms on the main looper and 100 ms of real sleep, about ten
        // seconds in all.
        for (int i = 0; i < 100; i++)
        {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FA"))
                if (item.msg.startsWith("Logging event: origin=app,name=" + name))
                    return item.msg;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        throw new AssertionError("no event " + name);
    }

    @Test
    public void mappedEventsReachFirebaseAnalyticsWithTheirParameters() throws Exception
    {
        // what the system does at install and at the process start
        shadowOf(Host.app()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // On a device the system creates this provider at process start to initialise Firebase;
        // the test has to do it itself.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.belsavex.life365.diary.firebaseinitprovider");
        // Firebase Analytics writes its event lines only when the tag is loggable at verbose
        // level.
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        Host.launch(Host.launcher()); // a screen view is only logged in the foreground

        AnalyticsSender.sendEvent("login", "{\"method\":\"email\",\"attempt\":2}");
        AnalyticsSender.sendEvent("dialog_opened", "{\"dialog_name\":42,\"ratio\":0.5,\"ok\":true,\"n\":{\"a\":1}}");
        AnalyticsSender.sendEvent("my_event", "{}");

        assertTrue(loggedEvent("login,").contains("params=Bundle[{method=email, attempt=2, "));
        // dialog_opened must come out as a screen_view, with its dialog_name number as the screen
        // name (_sn) and its nested object as JSON text.
        String screenView = loggedEvent("screen_view(_vs),");
        for (String param : new String[] { "(_sn)=42", "ratio=0.5", "ok=true", "n={\"a\":1}" })
            assertTrue(screenView, screenView.contains(param));
        loggedEvent("my_event,");
    }

    @Test
    public void dataThatIsNoJsonObjectThrows()
    {
        assertThrows(JSONException.class, () -> AnalyticsSender.sendEvent("login", "[1,2]"));
    }
}
