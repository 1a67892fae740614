package com.belsavex.life365.diary;

import android.view.View;

/** The view that the native engine draws into. */
public class HealthView extends View
{
    /**
     * The hosting activity serves as the view's context.
     */
    public HealthView(HealthActivity activity)
    {
        super(activity);
    }
}
