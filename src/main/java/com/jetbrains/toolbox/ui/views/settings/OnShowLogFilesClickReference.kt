/*
 * Wraps a bound receiver as a zero-argument function value that forwards each call to its
 * onShowLogFilesClick.
 */
package com.jetbrains.toolbox.ui.views.settings

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound function reference to SettingsViewModel.About.onShowLogFilesClick
internal class OnShowLogFilesClickReference(receiver: Any?) : FunctionReferenceImpl(
    0,
    receiver,
    SettingsViewModel.About::class.java,
    "onShowLogFilesClick",
    "onShowLogFilesClick()V",
    0
), () -> Any? {
    /**
     * The receiver is cast on each call, so a receiver that is not a SettingsViewModel.About fails
     * here, not at construction.
     */
    override fun invoke() {
        (receiver as SettingsViewModel.About).onShowLogFilesClick()
    }
}
