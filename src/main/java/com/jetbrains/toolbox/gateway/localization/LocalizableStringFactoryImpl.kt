/*
 * Builds plugin `LocalizableString` objects that all share the `PluginI18nManagerImpl` given to
 * the constructor. Plain text goes to `LocalizableStringImpl`, and text with named arguments or a
 * context goes to `FormattableLocalizableString`. `pnotr` wraps the text in
 * `FakeLocalizableString` without passing the manager.
 */
package com.jetbrains.toolbox.gateway.localization

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.localization.LocalizableStringFactory
import com.jetbrains.toolbox.i18n.FakeLocalizableString
import com.jetbrains.toolbox.i18n.FormattableLocalizableString
import com.jetbrains.toolbox.i18n.LocalizableStringImpl

class LocalizableStringFactoryImpl(private val pluginI18nManagerImpl: PluginI18nManagerImpl) : LocalizableStringFactory {

    override fun ptrl(text: String): LocalizableString {
        return LocalizableStringImpl(text, pluginI18nManagerImpl)
    }

    override fun ptrl(text: String, vararg args: Pair<String, String>): LocalizableString {
        // A null context is the only thing that sets this apart from `ptrc`.
        return FormattableLocalizableString(null, text, pluginI18nManagerImpl, *args)
    }

    /**
     * This is not an override, so only callers that hold the concrete factory type can reach it.
     */
    fun ptrc(context: String, text: String, vararg args: Pair<String, String>): LocalizableString {
        return FormattableLocalizableString(context, text, pluginI18nManagerImpl, *args)
    }

    override fun pnotr(text: String): LocalizableString {
        return FakeLocalizableString(text)
    }

}
