package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.tools.model.ToolInstance

/**
 * Provides the address and authorization token of the Backend process of an IntelliJ product.
 */
public interface IntelliJLocalAddressInfoProvider {
    /**
     * Both lookups return null when that source gives no address information.
     */
    public suspend fun fromDefaultVmoptions(toolInstance: ToolInstance): IntelliJLocalAddressInfo?

    public suspend fun fromIdeConnection(ideConnection: IdeConnection): IntelliJLocalAddressInfo?
}
