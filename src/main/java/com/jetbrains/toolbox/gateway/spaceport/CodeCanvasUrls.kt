/*
 * Builds addresses under a given server for an environment's logs, troubleshooting reports and
 * environment page by plain string interpolation.
 */
package com.jetbrains.toolbox.gateway.spaceport

object CodeCanvasUrls {
  fun ideLogs(server: String, devEnvTid: String): String = "$server/rd/devEnv/$devEnvTid/logs?ideLogs=true"
  fun containerLogs(server: String, devEnvTid: String): String = "$server/rd/devEnv/$devEnvTid/logs"
  /**
   * Here the report id comes after the environment id, and the path has no devEnv segment, unlike
   * the log URLs.
   */
  fun clientTroubleshootLogs(server: String, reportId: String, devEnvTid: String): String = "$server/rd/$devEnvTid/troubleshoot/$reportId/client"
  fun hostTroubleshootLogs(server: String, reportId: String, devEnvTid: String): String = "$server/rd/$devEnvTid/troubleshoot/$reportId/host"
  fun devEnvironment(server: String, devEnvId: String): String = "$server/all-ns/rd/environment/$devEnvId"
}
