/*
 * Passes each of the seven Application.ActivityLifecycleCallbacks calls it overrides, with the
 * same arguments, to a single ActivityLifecycleListener, and keeps no state of its own.
 */
package com.oblevex.justinmobile.obscured

import android.app.Activity
import android.app.Application
import android.os.Bundle

internal class ActivityLifecycleForwarder(
    private val mCallback: ActivityLifecycleListener
) : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        mCallback.onActivityCreated(activity, savedInstanceState)
    }

    override fun onActivityDestroyed(activity: Activity) {
        mCallback.onActivityDestroyed(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        mCallback.onActivityPaused(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        mCallback.onActivityResumed(activity)
    }

    override fun onActivitySaveInstanceState(
        activity: Activity,
        outState: Bundle
    ) {
        // outState is the platform's own bundle, so whatever the listener writes into it is saved
        // with the activity's state.
        mCallback.onActivitySaveInstanceState(activity, outState)
    }

    override fun onActivityStarted(activity: Activity) {
        mCallback.onActivityStarted(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        mCallback.onActivityStopped(activity)
    }
}
