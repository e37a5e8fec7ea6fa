/*
 * Checks whether two lists hold the same distinct elements, ignoring order and repeats.
 */
package com.oblevex.justinmobile.obscured

object UnorderedListEquality {
    fun haveSameElements(first: List<Any?>?, second: List<Any?>?): Boolean {
        return HashSet(first) == HashSet(second)
    }
}
