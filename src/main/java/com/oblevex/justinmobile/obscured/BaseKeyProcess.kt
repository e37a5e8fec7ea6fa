package com.oblevex.justinmobile.obscured

import android.content.Context
import com.oblevex.justinmobile.sdk.ble.JustinBleService
import com.oblevex.justinmobile.sdk.ble.internal.BleServiceEventManager
import com.oblevex.justinmobile.sdk.model.DigitalKey

/**
 * Starts active and unregistered; it only receives BLE service events while registered.
 */
abstract class BaseKeyProcess(private val context: Context, private val bleService: JustinBleService, private val processStatus: FlagHolder) : PairCallback {

        private var digitalKey: DigitalKey? = null
        private var registered = false
        private var active = true

        /**
         * Indicates if this process is running or expired.
         */
        val isActive: Boolean
            get() = active


    /**
     * The registered flag keeps the listener from being added twice.
     */
    private fun register() {
        if (!registered) {
            registered = true
            BleServiceEventManager.addListener(this)
        }
    }

    protected fun getDigitalKey(): DigitalKey? {
        return digitalKey
    }

    /**
     * Always removes the listener, even when not registered, and clears the flag.
     */
    protected fun unregister(){
        registered = false
        BleServiceEventManager.removeListener(this)
    }


    /**
     * Sets the digital key used for the process
     *
     * @param digitalKey the digital key
     */
    protected fun setDigitalKey(digitalKey: DigitalKey?) {
        this.digitalKey = digitalKey
    }

    /**
     * Gets the service used to communicate with the device
     *
     * @return the service
     */
    protected fun getBleService(): JustinBleService {
        return bleService
    }

    /**
     * Resets the process status flags and stops listening for BLE service events
     */
    open fun reset() {
        // Clears both status flags before unregistering, so no further events are handled after
        // the reset.
        processStatus.running = false
        processStatus.firstFlag = false
        unregister()
    }

    /**
     * Gets the current JustinMobile SDK process status
     *
     * @return the JustinMobile SDK process status
     */
    protected fun getProcessStatus(): FlagHolder? {
        return processStatus
    }

    /**
     * Sets whether this process is active
     *
     * @param active true if the process is active, false if it has expired
     */
    protected fun setActive(active: Boolean) {
        this.active = active
    }

    /**
     * Unregister then register re-adds the listener once, so a process that was reset or expired
     * starts receiving events again with the new key.
     */
    open fun updateDigitalKey(digitalKey: DigitalKey) {
        this.digitalKey = digitalKey
        this.active = true
        unregister()
        register()
    }
}
