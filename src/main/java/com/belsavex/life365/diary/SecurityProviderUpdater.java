/*
 * A WorkManager job that asks Play services to install or update the device's security provider.
 * It returns success when that call returns, and failure, after logging the exception, when Play
 * services is missing or needs repair.
 */
package com.belsavex.life365.diary;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.swissmedmobile.logger.Logger;

/** Updates the security provider through Play services. */
public class SecurityProviderUpdater extends Worker
{
    public SecurityProviderUpdater(@NonNull Context context, @NonNull WorkerParameters params)
    {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork()
    {
        try
        {
            // This call blocks, which a Worker allows since doWork runs off the main thread.
            ProviderInstaller.installIfNeeded(getApplicationContext());
            Logger.str("SecurityProviderUpdater: security provider is up to date");
            return Result.success();
        }
        catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e)
        {
            Logger.err("SecurityProviderUpdater: " + e);
            return Result.failure();
        }
    }
}
