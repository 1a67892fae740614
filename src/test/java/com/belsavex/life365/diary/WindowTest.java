/*
 * Robolectric tests of how HealthActivity sets up its window and keys from settings given as
 * health.* system properties: bar colours and icon tone, kiosk window flags, and volume key
 * handling. Each test sets its properties, launches through Host, then checks window state, key
 * return values and the call record. clearSettings removes the properties after each test so that
 * none leaks into the next launch.
 */
package com.belsavex.life365.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowInsetsControllerCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WindowTest
{
    /**
     * These are the four flags kiosk mode sets; masking the window attributes with this set
     * ignores any other flags.
     */
    private static final int KIOSK_FLAGS = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;

    @After
    public void clearSettings()
    {
        for (String name : new String[] { "toolbarColor", "navigationBarColor", "kioskMode", "kioskAlwaysOn", "volumeKeyHandled" })
            System.clearProperty("health." + name);
    }

    @Test
    public void barColoursComeOpaqueWithIconToneFromBit31()
    {
        // The alpha byte is replaced with 0xFF, and bit 31 picks the icon tone. 0x80336699 has it
        // set, so the status icons are not light; 0x00112233 has it clear, so the navigation icons
        // are light.
        System.setProperty("health.toolbarColor", "0x80336699");
        System.setProperty("health.navigationBarColor", "0x00112233");
        Window window = Host.launch(Host.launcher()).get().getWindow();

        WindowInsetsControllerCompat insets = new WindowInsetsControllerCompat(window, window.getDecorView());
        assertEquals(0xFF336699, window.getStatusBarColor());
        assertFalse(insets.isAppearanceLightStatusBars());
        assertEquals(0xFF112233, window.getNavigationBarColor());
        assertTrue(insets.isAppearanceLightNavigationBars());
    }

    @Test
    public void kioskModeKeepsScreenOnAndSwallowsVolumeKeys()
    {
        System.setProperty("health.kioskMode", "true");
        System.setProperty("health.kioskAlwaysOn", "true");
        HealthActivity activity = Host.launch(Host.launcher()).get();

        assertEquals(KIOSK_FLAGS, activity.getWindow().getAttributes().flags & KIOSK_FLAGS);
        // In kiosk mode the volume key is consumed before it reaches the native side, so no
        // onVolumeKey line is recorded.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertFalse(Host.record().stream().anyMatch(line -> line.startsWith("onVolumeKey")));
        // Turning kiosk mode off clears all four flags again.
        activity.onKioskModeChanged(false, false);
        assertEquals(0, activity.getWindow().getAttributes().flags & KIOSK_FLAGS);
    }

    @Test
    public void volumeKeysAreConsumedOnlyWhenNativeSideHandlesThem()
    {
        HealthActivity activity = Host.launch(Host.launcher()).get();

        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        // This is set after launch yet changes the next key's result, so the setting is read on
        // each key press. The record shows false as the argument for volume down and true for
        // volume up.
        System.setProperty("health.volumeKeyHandled", "true");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(Host.record().contains("onVolumeKey(false) = false"));
        assertTrue(Host.record().contains("onVolumeKey(true) = true"));
    }
}
