/*
 * Serves project-popup requests from a connected IDE: the tool manager maps the IDE connection to
 * its channel, and the project popup for that channel then opens at the request's screen
 * coordinates on the Swing thread.
 */
package com.jetbrains.toolbox.ui.services

import com.intellij.station.comms.common.StationHttpException
import com.intellij.station.comms.common.api.ServiceMetaInfo
import com.intellij.station.comms.common.services.ProjectPopupRequest
import com.intellij.station.comms.common.services.ProjectPopupService
import com.jetbrains.toolbox.Point
import com.jetbrains.toolbox.PopupWindows
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.station.comms.services.StationRestServiceHandler

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.swing.Swing

class PopupWindowServiceHandler(
    private val popupWindows: PopupWindows,
    private val toolManager: ToolManager,
    discoveryService: DiscoveryService
) : StationRestServiceHandler<ProjectPopupRequest, Unit>(discoveryService) {

    override val metaInfo: ServiceMetaInfo<ProjectPopupRequest, Unit> = ProjectPopupService

    override suspend fun handle(request: ProjectPopupRequest, fromIde: IdeConnection) {
        // An IDE that the tool manager cannot match to a channel gets an HTTP 404 reply, and no
        // popup is shown.
        val channel = (toolManager.tryFindChannelId(fromIde)
            ?: throw StationHttpException(404, "Can't detect channel for a given IDE"))
        // Window work runs on the Swing dispatcher, and the handler suspends until the popup call
        // returns.
        withContext(Dispatchers.Swing) {
            popupWindows.showProjectPopup(channel, Point(request.positionX, request.positionY))
        }
    }
}
