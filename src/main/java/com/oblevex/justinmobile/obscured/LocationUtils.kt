/*
 * Helpers that check whether the app targets Android 6 (API level M) or later and whether the GPS
 * location provider is on.
 */
package com.oblevex.justinmobile.obscured

import android.content.Context
import android.location.LocationManager
import android.os.Build

object LocationUtils {
    /**
     * This getter is fixed to true, so isLocationEnabled always queries the provider.
     */
    @JvmStatic
    val isLocationServiceRequired: Boolean
        get() = true

    @JvmStatic
    fun targetsAndroid6OrLater(context: Context): Boolean {
        // Reads the app's declared target SDK, not the version the device runs.
        return context.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.M
    }

    /**
     * Checks if the GPS is enabled
     *
     * @param context the context
     * @return `true` if enabled, `false` otherwise
     */
    fun isLocationEnabled(context: Context): Boolean {
        return if (isLocationServiceRequired) {
            val locationManager =
                context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            var locationEnabled = false
            // Any exception from the query is ignored and the result stays false.
            try {
                locationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            } catch (ex: Exception) {
                // SILENT
            }
            locationEnabled
        } else {
            true
        }
    }
}
