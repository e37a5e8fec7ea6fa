package com.oblevex.justinmobile.obscured

/** Protocol stack announced by the last two bytes of the selected AID. */
enum class StackType(val stackCode: String) {
    STACK_0100("0100"), STACK_0200("0200"), STACK_UNKNOWN("")
}
