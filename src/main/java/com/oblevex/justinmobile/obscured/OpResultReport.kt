/*
 * Parses the status report returned after an unlock and turns it into a JustinResult. The first
 * byte is the status. When the report has at least four bytes, the rest is decoded as TLVs and
 * tags 1 and 2 are kept.
 */
package com.oblevex.justinmobile.obscured

import android.util.Base64
import com.oblevex.justinmobile.sdk.model.JustinResult
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory
import org.json.JSONObject
import java.nio.charset.Charset

class OpResultReport(rawData: ByteArray) {
  private val logger = LoggerFactory.getLogger(OpResultReport::class.java)
  private var status = 0x00.toByte()
  private var typeOneValue: ByteArray? = null
  private var typeTwoValue: ByteArray? = null

  val rawData: ByteArray

  init {
    when {
      // An empty report reads as status 0 with rawData [0x00, 0x00].
      rawData.isEmpty() -> {
        status = 0x00.toByte()
        this.rawData = byteArrayOf(0x00.toByte(), 0x00.toByte())
      }

      // One to three bytes carry only the status. For example, [0x05, 0x07] gives rawData [0x05,
      // 0x00].
      rawData.size < 4 -> {
        status = rawData[0]
        val minimizedBuffer = ByteArray(2)
        minimizedBuffer[0] = rawData[0]
        this.rawData = minimizedBuffer
      }

      else -> {
        this.rawData = rawData
        status = rawData[0]
        val tlvSize = rawData.size - 1
        val tlvs = ByteArray(tlvSize)
        System.arraycopy(rawData, 1, tlvs, 0, tlvSize)
        val decodedTLVs = decodeTlvs(tlvs)
        // A later TLV with the same tag overwrites an earlier one; other tags are ignored.
        for (decodedTLV in decodedTLVs) {
          when (decodedTLV.tag) {
            1L -> typeOneValue = decodedTLV.value
            2L -> typeTwoValue = decodedTLV.value
          }
        }
      }
    }
  }

  /**
   * Null unless both tags were present; the tag 2 bytes come first.
   */
  private fun combinePayloads(): ByteArray? = typeTwoValue
      ?.let { keyHistory ->
        typeOneValue
            ?.let { auditTrailData ->
              ByteArrays.concat(keyHistory, auditTrailData)
            }
      }

  /**
   * The payloads are base64-encoded inside the JSON, and the JSON's UTF-8 bytes are base64-encoded
   * again. Any exception yields a null audit trail but keeps the status.
   */
  fun toJustinResult(): JustinResult {
    val auditTrailAsBase64 = try {
      combinePayloads()?.let { payloads ->
        JSONObject()
            .apply {
              put(DATA, Base64.encodeToString(payloads, Base64.NO_WRAP))
              put(VERSION, "v1")
            }
            .toString()
            .toByteArray(Charset.forName("UTF-8"))
            .let { Base64.encodeToString(it, Base64.NO_WRAP) }
      }
    } catch (ex: Exception) {
      logger.error("Error parsing audit trail information")
      null
    }
    // Masking makes the status unsigned, so byte 0xFF gives 255 rather than -1.
    return JustinResult(status.toInt() and 0xFF, auditTrailAsBase64)
  }

  companion object {
    private const val DATA = "data"
    private const val VERSION = "version"
  }

}
