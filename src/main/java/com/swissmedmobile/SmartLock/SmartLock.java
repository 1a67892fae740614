package com.swissmedmobile.SmartLock;

import android.app.Activity;
import android.content.Intent;

/**
 * Every result is ignored here, whatever its request or result code.
 */
public class SmartLock
{
    /** No Smart Lock request is started in this app, so no result is its own. */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
    }
}
