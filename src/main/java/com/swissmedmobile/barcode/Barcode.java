package com.swissmedmobile.barcode;

import android.app.Activity;

/**
 * The activity is not used; calling init has no effect.
 */
public class Barcode
{
    /** Nothing to set up: no barcode scan is started in this app. */
    public static void init(Activity activity)
    {
    }
}
