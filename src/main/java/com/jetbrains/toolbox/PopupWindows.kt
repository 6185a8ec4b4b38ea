package com.jetbrains.toolbox

import com.jetbrains.toolbox.tools.model.ChannelId

/**
 * Small undecorated popup windows shown outside the main window.
 */
interface PopupWindows {
    /** A popup listing the projects of the tool installed as [channelId], at [point] on screen when given. */
    fun showProjectPopup(channelId: ChannelId, point: Point? = null)

    /** A plain popup for trying popups out (kitchen sink). */
    fun showDummyPopup()
}
