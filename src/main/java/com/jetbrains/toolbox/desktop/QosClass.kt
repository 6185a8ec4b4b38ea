package com.jetbrains.toolbox.desktop

/**
 * Apple quality-of-service classes with their raw priority values.
 */
enum class QosClass(internal val priority: Int) {
  /**
   * Priorities fall from UserInteractive down to zero for Unspecified.
   */
  UserInteractive(priority = 0x21),
  UserInitiated(priority = 0x19),
  Default(priority = 0x15),
  Utility(priority = 0x11),
  Background(priority = 0x9),
  Unspecified(priority = 0x0),
}
