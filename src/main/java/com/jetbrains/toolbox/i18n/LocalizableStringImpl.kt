/*
 * Resolves a translation key through an optional local I18nManager's current state first,
 * otherwise through the supplied I18n.
 */
package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.i18n.gettext.I18n

/**
 * A localizable string managed internally by the runtime.
 */
internal class LocalizableStringImpl(internal val value: String, private val localI18n: I18nManager? = null): LocalizableStringEx {

  override fun localize(i18n: I18n): String {
    localI18n?.state?.value?.tr(value)?.let { return it }
    return i18n.tr(value)
  }

  override fun hashCode() = value.hashCode()

  /**
   * Equality ignores localI18n, so only value counts.
   */
  override fun equals(other: Any?) = other is LocalizableStringImpl && value ==  other.value
}
