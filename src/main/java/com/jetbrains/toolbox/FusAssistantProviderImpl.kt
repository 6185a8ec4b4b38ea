/*
 * Supplies a FusAssistant that is refreshed through a RepeatAfterPeriod with a one-day period.
 * Each getFusAssistant call gives that wrapper a chance to run the refresh first. The refresh
 * downloads an XML config and reads its first service element. It then loads a JSON allowlist into
 * the shared validation rule storage and builds the assistant. The last successfully built
 * assistant and the hash of the last applied allowlist are kept between refreshes.
 */
package com.jetbrains.toolbox

import com.intellij.internal.statistic.eventLog.EventLogBuild
import com.intellij.internal.statistic.eventLog.validator.SensitiveDataValidator
import com.intellij.internal.statistic.eventLog.validator.SimpleValidationRuleStorage
import com.jetbrains.fus.reporting.model.metadata.EventGroupRemoteDescriptors
import com.jetbrains.fus.reporting.serialization.serializable.metadata.EventGroupRemoteDescriptorsSerializer
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.fus.FusAssistant
import com.jetbrains.toolbox.fus.FusAssistantProvider
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.tbe.test.access.api.TbeTestConstants
import java.io.ByteArrayInputStream
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.abs
import kotlin.time.Duration.Companion.days
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger
import org.w3c.dom.Document
import org.w3c.dom.Element

class FusAssistantProviderImpl(private val deviceId: String, private val downloadManager: DownloadManager) :
    FusAssistantProvider {
    override val priority = FusAssistantProvider.Priority.DEFAULT

    override val isActive: Boolean = true

    private val json = Json(from = jsonx) {
        encodeDefaults = true
    }

    /**
     * Holds the content hash of the last allowlist bytes that were applied, and is null until the
     * first one. An unchanged download then skips parsing.
     */
    private var lastProcessedValidationRuleHash: Int? = null

    /**
     * Starts with empty descriptors, so the validator exists before any allowlist arrives and
     * later updates swap its rules in place.
     */
    private val validationRuleStorage = SimpleValidationRuleStorage(EventGroupRemoteDescriptors()) {
        EventLogBuild.fromString(it)
    }
    private val validator = SensitiveDataValidator(validationRuleStorage)

    /**
     * Keeps the last good assistant, so a failed refresh leaves the previous one in use.
     */
    private var fusAssistant: FusAssistant? = null
    private val updateFusAssistant = RepeatAfterPeriod(1.days, {
        try {
            // The lambda reports true only when a new assistant was built. An exception is logged
            // and reported as false.
            downloadFUSAssistant()?.let { parseFUSAssistant(it) }.let {
                if (it != null) {
                    fusAssistant = it
                }
                return@RepeatAfterPeriod it != null
            }
        } catch (e: Exception) {
            Logger.warn(e)
            return@RepeatAfterPeriod false
        }
    })

    override suspend fun getFusAssistant(): FusAssistant? {
        updateFusAssistant.performIfNecessary()
        return fusAssistant
    }

    private suspend fun downloadFUSAssistant(): Document? {
        // The system property toolbox.fus.config.url replaces the default address when it is set
        // and not blank.
        val (result, response) =
            loadFile(System.getProperty("toolbox.fus.config.url")?.takeIf { it.isNotBlank() }
                ?: "https://resources.fus-config.example/storage/fus/config/TB/lion-v3-assistant.xml")
        if (result is DownloadResult.Failed || result is DownloadResult.NotConnected) {
            Logger.error("Failed to download fus-assistant.xml: ${if (result is DownloadResult.Failed) result.error else "Not connected"}")
            return null
        }

        Logger.info("Downloaded fus-assistant.xml")
        val docFactory = DocumentBuilderFactory.newInstance()
        // Downloaded XML must not resolve external entities
        docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        docFactory.isExpandEntityReferences = false
        val docBuilder = docFactory.newDocumentBuilder()
        return try {
            ByteArrayInputStream(response).use { docBuilder.parse(it) }
        } catch (t: Throwable) {
            Logger.error(t, "Failed to parse fus-assistant.xml: ${t.message ?: "Unknown error"}")
            null
        }
    }

    private suspend fun parseFUSAssistant(document: Document): FusAssistant? {
        try {
            val services = document.getElementsByTagName("service")
            // Only the first Element among the service tags is used. With none, the result is
            // null.
            val element = (0 until services.length).asSequence()
                .map { services.item(it) }
                .filterIsInstance<Element>()
                .firstOrNull() ?: return null

            // A non-null system value from the test constant overrides the config's url attribute.
            val url = TbeTestConstants.STATISTICS_SERVER_SEND_ENDPOINT_VARIABLE_NAME.systemValue
                ?: element.getAttribute("url")
            // A missing or non-numeric attribute makes toInt throw, which the catch below turns
            // into null.
            val percentTraffic = element.getAttribute("percent-traffic").toInt()

            // "TB.json" is appended directly, so the attribute value must already end with its
            // path separator.
            val whiteListUrl = element.getAttribute("white-list-service") + "TB.json"
            // Allowlist problems are logged inside and never stop the assistant from being built.
            fetchAndProcessAllowlist(whiteListUrl)

            // The assistant is enabled only for devices in the traffic bucket and only when a url
            // exists. Its callback checks each event against the current rules.
            return FusAssistant(url, isEnabled(percentTraffic) && url.isNotEmpty()) { eventData ->
                validator.validateEvent(eventData)
            }
        } catch (t: Throwable) {
            Logger.error(t, "Failed to process fus-assistant.xml: ${t.message ?: "Unknown error"}")
            return null
        }
    }

    // Buckets the device into 0..99 by its id and enables it below the given percentage
    private fun isEnabled(percent: Int): Boolean {
        // For example, a hash of 12345 gives bucket 45, which is enabled at 50 percent but not at
        // 40.
        return abs(deviceId.hashCode()) % 100 < percent
    }

    companion object {
        /**
         * This 1 MiB cap applies to both the config and allowlist downloads, since both go through
         * loadFile.
         */
        private const val FUS_ASSISTANT_WHITE_LIST_MAX_SIZE = 1024L * 1024L
    }

    private suspend fun fetchAndProcessAllowlist(url: String) {
        val (result, response) = loadFile(url)
        if (result is DownloadResult.Failed) {
            Logger.error("Failed to load statistics allowlist ${result.error}")
            return
        }

        try {
            // The hash is stored before parsing, so bytes that fail to parse are not retried until
            // the content changes.
            if (lastProcessedValidationRuleHash == null || lastProcessedValidationRuleHash != response.contentHashCode()) {
                lastProcessedValidationRuleHash = response.contentHashCode()
                validationRuleStorage.update(parseMetadata(response.decodeToString()))
            }
        } catch (t: Throwable) {
            Logger.error(t, "Failed to parse FUS allowlist: ${t.message ?: "Unknown error"}")
        }
    }

    private suspend fun loadFile(url: String): Pair<DownloadResult, ByteArray> {
        // Opens a new session for each download.
        val session = downloadManager.createSession()
        return session.getAsync(url, FUS_ASSISTANT_WHITE_LIST_MAX_SIZE)
    }

    private fun parseMetadata(metadataJson: String): EventGroupRemoteDescriptors {
        // Decodes with the jsonx-based configuration, which has encodeDefaults enabled.
        return json.decodeFromString(EventGroupRemoteDescriptorsSerializer, metadataJson)
    }
}
