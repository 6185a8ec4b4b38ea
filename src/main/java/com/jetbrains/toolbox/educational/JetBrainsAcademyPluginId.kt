/*
 * Exposes the Marketplace plugin id com.jetbrains.edu as a shared top-level constant.
 */
@file:JvmName("PluginInfoKt")

package com.jetbrains.toolbox.educational

import com.jetbrains.toolbox.feed.PluginId

val JetBrainsAcademyPluginId: PluginId = PluginId("com.jetbrains.edu")
