package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.i18n.gettext.I18n

/**
 * A localizable and possibly plurable string managed internally by the runtime.
 * Its plural is defined by the [n] argument, which is used together with the default or destination
 * language rules. The string is formatted using the [args] list.
 *
 * The resulting string will vary depending on:
 *
 * - Is it localized to destination language or not.
 * - The value of [n]
 */
internal class PlurableLocalizableString(
  internal val text: String,
  private val plural: String,
  private val n: Int,
  private val args: Array<Pair<String, String>>,
  private val localI18n: I18nManager? = null
) : LocalizableStringEx {


  override fun localize(i18n: I18n): String {
    // The local manager's plural translation wins, and the caller's i18n is used when that chain
    // yields null.
    localI18n?.state?.value?.trn(text, plural, n, *args)?.let { return it }
    return i18n.trn(text, plural, n, *args)
  }

  override fun toString(): String {
    // Each argument is appended as ", key=value", with nothing extra when there are no arguments.
    return "${this::class.simpleName}(text=$text, plural=$plural, n=$n${
      args.joinToString("") { ", ${it.first}=${it.second}" }
    })"
  }

  override fun hashCode(): Int {
    var result = text.hashCode()
    result = 31 * result + plural.hashCode()
    result = 31 * result + n
    // Arrays hash by identity, so the content hash keeps equal argument lists in the same bucket.
    result = 31 * result + args.contentHashCode()
    return result
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false
    other as PlurableLocalizableString
    if (text != other.text) return false
    if (plural != other.plural) return false
    if (n != other.n) return false
    // The local manager is ignored here and in the hash, matching how plain strings compare.
    if (!args.contentEquals(other.args)) return false
    return true
  }
}
