package com.oblevex.justinmobile.obscured

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.oblevex.justinmobile.sdk.exceptions.JustinException

/** Checks the Bluetooth feature and the runtime permissions a BLE unlock needs. */
open class BlePermissionChecker(private val context: Context) {

    private fun granted(permission: String) =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    open fun isBleSupported(): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)

    /** Before Android 12 a BLE scan needs the location service and permission. */
    open fun isLocationPermissionRequired(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.S

    /** The Bluetooth permissions of Android 12 and later: 506 without scan, 507 without connect. */
    open fun checkBluetoothPermissions(): JustinException? = when {
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S -> null
        !granted(Manifest.permission.BLUETOOTH_SCAN) -> JustinException(506)
        !granted(Manifest.permission.BLUETOOTH_CONNECT) -> JustinException(507)
        else -> null
    }

    /** Everything a scan needs, or the error that stops it. */
    open fun checkPermissions(): JustinException? {
        if (!isBleSupported()) return JustinException(403)
        if (isLocationPermissionRequired()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (!granted(Manifest.permission.ACCESS_FINE_LOCATION)) return JustinException(504)
            } else if (!granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                return JustinException(501)
            }
        }
        return checkBluetoothPermissions()
    }
}
