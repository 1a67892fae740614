package com.belsavex.life365.diary;

import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;

public class FcmListenerService extends FirebaseMessagingService
{
    @Override
    public void onNewToken(String token)
    {
        // Called on each token refresh; the token is passed on as given and nothing is kept here.
        setFCMRegistrationID(token);
    }

    /** Launch extras are a remote-notification click when they carry the notification's tag. */
    public static boolean onRemoteNotificationClicked(Bundle extras)
    {
        String tag = extras.getString("tag");
        // Extras must not be null; a missing or empty "tag" means an ordinary launch.
        return tag != null && !tag.isEmpty();
    }

    /** Hands the registration token to the native side. */
    public static native void setFCMRegistrationID(String token);
}
