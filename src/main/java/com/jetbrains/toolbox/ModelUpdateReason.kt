package com.jetbrains.toolbox

/**
 * The reason(trigger) for model update. Use next rules when using:
 * -Select the minimal value that covers your case, e.g. if your need to rebuild model only when data changes, then use
 * only [USER_REQUEST]( it's supposed to be a regular update reason)
 * -if none of the specified by name cases cover your case - use default CONFIG_CHANGED
 */
enum class ModelUpdateReason {
  /**
   * No model update, just model presentation update due to window becoming visible
   * Use this only for updates that need to occur every time when the window is shown
   * */
  WINDOW_SHOWN,

  /**
   * User interacted with UI: e.g. clicked context menu action.
   * no model presentation update, unless #WINDOW_SHOWN is used simultaneously
   *  */
  USER_REQUEST,

  /**
   * Model rebuild due to background check of a potential data change (e. g. make periodic ping of a remote server to detect an update)
   * no model presentation update, unless #WINDOW_SHOWN is used simultaneously
   * */
  SCHEDULED_UPDATE,

  /**
   * Model rebuild due to login process happened and other data have been updated
   * no model presentation update, unless #WINDOW_SHOWN is used simultaneously
   * */
  LOGGED_IN,

  /**
   * Model rebuild due to non-standard reason: SDK level is not aware of the concrete trigger
   * In other words, optional trigger to handle: e.g. data has been changed on some proprietary configuration change,
   * so that a plugin developer can initiate this event
   * no model presentation update, unless #WINDOW_SHOWN is used simultaneously
   */
  CONFIG_CHANGED;
}
