/*
 * Registry that maps string ids to launch providers, each with a name, an optional icon and a
 * suspending lookup of an optional URI.
 */
package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.platform.image.ImageResource

import java.net.URI

interface CustomLaunchService {

  interface Provider {
    val name: String
    val icon: ImageResource?

    suspend fun getUri() : URI?
  }

  fun getProvider(id: String) : Provider?

  fun addProvider(id: String, provider: Provider)

  fun removeProvider(id: String)

}
