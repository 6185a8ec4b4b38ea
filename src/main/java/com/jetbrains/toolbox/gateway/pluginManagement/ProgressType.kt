package com.jetbrains.toolbox.gateway.pluginManagement

/**
 * Different types of installation progress.
 */
enum class ProgressType {
  INSTALL,
  UPDATE
}
