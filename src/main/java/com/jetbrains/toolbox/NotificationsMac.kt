/*
 * Shows a message inside the app when its window has focus, and otherwise posts a system user
 * notification through Objective-C runtime calls. Info and error messages take the same path.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Foundation
import org.tinylog.kotlin.Logger

class NotificationsMac(
    private val uiGlobalState: UIGlobalState,
    private val windowManager: WindowManager
) : Notifications {

    private suspend fun showNotification(message: String) {
        Logger.info("Show notification '$message' (inApp=${windowManager.isWindowFocused().value})")

        if (windowManager.isWindowFocused().value) {
            uiGlobalState.processEvent(UIEvent.InAppNotification(message))
        } else {
            val doc = Foundation.invoke(Foundation.getClass("NSUserNotification"), "new")
            // The title is set only when the reported OS version is below 10.16.
            if(OS.kernelVersion < BuildNumber("10.16")) {
                Foundation.invoke(doc, "setTitle:", Foundation.nsString("JetBrains Toolbox"))
            }
            // Each '%' is doubled, so "50%" is passed on as "50%%".
            Foundation.invoke(doc, "setInformativeText:", Foundation.nsString(message.replace("%", "%%")))
            val center = Foundation.invoke(Foundation.getClass("NSUserNotificationCenter"), "defaultUserNotificationCenter")
            Foundation.invoke(center, "deliverNotification:", doc)
            // An object made with "new" is owned by the caller, so it is released once it has been
            // handed to the notification center.
            Foundation.invoke(doc, "release")
        }
    }

    override suspend fun showInfoMessage(message: String) {
        showNotification(message)
    }

    override suspend fun showErrorMessage(message: String) {
        showNotification(message)
    }
}
