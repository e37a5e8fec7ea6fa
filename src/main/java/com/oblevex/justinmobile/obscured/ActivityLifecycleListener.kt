/*
 * Declares the seven activity lifecycle callbacks as a listener interface, plus
 * ActivityLifecycleAdapter, whose empty bodies let a subclass override only the events it needs.
 */
package com.oblevex.justinmobile.obscured

import android.app.Activity
import android.os.Bundle

/** Activity lifecycle events, as ActivityLifecycleForwarder hands them on. */
interface ActivityLifecycleListener {
    /**
     * savedInstanceState is null when the activity starts without saved state.
     */
    fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?)
    fun onActivityStarted(activity: Activity)
    fun onActivityResumed(activity: Activity)
    fun onActivityPaused(activity: Activity)
    fun onActivityStopped(activity: Activity)
    /**
     * outState is the bundle the activity saves; its data comes back later through
     * onActivityCreated.
     */
    fun onActivitySaveInstanceState(activity: Activity, outState: Bundle)
    fun onActivityDestroyed(activity: Activity)
}

/** A listener that ignores every event; subclasses override the ones they need. */
abstract class ActivityLifecycleAdapter : ActivityLifecycleListener {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
