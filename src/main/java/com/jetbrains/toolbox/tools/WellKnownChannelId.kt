/*
 * Provides the Toolbox app's fixed channel id, with a lowercase alias for Java.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelId

object WellKnownChannelId {

  val Toolbox = ChannelId("jetbrains-0000-0000-0000-toolbox-app2")
  @get:JvmName("toolboxAlias") val toolbox get() = Toolbox

}
