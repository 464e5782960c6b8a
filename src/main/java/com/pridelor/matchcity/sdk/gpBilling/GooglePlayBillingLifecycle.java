/*
 * Forwards one lifecycle event to billing: every resume of any activity in the application calls
 * the handler's queryPurchase. The other callbacks have empty bodies only because the interface
 * requires all of them to be implemented.
 */
package com.pridelor.matchcity.sdk.gpBilling;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Registered once by GooglePlayBillingHandler.setup. Each time an activity resumes, the handler
 * checks again for unfinished purchases, which also reconnects while billing is down.
 */
public class GooglePlayBillingLifecycle implements Application.ActivityLifecycleCallbacks {
    /**
     * Set only by the constructor, so every resume reaches this one handler.
     */
    private GooglePlayBillingHandler m_handler;

    public GooglePlayBillingLifecycle(GooglePlayBillingHandler handler) {
        m_handler = handler;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Fires for every activity's resume, not only the game's, so the purchase query can run
        // many times in one session.
        m_handler.queryPurchase();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
