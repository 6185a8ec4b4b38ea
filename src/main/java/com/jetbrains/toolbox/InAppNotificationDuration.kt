/*
 * Enumerates three display lengths for in-app notifications.
 */
package com.jetbrains.toolbox

enum class InAppNotificationDuration {
    Short,
    Long,
    Indefinite
}
