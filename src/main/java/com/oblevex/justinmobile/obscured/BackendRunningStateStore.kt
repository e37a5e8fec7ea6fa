/*
 * Keeps a process-wide Boolean per BackendType in an EnumMap that is created on first use.
 * getState and setState both call ensureInitialized first. A backend that was never set, or a null
 * backend, reads as false.
 */
package com.oblevex.justinmobile.obscured

import java.util.EnumMap

internal class BackendRunningStateStore private constructor(){
    companion object {
        @Volatile
        private var instance: BackendRunningStateStore? = null
        private lateinit var  stateMap: MutableMap<BackendType, Boolean>


        private fun ensureInitialized() {
            // Ensure initialization in a thread-safe manner
            if (instance == null) {
                synchronized(BackendRunningStateStore::class.java) {
                    // The second check stops two threads that both passed the first one from each
                    // creating a map.
                    if (instance == null) {
                        stateMap = EnumMap(BackendType::class.java)
                        instance = BackendRunningStateStore()
                    }
                }
            }
        }
        fun getState(backend: BackendType?): Boolean {
            ensureInitialized()
            return if (stateMap.containsKey(backend)) {
                stateMap[backend]!!
            } else {
                false
            }
        }
        fun setState(backend: BackendType, state: Boolean) {
            ensureInitialized()
            stateMap[backend] = state
        }
    }
}
