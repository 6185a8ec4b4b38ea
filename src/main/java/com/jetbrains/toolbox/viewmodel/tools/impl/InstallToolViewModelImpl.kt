/*
 * Backs the confirmation for installing a single ToolBuild and shows its download size, name,
 * version and icon. Accepting closes the FeedjetItem modal first. In the given scope it then asks
 * for license agreement and starts the install only if that returns true. Cancelling just closes
 * the modal.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.UILicenseAgreementManager
import com.jetbrains.toolbox.UIModalState
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.ToolBuild
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class InstallToolViewModelImpl(
    private val toolBuild: ToolBuild,
    private val uiGlobalState: UIGlobalState,
    private val toolManager: ToolManager,
    private val uiLicenseAgreementManager: UILicenseAgreementManager,
    private val scope: CoroutineScope,
) {

    /**
     * This is read once at construction, while name, version and icon are getters that read
     * toolBuild on every access.
     */
    val downloadSize: Long = toolBuild.build.downloadSize

    val toolName: String get() = toolBuild.tool.name

    val toolVersion: String get() = toolBuild.version.name

    val icon: ImageId? get() = toolBuild.version.icon

    fun install() {
        Logger.info("Accepted installation of $toolBuild")
        resetGlobalState()
        // The license agreement is asked for once the modal is closed; installation starts only
        // if it is accepted.
        scope.launch {
            if (!uiLicenseAgreementManager.acceptLicenseAgreement(toolName, toolBuild.tool.licenseAgreement)) return@launch
            // Toolbox's own application type is not installed as a new tool. It is routed to
            // updateTo on the fixed Toolbox channel.
            if (toolBuild.tool.applicationType == WellKnownApplications.toolbox) {
                toolManager.updateTo(
                    channelId = WellKnownChannelId.Toolbox,
                    build = toolBuild
                )
            } else {
                toolManager.install(toolBuild)
            }
        }
    }

    fun cancel() = resetGlobalState()

    /**
     * Only a FeedjetItem modal is replaced with Normal. Any other state is returned unchanged, so
     * calling this while a different modal is showing leaves that modal open.
     */
    fun resetGlobalState() {
        uiGlobalState.updateState {
            when (it) {
                is UIModalState.FeedjetItem -> UIModalState.Normal
                else -> it
            }
        }
    }
}
