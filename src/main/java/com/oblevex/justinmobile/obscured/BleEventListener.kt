package com.oblevex.justinmobile.obscured

/** Told of each broadcast of the BLE service: its action and the hex data it carries. */
interface BleEventListener {
    fun onPair(action: String, data: String?)
}

typealias PairCallback = BleEventListener
