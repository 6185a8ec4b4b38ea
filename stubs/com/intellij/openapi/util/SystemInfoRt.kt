// Stand-in for com.intellij.openapi.util.SystemInfoRt (not served by any registry here).
package com.intellij.openapi.util

object SystemInfoRt {
  @JvmField
  val isLinux: Boolean = System.getProperty("os.name").lowercase().startsWith("linux")
}
