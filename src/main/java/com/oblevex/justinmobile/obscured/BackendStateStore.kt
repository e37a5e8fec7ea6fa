/*
 * Keeps a process-wide on/off flag for each BackendType in a lazily created EnumMap. A backend
 * counts as enabled until setEnabled stores a value for it.
 */
package com.oblevex.justinmobile.obscured

import java.util.EnumMap

class BackendStateStore private constructor() {

    companion object BackendStateAccessor {

        @Volatile
        private var instance: BackendStateStore? = null

        /**
         * This is only assigned inside initialize, so every accessor must call initialize before
         * reading or writing it.
         */
        private lateinit var mStateMap: MutableMap<BackendType, Boolean>

        private fun initialize() {
            if (instance == null) {
                // Double-checked locking; the map is assigned inside the lock before the
                // instance is published.
                synchronized(BackendStateStore::class.java) {
                    if (instance == null) {
                        mStateMap = EnumMap(BackendType::class.java)
                        instance = BackendStateStore()
                    }
                }
            }
        }

        fun isEnabled(backend: BackendType?): Boolean {
            initialize()
            // A null or never-set backend is reported as enabled. EnumMap.containsKey returns
            // false for null, so the !! below only runs on a stored value.
            return if (mStateMap.containsKey(backend)) {
                mStateMap[backend]!!
            } else {
                // Default to enabled if not set
                true
            }
        }

        fun setEnabled(backend: BackendType, enabled: Boolean) {
            initialize()
            mStateMap[backend] = enabled
        }
    }

}
