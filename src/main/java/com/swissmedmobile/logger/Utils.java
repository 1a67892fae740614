/*
 * Maps the app's own permission ids to the Android runtime permissions behind them, choosing the
 * list by the device's API level, and gives the app-specific external files directory.
 */
package com.swissmedmobile.logger;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import java.io.File;

public class Utils
{
    public static final int PERMISSION_LOCATION = 1;
    public static final int PERMISSION_BLUETOOTH = 10;
    public static final int PERMISSION_EXACT_ALARM = 25;
    public static final int PERMISSION_NOTIFICATIONS = 26;

    /** The Android permissions behind one of the app's permission ids; empty for an unknown id. */
    public static String[] getPermissionsList(Context context, int permission)
    {
        // An id with no case, and a case whose permission does not exist on the running API level,
        // yields an empty array, which HealthApp.hasPermission treats as held since its loop finds
        // nothing missing.
        switch (permission)
        {
            case PERMISSION_LOCATION:
                // background location can only be granted in the settings, so its refusal in the
                // same request is not counted as a refusal
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    return new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION };
                return new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
            case PERMISSION_BLUETOOTH:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    return new String[] { Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT };
                // Before API 31 Bluetooth scanning needs fine location instead of the two
                // Bluetooth permissions.
                return new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
            case PERMISSION_EXACT_ALARM:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    return new String[] { Manifest.permission.SCHEDULE_EXACT_ALARM };
                return new String[0];
            case PERMISSION_NOTIFICATIONS:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    return new String[] { Manifest.permission.POST_NOTIFICATIONS };
                return new String[0];
            default:
                return new String[0];
        }
    }

    public static File getExternalStorageDir(Context context)
    {
        // Null asks for the root of the app's external files directory; the call may return null
        // when shared storage is unavailable.
        return context.getExternalFilesDir(null);
    }
}
