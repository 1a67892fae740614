package com.swissmedmobile.contactpicker;

import android.app.Activity;
import android.content.Intent;

/**
 * Both methods do nothing; the activity and every result are ignored.
 */
public class ContactPicker
{
    /** Nothing to set up: no contact pick is started in this app. */
    public static void init(Activity activity)
    {
    }

    /** No contact pick is started in this app, so no result is its own. */
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }
}
