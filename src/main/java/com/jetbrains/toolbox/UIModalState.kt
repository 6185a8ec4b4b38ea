/*
 * Defines the closed set of modal states the UI can be in, from Normal to progress, error,
 * license, feed item and enterprise-join dialogs; each non-data variant overrides toString to give
 * a readable label.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.ToolBuild

sealed interface UIModalState {
    data object Normal : UIModalState
    class Progress(val message: String) : UIModalState {
        override fun toString() = "Modal Action: $message"
    }

    data class UnhandledError(val error: Throwable) : UIModalState

    class LicenseAgreement(val licenseAgreement: com.jetbrains.toolbox.feed.LicenseAgreement, val toolName: String) :
        UIModalState {
        override fun toString() = "License Agreement for $toolName"
    }

    class FeedjetItem(val toolBuild: ToolBuild) : UIModalState {
        override fun toString() =
            "Feedjet ${toolBuild.tool.applicationType} ${toolBuild.build.id}"
    }

    /**
     * The flag only changes the label here; by default the join is described without a Code With
     * Me connection.
     */
    class CandidateEnterpriseConfig(val configUrl: String, val cwmConnectionAfterJoin: Boolean = false) :
        UIModalState {
        override fun toString() = if (cwmConnectionAfterJoin) {
            "Enterprise Join And Code With Me Connection: $configUrl"
        } else {
            "Enterprise Join: $configUrl"
        }
    }
}
