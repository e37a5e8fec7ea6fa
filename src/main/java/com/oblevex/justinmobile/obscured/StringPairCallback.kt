/*
 * Callback that receives two strings in a single call.
 */
package com.oblevex.justinmobile.obscured

interface StringPairCallback {
    fun onValues(first: String, second: String)
}
