package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolInstance

/**
 * There is one ToolInstance per ChannelId. Passing an empty collection to retain deletes every
 * channel file, and remove does nothing for an absent id.
 */
interface ChannelFileHelper {

    /**
     * Read all channel files.
     */
    suspend fun readAll(): Map<ChannelId, ToolInstance>

    /**
     * Update or insert data to channel files.
     *
     * File is updated if it already exists or created if it does not exist.
     *
     * @param id The identifier of the channel file.
     * @param instance The data which should be written into channel file.
     */
    suspend fun write(id: ChannelId, instance: ToolInstance)

    /**
     * Keep only specified channel files and delete all other channel files.
     */
    suspend fun retain(channelIds: Collection<ChannelId>)

    /**
     * Remove channel file if exists.
     *
     * @param id Channel file identifier.
     */
    suspend fun remove(id: ChannelId)
}
