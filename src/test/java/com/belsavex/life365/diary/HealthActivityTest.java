package com.belsavex.life365.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HealthActivityTest
{
    @Test
    public void launchSetsHealthViewWithEngineHandleAndBindsService()
    {
        HealthActivity activity = Host.launch(Host.launcher()).get();

        ViewGroup container = activity.findViewById(R.id.context);
        assertEquals(1, container.getChildCount());
        assertTrue(container.getChildAt(0) instanceof HealthView);
        List<String> record = Host.record();
        String handle = record.get(0).replace("GetNativeCallback() = ", "");
        assertTrue(record.stream().anyMatch(line -> line.startsWith("setEngineView(" + handle + ", com.belsavex.life365.diary.HealthView{")));
        assertEquals(1, org.robolectric.Shadows.shadowOf(Host.app()).getBoundServiceConnections().size());
    }
}
