/*
 * Enumerates graphics backends, each carrying the skikoName string used for it.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.platform.OS
import kotlinx.serialization.Serializable

@Serializable
enum class GraphicsApi(val skikoName: String) {
  Default(""), Software("SOFTWARE"), OpenGL("OPENGL"), Direct3D("DIRECT3D"), Metal("METAL");

  companion object {
    // Graphics APIs usable on the current OS
    val AVAILABLE = listOfNotNull(
      Default,
      Direct3D.takeIf { OS.isWindows },
      Metal.takeIf { OS.isMac },
      OpenGL.takeIf { OS.isWindows || OS.isLinux },
      GraphicsApi.Software
    )
  }
}
