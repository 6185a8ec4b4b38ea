/*
 * Converts between data URLs and a media type with raw bytes: parsing matches a regex, then
 * decodes base64 or percent-encoded text.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.DataUrl
import org.slf4j.LoggerFactory
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.regex.Pattern
import kotlin.text.Charsets

private val logger = LoggerFactory.getLogger("com.jetbrains.toolbox.feed.DataUrl")

private val dataUrlRegex =
  Pattern.compile("data:([^;,]+)((?:;base64)?),(.*)")

public fun mediaTypeToRawData(dataUrl: DataUrl): Pair<String, ByteArray>? {
  val m = dataUrlRegex.matcher(dataUrl.value)
  if (!m.matches()) return null
  // Group 2 always takes part in a match, so it is "" or ";base64", never null.
  val isBase64 = m.group(2).isNotEmpty()
  val mediaType = m.group(1)
  val data = m.group(3)

  try {
    val rawData =
      if (isBase64) {
        // Prefer the URL-safe alphabet, fall back to the standard one
        try {
          Base64.getUrlDecoder().decode(data)
        } catch (e: IllegalArgumentException) {
          Base64.getDecoder().decode(data)
        }
      } else {
        // For example, the payload "a%20b" becomes the UTF-8 bytes of "a b".
        URLDecoder.decode(data, StandardCharsets.UTF_8).toByteArray(StandardCharsets.UTF_8)
      }
    return mediaType to rawData
  } catch (t: Throwable) {
    logger.warn("Failed to decode malformed raw data for $mediaType media type")
  }
  return null
}

/**
 * The standard alphabet may emit '+' or '/', which the URL-safe decoder rejects, so parsing falls
 * back to the standard decoder.
 */
public fun dataUrl(type: String, bytes: ByteArray): DataUrl =
  DataUrl("data:$type;base64,${String(Base64.getEncoder().encode(bytes), Charsets.UTF_8)}")
