/*
 * Enumerates four tool feed sources; it is not marked serializable.
 */
package com.jetbrains.toolbox.settings

enum class ToolFeedSource {
  PRODUCTION, STAGING, FILE, URL
}
