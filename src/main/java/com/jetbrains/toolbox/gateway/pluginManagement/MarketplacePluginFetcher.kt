/*
 * Talks to a plugin marketplace over GraphQL to list plugins of the "toolbox" family, look up
 * updates for given plugin ids, fetch themed icons and download signed plugin archives. Every
 * query goes through executeGraphQlQuery, which posts the query text and decodes a
 * GraphQLResponse. fetchPlugins and fetchUpdates then decode one field of its data and drop
 * entries that share an xmlId; fetchUpdates also drops updates with incompatible ranges. Both
 * queries bound compatibility with two Long values that the companion packs from version numbers
 * when the class loads. Plugin archives are held in memory, checked against an embedded CA
 * certificate, and only then written to the download directory.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.Progress
import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.gateway.MarketplaceInstance
import com.jetbrains.toolbox.gateway.MarketplacePluginUpdate
import com.jetbrains.toolbox.gateway.PluginId
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.network.BasicDownloadManager
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.DownloadSession
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.project.IconSet
import com.jetbrains.toolbox.tools.image.ImageManager

import java.io.ByteArrayInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

import kotlin.io.use

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromStream

import okio.FileSystem
import okio.Path
import okio.buffer

import org.jetbrains.zip.signer.datasource.ByteBufferDataSource
import org.jetbrains.zip.signer.verifier.InvalidSignatureResult
import org.jetbrains.zip.signer.verifier.MissingSignatureResult
import org.jetbrains.zip.signer.verifier.SuccessfulVerificationResult
import org.jetbrains.zip.signer.verifier.ZipVerifier
import org.tinylog.kotlin.Logger

/**
 * Holds no mutable state of its own. The only thing shared across calls is the icon cache folder
 * on disk, and each query or download opens a fresh download session.
 */
