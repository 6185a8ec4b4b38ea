package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.i18n.gettext.I18n

/**
 * A URL that may have different versions for different languages.
 */
class LocalizableUrl private constructor(val url: String): LocalizableStringEx {

  override fun localize(i18n: I18n): String {
    // Locales missing from the map, English included, keep the URL unchanged.
    val localizedCode = JbWebsiteLanguages[i18n.locale] ?: return url
    if (url.startsWith("https://www.jetbrains.com/")) {
      // The language code goes after the host, so German turns path /idea/ into /de-de/idea/.
      return url.replaceFirst("https://www.jetbrains.com/", "https://www.jetbrains.com/${localizedCode}/")
    }

    if (url.startsWith("https://jb.gg/")) {
      // For short links the code becomes the first path segment, e.g. /x turns into /ja-jp/x for
      // Japanese.
      return "https://jb.gg/${localizedCode}/${url.removePrefix("https://jb.gg/")}"
    }

    return url
  }

  companion object {
    /**
     * Creates a new localizable URL.
     */
    fun of(url: String) = LocalizableUrl(url)

    // EN is not included, so English URLs are left unchanged
    private val JbWebsiteLanguages = mapOf(
      UILanguage.DE.locale to "de-de",
      UILanguage.ES_ES.locale to "es-es",
      UILanguage.FR.locale to "fr-fr",
      UILanguage.JA.locale to "ja-jp",
      UILanguage.KO.locale to "ko-kr",
      UILanguage.PT_BR.locale to "pt-br",
      UILanguage.RU.locale to "ru-ru",
      UILanguage.ZH_CN.locale to "zh-cn",
    )

  }
}
