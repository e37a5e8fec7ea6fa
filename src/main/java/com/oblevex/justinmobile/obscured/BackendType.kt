/*
 * The two backends, BLE and HCE, whose running flags BackendRunningStateStore keeps.
 */
package com.oblevex.justinmobile.obscured

enum class BackendType { BLE, HCE }
