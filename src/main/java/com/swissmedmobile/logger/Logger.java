package com.swissmedmobile.logger;

import android.util.Log;

/** The app's log, written to the Android log under the tag "health". */
public class Logger
{
    /**
     * Every message, info or error, goes out under this one tag.
     */
    private static final String TAG = "health";

    public static void str(String message)
    {
        Log.i(TAG, message);
    }

    public static void err(String message)
    {
        Log.e(TAG, message);
    }
}
