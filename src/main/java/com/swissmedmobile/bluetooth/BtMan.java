package com.swissmedmobile.bluetooth;

import android.bluetooth.BluetoothAdapter;

import com.swissmedmobile.logger.Logger;

/** The app's Bluetooth manager. */
public class BtMan
{
    /** Bluetooth activity: the adapter is looking for devices. */
    public static boolean isAnyActivity()
    {
        // getDefaultAdapter gives null on a device without Bluetooth, which counts as no activity.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try
        {
            return adapter != null && adapter.isDiscovering();
        }
        catch (SecurityException e)
        {
            // without the Bluetooth scan permission the app can't be looking for devices
            return false;
        }
    }

    /**
     * Only logged; no Bluetooth state changes here.
     */
    public static void resume()
    {
        Logger.str("BtMan.resume()");
    }

    /**
     * Only logged; no Bluetooth state changes here.
     */
    public static void suspend()
    {
        Logger.str("BtMan.suspend()");
    }
}
