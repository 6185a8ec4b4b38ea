/*
 * Builds the address for filing a new issue. A known product code adds a project query parameter,
 * and any other code leaves the base address unchanged.
 */
package com.jetbrains.toolbox.ui.freezedetect

object YouTrackIssueLinkProvider {
    private val newIssueURL: String = "https://youtrack.jetbrains.com/newissue"
    private val product2projectMapping: Map<String, String> =
        mapOf<String, String>(
            "II" to "IDEA",
            "RM" to "RUBY",
            "PC" to "PY",
            "DS" to "DS",
            "WS" to "WEB",
            "PS" to "WI",
            "AC" to "OC",
            "QA" to "AQUA",
            "RR" to "RUST",
            "DB" to "DBE",
            "CL" to "CPP",
            "RD" to "RIDER",
            "GO" to "GO",
            "DL" to "DL")

    internal fun getNewIssueURL(code: String?): String {
        val link: StringBuilder = StringBuilder()
        link.append(newIssueURL)
        // A null or unmapped code returns the bare base address. For example, "RD" appends
        // ?project=RIDER, while "XX" falls through with nothing appended.
        if (code != null) {
            product2projectMapping.get(code)?.let { project ->
                link.append("?project=$project")
            }
        }
        return link.toString()
    }
}
