package com.oblevex.justinmobile.sdk.common

/** Groups of the operation results a lock reports. */
object OpResult {
    enum class Group { ACCEPTED, REJECTED, ERROR }

    /** 0-9 accepted, 10-127 rejected by the lock (11 is a cancel), anything else an error. */
    @JvmStatic
    fun getGroup(opResult: Int): Group = when (opResult) {
        in 0..9 -> Group.ACCEPTED
        in 10..0x7F -> Group.REJECTED
        else -> Group.ERROR
    }
}
