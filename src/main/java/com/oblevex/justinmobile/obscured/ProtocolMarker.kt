/*
 * Declares an empty marker interface with no members to implement.
 */
package com.oblevex.justinmobile.obscured

interface ProtocolMarker {

}
