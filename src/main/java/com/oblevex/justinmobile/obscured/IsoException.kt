package com.oblevex.justinmobile.obscured

/** An ISO 7816-4 or protocol error; the HCE layers answer it with an error status. */
class IsoException(message: String) : Exception(message)
