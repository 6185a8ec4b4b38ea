package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

class NotificationsWindows(
    private val uiGlobalState: UIGlobalState,
    private val windowManager: WindowManager,
) : Notifications {
    override suspend fun showInfoMessage(message: String) {
        Logger.info("Show notification '${message}' (inApp=${windowManager.isWindowFocused().value})")

        if (windowManager.isWindowFocused().value) {
            uiGlobalState.processEvent(UIEvent.InAppNotification(message))
        } else {
            // Only the system notification is shortened; the in-app event gets the full message.
            uiGlobalState.processEvent(
                UIEvent.Notification(
                    cutString(message)
                )
            )
        }
    }

    /**
     * Errors use the same path and look as info messages.
     */
    override suspend fun showErrorMessage(message: String) {
        //as for now there is no difference if it is an info or the error notification
        showInfoMessage(message)
    }

    /**
     * Cuts the message to 255 chars and adds '...' at the end
     */
    private fun cutString(s: String): String {
        val newS: String
        // Over 255 chars: 252 kept plus "..." gives exactly 255, e.g. a 300-char message becomes
        // 255 chars.
        if (s.length > 255) {
            newS = s.substring(0, 252)
            return "$newS..."
        }
        return s
    }
}
