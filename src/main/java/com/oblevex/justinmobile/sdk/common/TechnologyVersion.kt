package com.oblevex.justinmobile.sdk.common

/** Version of the unlocking technology; it sets the scanner's path loss threshold. */
enum class TechnologyVersion { V1, V2 }
