/*
 * Serializable description of an in-app snackbar, holding header, body, optional button labels and
 * display settings, from which combined legacy message and action strings are derived.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusEnums

import kotlinx.serialization.Serializable

@Serializable
data class SnackbarInfo(
  private val header: String,
  private val body: String,
  private val actionLabel: String? = null,
  private val dismissLabel: String? = null,
  val competing: Boolean = false,
  val notificationType: FusEnums.NotificationType? = null,
  val duration: InAppNotificationDuration = InAppNotificationDuration.Indefinite,
  val id: String,
) {
  /**
   * The !! throws at construction if Strings.join returns null for these two strings.
   */
  val legacyMessage = Strings.join(header, body)!!
  val legacyActionLabel = Strings.join(actionLabel, dismissLabel)

  override fun toString(): String {
    return "SnackbarInfo(header=$header, body=$body, actionLabel=$actionLabel, dismissLabel=$dismissLabel, competing=$competing, notificationType=$notificationType, duration=$duration, id=$id)"
  }

}
