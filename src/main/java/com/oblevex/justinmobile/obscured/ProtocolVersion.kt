/*
 * Two NFC and two BLE protocol versions; BleProtocolVersion is another name for the same enum.
 */
package com.oblevex.justinmobile.obscured

enum class ProtocolVersion { VERSION_NFC_1, VERSION_NFC_2, VERSION_BLE_1, VERSION_BLE_2 }

typealias BleProtocolVersion = ProtocolVersion
