/*
 * Enumerates the interface languages, each pairing a Java Locale with its native-language title
 * and flags that mark community or internal entries. Values serialize as their @SerialName code,
 * and toString returns that same code.
 */
package com.jetbrains.toolbox.i18n

import java.util.Locale

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
enum class UILanguage(@Transient val locale: Locale, @Transient val title: String, @Transient val isCommunity: Boolean = false, @Transient val isInternal: Boolean = false) {

  @SerialName("be") BE(Locale("be"), "Беларуская", isCommunity = true),
  @SerialName("bg") BG(Locale("bg"), "Български", isCommunity = true),
  @SerialName("cs") CS(Locale("cs"), "Čeština", isCommunity = true),
  @SerialName("de") DE(Locale.GERMAN, "Deutsch"),
  @SerialName("en") EN(Locale.ENGLISH, "English"),
  @SerialName("es-ES") ES_ES(Locale("es", "ES"), "Español"),
  @SerialName("fr") FR(Locale.FRENCH, "Français"),
  @SerialName("hu") HU(Locale("hu"), "Magyar", isCommunity = true),
  @SerialName("it") IT(Locale.ITALIAN, "Italiano", isCommunity = true),
  @SerialName("ja") JA(Locale.JAPANESE, "日本語"),
  @SerialName("ko") KO(Locale.KOREAN, "한국어"),
  @SerialName("nl") NL(Locale("nl"), "Nederlands", isCommunity = true),
  @SerialName("pl") PL(Locale("pl"), "Polski", isCommunity = true),
  @SerialName("pt-BR") PT_BR(Locale("pt", "BR"), "Português do Brasil"),
  @SerialName("ru") RU(Locale("ru"), "Русский"),
  /**
   * Decoding accepts both "uk" and the alternate "ukr"; encoding writes "uk".
   */
  @SerialName("uk") @JsonNames("ukr")  UKR(Locale("uk"), "Українська", isCommunity = true),
  @SerialName("zh-CN") ZH_CN(Locale.SIMPLIFIED_CHINESE, "简体中文"),
  @SerialName("zh-TW") ZH_TW(Locale.TRADITIONAL_CHINESE, "繁體中文", isCommunity = true),

  /**
   * Internal pseudo-language.
   */
  @SerialName("abracadabra") ABRACADABRA(Locale("en", "", "Abracadabra"), "Abracadabra", isInternal = true);

  override fun toString(): String {
    // Reads the constant's field annotation by reflection, so PT_BR prints "pt-BR"; each constant
    // needs a @SerialName or this call throws.
    return declaringJavaClass.getField(name).getAnnotation(SerialName::class.java).value
  }
}
