package com.swissmedmobile.GoogleFit;

import android.content.Intent;

/**
 * Every result is ignored here, whatever its request or result code.
 */
public class GoogleFitController
{
    /** No Google Fit request is started in this app, so no result is its own. */
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }
}
