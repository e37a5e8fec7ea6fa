package com.oblevex.justinmobile.sdk.ble.internal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.oblevex.justinmobile.obscured.BleEventListener
import com.oblevex.justinmobile.sdk.util.commons.util.logger.ILogger
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory
import java.util.ArrayList
import java.util.Collections

/**
 * Manager of the BLE Service event receiver.
 * It registers and notifies all of the interested listeners of the BLE Service events.
 *
 */
internal class BleServiceEventManager: BroadcastReceiver() {

    /**
     * The listener list lives in the companion, so every receiver instance shares it and listeners
     * can be registered before any broadcast receiver exists.
     */
    companion object {
        private var listeners: MutableList<BleEventListener> = Collections.synchronizedList(ArrayList())

        /**
         * Adds a listener to the ones who will be notified on event reception.
         *
         * @param listener Listener to register
         */
        fun addListener(listener: BleEventListener) {
            // The synchronized list does not guard iteration, so adds and removes lock the same
            // monitor that notifyListeners holds while looping.
            synchronized(listeners) {
                listeners.add(listener)
            }
        }

        /**
         * Remove a listener from the notifiable listeners list.
         *
         * @param listener Listener to be deregistered
         */
        fun removeListener(listener: BleEventListener) {
            synchronized(listeners) {
                listeners.remove(listener)
            }
        }
    }

    private val logger: ILogger = LoggerFactory.getLogger(BleServiceEventManager::class.java)

    /**
     * Handles events received from the BLE service.
     * Notifies all observers.
     */
    override fun onReceive(context: Context, intent: Intent) {
        notifyListeners(intent)
    }


    private fun notifyListeners(intent: Intent) {
        // Locking here blocks add or remove calls made during delivery by other threads; the extra
        // is read once per listener and may be null.
        synchronized(listeners) {
            // A copy, because a listener may add or remove listeners while it handles the event.
            for (listener in listeners.toList()) {
                val action = intent.action
                val data = intent.getStringExtra("com.oblevex.bluetooth.EXTRA_DATA")
                // A broadcast with no action reaches no listener and logs one error per registered
                // listener; with no listeners nothing is logged.
                if (action != null) {
                    listener.onPair(action, data)
                } else {
                    logger.error("Received a broadcast intent with null action, won't notify")
                }
            }
        }
    }
}
