/*
 * Keeps the plugin's active translation catalog in step with the UI language in settings. The
 * constructor builds an initial catalog from the current settings, then launches a collector on
 * the given scope that rebuilds it whenever the language setting changes. Catalogs come from `.po`
 * resources on the plugin class loader, from a special pseudo-language or from `Gettext.fallback`.
 * Every translation call reads whatever catalog the `StateFlow` holds at that moment.
 */
package com.jetbrains.toolbox.gateway.localization

import com.jetbrains.toolbox.i18n.I18nManager
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.i18n.gettext.Gettext
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.settings.SettingsManager

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

import okio.source

import org.tinylog.kotlin.Logger

class PluginI18nManagerImpl(
    private val settingsManager: SettingsManager,
    coroutineScope: CoroutineScope,
    private val pluginClassLoader: ClassLoader?,
) : I18nManager, I18n {
    /**
     * Records the last applied language so that settings emissions which change other fields do
     * not trigger a reload.
     */
    private var currentLanguage: UILanguage = settingsManager.settings.value.ui.language

    /**
     * Built at construction time so `state` already holds a usable catalog before the collector
     * runs.
     */
    private val _state = MutableStateFlow(setupLanguage(settingsManager.settings.value.ui.language))

    override val state: StateFlow<I18n> = _state.asStateFlow()

    init {
        coroutineScope.launch {
            settingsManager.settings
                .filter { it.ui.language != currentLanguage }
                .collectLatest {
                    currentLanguage = it.ui.language
                    _state.value = setupLanguage(it.ui.language)
                }
        }
    }

    private fun setupLanguage(newValue: UILanguage): I18n {
        return try {
            // This language has no `.po` file and gets the plugin's own `PluginAbracadabra`
            // implementation instead.
            if (newValue == UILanguage.ABRACADABRA) {
                PluginAbracadabra()
            } else {
                loadTranslations(newValue.locale, pluginClassLoader)
            }
        } catch (t: Throwable) {
            Logger.error(t, "Locale ${newValue.locale} not set: ${t.message}")
            Gettext.fallback
        }
    }

    private fun loadTranslations(locale: Locale, classLoader: ClassLoader?): I18n {
        // The resource name comes from the language tag, so a `de-DE` locale reads
        // `localization/de-DE.po`. A null loader or a missing resource yields the fallback, and
        // `use` closes the stream after parsing.
        return classLoader?.getResourceAsStream("localization/${locale.toLanguageTag()}.po")?.use { stream ->
            Gettext.load(locale, stream.source())
        } ?: Gettext.fallback
    }

    override val locale: Locale
        get() = state.value.locale

    // Returns the text untranslated
    override fun marktr(text: String): String = text

    /**
     * This method and all the `tr*` overloads below read `state.value` on every call, so they pick
     * up a language switch without being recreated.
     */
    override fun tr(text: String): String = state.value.tr(text)

    override fun tr(text: String, vararg args: Pair<String, String>): String = state.value.tr(text, *args)

    override fun trc(context: String, text: String): String = state.value.trc(context, text)

    override fun trc(context: String, text: String, vararg args: Pair<String, String>): String = state.value.trc(context, text, *args)

    override fun trn(text: String, plural: String, n: Int): String = state.value.trn(text, plural, n)

    override fun trn(text: String, plural: String, n: Int, vararg args: Pair<String, String>): String = state.value.trn(text, plural, n, *args)

    override fun trn(text: String, plural: String, n: Long): String = state.value.trn(text, plural, n)

    override fun trn(text: String, plural: String, n: Long, vararg args: Pair<String, String>): String = state.value.trn(text, plural, n, *args)

    override fun trnc(context: String, text: String, plural: String, n: Int): String = state.value.trnc(context, text, plural, n)

    override fun trnc(context: String, text: String, plural: String, n: Int, vararg args: Pair<String, String>): String = state.value.trnc(context, text, plural, n, *args)

    override fun trnc(context: String, text: String, plural: String, n: Long): String = state.value.trnc(context, text, plural, n)

    override fun trnc(context: String, text: String, plural: String, n: Long, vararg args: Pair<String, String>): String = state.value.trnc(context, text, plural, n, *args)
}
