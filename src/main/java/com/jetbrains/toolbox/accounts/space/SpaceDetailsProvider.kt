/*
 * Fetches the signed-in user's profile and the organization's name and logo from a Space server's
 * HTTP API, using the authorization value the caller passes in. Every request goes through the
 * session taken from the current coroutine context, caps the response at 5 * 1024 * 1024 bytes,
 * and throws IllegalStateException when the download does not succeed. Fetching the organization
 * takes two steps: first its JSON, then, only if that JSON names a logo id, the logo bytes, which
 * are turned into a base64 data URL.
 */
package com.jetbrains.toolbox.accounts.space

import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.datamodel.SpaceOrganizationDetails
import com.jetbrains.toolbox.datamodel.SpaceProfileDetails
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.getSession

import java.util.Base64

import kotlin.coroutines.coroutineContext
import kotlin.text.Charsets

import kotlinx.serialization.DeserializationStrategy

object SpaceDetailsProvider {

    suspend fun provideProfileDetails(baseUrl: String, authorization: String): SpaceProfileDetails {
        // The backslash makes Kotlin emit a literal $fields query parameter, so only username and
        // name are requested.
        val profileDetailsUrl = "$baseUrl/api/http/team-directory/profiles/me?\$fields=username,name"
        return requestDetails(profileDetailsUrl, SpaceProfileDetails.serializer(), authorization)
    }

    suspend fun provideOrganizationDetails(authorization: String, baseUrl: String): OrganizationDetails {
        val orgDetailsUrl = "$baseUrl/api/http/organization?\$fields=logoId,name"
        val orgDetails = requestDetails(orgDetailsUrl, SpaceOrganizationDetails.serializer(), authorization)
        // With no logoId the logo stays null; a failed logo fetch throws and fails the whole call.
        val orgLogo = orgDetails.logoId?.let { requestOrganizationLogo(baseUrl, it, authorization) }
        return OrganizationDetails(orgDetails.name, orgLogo)
    }

    /**
     * Shared by both JSON lookups: downloads the URL, then decodes the body with the given
     * deserializer.
     */
    private suspend fun <D> requestDetails(
        profileDetailsUrl: String,
        deserializer: DeserializationStrategy<D>,
        authorization: String
    ): D {
        val session = getSession(coroutineContext)
        val (detailsResult, data) = session.getAsync(profileDetailsUrl, 5 * 1024 * 1024, null, authorization)
        // Any unsuccessful result throws with a readable message before decoding is tried.
        if (!detailsResult.isSuccessful) {
            throw IllegalStateException("Failed to fetch user details by url: $profileDetailsUrl error: ${detailsResult.retrieveMessage()}")
        }
        // Bytes are read as UTF-8 JSON; decoding errors propagate to the caller.
        return jsonx.decodeFromString(deserializer, data.toString(Charsets.UTF_8))
    }

    private suspend fun requestOrganizationLogo(baseUrl: String, logoId: String, authorization: String): DataUrl {
        val session = getSession(coroutineContext)
        val profileIconUrl = "$baseUrl/d/$logoId"
        val (detailsResult, data) = session.getAsync(profileIconUrl, maxsize = 5 * 1024 * 1024, authorization = authorization)
        // Only a Downloaded result carries the contentType used below, so every other result
        // throws.
        if (detailsResult !is DownloadResult.Downloaded) {
            throw IllegalStateException("Failed to fetch logo by url: $profileIconUrl error: ${detailsResult.retrieveMessage()}")
        }
        // An HTML response here usually means a login page instead of the image
        if (detailsResult.contentType?.contains("text/html") == true) {
            throw IllegalStateException("Failed to fetch logo by url: $profileIconUrl, possibly is not authorized in space")
        }
        // For example, image/png bytes become data:image/png;base64, followed by their encoded
        // text.
        return DataUrl("data:${detailsResult.contentType};base64," +
            Base64.getEncoder().encode(data).toString(Charsets.UTF_8))
    }

    /**
     * Failed and NotConnected give their error text; any other result falls back to toString.
     */
    private fun DownloadResult.retrieveMessage(): String {
        return when (this) {
            is DownloadResult.Failed -> this.error
            is DownloadResult.NotConnected -> this.error
            else -> this.toString()
        }
    }
}
