package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.platform.OS
import java.net.URLEncoder

/**
 * A link that opens a new issue for the Toolbox App in the issue tracker, its description filled
 * with the app's build and the OS; [providerName] (a remote-development provider) goes first in the
 * summary.
 */
fun generateReportIssueUrl(providerName: String? = null): String {
    fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8).replace("+", "%20")
    val description = "Toolbox App ${Build.buildNumber.value}, ${OS.type} ${System.getProperty("os.version").orEmpty()}"
    val summary = providerName?.let { "&summary=${enc("[$it] ")}" }.orEmpty()
    return "https://youtrack.jetbrains.com/newIssue?project=TBX$summary&description=${enc(description)}"
}
