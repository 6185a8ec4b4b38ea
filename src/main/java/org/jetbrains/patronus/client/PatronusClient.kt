/*
 * Wraps a REST service's robot and TeamCity-check endpoints as suspend functions over a Ktor
 * HttpClient. Each public getter sends a GET request that prepareRequest sets up with bearer auth,
 * the full URL and JSON headers. ensureSuccess then throws on a non-success status, and only after
 * that is the body decoded into a DTO and mapped to a client model with toModel. close() shuts the
 * HttpClient only when manageKtorClient says this instance owns it.
 */
package org.jetbrains.patronus.client

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.http.userAgent

import java.util.UUID

import kotlinx.datetime.Instant
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

import org.jetbrains.patronus.api.dto.error.RequestErrorResponseDto
import org.jetbrains.patronus.api.dto.robot.RobotChangesListDto
import org.jetbrains.patronus.api.dto.robot.RobotDto
import org.jetbrains.patronus.api.dto.robot.RobotTeamCityChecksDto
import org.jetbrains.patronus.api.dto.robot.RobotsListDto
import org.jetbrains.patronus.api.dto.robot.TeamCityCheckAttemptDetailsDto
import org.jetbrains.patronus.client.error.PatronusError
import org.jetbrains.patronus.client.mappers.toException
import org.jetbrains.patronus.client.mappers.toModel
import org.jetbrains.patronus.client.model.Robot
import org.jetbrains.patronus.client.model.RobotChanges
import org.jetbrains.patronus.client.model.RobotChecks
import org.jetbrains.patronus.client.model.RobotsList
import org.jetbrains.patronus.client.model.TeamCityCheckAttemptDetails
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class PatronusClient private constructor(
    url: String,
    private val authentication: PatronusClientAuth,
    private val httpClient: HttpClient,
    private val manageKtorClient: Boolean,
) : AutoCloseable {
    private val logger: Logger = LoggerFactory.getLogger(PatronusClient::class.java)
    private val effectiveUrl = url.trimEnd('/')

    /**
     * Unknown keys are skipped, so fields the server adds to a response don't make decoding fail.
     */
    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * Builds a new HttpClient from httpClientConfig and passes true for manageKtorClient, so
     * close() will release that client.
     */
    constructor(
        url: String,
        authentication: PatronusClientAuth,
        httpClientConfig: (HttpClientConfig<*>.() -> Unit) = {},
    ) : this(
        url,
        authentication,
        HttpClient { httpClientConfig(this) },
        true,
    )

    /**
     * Each filter that is null is left out of the query entirely, so calling with no arguments
     * requests the unfiltered list.
     */
    suspend fun getRobots(
        owner: String? = null,
        repository: String? = null,
        sourceBranch: String? = null,
        targetBranch: String? = null,
        start: Instant? = null,
        end: Instant? = null,
    ): RobotsList {
        val response = httpClient.get {
            prepareRequest(this, "app/rest/v1/robots")
            // This block runs after prepareRequest has set the base URL, so the query parameters
            // are added to that URL.
            url {
                if (owner != null) parameters.append("owner", owner)
                if (repository != null) parameters.append("repository", repository)
                if (sourceBranch != null) parameters.append("sourceBranch", sourceBranch)
                if (targetBranch != null) parameters.append("targetBranch", targetBranch)
                // Instant.toString gives an ISO-8601 timestamp, e.g. 2024-01-01T00:00:00Z.
                if (start != null) parameters.append("start", start.toString())
                if (end != null) parameters.append("end", end.toString())
            }
        }
        // The status is checked before decoding, so an error body is never parsed as the success
        // DTO.
        ensureSuccess(response)
        return json.decodeFromString<RobotsListDto>(response.bodyAsText()).toModel()
    }

    suspend fun getRobot(id: UUID): Robot {
        val response = httpClient.get {
            // The UUID is put into the path in its standard hyphenated text form.
            prepareRequest(this, "app/rest/v1/robots/$id")
        }
        ensureSuccess(response)
        return json.decodeFromString<RobotDto>(response.bodyAsText()).toModel()
    }

    suspend fun getRobotChanges(robotId: UUID): RobotChanges {
        val response = httpClient.get {
            prepareRequest(this, "app/rest/v1/robots/$robotId/changes")
        }
        ensureSuccess(response)
        return json.decodeFromString<RobotChangesListDto>(response.bodyAsText()).toModel()
    }

    suspend fun getRobotChecks(robotId: UUID): RobotChecks {
        val response = httpClient.get {
            prepareRequest(this, "app/rest/v1/robots/$robotId/teamcity-checks")
        }
        ensureSuccess(response)
        return json.decodeFromString<RobotTeamCityChecksDto>(response.bodyAsText()).toModel()
    }

    suspend fun getTeamCityCheckAttemptDetails(attemptId: UUID): TeamCityCheckAttemptDetails {
        val response = httpClient.get {
            prepareRequest(this, "app/rest/v1/teamcity-checks/attempts/$attemptId")
        }
        ensureSuccess(response)
        return json.decodeFromString<TeamCityCheckAttemptDetailsDto>(response.bodyAsText()).toModel()
    }

    /**
     * A leading "/" is removed first, so "/app/rest/v1/robots" and "app/rest/v1/robots" give the
     * same URL.
     */
    private fun prepareRequest(requestBuilder: HttpRequestBuilder, path: String) {
        val preprocessedPath = path.removePrefix("/")
        when (authentication) {
            is PatronusClientAuth.SpaceToken -> {
                requestBuilder.bearerAuth(authentication.token)
                // require throws IllegalArgumentException for any path outside "app/rest", before
                // the URL is set.
                require(preprocessedPath.startsWith("app/rest"))
                requestBuilder.url("$effectiveUrl/$preprocessedPath")
            }
        }
        requestBuilder.contentType(ContentType.Application.Json)
        requestBuilder.accept(ContentType.Application.Json)
        // The version comes from PatronusClientBuildProperties, so the User-Agent tracks the
        // client build.
        requestBuilder.userAgent("Patronus Ktor Client/${PatronusClientBuildProperties.version}")
    }

    // Turns a non-success response into the server's error, or a PatronusError if the body is not an error DTO.
    private suspend fun ensureSuccess(response: HttpResponse) {
        // isSuccess covers the 2xx statuses; any other status, including a redirect left
        // unfollowed, goes on to error handling.
        if (response.status.isSuccess()) return
        // The body is read once here and reused for both the decode attempt and the fallback
        // message.
        val responseBody = response.bodyAsText()
        try {
            throw json.decodeFromString<RequestErrorResponseDto>(responseBody).toException()
        } catch (cause: SerializationException) {
            throw PatronusError(
                "Unexpected server answer status='${response.status}' body=$responseBody",
                cause,
            )
        }
    }

    override fun close() {
        // A client that this instance does not own is left open for its owner to close.
        if (manageKtorClient) {
            httpClient.close()
        }
    }
}
