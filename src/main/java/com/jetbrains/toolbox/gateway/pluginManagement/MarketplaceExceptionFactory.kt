/*
 * Turns each kind of marketplace plugin failure into its own exception subclass, but returns it
 * typed as the shared MarketplaceException so callers can throw or report any of them the same
 * way. Every method passes the detailed message and optional cause straight into the matching
 * constructor without changing them.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

internal object MarketplaceExceptionFactory {

    fun createNetworkException(detailedMessage: String, cause: Throwable? = null): MarketplaceException {
        return MarketplaceNetworkException(detailedMessage, cause)
    }

    /**
     * Cancellation is the only case with a default message, so a caller that stops a download can
     * leave out the detail.
     */
    fun createDownloadCancelledException(detailedMessage: String = "Plugin download was cancelled", cause: Throwable? = null): MarketplaceException {
        return PluginDownloadCanceledException(detailedMessage, cause)
    }

    fun createDownloadFailedException(detailedMessage: String, cause: Throwable? = null): MarketplaceException {
        return PluginDownloadFailedException(detailedMessage, cause)
    }

    fun createSignatureException(detailedMessage: String, cause: Throwable? = null): MarketplaceException {
        return PluginSignatureVerificationException(detailedMessage, cause)
    }

    fun createIncompatibilityException(detailedMessage: String, cause: Throwable? = null): MarketplaceException {
        return PluginIncompatibilityException(detailedMessage, cause)
    }

    fun createPluginNotFoundException(detailedMessage: String, cause: Throwable? = null): MarketplaceException {
        return PluginNotFoundException(detailedMessage, cause)
    }
}
