/*
 * Decodes the third-party library list once, during construction, from a classpath JSON resource
 * and holds it as fixed state. The two open methods pass a library's repository URL or license URL
 * to the URL handler.
 */
package com.jetbrains.toolbox.viewmodel.dependencies

import com.jetbrains.toolbox.datamodel.ThirdPartyLibrary
import com.jetbrains.toolbox.integration.UrlHandler
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromStream

class ThirdPartyLibrariesViewModel(
    private val urlHandler: UrlHandler
) {

    val state: ThirdPartyLibrariesUiState

    init {
        // If the resource is missing the list is empty, while a malformed file makes decoding
        // throw out of the constructor.
        state = ThirdPartyLibrariesUiState(
            thirdPartyLibraries = Thread.currentThread().contextClassLoader.getResourceAsStream(
                "third-party-libraries.json"
            )?.use {
                Json.decodeFromStream(ListSerializer(ThirdPartyLibrary.serializer()), it)
            } ?: emptyList()
        )
    }

    fun openRepository(thirdPartyLibrary: ThirdPartyLibrary) {
        // Empty URLs are skipped, so the handler is never given a blank address.
        if (thirdPartyLibrary.url.isNotEmpty()) {
            urlHandler.openUrl(thirdPartyLibrary.url)
        }
    }

    fun openLicense(thirdPartyLibrary: ThirdPartyLibrary) {
        if (thirdPartyLibrary.licenseUrl.isNotEmpty()) {
            urlHandler.openUrl(thirdPartyLibrary.licenseUrl)
        }
    }
}
