/*
 * Final configuration step: it logs the end of enterprise configuration for a tool, lifts the
 * tool's launch ban and passes the tool instance through unchanged.
 */
package com.jetbrains.toolbox.enterprise.configuration.steps

import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import org.tinylog.kotlin.Logger

/**
 * channelId is fixed at construction and is the channel unblocked; it is not read from the
 * instance passed to execute.
 */
class EnterpriseInitialConfigurationEndedStep(private val channelId: ChannelId, private val launchRestrictionManager: LaunchRestrictionManager) :
    EnterpriseToolConfigurationStep {

    override suspend fun execute(toolInstance: ToolInstance): ToolInstance {
        Logger.info("Enterprise initial configuration ended for ${displayNameWithVersion(toolInstance.channel, toolInstance.tool as EphemeralTool)}")
        // Uses the same CONFIGURING_BY_ENTERPRISE reason that reconfigureIfNeededBlock passes to
        // prohibitLaunch.
        launchRestrictionManager.allowLaunch(channelId, LaunchRestrictionManager.LaunchProhibitionReason.CONFIGURING_BY_ENTERPRISE)
        return toolInstance
    }
}
