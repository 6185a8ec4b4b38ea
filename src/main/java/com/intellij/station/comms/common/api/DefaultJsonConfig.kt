package com.intellij.station.comms.common.api

import kotlinx.serialization.json.Json

/** The Json both sides of a Station connection use; fields one side doesn't know are skipped. */
val defaultJsonConfig: Json = Json {
  ignoreUnknownKeys = true
  encodeDefaults = true
}
