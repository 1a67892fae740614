package com.swissmedmobile.nfc;

import android.nfc.Tag;

/**
 * Same hand-over as NFCTransport; each class has its own native entry.
 */
public class NFCDiscovery
{
    /** Hands a discovered tag to the native side. */
    public static native void onNFCTagReceived(Tag tag);
}
