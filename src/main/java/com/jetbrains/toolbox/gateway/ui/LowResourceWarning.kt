/*
 * Holds a low-resource warning's title, its description strings and an optional, nullable info
 * link.
 */
package com.jetbrains.toolbox.gateway.ui

import com.jetbrains.toolbox.api.localization.LocalizableString

data class LowResourceWarning(
  val title: LocalizableString,
  val description: List<LocalizableString>,
  val infoLink: String? = "https://help.example/idea/prerequisites.html",
)