class MarketplacePluginFetcher(
    private val downloadManager: BasicDownloadManager,
    wellKnownPaths: WellKnownPaths,
    private val imageManager: ImageManager,
    private val fileSystem: FileSystem,
) {
    /**
     * ignoreUnknownKeys lets responses carry fields the DTOs do not declare without failing
     * decoding.
     */
    val json = Json { ignoreUnknownKeys = true }

    /**
     * Icon files for every plugin and theme go into this one folder, told apart by the file name
     * built in fetchIcon.
     */
    private val pluginIconsFolder = wellKnownPaths.toolboxCacheLocation.resolve("plugin-icons")
    /**
     * trimIndent removes the source indentation, so the string is a plain PEM block for the
     * certificate parser below.
     */
    private val marketplaceCA: String = """
        -----BEGIN CERTIFICATE-----
        MIIF3TCCA8WgAwIBAgIUU8ghmm9zFBU6jXl3hveUCGOwrr0wDQYJKoZIhvcNAQEL
        BQAwdTELMAkGA1UEBhMCQ1oxDjAMBgNVBAgTBU51c2xlMQ8wDQYDVQQHEwZQcmFn
        dWUxDjAMBgNVBBETBTE0MDAwMRkwFwYDVQQKExBKZXRCcmFpbnMgcy5yLm8uMRow
        GAYDVQQDExFKZXRCcmFpbnMgQ0EgMjIwMDAgFw0xOTA4MzAxNjAxNDZaGA8yMjAw
        MDUxMzE2MDIxNFowdTELMAkGA1UEBhMCQ1oxDjAMBgNVBAgTBU51c2xlMQ8wDQYD
        VQQHEwZQcmFndWUxDjAMBgNVBBETBTE0MDAwMRkwFwYDVQQKExBKZXRCcmFpbnMg
        cy5yLm8uMRowGAYDVQQDExFKZXRCcmFpbnMgQ0EgMjIwMDCCAiIwDQYJKoZIhvcN
        AQEBBQADggIPADCCAgoCggIBAKsleR/zZxeLaI1RbTq8/tu6nAHAUlXutnMLfoFG
        dyrn3IjH7tNtsmzydc03k9Q1JSbSqWsSVW8O/kr+AcwpB9zJB3ujViweN9tzROjt
        v09gH2U+R8imPMqJtyyRJPLb8BPBHK2fxn1hhSAMxWFPhSbtoo2I8KNE6TLT1uhM
        /6jBtXHZUYX4Wt2JpyHqL/5nhLtvg/8T50YIyFvZ9TLjAlOxfAv+QuplpAlEbglW
        McUIgkV6Wd7vxmCum7cvvh47E8sMHZGLxDHzdmE2dvrCiMbdf3SZ2fI0jr1ZSPhw
        DjTwnq2AnC0MbMPMWUjZ+nW9cfufpUV8utDKxohPIYlCroP1ymi8eBna1S/ECY2F
        1VX5/RY8KZ9zQoAD07bV/gOP754zNZOKn9BQ3bIfPUG2VgpvEXGCC5dl82tCQHwu
        fhH2Xn7eTUYdYDvzQoZygVlF2CqlPdo4jKibY8vDyvbeeOcuUSXFXDXuei/8ZyKk
        KklMHlCCfAEiUzNXQ3aopdTVKzOeAzSWHZvGIv+REu+4AeJafL7vrccT1bF8i3mi
        LZD9VQHmYLrUTR78aA/5SCHHEgNz48lGxTzbycRy7f1QJknTZGsunskRoTZkc4QD
        raF3o785aV1D4KsBBFTC5bOxa1MvfmZQZDWz7zWLhA4OvIGxmKlk/sjpnUlhlnsx
        CNKBAgMBAAGjYzBhMA4GA1UdDwEB/wQEAwIBBjAPBgNVHRMBAf8EBTADAQH/MB0G
        A1UdDgQWBBRuXbVTVwWwNbG6vr79jqfZ9b2qJjAfBgNVHSMEGDAWgBRuXbVTVwWw
        NbG6vr79jqfZ9b2qJjANBgkqhkiG9w0BAQsFAAOCAgEAR/vl7PRgGyYD8I0PUEAs
        hEBjmNOoXaTIthl1to9R9DrM8e/ngNdtNMslZiA1hffwbR4XRvrl6dqHkBRnHyTF
        qLuGnlbwlwR9bF4Ax51YhIyjJE5G53P37Hwwgulv2jaOesCGtr/fpAJWJ78/M/fE
        g0ZwDr/mdxB9an59aLvSnyO0KT4SyCGLYQ7JObnjAB+MoaGAa/3td+Shp/BZanf5
        vkRdwy9X7Gw2zTazaOmjY0z47ATyCImn18EXAz9sdcRaNn/GcYJj+bNz6q6wPJZ+
        2903u/KAGZMJdNdVdHOMJgwW46qbBLc1mIL8DHYX+9lsHZbJknCsQ7gjfyj0PNVZ
        BNjaiAFs91qxeguAdmr/EUHfVNehp64mDttYSekGOUUXvyDPVJFsnboHs5FPQs9j
        3MmBiF8RkyaAiM7FDJsHNadlC7eV6CGYGr+FFsKaMFS4DxwSjGS6wvsIAazs7/Sf
        v9LPoETXLokJEezPy4PHuKNlhbT9BPzdC5GB3HXsSNTmJQAXDRj/rBNwo5g/3F3i
        Rooo5smsDev43O4Nqkdp3v4aiF+JOgGSufICRhVJZrFip3ZhM2tKD5wVBhiq/gFt
        4xsgY/vJtLLg2Lg/yfYQKUnpkO5G+oaJuqw2g/zjsIEUhcOtpMuRip8wk/LbLQcX
        Yntw4xiTLPA7QQVFZ9rLa0g=
        -----END CERTIFICATE-----
        """.trimIndent()

    /**
     * Parsed once per instance during construction; a parse failure throws CertificateException
     * out of the constructor. checkPluginSignature checks every verified archive against this
     * certificate.
     */
    val x509marketplaceCA = CertificateFactory
        .getInstance("X.509")
        .generateCertificate(ByteArrayInputStream(marketplaceCA.toByteArray())) as X509Certificate

    /**
     * Posts the query as a JSON object {"query": ...} to the instance's search URL, sends
     * queryMarker as a header, and decodes the whole reply as a GraphQLResponse. Any result other
     * than Downloaded, and any decoding failure, surfaces as an IOException, so callers need to
     * handle only that one type.
     */
    suspend fun executeGraphQlQuery(marketplaceInstance: MarketplaceInstance, query: String, queryMarker: String): GraphQLResponse {
        Logger.debug { "Executing GraphQL query: ${query.replace("\n", "")}" }

        val downloadSession = downloadManager.createSession()
        val url = marketplaceInstance.searchUrl
        val body = buildJsonObject {
            put("query", JsonPrimitive(query))
        }
        val headers = mapOf(
            "Content-Type" to "application/json",
            "Accept" to "application/json",
            "QueryMarker" to queryMarker
        )
        // The session returns the result status and the body bytes together; the bytes are read
        // only when the status is Downloaded.
        val (downloadResult, queryResultByteArray) = downloadSession.post(url, body, headers)
        if (downloadResult is DownloadResult.Downloaded) {
            return try {
                Logger.debug { "GraphQL query response: ${queryResultByteArray.decodeToString()}" }
                json.decodeFromStream(GraphQLResponse.serializer(), ByteArrayInputStream(queryResultByteArray))
            } catch (e: Exception) {
                val message = "Unexpected error while decoding GraphQL query result: $downloadResult"
                Logger.error(e, message)
                throw IOException(message, e)
            }
        } else {
            val message = "Unexpected error while executing GraphQL query: $downloadResult"
            Logger.error(message)
            throw IOException(message)
        }
    }

    /**
     * Returns one page of plugins, with offset and limit passed straight into the query; for
     * example, offset 40 with limit 20 asks for the third page of 20. Query and decoding failures
     * throw IOException, while icon failures only leave plugins with IconSet.EMPTY.
     */
    suspend fun fetchPlugins(
        marketplaceInstance: MarketplaceInstance,
        coroutineScope: CoroutineScope,
        offset: Int = 0,
        limit: Int = 20
    ): MarketplacePluginsWithCount {
        // The compatibility range uses the packed Long values from the companion, so the server
        // compares versions as plain numbers.
        val query = """
          query {
            plugins(search: {
              filters: [
                {field:"family", value:"toolbox"}
              ]
              compatibility:{
                range:{
                  lte: $maximumCompatibleVersionLong
                  gte: $minimumCompatibleVersionLong
                }
              }
              max: $limit
              offset:$offset
              sortBy: RELEVANCE
            }) {
              total
              plugins {
                id
                xmlId
                name
                description
                family
                icon
                compatibility {
                    ranges {
                        gte
                        lte
                    }
                }
                lastUpdateDate
                organization {
                    url
                    name
                }
                authors {
                    name
                    link
                }
                sourceCodeUrl
              }
            }
          }
        """.trimIndent()

        val response = executeGraphQlQuery(marketplaceInstance, query, "plugins")
        val pluginsWithCountDto: MarketplacePluginsWithCountDto

        try {
            // A missing "plugins" key makes the !! throw inside this try, so it is reported as the
            // same IOException as a malformed payload.
            pluginsWithCountDto = filterByXmlId(
                json.decodeFromJsonElement(
                    MarketplacePluginsWithCountDto.serializer(),
                    response.data["plugins"]!!
                )
            )
        } catch (e: Exception) {
            Logger.error(e, "Failed to decode GraphQL response")
            throw IOException("Failed to decode GraphQL response", e)
        }

        // Icons are optional: any exception from fetchIcons is logged and becomes null, so the
        // listing is still returned.
        val iconsById = try {
            fetchIcons(marketplaceInstance, pluginsWithCountDto.plugins, coroutineScope)
        } catch (e: Exception) {
            Logger.error(e, "Failed to fetch plugin icons")
            null
        }
        // total comes from the deduplicated DTO. When duplicates were dropped, it is the page's
        // remaining count rather than the server's figure.
        return MarketplacePluginsWithCount(
            pluginsWithCountDto.total,
            pluginsWithCountDto.plugins.map { item ->
                item.toMarketplacePlugin(iconsById?.get(item.xmlId) ?: IconSet.EMPTY)
            }
        )
    }

    // Of plugins sharing an xmlId, only the one with the highest id is kept
    private fun filterByXmlId(dto: MarketplacePluginsWithCountDto): MarketplacePluginsWithCountDto {
        // Groups by xmlId and keeps only groups of two or more; when there are none, the input
        // object is returned unchanged.
        val duplicatingPlugins = dto.plugins.groupBy { it.xmlId }.filter { it.value.size > 1 }
        if (duplicatingPlugins.isEmpty()) return dto

        Logger.warn { "Found ${duplicatingPlugins.size} duplicates in Marketplace: ${duplicatingPlugins.keys}" }
        val filteredPlugins = dto.plugins.filter { plugin ->
            val duplicates = duplicatingPlugins[plugin.xmlId]
            // Entries without duplicates pass; within a group, only the element equal to the maxBy
            // id result survives. Example: xmlId A with ids 5 and 9 plus xmlId B with id 3 leaves
            // A(9) and B(3), in their original order.
            duplicates == null || duplicates.maxBy { it.id } == plugin
        }
        Logger.warn { "Result after deduplication: $filteredPlugins" }
        // The rebuilt object's total is the filtered size, 2 in the example above, not the count
        // the server sent.
        return MarketplacePluginsWithCountDto(filteredPlugins.size, filteredPlugins)
    }

    // Of updates sharing an xmlId, only the one with the highest id is kept
    private fun filterByXmlId(dto: MarketplaceUpdatesWithCountDto): MarketplaceUpdatesWithCountDto {
        // Applies the same rule as the plugin overload to update entries; fetchUpdates keeps the
        // server's total itself instead of the one set here.
        val duplicatingPlugins = dto.updates.groupBy { it.xmlId }.filter { it.value.size > 1 }
        if (duplicatingPlugins.isEmpty()) return dto

        Logger.warn { "Found ${duplicatingPlugins.size} duplicates in Marketplace: ${duplicatingPlugins.keys}" }
        val filteredPlugins = dto.updates.filter { plugin ->
            val duplicates = duplicatingPlugins[plugin.xmlId]
            duplicates == null || duplicates.maxBy { it.id } == plugin
        }
        Logger.warn { "Result after deduplication: $filteredPlugins" }
        return MarketplaceUpdatesWithCountDto(filteredPlugins.size, filteredPlugins)
    }

    /**
     * Starts a light and a dark download for each plugin and returns only plugins for which both
     * succeeded. A plugin missing either icon is absent from the map, so fetchPlugins falls back
     * to IconSet.EMPTY for it.
     */
    private suspend fun fetchIcons(
        marketplaceInstance: MarketplaceInstance,
        plugins: List<MarketplacePluginDto>,
        coroutineScope: CoroutineScope
    ): Map<PluginId, IconSet> {
        // With no plugins, no scope or session is created.
        if (plugins.isEmpty()) return emptyMap()

        Logger.debug { "Fetching icons for plugins: [${plugins.joinToString { it.xmlId.value }}]" }
        val icons = mutableListOf<Deferred<Pair<PluginId, IconSet>?>>()
        // The SupervisorJob is a child of the caller's Job, so cancelling the caller cancels the
        // downloads, while one failed child does not cancel its siblings. Dispatchers.IO keeps
        // file and network work off the caller's dispatcher.
        val context = SupervisorJob(coroutineScope.coroutineContext[Job]) + Dispatchers.IO
        // Putting the session into the context lets every icon download started below share it.
        val fetchScope = CoroutineScope(context + downloadManager.createSession())
        for (plugin in plugins) {
            icons.add(fetchScope.async {
                // Both themes are started before either is awaited, so they run in parallel. They
                // are launched on fetchScope, as siblings of the outer async rather than its
                // children.
                val light = fetchScope.async { fetchIcon(marketplaceInstance, plugin, IconTheme.DEFAULT) }
                val dark = fetchScope.async { fetchIcon(marketplaceInstance, plugin, IconTheme.DARCULA) }
                val lightDownloadResult = light.await()
                val darkDownloadResult = dark.await()
                // fetchIcon returns null instead of throwing on failure, so a plugin with one
                // missing theme yields null and is then removed by filterNotNull.
                if (lightDownloadResult == null || darkDownloadResult == null) {
                    null
                } else {
                    plugin.xmlId to IconSet(lightDownloadResult, darkDownloadResult)
                }
            })
        }
        // The pairs are collected into a map keyed by xmlId; the earlier deduplication means each
        // key appears once.
        val result = icons.awaitAll().filterNotNull().toMap()
        // A SupervisorJob created with a parent stays active until it is completed or cancelled.
        // Without this step it would remain a live child of the caller's Job after all icons are
        // in.
        fetchScope.coroutineContext[Job]!!.apply {
            cancelAndJoin()
        }
        Logger.debug { "Fetched icons for plugins: [${result.keys}]" }
        return result
    }

    /**
     * Downloads one themed SVG into the icon cache and converts it to an ImageId. Every exception,
     * including a failed download, is caught and becomes null, so callers see only a result or
     * null.
     */
    internal suspend fun fetchIcon(
        marketplaceInstance: MarketplaceInstance,
        plugin: MarketplacePluginDto,
        iconTheme: IconTheme
    ): ImageId? {
        val pluginId = plugin.xmlId
        try {
            fileSystem.createDirectories(pluginIconsFolder)
            // The file name combines plugin id and theme name, e.g. "<id>-DARCULA.svg", so the
            // light and dark variants of one plugin never overwrite each other.
            val iconLocation = pluginIconsFolder.resolve("$pluginId-${iconTheme.name}.svg")
            Logger.trace { "Downloading icon $iconTheme for plugin $pluginId" }

            val requestUrl = marketplaceInstance.iconUrl + "?pluginId=${pluginId}&theme=${iconTheme.name}&family=toolbox"
            // A missing file gives null metadata, and a metadata error is caught; both map to -1,
            // the size passed when nothing is cached.
            val iconCachedSize = try {
                fileSystem.metadataOrNull(iconLocation)?.size
            } catch (t: Throwable) {
                -1L
            } ?: -1L
            val result = downloadManager.fileDownloader.getFile(
                requestUrl,
                iconLocation,
                iconCachedSize,
                ActionProgress(0, notr(""), Progress.ProgressType.HIDDEN)
            )
            // NotModified also counts as success; in that case the file already at iconLocation is
            // what gets converted.
            if (result !is DownloadResult.Downloaded && result !is DownloadResult.NotModified) {
                throw IllegalArgumentException("Failed to download icon $iconTheme for plugin $pluginId: $result")
            }
            Logger.trace { "Downloaded icon $iconTheme for plugin $pluginId. is modified: ${result is DownloadResult.Downloaded}" }
            return imageManager.convert(iconLocation, false)
        } catch (e: Exception) {
            // Only the message is logged at info level; the stack trace goes to trace level.
            Logger.info(
                "Failed to download icon $iconTheme for plugin $pluginId: " +
                        "${e.message}. For more info set log level to trace"
            )
            Logger.trace(e) { "Failed to download icon $iconTheme for plugin $pluginId" }
            return null
        }
    }

    /**
     * Asks for updates of the given plugin xmlIds, then drops duplicates per xmlId and any update
     * whose compatibility range falls outside the supported one. Query or decoding failures throw
     * IOException.
     */
    suspend fun fetchUpdates(
        marketplaceInstance: MarketplaceInstance,
        marketplacePluginsXmlId: List<PluginId>
    ): MarketplaceUpdatesWithCountDto {
        // With no ids, no request is made at all.
        if (marketplacePluginsXmlId.isEmpty()) return MarketplaceUpdatesWithCountDto(0, emptyList())

        // Ids are deduplicated before going into the filter. At least 20 results are requested,
        // and no fewer than the number of distinct ids passed.
        val distinctIds = marketplacePluginsXmlId.toSet()
        val idsString = distinctIds.joinToString(",") { "\"${it}\"" }
        val maxResults = maxOf(20, distinctIds.size)
        val query = """
      query {
        updates(search: {
          filters: [
            {field:"family", value:"toolbox"}
            {field:"xmlId", value:[${idsString}]}
          ]
          compatibility:{
            range:{
              lte: $maximumCompatibleVersionLong
              gte: $minimumCompatibleVersionLong
            }
          }
          collapseField: PLUGIN_ID
          max: $maxResults
        }) {
          total
          updates {
            id
            xmlId
            pluginId
            version
            compatibility {
              gte
              lte
            }
            fields
            channel
            products
            family
            cdate
            size
          }
        }
      }
    """.trimIndent()

        val queryResult = executeGraphQlQuery(marketplaceInstance, query, "updates")
        // As in fetchPlugins, a missing "updates" key and a malformed payload both become
        // IOException.
        val decodedObject = try {
            json.decodeFromJsonElement(
                MarketplaceUpdatesWithCountDto.serializer(),
                queryResult.data["updates"]!!
            )
        } catch (e: Exception) {
            Logger.error(e, "Failed to decode GraphQL response")
            throw IOException("Failed to decode GraphQL response", e)
        }
        // Deduplication runs before the compatibility check. If the highest-id update for an xmlId
        // is incompatible, that xmlId gets no update at all rather than an older one.
        val filteredUpdates = filterByXmlId(decodedObject).updates.filter { isUpdateCompatible(it) }
        // total is the server's count before filtering, so it can exceed the size of the returned
        // list.
        return MarketplaceUpdatesWithCountDto(decodedObject.total, filteredUpdates)
    }

    /**
     * Rejects an update only when a bound it declares lies outside the supported range; missing
     * compatibility data or a missing bound is logged and accepted.
     */
    private fun isUpdateCompatible(update: MarketplacePluginUpdateDto): Boolean {
        val compatibility = update.compatibility
        val updateInfo = "${update.xmlId}:${update.version}"
        // Null compatibility skips both checks and falls through to true.
        if (compatibility == null) {
            Logger.warn { "Compatibility is null for plugin ${update.xmlId}" }
        } else {
            val gte = compatibility.gte
            if (gte == null) {
                Logger.warn { "Plugin $updateInfo has no gte version" }
            } else if (gte < minimumCompatibleVersionLong) {
                Logger.warn { "Plugin $updateInfo has gte version $gte which is less than minimum compatible version $minimumCompatibleVersionLong" }
                return false
            }
            // The upper bound is checked the same way: an lte above the packed maximum rejects the
            // update.
            val lte = compatibility.lte
            if (lte == null) {
                Logger.warn { "Plugin $updateInfo has no lte version" }
            } else if (lte > maximumCompatibleVersionLong) {
                Logger.warn { "Plugin $updateInfo has lte version $lte which is greater than maximum compatible version $maximumCompatibleVersionLong" }
                return false
            }
        }
        return true
    }

    /**
     * Downloads one plugin archive into memory, verifies its signature, then writes it to the
     * download directory and returns that path. The bytes reach the file only after they have
     * passed checkPluginSignature; every failure before that point throws.
     */
    suspend fun downloadPlugin(
        marketplaceInstance: MarketplaceInstance,
        marketplacePluginUpdate: MarketplacePluginUpdate,
        progressBar: ActionProgress
    ): Path {
        val pluginMoniker = "${marketplacePluginUpdate.pluginId} ${marketplacePluginUpdate.version}"
        val pluginLogMoniker = "${marketplacePluginUpdate.xmlId}:${marketplacePluginUpdate.version} (updateId: ${marketplacePluginUpdate.id})"

        Logger.info { "Going to download plugin: $pluginLogMoniker" }
        progressBar.update(trl("Downloading…"))
        val downloadUrl = marketplaceInstance.downloadUrl + "?pluginId=${marketplacePluginUpdate.pluginId}&updateId=${marketplacePluginUpdate.id}&family=toolbox"
        // The file name combines xmlId, update id and version, so different updates of one plugin
        // get separate files.
        val pluginFile = downloadManager.downloadDirectory.resolve("${marketplacePluginUpdate.xmlId}-${marketplacePluginUpdate.id}-${marketplacePluginUpdate.version}.zip")
        fileSystem.createDirectories(pluginFile.parent!!)

        // The session is placed in the context and fetched back from it there; getAsync is given
        // -1 as the size and reports progress to progressBar.
        val pluginZipBytes = withContext(downloadManager.createSession()) {
            val (result, bytes) = coroutineContext[DownloadSession]!!.getAsync(downloadUrl, -1L, progressBar)
            if (result !is DownloadResult.Downloaded) {
                Logger.error("Failed to download plugin $pluginLogMoniker: $result")
                throw MarketplaceExceptionFactory.createDownloadFailedException("Failed to download plugin $pluginMoniker")
            }
            bytes
        }
        // An empty body is treated as a failed download even though the status was Downloaded.
        if (pluginZipBytes.isEmpty()) {
            Logger.warn("Downloaded plugin $pluginLogMoniker is empty")
            throw MarketplaceExceptionFactory.createDownloadFailedException("Failed to download plugin $pluginMoniker. Plugin file is empty.")
        } else {
            Logger.info { "Downloaded plugin: $pluginLogMoniker" }
        }
        val checkedPlugin = try {
            // The verifier gets a copy of the array, so nothing it does through its ByteBuffer can
            // change the bytes written below. The catch only logs and rethrows, so the caller
            // still sees the original exception.
            checkPluginSignature(progressBar, pluginZipBytes.clone(), pluginMoniker, pluginLogMoniker)
            pluginZipBytes.also { Logger.info { "Successfully downloaded and verified $pluginLogMoniker" } }
        } catch (t: Throwable) {
            Logger.error(t, "Failed to download or verify plugin: $pluginLogMoniker")
            throw t
        }

        // A sink opened with mustCreate = true fails if the file exists, so a leftover from an
        // earlier download of the same update is deleted first.
        if (fileSystem.exists(pluginFile)) {
            Logger.warn { "Plugin $pluginLogMoniker is already downloaded to $pluginFile, deleting it first" }
            fileSystem.delete(pluginFile)
        }
        // use closes the buffered sink, which flushes the bytes to disk.
        fileSystem.sink(pluginFile, mustCreate = true).buffer().use {
            it.write(checkedPlugin)
        }

        return pluginFile
    }

    companion object {
        // Packs the version into one Long: major from bit 33, minor in bits 20..32, patch in bits 0..19
        fun convertSemverToLong(buildNumber: BuildNumber): Long {
            // Exactly three components are required; each is then range checked before packing.
            if (buildNumber.components.size != 3) {
                throw IllegalArgumentException("Build number must have 3 components")
            }
            val major = buildNumber.components[0].toLong()
            if (major > VERSION_MAJOR_PART_MAX_VALUE) {
                throw IllegalArgumentException("Major version must be less or equal to $VERSION_MAJOR_PART_MAX_VALUE")
            }
            if (major < 0) {
                throw IllegalArgumentException("Major version must be more or equal to 0")
            }

            val minor = buildNumber.components[1].toLong()
            if (minor > VERSION_MINOR_PART_MAX_VALUE) {
                throw IllegalArgumentException("Minor version must be less or equal to $VERSION_MINOR_PART_MAX_VALUE")
            }
            if (minor < 0) {
                throw IllegalArgumentException("Minor version must be more or equal to 0")
            }

            // A SNAPSHOT patch becomes 999999, which is within the 20-bit patch limit and sorts
            // above every patch number below that value. Any other non-numeric component makes
            // toLong throw NumberFormatException.
            val patch = buildNumber.components[2]
                .let { if (it == "SNAPSHOT") "999999" else it }
                .toLong()

            if (patch > VERSION_PATCH_PART_MAX_VALUE) {
                throw IllegalArgumentException("Patch version must be less or equal to $VERSION_PATCH_PART_MAX_VALUE")
            }
            if (patch < 0) {
                throw IllegalArgumentException("Patch version must be more or equal to 0")
            }

            // Example: 2.1.0 gives 2 shl 33 = 17179869184 plus 1 shl 20 = 1048576 plus 0, i.e.
            // 17180917760. Because each part fits its field, comparing packed values orders
            // versions by major, then minor, then patch.
            return (major shl (VERSION_MINOR_LENGTH + VERSION_PATCH_LENGTH)) +
                    (minor shl VERSION_PATCH_LENGTH) +
                    patch
        }

        /**
         * The two lengths set the shift amounts; the minor and patch maxima below are 2^13-1 and
         * 2^20-1.
         */
        private const val VERSION_PATCH_LENGTH = 20 // bits
        private const val VERSION_MINOR_LENGTH = 13 // bits

        /**
         * Major is bounded by this separate constant rather than by a bit width.
         */
        private const val VERSION_MAJOR_PART_MAX_VALUE = 7449
        private const val VERSION_MINOR_PART_MAX_VALUE = 8191 // VERSION_MINOR_LENGTH bits
        private const val VERSION_PATCH_PART_MAX_VALUE = 1048575 // VERSION_PATCH_LENGTH bits

        /**
         * Computed when the companion is initialized. An invalid maximumCompatibleVersion or
         * minimumCompatibleVersion would throw at that point and make the class unusable.
         */
        private val maximumCompatibleVersionLong = convertSemverToLong(maximumCompatibleVersion)
        private val minimumCompatibleVersionLong = convertSemverToLong(minimumCompatibleVersion)
    }

    /**
     * Returns normally only when the archive carries a valid signature that the verifier reports
     * as made by x509marketplaceCA. An invalid, missing or foreign signature throws a signature
     * exception from MarketplaceExceptionFactory.
     */
    fun checkPluginSignature(progressBar: ActionProgress, pluginZipBytes: ByteArray, pluginMoniker: String, pluginLogMoniker: String) {
        Logger.debug("Verifying signature of plugin $pluginLogMoniker")
        progressBar.update(trl("Verifying…"))

        // The verifier reads the archive straight from memory through a ByteBuffer that wraps the
        // array.
        val bundleDataSource = ByteBufferDataSource(ByteBuffer.wrap(pluginZipBytes))

        // The when covers the three result kinds imported here; only the success branch can fall
        // through to the final log line.
        when (val verificationResult = ZipVerifier.verify(bundleDataSource)) {
            is InvalidSignatureResult -> throw MarketplaceExceptionFactory.createSignatureException(
                "Failed to verify signature of plugin $pluginMoniker: ${verificationResult.errorMessage}"
            )

            MissingSignatureResult -> throw MarketplaceExceptionFactory.createSignatureException(
                "Failed to verify signature of plugin " +
                        "$pluginMoniker: missing signature"
            )

            is SuccessfulVerificationResult -> {
                // A valid signature alone is not enough; the archive must also be signed by the
                // embedded CA certificate.
                val isMarketplaceSignedTheBundle = verificationResult.isSignedBy(x509marketplaceCA)
                if (!isMarketplaceSignedTheBundle) {
                    Logger.error("Plugin $pluginLogMoniker is not signed by Marketplace CA")
                    throw MarketplaceExceptionFactory.createSignatureException("Plugin $pluginMoniker is not signed by Marketplace CA")
                }
            }
        }

        Logger.debug("Successfully verified plugin signature of $pluginLogMoniker")
    }
}
