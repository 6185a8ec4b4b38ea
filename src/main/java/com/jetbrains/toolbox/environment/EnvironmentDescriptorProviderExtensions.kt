/*
 * Shortcut checks that read the provider's current descriptor once and return its tool install,
 * update and uninstall permission flags.
 */
@file:JvmName("EnvironmentDescriptorProviderKt")

package com.jetbrains.toolbox.environment

fun EnvironmentDescriptorProvider.isToolInstallationAllowed() = descriptor.value.tools.allowInstallation

fun EnvironmentDescriptorProvider.isToolUpdateAllowed() = descriptor.value.tools.allowUpdate

fun EnvironmentDescriptorProvider.isToolUninstallationAllowed() = descriptor.value.tools.allowUninstallation
