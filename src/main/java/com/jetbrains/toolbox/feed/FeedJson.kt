package com.jetbrains.toolbox.feed

import kotlinx.serialization.json.Json

/** The Json format that feeds are read with: unknown keys are skipped, absent ones take defaults. */
internal val json = Json {
  ignoreUnknownKeys = true
  coerceInputValues = true
}
