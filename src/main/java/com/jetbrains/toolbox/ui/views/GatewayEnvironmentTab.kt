/*
 * Declares four fixed values, ordered Tools through Troubleshooting.
 */
package com.jetbrains.toolbox.ui.views

enum class GatewayEnvironmentTab {
  Tools,
  Projects,
  Settings,
  Troubleshooting,
}
