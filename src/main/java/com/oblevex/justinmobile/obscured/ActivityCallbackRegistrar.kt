/*
 * Keeps one forwarder per listener in a shared instance, so the listener can later be unregistered
 * from the application.
 */
package com.oblevex.justinmobile.obscured

import android.app.Application

/** Registers lifecycle listeners with the application, each through its own forwarder. */
class ActivityCallbackRegistrar private constructor() {
    private val forwarders = HashMap<ActivityLifecycleListener, Application.ActivityLifecycleCallbacks>()

    fun registerCallbacks(application: Application, listener: ActivityLifecycleListener) {
        val forwarder = ActivityLifecycleForwarder(listener)
        // put returns the listener's earlier forwarder, which is unregistered, so a listener
        // registered twice still gets each event once.
        forwarders.put(listener, forwarder)?.let { application.unregisterActivityLifecycleCallbacks(it) }
        application.registerActivityLifecycleCallbacks(forwarder)
    }

    fun unregisterCallbacks(application: Application, listener: ActivityLifecycleListener) {
        // A listener that was never registered is a no-op.
        forwarders.remove(listener)?.let { application.unregisterActivityLifecycleCallbacks(it) }
    }

    companion object {
        val instance = ActivityCallbackRegistrar()
    }
}
