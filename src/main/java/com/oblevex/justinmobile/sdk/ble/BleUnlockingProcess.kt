package com.oblevex.justinmobile.sdk.ble

import android.content.Context
import com.oblevex.justinmobile.sdk.common.UnlockingParams

/** The BLE unlock an app starts: scan for the lock, connect and run the lock's protocol. */
class BleUnlockingProcess(context: Context) : com.oblevex.justinmobile.obscured.BleUnlockingProcess(context) {

    @JvmOverloads
    fun startUnlocking(
        retriever: IJustinBleDigitalKeyRetriever,
        callbacks: IJustinBleResultBaseCallbacks,
        unlockingParams: UnlockingParams = defaultUnlockingParams,
    ) = handleStartUnlocking(retriever, callbacks, unlockingParams)
}
