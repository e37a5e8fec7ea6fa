/*
 * The three outcomes a lock round reports, chosen by mapToClayResult.
 */
package com.elririx.claysdk.api

enum class ClayResult {
    SUCCESS,
    FAILURE,
    CANCELLED
}
