package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** The checks a patch carries for the installation it applies to, kept as the feed gives them. */
@Serializable
@JvmInline
value class PatchAsserts(val values: Map<String, JsonElement>)
