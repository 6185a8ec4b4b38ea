/*
 * Names a marketplace server and derives its search, download and icon URLs from its base url.
 */
package com.jetbrains.toolbox.gateway

data class MarketplaceInstance(val moniker: String, val url: String) {

    companion object {
        val searchEndpoint = "/api/search/graphql"
        val downloadEndpoint = "/plugin/download"
        // The system property "toolbox.marketplace.url" points PROD at another server (a local stand-in).
        val PROD get() = MarketplaceInstance("PROD", System.getProperty("toolbox.marketplace.url")?.takeIf { it.isNotBlank() } ?: "https://plugins.jetbrains.com")
        val DEMO = MarketplaceInstance(
            "DEMO",
            "https://master.demo.marketplace.example"
        )
        val DEV = MarketplaceInstance("DEV", "https://master.dev.marketplace.example")
        /**
         * This list is built once when the companion initializes, so it holds the PROD value read
         * at that moment, even though PROD itself re-reads the property on each access.
         */
        val values = listOf(
            PROD,
            DEMO,
            DEV
        )
    }

    val searchUrl = url.trimEnd('/') + searchEndpoint

    val downloadUrl = url.trimEnd('/') + downloadEndpoint

    val iconUrl = url.trimEnd('/') + "/api/icon"

}
