package com.jetbrains.toolbox.feed

/** The feed's "properties" key/value list, e.g. "use_jb_cdn". */
class FeedProperties(private val values: Map<String, String>) {
  operator fun get(key: String): String? = values[key]

  override fun toString(): String = "FeedProperties($values)"
}
