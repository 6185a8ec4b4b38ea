/*
 * Holds serializable interface preferences, keyed by their property names.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.i18n.UILanguage
import kotlinx.serialization.Serializable

/**
 * Each field has a default, so missing keys decode fine.
 */
@Serializable
data class UISettings(
  val hotkey: String = "",
  val theme: Theme = Theme.System,
  val language: UILanguage = UILanguage.EN,
  val backgroundEffects: BackgroundEffects = BackgroundEffects.AlwaysOn,
  val scale: Float = 1f,
)
