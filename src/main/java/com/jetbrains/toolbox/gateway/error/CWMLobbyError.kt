/*
 * Models Code With Me lobby failures as a closed set of error cases. Each case carries a plain
 * `message` and a `localized` text built with `trl`. Where a value is embedded, the template holds
 * a `{{name}}` placeholder, and the pair passed next to it uses the same name as its key. Because
 * the class is sealed, a `when` over `CWMLobbyError` can cover every case without an else branch.
 */
package com.jetbrains.toolbox.gateway.error

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.i18n.LocalizableStringEx
import com.jetbrains.toolbox.i18n.trl
import java.net.URL

/**
 * Represents errors related to the Code With Me lobby.
 */
sealed class CWMLobbyError : EnvironmentError() {

    /**
     * The caller's text goes only into `message`; the `localized` text stays fixed whatever the
     * request was.
     */
    data class MalformedCWMRequest(override val message: String) : CWMLobbyError() {
        override val localized: LocalizableStringEx = trl("Code With Me lobby server didn't accept the request")
    }

    /**
     * The URL appears in both texts, on its own line after a newline.
     */
    data class AuthenticationRequired(val url: URL) : CWMLobbyError() {
        override val message = "Code With Me: Not authenticated:\n$url"
        override val localized: LocalizableStringEx =
            trl("Code With Me: Not authenticated:\n{{url}}", "url" to url.toString())
    }

    data class SessionsLimitReached(val errorMessage: String?, val sessionLimit: Int?) : CWMLobbyError() {
        /**
         * A null limit drops the count from the sentence, while a limit of 5 yields "(5)".
         */
        override val message = sessionLimit?.let {
            "Code With Me: Maximum number of concurrent sessions ($it) is reached on lobby server, please try again later"
        } ?: "Code With Me: Maximum number of concurrent sessions is reached on lobby server, please try again later"

        override val localized: LocalizableStringEx = sessionLimit?.let {
            trl(
                "Code With Me: Maximum number of concurrent sessions ({{sessionLimit}}) is reached on lobby server, please try again later",
                "sessionLimit" to it.toString()
            )
        } ?: trl("Code With Me: Maximum number of concurrent sessions is reached on lobby server, please try again later")
    }

    data class CodeWithMeUnavailable(val errorMessage: String?, val reason: String?, val learnMoreLink: String?) :
        CWMLobbyError() {
        override val message = "Code With Me unavailable"
        /**
         * When `errorMessage` is non-null it fills the reason placeholder; otherwise the short
         * form is used.
         */
        override val localized: LocalizableStringEx =
            errorMessage?.let { trl("Code With Me unavailable: {{reason}}", "reason" to it) }
                ?: trl("Code With Me unavailable")
    }

    data class SessionNotFound(val sessionId: String) : CWMLobbyError() {
        override val message = "Code With Me session $sessionId not found"
        override val localized: LocalizableStringEx =
            trl("Code With Me session {{sessionId}} not found", "sessionId" to sessionId)
    }

    data class CWMInternalServerError(override val message: String) : CWMLobbyError() {
        override val localized: LocalizableStringEx = trl("Code With Me: Internal server error")
    }

    data class CWMError(override val message: String, override val cause: Throwable? = null) : CWMLobbyError() {
        /**
         * Keeps the cause and uses its message, falling back to a fixed text when the cause has
         * none.
         */
        constructor(cause: Throwable) : this(cause.message ?: "Code With Me: Unknown error", cause)

        override val localized: LocalizableString = trl("Something went wrong during Code With Me session creation")
    }
}
