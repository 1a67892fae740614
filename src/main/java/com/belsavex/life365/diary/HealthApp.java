package com.belsavex.life365.diary;

import android.app.Application;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.swissmedmobile.logger.Logger;
import com.swissmedmobile.logger.Utils;
import com.swissmedmobile.network.Network;

public class HealthApp extends Application
{
    /** The id under which the app's remote notification stands in the tray. */
    private static final int GCM_NOTIFICATION_ID = 1;

    /**
     * Set in onCreate; null until then, so getInstance and clearPendingGCMNotification need
     * onCreate to have run.
     */
    private static HealthApp s_instance;

    public static HealthApp getInstance()
    {
        return s_instance;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        s_instance = this;
    }

    /** Rebuilds the app state when the process runs with another Application object. */
    public static void restoreHealthApp(Application application)
    {
        Logger.str("HealthApp.restoreHealthApp()");
        HealthApp app = new HealthApp();
        // Attached before onCreate, so the new object has a context when it becomes s_instance.
        app.attachBaseContext(application.getBaseContext());
        app.onCreate();
    }

    /** True when every Android permission behind the app's permission id is held. */
    public boolean hasPermission(int permission)
    {
        // An id with no Android permissions gives an empty list, so it counts as held.
        for (String androidPermission : Utils.getPermissionsList(this, permission))
        {
            if (ContextCompat.checkSelfPermission(this, androidPermission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    public static void clearPendingGCMNotification()
    {
        // Needs onCreate to have run; before that s_instance is null.
        Network.removeTrayNotification(s_instance, GCM_NOTIFICATION_ID);
    }
}
