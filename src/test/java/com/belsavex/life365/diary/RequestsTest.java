/*
 * Robolectric tests that drive HealthActivity through runtime permissions, location settings, the
 * USB permission broadcast and NFC dispatch, then check what reaches Host's call record. Each test
 * launches the activity through Host's launcher intent and then plays the system's part: it calls
 * the result callbacks, sends the USB broadcast or steps the lifecycle. Outcomes are read from the
 * record, filtered by call name, or from Robolectric shadows.
 */
package com.belsavex.life365.diary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class RequestsTest
{
    /**
     * Short aliases so that each result array reads as one grant or denial per requested
     * permission.
     */
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED, DENIED = PackageManager.PERMISSION_DENIED;

    @Test
    public void permissionRequestAndItsResultsReachNativeSide()
    {
        HealthActivity activity = Host.launch(Host.launcher()).get();

        assertTrue(activity.requestPermission(1));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        String[] location = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION };
        assertArrayEquals(location, request.requestedPermissions);
        assertEquals(1, request.requestCode);
        // The test expects the result to follow the first entry, fine location. This array gives
        // true even though background location is denied, the next gives false, and request code
        // 77 adds no record because only code 1 was asked for.
        activity.onRequestPermissionsResult(1, location, new int[] { GRANTED, GRANTED, DENIED });
        activity.onRequestPermissionsResult(1, location, new int[] { DENIED, GRANTED, GRANTED });
        activity.onRequestPermissionsResult(77, location, new int[] { GRANTED, GRANTED, GRANTED });
        assertEquals("[onPermissionResult(true), onPermissionResult(false)]",
                Host.record().stream().filter(line -> line.startsWith("onPermissionResult")).toList().toString());

        // Once every location permission is held, requestPermission(1) returns false and starts no
        // request.
        shadowOf(Host.app()).grantPermissions(location);
        assertFalse(activity.requestPermission(1));
    }

    @Test
    public void locationRequestWithoutPlayServicesOpensLocationSettings()
    {
        HealthActivity activity = Host.launch(Host.launcher()).get();

        assertTrue(activity.requestLocationServices());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void systemsUsbPermissionBroadcastReachesNativeSide() throws Exception
    {
        HealthActivity activity = Host.launch(Host.launcher()).get();
        // the pending intent that HealthActivity gives UsbManager, sent as the system sends it
        PendingIntent permissionIntent = PendingIntent.getBroadcast(activity, 0,
                new Intent("com.belsavex.life365.diary.USB_PERMISSION").setPackage(activity.getPackageName()), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);

        permissionIntent.send(activity, 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // With no EXTRA_PERMISSION_GRANTED extra, the test expects the broadcast to read as a
        // denial.
        permissionIntent.send(activity, 0, new Intent());
        // Broadcasts are delivered on the main looper, so the record fills only after the looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[onUsbPermissionResult(true), onUsbPermissionResult(false)]",
                Host.record().stream().filter(line -> line.startsWith("onUsbPermissionResult")).toList().toString());
    }

    @Test
    public void nfcDispatchRequestedWhilePausedStartsOnResumeAndTagsReachNativeSide()
    {
        // Set before launch so the activity finds NFC support.
        shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ActivityController<HealthActivity> controller = Host.launch(Host.launcher());
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(controller.get());
        shadowOf(adapter).setEnabled(true);

        controller.pause();
        // While paused the scan can't start and returns false, but the request is kept. The next
        // resume enables foreground dispatch for this activity, and each later pause disables it.
        assertFalse(controller.get().enableNFCScan());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(controller.get(), shadowOf(adapter).getEnabledActivity());
        controller.pause();
        assertEquals(controller.get(), shadowOf(adapter).getDisabledActivity());
        controller.resume();

        Tag tag = Tag.createMockTag(new byte[] { 1, 2, 3, 4 }, new int[0], new android.os.Bundle[0], 0);
        // The tag arrives as a new intent and is expected to reach both NFCDiscovery and
        // NFCTransport.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        assertTrue(Host.record().contains("NFCDiscovery.onNFCTagReceived(" + tag + ")"));
        assertTrue(Host.record().contains("NFCTransport.onNFCTagReceived(" + tag + ")"));
    }
}
