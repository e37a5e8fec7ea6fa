package com.oblevex.justinmobile.obscured

/** Direction of a byte rotation. */
enum class Side { LEFT, RIGHT }
