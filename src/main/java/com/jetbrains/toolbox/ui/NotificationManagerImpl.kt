/*
 * The main page's notifications are kept in two state flows: one optional self-update warning, and
 * a list of progress entries for connected devices. Showing a warning replaces the previous one,
 * and dismissing it clears it. showCWMProgressNotification suspends for as long as a device's
 * entry exists. It adds a localized progress flow under a fresh id, waits for the device to
 * finish, then removes the entry and stops the mapping.
 */
package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.Progress
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.manager.NotificationManager
import com.jetbrains.toolbox.manager.ProgressNotification
import com.jetbrains.toolbox.manager.SimpleNotification
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.plus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * Keeps the notifications the main page shows: the self-update warning and one progress message
 * per device connected for remote collaboration, until its progress finishes.
 */
class NotificationManagerImpl(
    private val i18n: StateFlow<I18n>,
    private val coroutineScope: CoroutineScope,
) : NotificationManager {
    /**
     * Only this class writes the value, and the public property at the next line exposes it
     * read-only.
     */
    private val _warning = MutableStateFlow<SimpleNotification?>(null)
    val warning: StateFlow<SimpleNotification?> = _warning.asStateFlow()

    /**
     * Each entry is keyed by a UUID rather than by the device name, so two devices with the same
     * name stay separate.
     */
    private val _clientProgressList = MutableStateFlow<List<Pair<UUID, CWMNotification>>>(emptyList())
    val clientProgressList: StateFlow<List<Pair<UUID, CWMNotification>>> = _clientProgressList.asStateFlow()

    /**
     * Any earlier warning is replaced. Dismissing the notification goes through
     * clearSelfUpdateFailNotification, so dismissing and clearing have the same effect.
     */
    override fun showSelfUpdateFailNotification(title: LocalizableString, url: URL) {
        _warning.value = object : SimpleNotification {
            override val text: LocalizableString = title
            override val link: URL = url
            override fun onDismiss() = clearSelfUpdateFailNotification()
        }
    }

    override fun clearSelfUpdateFailNotification() {
        _warning.value = null
    }

    /**
     * The caller is suspended until the device reports Finished or the calling coroutine is
     * cancelled. The device's flow is collected twice: once for the shown progress and once to
     * detect the end.
     */
    override suspend fun showCWMProgressNotification(
        deviceName: String,
        deviceStateFlow: Flow<ProgressNotification>,
        disconnectDevice: () -> Unit,
    ) {
        val id = UUID.randomUUID()
        // The progress is followed only while the notification is listed.
        val following = Job()
        // An InProgress state becomes a ProgressItem whose title is localized with the language
        // current when that state arrives. Until the first state arrives, the value is null.
        val progress = deviceStateFlow.map { state ->
            when (state) {
                is ProgressNotification.InProgress -> CWMNotification.ProgressItem(
                    state.title.localize(i18n.value), state.progress, state.isCancelable
                )
                // Finished maps to null, so the entry shows no progress item during the moment
                // before it is removed.
                ProgressNotification.Finished -> null
            }
        }.stateIn(coroutineScope + following, SharingStarted.Eagerly, null)
        // update applies the change atomically, so concurrent calls for different devices do not
        // drop each other's entries.
        _clientProgressList.update { it + (id to CWMNotification(deviceName, progress, disconnectDevice)) }
        try {
            // Shown until the device reports it has finished.
            deviceStateFlow.first { it is ProgressNotification.Finished }
        } finally {
            // The finally block also runs on cancellation. It removes only this call's entry,
            // matched by its id.
            _clientProgressList.update { list -> list.filterNot { it.first == id } }
            // Cancelling this Job stops the eager stateIn coroutine, which was started with this
            // Job in its context.
            following.cancel()
        }
    }

    companion object {
        /**
         * onCancel holds the disconnectDevice callback that was passed in for this device.
         */
        class CWMNotification(
            val deviceName: String,
            val progressFlow: StateFlow<ProgressItem?>,
            val onCancel: () -> Unit,
        ) {
            /**
             * ProgressItem is a data class, so an unchanged state compares equal and the StateFlow
             * does not emit it again.
             */
            data class ProgressItem(val title: String, val progress: Progress?, val isCancelable: Boolean)
        }
    }
}
