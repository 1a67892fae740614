package com.swissmedmobile.network;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.swissmedmobile.logger.Logger;

/**
 * The notification tray helpers; every activity result is ignored here.
 */
public class Network
{
    /** The activity that the app's notifications open. */
    public static Class<?> m_activityToOpen;

    /**
     * Cancels by id only, without a tag; an id not in the tray is left as is.
     */
    public static void removeTrayNotification(Context context, int nNotificationId)
    {
        Logger.str("Network.removeTrayNotification(" + nNotificationId + ")");
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(nNotificationId);
    }

    /** Network starts no activity for a result, so no result is its own. */
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }
}
