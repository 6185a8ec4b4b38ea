package com.jetbrains.toolbox.accounts.keychain

import com.jetbrains.toolbox.accounts.LookupResult

/**
 * Null stands for Unavailable and an empty string for NotFound; toLookupResult maps them back.
 */
private fun LookupResult<String>.toNullableString(): String? = when (this) {
  is LookupResult.Found -> value
  is LookupResult.NotFound -> ""
  is LookupResult.Unavailable -> null
}

private fun String?.toLookupResult(): LookupResult<String> {
  return when (this) {
    null -> LookupResult.Unavailable("unavailable")
    "" -> LookupResult.NotFound("not found")
    else -> LookupResult.Found(this)
  }
}
