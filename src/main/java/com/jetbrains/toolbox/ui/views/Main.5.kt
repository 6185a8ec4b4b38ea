package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalNotificationManager
import com.jetbrains.toolbox.ui.NotificationManagerImpl
import com.jetbrains.toolbox.ui.components.CwmProgressMessage
import com.jetbrains.toolbox.ui.components.DynamicErrorMessage
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
private fun ColumnScope.SelfUpdateWarningNotification(
    notificationModifier: Modifier = Modifier
) {
    val i18n = LocalI18n.current
    // The cast throws if the provided manager is any other implementation.
    val notificationManager = LocalNotificationManager.current as NotificationManagerImpl
    val notificationState = notificationManager.warning.collectAsState()

    // Holds the last non-null warning, shown as the message content.
    val notificationItem = remember { mutableStateOf(notificationState.value) }

    // Runs on each change of the warning; a null warning never clears the kept item, so the
    // content below still has something to draw while the message is hidden.
    LaunchedEffect(notificationState.value) {
        if (notificationState.value != null) {
            notificationItem.value = notificationState.value!!
        }
    }

    // Visibility follows the live warning, while the content reads the kept item.
    DynamicErrorMessage(
        notificationState.value != null,
        notificationModifier,
        null,
    ) {
        notificationItem.value?.also {
            VerticalZebra(1.unit) {
                SelfUpdateWarningNotificationZebraContent(notification = it, i18n = i18n)
            }
        }
    }
}

@Composable
private fun ColumnScope.CWMNotificationsList(
    notificationModifier: Modifier = Modifier
) {
    val notificationManager = LocalNotificationManager.current as NotificationManagerImpl
    val notificationList = notificationManager.clientProgressList.collectAsState()
    notificationList.value.forEach { (_, cwmNotification) ->
        val progressItem = cwmNotification.progressFlow.collectAsState(null)
        // The flow starts at null, so an entry shows nothing until its first progress value
        // arrives.
        if (progressItem.value == null) return@forEach
        CwmProgressMessage(progressItem.value!!, notificationModifier, cwmNotification.onCancel)
    }
}
