/*
 * Display text and description for a quality; the update policy may be null.
 */
package com.jetbrains.toolbox.ui.views

internal data class LocalizedQuality(
  val text: String,
  val description: String,
  val updatePolicy: String?
)
