package com.jetbrains.toolbox

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.WelcomeScreenModel

/** Gives the welcome screen of an installed tool (its projects and actions) the model for its channel. */
interface WelcomeScreenManager {
  fun getModel(channelId: ChannelId): WelcomeScreenModel
}
