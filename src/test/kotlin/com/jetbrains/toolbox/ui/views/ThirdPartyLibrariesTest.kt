/*
 * Builds the view model with a URL handler that records every link it is asked to open. The test
 * then checks the bundled list, and checks that opening a licence and then a repository sends
 * exactly those two links in that order.
 */
package com.jetbrains.toolbox.ui.views

import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.viewmodel.dependencies.ThirdPartyLibrariesViewModel
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The third-party software screen lists the bundled libraries and opens their licences. */
class ThirdPartyLibrariesTest {
    @Test
    fun listsLibrariesAndOpensLicence() {
        val opened = mutableListOf<String>()
        val model = ThirdPartyLibrariesViewModel(object : UrlHandler {
            override fun openUrl(url: String) { opened += url }
            override fun openUri(uri: URI) { opened += uri.toString() }
        })
        val libraries = model.state.thirdPartyLibraries
        assertTrue(libraries.any { it.name == "Koin" && it.license == "Apache License 2.0" })
        // Any entry that has both links will do; first throws if no entry has them.
        val font = libraries.first { it.licenseUrl.isNotEmpty() && it.url.isNotEmpty() }
        model.openLicense(font)
        model.openRepository(font)
        assertEquals(listOf(font.licenseUrl, font.url), opened)
    }
}
