/*
 * Fetches the signed-in user's profile and the organization's name and logo over HTTP, using the
 * network session taken from the current coroutine context. Both public calls go through
 * requestDetails, which does one size-capped GET, throws IllegalStateException on a failed result
 * and decodes the UTF-8 body as JSON. The organization call may make a second request for the logo
 * bytes, which are returned as a base64 data URL.
 */
package com.jetbrains.toolbox.gateway.spaceport.auth

import com.jetbrains.toolbox.DataUrl
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.session
import java.util.Base64
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.serialization.DeserializationStrategy

/**
 * Each download is capped at 5 * 1024 * 1024 = 5,242,880 bytes.
 */
private const val MAX_DOWNLOAD_SIZE = 5 * 1024 * 1024L

object SpaceportDetailsProvider {
    suspend fun provideProfileDetails(
        baseUrl: String,
        authorization: String,
    ): SpaceportProfileDetails {
        // The dollar sign is escaped so the literal "$fields" query parameter is sent, limiting
        // the reply to username and name.
        val fields = "\$fields=username,name"
        return requestDetails(
            "$baseUrl/api/http/team-directory/profiles/me?$fields",
            SpaceportProfileDetails.serializer(),
            authorization,
        )
    }

    suspend fun provideOrganizationDetails(
        baseUrl: String,
        authorization: String,
    ): OrganizationDetails {
        val deserializer = SpaceportOrganizationDetails.serializer()
        val fields = "\$fields=logoId,name"
        val organizationDetails = requestDetails(
            "$baseUrl/api/http/organization?$fields",
            deserializer,
            authorization,
        )
        // The logo is only fetched when logoId is non-null; otherwise the returned details carry a
        // null logo.
        val logo = organizationDetails.logoId?.let {
            requestOrganizationLogo(baseUrl, it, authorization)
        }
        return OrganizationDetails(organizationDetails.name, logo)
    }

    private suspend fun <D> requestDetails(
        url: String,
        deserializer: DeserializationStrategy<D>,
        authorization: String,
    ): D {
        val session = currentCoroutineContext().session
        val (detailsResult, data) = session.getAsync(
            url,
            MAX_DOWNLOAD_SIZE,
            null,
            authorization,
        )
        // Any unsuccessful result throws instead of trying to decode an error body.
        if (!detailsResult.isSuccessful) {
            error("Failed to fetch user details by url: $url error: ${detailsResult.retrieveMessage()}")
        }
        return jsonx.decodeFromString(deserializer, data.toString(Charsets.UTF_8))
    }

    private suspend fun requestOrganizationLogo(
        baseUrl: String,
        logoId: String,
        authorization: String,
    ): DataUrl {
        val session = currentCoroutineContext().session
        val url = "$baseUrl/d/$logoId"
        val (detailsResult, data) = session.getAsync(
            url,
            MAX_DOWNLOAD_SIZE,
            authorization = authorization,
        )
        // Only a Downloaded result passes, which smart-casts it so contentType can be read below.
        if (detailsResult !is DownloadResult.Downloaded) {
            error("Failed to fetch logo by url: $url error: ${detailsResult.retrieveMessage()}")
        }
        // An HTML reply is rejected as not an image, and the message points to missing
        // authorization.
        if (detailsResult.contentType?.contains("text/html") == true) {
            error("Failed to fetch logo by url: $url, possibly is not authorized in CodeCanvas")
        }
        val encodedLogo = Base64.getEncoder().encode(data)
        // The bytes become a data URL, for example "data:image/png;base64,..." when the server
        // reports image/png.
        return DataUrl("data:${detailsResult.contentType};base64,${encodedLogo.toString(Charsets.UTF_8)}")
    }

    /**
     * Failed and NotConnected supply their own error text, and any other result falls back to
     * toString.
     */
    private fun DownloadResult.retrieveMessage(): String {
        when (this@retrieveMessage) {
            is DownloadResult.Failed -> return error
            is DownloadResult.NotConnected -> return error
            else -> return toString()
        }
    }
}
