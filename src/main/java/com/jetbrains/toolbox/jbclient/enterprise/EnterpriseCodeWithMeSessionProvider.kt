/*
 * Fetches Code With Me session prejoin data from an IDE Services server over HTTP and turns failed
 * responses into typed lobby errors. prejoin first resolves an enterprise account for the server
 * URL through getAccountForTbe, which may show snackbars asking the user to join or log out, and
 * may wait for a login. It then gets an auth header with the download session in the coroutine
 * context and calls getSessionPrejoinResponse. dumbPrejoin skips the account flow and uses an
 * authorization value the caller supplies. A null result from prejoin means the flow stopped for a
 * user prompt or refusal, not a server failure.
 */
package com.jetbrains.toolbox.jbclient.enterprise

import com.jetbrains.codeWithMe.lobby.SessionPrejoinResponse
import com.jetbrains.codeWithMe.lobby.lobbyModelClientJsonFormat
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.LoginRequiredException
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.gateway.error.CWMLobbyError
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.network.DownloadManager
import com.jetbrains.toolbox.network.DownloadSession
import com.jetbrains.toolbox.network.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import okhttp3.Request
import org.tinylog.kotlin.Logger

class EnterpriseCodeWithMeSessionProvider(
    private val accountManager: AccountManager,
    private val downloadManager: DownloadManager,
    private val urlHandler: UrlHandler,
    private val snackbarManager: SnackbarManager,
    private val windowManager: WindowManager,
) {

    /**
     * Needs no account or prompts; HTTP errors surface as the exceptions thrown by
     * getSessionPrejoinResponse.
     */
    suspend fun dumbPrejoin(
        baseUrl: String,
        sessionId: String,
        authorization: String,
    ): SessionPrejoinResponse {
        val session = downloadManager.createSession()
        return getSessionPrejoinResponse(baseUrl, sessionId, session, authorization)
    }

    /**
     * Returns null when no matching account is available or the stored login needs renewal; in
     * both cases the caller must call again after the user has logged in.
     */
    suspend fun prejoin(baseUrl: String, sessionId: String): SessionPrejoinResponse? {
        val tbeAccount = getAccountForTbe(baseUrl)
        if (tbeAccount == null) {
            Logger.info("Didn't get active account data matching the $baseUrl, will not continue")
            return null
        }

        val session = downloadManager.createSession()
        val authorization = try {
            // getAuth runs with the download session added to the coroutine context.
            withContext(session) {
                accountManager.enterprise.getAuth(tbeAccount.id).header
            }
        } catch (e: LoginRequiredException) {
            joinTbe(baseUrl)
            return null
        }

        require(tbeAccount.tbeServerUrl.trimEnd('/') == baseUrl)

        return getSessionPrejoinResponse(baseUrl, sessionId, session, authorization)
    }

    private suspend fun getSessionPrejoinResponse(
        baseUrl: String,
        sessionId: String,
        session: DownloadSession,
        authorization: String,
    ): SessionPrejoinResponse {
        val prejoinRequest = Request.Builder()
            .get()
            .url("$baseUrl/api/cwm/$sessionId")
            .header("Authorization", authorization)
            .header("Accept", "application/json")
            .build()

        val okCall = session.httpClient.newCall(prejoinRequest)
        val response = okCall.await()
        // The body is read once, before the status check, because both the success path and the
        // error branches need it; it may be null.
        val responseBody = response.body?.string()
        if (response.isSuccessful) {
            if (responseBody == null) {
                throw IllegalArgumentException("Response was successful, but it doesn't contain a body")
            }
            try {
                // Any decode failure is logged at debug level with the raw body, then rethrown as
                // a CWMError whose message leaves the body out.
                return lobbyModelClientJsonFormat.decodeFromString(responseBody)
            } catch (e: Throwable) {
                Logger.debug(e, "Failed to deserialize response body: $responseBody")
                throw CWMLobbyError.CWMError("Failed to deserialize response body")
            }
        }

        // A 3xx response ends in an IllegalStateException from error().
        if (response.isRedirect) {
            error(
                "Can't handle redirects yet"
            )
        }

        when (response.code) {
            402 -> {
                // A body that is JSON but not an object leaves every field null. The limit is kept
                // only when it parses as an integer: "5" gives 5, and "five" gives null.
                val bodyJson: JsonObject? = responseBody?.let { Json.parseToJsonElement(it) as? JsonObject }
                val maxSessionsCount =
                    bodyJson?.get("sessionsLimit")?.jsonPrimitive?.content?.toIntOrNull()

                val message = bodyJson?.get("message")?.jsonPrimitive?.content
                throw CWMLobbyError.SessionsLimitReached(message, maxSessionsCount)
            }

            400 -> {
                val bodyJson: JsonObject? = responseBody?.let { Json.parseToJsonElement(it) as? JsonObject }
                // A 400 response without a message field uses a fixed placeholder text.
                val message = bodyJson?.get("message")?.jsonPrimitive?.content
                    ?: "<Bad request>"
                throw CWMLobbyError.MalformedCWMRequest(
                    message
                )
            }

            401 -> {
                // Carries the full request URL, including the session id, converted to
                // java.net.URL.
                throw CWMLobbyError.AuthenticationRequired(prejoinRequest.url.toUrl())
            }

            404 -> {
                throw CWMLobbyError.SessionNotFound(sessionId)
            }

            // Both status codes are mapped to the same error, built from three optional fields.
            403, 451 -> {
                val bodyJson: JsonObject? = responseBody?.let { Json.parseToJsonElement(it) as? JsonObject }
                val message = bodyJson?.get("message")?.jsonPrimitive?.content
                val reason = bodyJson?.get("forbiddenReasonText")?.jsonPrimitive?.content
                val learnMoreLink = bodyJson?.get("learnMoreLink")?.jsonPrimitive?.content
                throw CWMLobbyError.CodeWithMeUnavailable(
                    message,
                    reason,
                    learnMoreLink
                )
            }

            500 -> {
                throw CWMLobbyError.CWMInternalServerError(responseBody ?: "<Unknown error>")
            }

            else -> {
                // Any other status, such as 429 or 502, is reported with its code and the raw body
                // text.
                throw CWMLobbyError.CWMError("Non-successful response: ${response.code} ${responseBody ?: ""}")
            }
        }
    }

    /**
     * Has three outcomes. With no active account, it prompts the user and waits for a login. With
     * an account for another server, it returns null, even after the user agrees to log out. With
     * a matching account, it returns that account.
     */
    private suspend fun getAccountForTbe(baseUrl: String): ToolboxEnterpriseAccount? {
        var tbeAccount = accountManager.enterprise.activeAccount.value

        if (tbeAccount == null) {
            Logger.info("Joining to the TBE instance $baseUrl")
            tbeAccount = joinTbeAsync(baseUrl)
        } else if (tbeAccount.tbeServerUrl.trimEnd('/') != baseUrl) {
            // Logged in to a different organization: the user has to log out before joining this one
            val logoutPrompt =
                SnackbarInfo(
                    header = snackbarManager.i18n.tr("Log out from the IDE Services organization"),
                    body = snackbarManager.i18n.tr("You need to log out of the current IDE Services organization before joining a new one"),
                    actionLabel = snackbarManager.i18n.tr("Confirm"),
                    dismissLabel = snackbarManager.i18n.tr("Cancel"),
                    id = "tbe logout"
                )

            val result = snackbarManager.showSnackbar(logoutPrompt)
            if (result != SnackbarResult.PrimaryAction) {
                Logger.info("User didn't agree to log out from TBE instance, will not continue")
                return null
            } else {
                // After logging out, the user is sent to join the new server, but null is still
                // returned, so the caller stops and must start again once the new login is done.
                accountManager.enterprise.logout(tbeAccount.id)
                joinTbe(baseUrl)
                return null
            }
        }

        return tbeAccount
    }

    /**
     * Returns true only when the user picks the primary action, and in that case it opens baseUrl
     * through urlHandler. Only joinTbeAsync uses the return value.
     */
    private suspend fun joinTbe(baseUrl: String): Boolean {
        val loginPrompt =
            SnackbarInfo(
                header = snackbarManager.i18n.tr("Join your organization"),
                body = snackbarManager.i18n.tr("You must join the IDE Services organization before joining the Code With Me session"),
                actionLabel = snackbarManager.i18n.tr("Confirm"),
                dismissLabel = snackbarManager.i18n.tr("Cancel"),
                id = "tbe login"
            )

        val result = snackbarManager.showSnackbar(loginPrompt)
        if (result != SnackbarResult.PrimaryAction) {
            Logger.info("User didn't agree to log in to the TBE instance")
            return false
        } else {
            urlHandler.openUrl(baseUrl)
        }

        return true
    }


    private suspend fun joinTbeAsync(baseUrl: String): ToolboxEnterpriseAccount? {

        if (!joinTbe(baseUrl)) {
            return null
        }

        // Wait until the user has logged in and an active account shows up, or give up after the timeout
        val waitDuration = 10.toDuration(DurationUnit.MINUTES)
        Logger.info("Going to wait for $waitDuration until user logs in")
        // firstNotNull suspends until activeAccount holds a non-null account. withTimeoutOrNull
        // gives null if no account appears within ten minutes. The account is not compared with
        // baseUrl here.
        return withTimeoutOrNull(waitDuration) {
            accountManager.enterprise.activeAccount.firstNotNull()
        }
    }


}
