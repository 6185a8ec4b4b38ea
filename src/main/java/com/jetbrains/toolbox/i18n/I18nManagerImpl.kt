/*
 * Keeps the active translation catalog in a state flow and forwards the translation calls to
 * whichever catalog is current. A catalog is built at construction from the configured UI
 * language. A settings collector rebuilds it whenever the language differs, and
 * downloadFeedLocalization replaces it with one merged from a remote po file. All building goes
 * through setupLanguage, which yields the pseudo-language, bundled po resources or
 * Gettext.fallback. Each translation call reads state.value, so a swap applies from the next call
 * on.
 */
package com.jetbrains.toolbox.i18n

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.RemoteFeed
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.i18n.gettext.Gettext
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.await
import com.jetbrains.toolbox.settings.SettingsManager
import java.util.Locale
import kotlin.math.pow
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import okio.Source
import okio.source
import org.tinylog.kotlin.Logger

/**
 * Handles the application's localization loading based on the configured language.
 * Translations are loaded from buildin resources or downloaded from the configured [po files][RemoteFeed.poUrls].
 */
class I18nManagerImpl(
    private val settingsManager: SettingsManager,
    coroutineScope: CoroutineScope,
) : I18nManager, I18n {
    /**
     * Language of the catalog the collector last built; it lets the collector skip settings
     * emissions that only change other fields.
     */
    private var currentLanguage: UILanguage = settingsManager.settings.value.ui.language

    /**
     * Built eagerly, so state always holds a usable catalog before any collector or download runs.
     */
    private val _state = MutableStateFlow(setupLanguage(settingsManager.settings.value.ui.language))

    override val state: StateFlow<I18n> = _state.asStateFlow()

    init {
        coroutineScope.launch {
            settingsManager.settings
                .filter { it.ui.language != currentLanguage }
                .collectLatest {
                    // Updated before building, so a later emission that repeats this language is
                    // filtered out.
                    currentLanguage = it.ui.language
                    _state.value = setupLanguage(it.ui.language)
                }
        }
    }

    /**
     * Downloads the [po files][RemoteFeed.poUrls] matching the configured language and uses them
     * do load the translations.
     */
    suspend fun downloadFeedLocalization(
        remoteFeed: RemoteFeed,
        downloadManager: DownloadManager,
        accountManager: AccountManager,
    ) {
        // The language is read once, so the downloaded po and the catalog built from it refer to
        // the same language.
        val settings = settingsManager.settings.value
        // When no source comes back, the current catalog stays as it is; otherwise use closes the
        // source after setupLanguage has read it.
        downloadFeedLocalization(settings.ui.language, remoteFeed, downloadManager, accountManager)?.use {
            _state.value = setupLanguage(settings.ui.language, it)
        }
    }

    private suspend fun downloadFeedLocalization(
        uiLanguage: UILanguage,
        remoteFeed: RemoteFeed,
        downloadManager: DownloadManager,
        accountManager: AccountManager,
    ): Source? {
        // Feed po URLs are keyed by BCP 47 tag; for example, German in Germany gives "de-DE". No
        // entry means no network call.
        val downloadUrl = remoteFeed.poUrls[uiLanguage.locale.toLanguageTag()] ?: return null

        val session = downloadManager.createSession()
        // Up to three attempts; a successful body returns immediately, and any failure falls
        // through to the backoff delay.
        repeat(3) { attempt ->
            try {
                val response = try {
                    val request = Request.Builder()
                        .get()
                        .url(downloadUrl)
                        .header("User-Agent", Build.userAgent)
                    // Snapshot builds add the active account's authorization to staging URLs. If
                    // no account is active, the !! throws, and the catch below counts it as a
                    // failed attempt.
                    if (Build.isSNAPSHOT && downloadUrl.startsWith("https://secure.staging.toolbox.app/")) {
                        val auth = withContext(session) {
                            accountManager.jba.getAuth(accountManager.jba.activeAccount.value!!.id).header
                        }
                        request.header("Authorization", auth)
                    }

                    session.httpClient.newCall(request.build()).await()
                } catch (t: Throwable) {
                    Logger.warn(t, "Cannot download feed localization")
                    null
                }
                // A null response means the request or the authorization lookup threw.
                if (response != null) {
                    Logger.info("Feed localization for $uiLanguage downloaded: ${response.code} (cached=${response.cacheResponse != null})")
                    if (response.isSuccessful) {
                        // Returned still open; the public overload closes it via use.
                        response.body?.source()?.let { return it }
                    } else {
                        // Failed responses are closed to release the connection before retrying.
                        response.close()
                    }
                }
            } catch (e: Exception) {
                //ignore, wait before retrying
            }

            // Backoff grows as 10 seconds times 2^attempt: 10, 20, then 40 seconds.
            delay(10.seconds * 2.0.pow(attempt))
        }

        return null
    }

    /**
     * If downloadedFeedPo source is provided, the po data will be used to load the translations.
     * Otherwise, the po files from the resources folder will be used instead.
     */
    private fun setupLanguage(
        uiLanguage: UILanguage,
        downloadedFeedPo: Source? = null,
    ): I18n = try {
        // The pseudo-language gets Abracadabra instead of a po catalog.
        when (uiLanguage) {
            UILanguage.ABRACADABRA -> Abracadabra()
            else -> loadTranslations(uiLanguage.locale, downloadedFeedPo)
        }
    } catch (t: Throwable) {
        // Any failure, including a po parse error, falls back to Gettext.fallback, so state never
        // ends up without a catalog.
        Logger.error(t, "Locale $uiLanguage not set: ${t.message}")
        Gettext.fallback
    }

    override val locale: Locale
        get() = state.value.locale

    override fun marktr(text: String): String {
        // Returns the text without consulting the catalog.
        return text
    }

    /**
     * Each delegate reads state.value at call time, so these overloads always use the latest
     * catalog.
     */
    override fun tr(text: String): String = state.value.tr(text)

    override fun tr(text: String, vararg args: Pair<String, String>): String =
        state.value.tr(text, *args)

    override fun trc(context: String, text: String): String = state.value.trc(context, text)

    override fun trc(context: String, text: String, vararg args: Pair<String, String>): String =
        state.value.trc(context, text, *args)

    override fun trn(text: String, plural: String, n: Int): String =
        state.value.trn(text, plural, n)

    override fun trn(text: String, plural: String, n: Int, vararg args: Pair<String, String>): String =
        state.value.trn(text, plural, n, *args)

    override fun trn(text: String, plural: String, n: Long): String =
        state.value.trn(text, plural, n)

    override fun trn(text: String, plural: String, n: Long, vararg args: Pair<String, String>): String =
        state.value.trn(text, plural, n, *args)

    override fun trnc(context: String, text: String, plural: String, n: Int): String =
        state.value.trnc(context, text, plural, n)

    override fun trnc(
        context: String,
        text: String,
        plural: String,
        n: Int,
        vararg args: Pair<String, String>,
    ): String = state.value.trnc(context, text, plural, n, *args)

    override fun trnc(context: String, text: String, plural: String, n: Long): String =
        state.value.trnc(context, text, plural, n)

    override fun trnc(
        context: String,
        text: String,
        plural: String,
        n: Long,
        vararg args: Pair<String, String>,
    ): String = state.value.trnc(context, text, plural, n, *args)

    private companion object {

        // The bundled po/<tag>.po is required. If it is missing, fallback is returned and a
        // downloaded source is ignored. Without a download, the bundled feed po is merged when
        // present, and otherwise only the main file is loaded.
        private fun loadTranslations(locale: Locale, downloadedFeedPo: Source?): I18n {
            val classLoader = I18nManagerImpl::class.java.classLoader
            classLoader.getResourceAsStream("po/${locale.toLanguageTag()}.po")?.use { i18nLocale ->

                if (downloadedFeedPo == null) {
                    val featureLanguageTag = locale.toLanguageTag()
                    classLoader.getResourceAsStream("po/feed/$featureLanguageTag.po")?.use { featureLocale ->
                        Gettext.load(locale, i18nLocale.source(), featureLocale.source())
                    } ?: Gettext.load(locale, i18nLocale.source())
                } else {
                    Gettext.load(locale, i18nLocale.source(), downloadedFeedPo)
                }?.let { return it }
            }

            // Reached when the main resource is missing or Gettext.load returned null.
            return Gettext.fallback
        }

    }
}
