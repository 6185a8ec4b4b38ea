/*
 * Drives I18nManagerImpl and PluginI18nManagerImpl through an in-memory SettingsManager whose
 * MutableStateFlow carries the UI language, and checks the texts they return. A language change
 * goes in through updateSettings and the managers switch asynchronously, so the tests wait on a
 * manager's state flow before asserting. One test also reads each language's shipped po/ and
 * localization/ catalogues through a provider's class loader. It counts the msgstr[] lines of
 * every plural entry against the header's nplurals.
 */
package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.gateway.localization.PluginI18nManagerImpl
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test

/** The UI language setting picks the shipped `po/<tag>.po`, the pseudo-language, or the source text for texts a .po lacks. */
class UiLanguageTest {
  @Test
  fun `language follows the setting`() = runBlocking {
    val settings = object : SettingsManager {
      // The settings start in the pseudo-language. The assertion right after construction has no
      // wait, so the manager must apply the initial setting when built.
      override val settings = MutableStateFlow(SelfSettings().let { it.copy(ui = it.ui.copy(language = UILanguage.ABRACADABRA)) })
      override fun updateSettings(transform: (SelfSettings) -> SelfSettings) = settings.update(transform)
      override var proxyPassword = ""
      override var apiKeyHeaderValue = ""
    }
    // A local helper that replaces only the UI language in the current settings.
    fun use(language: UILanguage) = settings.updateSettings { it.copy(ui = it.ui.copy(language = language)) }
    val i18n = I18nManagerImpl(settings, CoroutineScope(Dispatchers.IO))
    // The pseudo-language turns the text "Open" into ▯▯▯▯ but leaves the substituted values
    // [Rider] and 2 as given.
    assertEquals("▯▯▯▯ [Rider] 2", i18n.tr("Open {{name}} {{n}}", "name" to "[Rider]", "n" to "2"))

    use(UILanguage.DE)
    // The switch is asynchronous, so the test waits up to five seconds for the state's locale to
    // become German.
    withTimeout(5000) { i18n.state.first { it.locale == UILanguage.DE.locale } }
    assertEquals("Auf 2.0 aktualisieren", i18n.tr("Update to {{version}}", "version" to "2.0"))
    assertEquals("Neuer Versuch in 3 Minuten", i18n.trn("Retrying in {{count}} minute", "Retrying in {{count}} minutes", 3, "count" to "3"))

    use(UILanguage.RU)
    // Waits only until the locale stops being German. The next line then expects the untranslated
    // source text under Russian.
    withTimeout(5000) { i18n.state.first { it.locale != UILanguage.DE.locale } }
    assertEquals("Open Rider", i18n.tr("Open {{name}}", "name" to "Rider"))
  }

  /** The built-in providers' texts come from `localization/<tag>.po` in every language, and each catalogue has as many plural forms as its header declares (a one-form catalogue's plurals are translated). */
  @Test
  fun `provider texts and plural forms in every language`() {
    // One scope serves the managers of every language and is cancelled after the loop.
    val scope = CoroutineScope(Dispatchers.IO)
    // The class loader PluginManagerImpl hands a built-in provider.
    val loader = Class.forName("com.jetbrains.toolbox.gateway.spaceport.SpaceportRemoteDevExtension").classLoader
    // EN and ABRACADABRA are skipped because the assertions below expect text that differs from
    // the English source.
    for (language in UILanguage.entries - UILanguage.EN - UILanguage.ABRACADABRA) {
      val settings = object : SettingsManager {
        override val settings = MutableStateFlow(SelfSettings().let { it.copy(ui = it.ui.copy(language = language)) })
        override fun updateSettings(transform: (SelfSettings) -> SelfSettings) = settings.update(transform)
        override var proxyPassword = ""
        override var apiKeyHeaderValue = ""
      }
      // These checks have no wait, so each manager must use its initial language on construction.
      // The message argument names the language that failed.
      assertNotEquals("Select template", PluginI18nManagerImpl(settings, scope, loader).tr("Select template"), "$language")
      assertNotEquals("Only 2 are available on the host.", I18nManagerImpl(settings, scope).trn("Only {{count}} is available on the host.", "Only {{count}} are available on the host.", 2, "count" to "2"), "$language")
      // Both catalogues for the language are read through the same class loader. A missing
      // resource fails at !! with a NullPointerException.
      for (po in listOf("po", "localization").map { loader.getResource("$it/$language.po")!!.readText() }) {
        // The first nplurals=N found anywhere in the file is taken as the declared count.
        val n = Regex("nplurals=(\\d+)").find(po)!!.groupValues[1].toInt()
        // Entries are split on blank lines. In each entry with msgid_plural, the lines that start
        // with msgstr[ are counted. For nplurals=3, an entry must hold msgstr[0] through
        // msgstr[2].
        po.split("\n\n").filter { "msgid_plural" in it }.forEach { assertEquals(n, Regex("(?m)^msgstr\\[").findAll(it).count(), "$language: $it") }
      }
    }
    scope.cancel()
  }

  /** Leaving the pseudo-language for English shows the texts again (both report the English locale). */
  @Test
  fun `English after the pseudo-language unmasks the texts`() = runBlocking {
    val scope = CoroutineScope(Dispatchers.IO)
    val settings = object : SettingsManager {
      override val settings = MutableStateFlow(SelfSettings().let { it.copy(ui = it.ui.copy(language = UILanguage.ABRACADABRA)) })
      override fun updateSettings(transform: (SelfSettings) -> SelfSettings) = settings.update(transform)
      override var proxyPassword = ""
      override var apiKeyHeaderValue = ""
    }
    val loader = Class.forName("com.jetbrains.toolbox.gateway.spaceport.SpaceportRemoteDevExtension").classLoader
    // Both manager kinds read the same settings, so one update must unmask both.
    val managers = listOf(I18nManagerImpl(settings, scope), PluginI18nManagerImpl(settings, scope, loader))
    managers.forEach { assertNotEquals("Select template", it.tr("Select template")) }
    settings.updateSettings { it.copy(ui = it.ui.copy(language = UILanguage.EN)) }
    // The wait polls the translated text itself, because a locale check cannot tell English from
    // the pseudo-language.
    managers.forEach { i18n -> withTimeout(5000) { i18n.state.first { it.tr("Select template") == "Select template" } } }
    scope.cancel()
  }
}
