/*
 * Declares how snackbar notifications are shown and closed, and supplies default builders that
 * turn event details into SnackbarInfo values. An implementation provides showSnackbar,
 * closeSnackbar and the i18n translator. Most builders pass their visible text through i18n.tr or
 * i18n.trn, filling {{name}} placeholders from the given pairs. A caller picks a builder and hands
 * its result to showSnackbar, which suspends and returns a nullable SnackbarResult. Every builder
 * sets an id string, and most of those ids embed the builder's arguments.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.InAppNotificationDuration
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.SnackbarResult
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.network.CertificateTrustRequest

interface SnackbarManager {

  /**
   * Suspends until the implementation produces a result; the return type is nullable, so callers
   * must handle null.
   */
  suspend fun showSnackbar(info: SnackbarInfo): SnackbarResult?

  suspend fun closeSnackbar(info: SnackbarInfo)

  /**
   * The builders below take their translated labels from this; tr gets the source text plus
   * name-to-value pairs for its {{placeholders}}.
   */
  val i18n: I18n

  /**
   * Provides the [SnackbarInfo] for a short in-app notification showing [message].
   */
  fun inAppNotification(message: String): SnackbarInfo {
    // The message is shown untranslated and reused in the id, so "Saved" gives the id "Saved
    // (in-app)".
    return SnackbarInfo(
      header = "",
      body = message,
      duration = InAppNotificationDuration.Short,
      id = "$message (in-app)",
    )
  }

  fun editProxySettings(proxyUrl: String): SnackbarInfo {
    // appName is filled with the fixed text "Toolbox App", while the proxy URL goes into both the
    // body and the id, so each proxy gets its own id.
    return SnackbarInfo(
      header = i18n.tr("Edit Proxy Settings"),
      body = i18n.tr(
        "The proxy server {{proxyAddress}} requires authentication. Enter your credentials to allow {{appName}} to connect through it.",
        "proxyAddress" to proxyUrl, "appName" to "Toolbox App"
      ),
      actionLabel = i18n.tr("Disable proxy"),
      dismissLabel = i18n.tr("Change settings…"),
      notificationType = FusEnums.NotificationType.EDIT_PROXY_SETTINGS_PROMPT,
      id = "edit proxy $proxyUrl settings"
    )
  }

  fun toolLogsNotFound(toolName: String): SnackbarInfo {
    return SnackbarInfo(
      header = i18n.tr("Log Files Not Found"),
      body = i18n.tr(
        "Failed to locate the log files for {{appName}}",
        "appName" to toolName,
      ),
      actionLabel = i18n.tr("OK"),
      duration = InAppNotificationDuration.Short,
      id = "log files for $toolName not found",
    )
  }

  fun uninstallFeedback(toolName: String): SnackbarInfo {
    // toolName fills the {{appName}} placeholder in both the header and the body.
    return SnackbarInfo(
      header = i18n.tr("{{appName}} Is Uninstalled", "appName" to toolName),
      body = i18n.tr("Tell us about your experience to help improve {{appName}}", "appName" to toolName),
      actionLabel = i18n.tr("Provide feedback…"),
      dismissLabel = i18n.tr("No, thanks"),
      notificationType = FusEnums.NotificationType.UNINSTALL_FEEDBACK_PROMPT,
      duration = InAppNotificationDuration.Long,
      id = "$toolName is uninstalling",
    )
  }

  fun untrustedCertificate(certInfo: CertificateTrustRequest): SnackbarInfo {
    // The body lists the certificate's subject, issuer, validTo and SHA-256 fingerprint; the id is
    // keyed only on the fingerprint, so two requests with the same fingerprint share one id.
    return SnackbarInfo(
      i18n.tr("""Untrusted Certificate"""),
      body = i18n.tr(
        "You are joining an organization in {{ideServicesName}}. This organization uses self-signed HTTPS certificates. Importing an unrecognized certificate can lead to security and usability issues. We recommend accepting and importing the certificate only if you fully understand the potential risks involved.\nIssued to: {{subjectName}}\nIssued by: {{issuerName}}\nValid until: {{date}}\nSHA256 Fingerprint: {{sha256Fingerprint}}",
        "ideServicesName" to "JetBrains IDE Services",
        "subjectName" to certInfo.subject,
        "issuerName" to certInfo.issuer,
        "date" to certInfo.validTo,
        "sha256Fingerprint" to certInfo.sha256fingerprint,
      ),
      actionLabel = i18n.tr("Accept"),
      dismissLabel = i18n.tr("Reject"),
      notificationType = FusEnums.NotificationType.UNTRUSTED_CERTIFICATE_PROMPT,
      id = "untrusted certificate (fingerprint ${certInfo.sha256fingerprint})"
    )
  }

  /**
   * The error text is shown untranslated and quoted in the id, so "disk full" gives "'disk full'
   * installation error".
   */
  fun installationError(error: String): SnackbarInfo =
    SnackbarInfo(i18n.tr("""Installation Error"""), error, duration = InAppNotificationDuration.Long, id = "'$error' installation error")

  /**
   * The Try again and Cancel labels are passed as the third and fourth positional constructor
   * arguments.
   */
  fun updateError(error: String): SnackbarInfo = SnackbarInfo(
    i18n.tr("""Update Error"""),
    error,
    i18n.tr("""Try again"""),
    i18n.tr("""Cancel"""),
    notificationType = FusEnums.NotificationType.PROGRESS_ERROR_PROMPT,
    duration = InAppNotificationDuration.Long,
    id = "'$error' update error"
  )

  fun failedToFetchPluginUpdates(error: String): SnackbarInfo {
    return SnackbarInfo(
      i18n.tr("""Failed to fetch plugin updates"""),
      error,
      duration = InAppNotificationDuration.Long,
      id = "'$error' plugins update error"
    )
  }

  fun statisticsWasSent(): SnackbarInfo {
    return SnackbarInfo(
      i18n.tr("""Statistics"""),
      body = i18n.tr("Statistics successfully submitted"),
      i18n.tr("""OK"""),
      id = "statistics was sent"
    )
  }

    /**
     * Both {{org}} placeholders are filled from joinedOrganization, but the id is the same for
     * every organization.
     */
    fun enterpriseOrgJoinError(joinedOrganization: String): SnackbarInfo {
    return SnackbarInfo(
      header = "",
      body = i18n.tr("{{ideServicesName}} is already configured for {{org}}. Leave {{org}} to connect to the new organization.", "ideServicesName" to "JetBrains IDE Services", "org" to joinedOrganization),
      duration = InAppNotificationDuration.Long,
      id = "enterprise org join error"
    )
  }

  /**
   * The id embeds the remaining account's email address.
   */
  fun accountsRemoved(email: String): SnackbarInfo {
    return SnackbarInfo(
      i18n.tr("""Multiple Accounts Are No Longer Supported"""),
      i18n.tr("Your current account is {{email}}. You have been logged out of all other accounts.", "email" to email),
      actionLabel = i18n.tr("""OK"""),
      dismissLabel = i18n.tr("""Learn more…"""),
      id = "removed all JBA except $email"
    )
  }

  fun test(body: String, textOnly: Boolean): SnackbarInfo {
    // The text-only variant has an empty header and no labels; the full variant uses hard-coded
    // English strings that are not translated.
    return if (textOnly) SnackbarInfo("", body, id = "test (text-only)")
    else SnackbarInfo("Snackbar Title", body, "OK", "Cancel", id = "test")
  }

  fun exceptionOccurred(firstExceptionName: String?, count: Int): SnackbarInfo {
    // The single-name wording is used only when count is exactly 1 and a name is given; for
    // example, ("IOException", 1) gives "IOException occurred", while (null, 1) or ("IOException",
    // 3) fall through to trn.
    val body = if (count == 1 && firstExceptionName != null) {
      i18n.tr("{{exceptionName}} occurred", "exceptionName" to firstExceptionName)
    } else {
      // trn receives both the singular and the plural text along with count, and count is also
      // supplied as a string for {{count}}; with count 3 the text reads "3 exceptions occurred".
      i18n.trn("Exception occurred", "{{count}} exceptions occurred", count, "count" to count.toString())
    }

    val title = i18n.tr("Internal Error")

    // The id is fixed, so every exception notification uses the same id whatever the count.
    return SnackbarInfo(
      title, body,
      actionLabel = i18n.tr("Report to JetBrains"),
      dismissLabel = i18n.tr("Clear all"),
      id = "exception occurred"
    )
  }

  fun exceptionSubmitted(count: Int): SnackbarInfo {
    val title = i18n.tr("Thank you!")
    // With count 1 this gives "Error report submitted"; with count 4 it gives "4 reports
    // submitted".
    val body = i18n.trn("Error report submitted", "{{count}} reports submitted", count, "count" to count.toString())

    return SnackbarInfo(
      title,
      body,
      actionLabel = i18n.tr("Open"),
      dismissLabel = i18n.tr("Dismiss"),
      id = "exception submitted"
    )
  }

  fun cwmClientInstallationError(
    stage: String,
    buildNumber: BuildNumber,
  ): SnackbarInfo {
    // The stage text becomes the body, but only buildNumber goes into the id, so failures at
    // different stages of the same build share one id.
    return SnackbarInfo(
      header = i18n.tr("Failed to join Code With Me session"),
      body = stage,
      notificationType = FusEnums.NotificationType.PROGRESS_ERROR_PROMPT,
      duration = InAppNotificationDuration.Long,
      id = "jbc installation $buildNumber"
    )
  }

  fun environmentNotAvailable(id: String): SnackbarInfo {
    // The missing environment id appears in the body but not in the snackbar id, which is fixed.
    return SnackbarInfo(
      header = i18n.tr("Unavailable environment"),
      body = i18n.tr("Couldn't find the selected environment with id: {{id}}. Falling back to main screen", "id" to id),
      dismissLabel = i18n.tr("Dismiss"),
      duration = InAppNotificationDuration.Short,
      id = "environment unavailable",
    )
  }

  fun environmentError(message: String): SnackbarInfo =
    SnackbarInfo(i18n.tr(""), i18n.tr("Error: {{error}}", "error" to message), id = "environment error $message", actionLabel = i18n.tr("Show more information"), dismissLabel = i18n.tr("Dismiss"))

  fun toolboxAgentBuildUnavailable(build: String): SnackbarInfo =
    SnackbarInfo(
      header = i18n.tr("Toolbox Agent distribution unavailable"),
      body = i18n.tr("Failed to get Toolbox Agent {{build}} distribution. Check logs for more information", "build" to build),
      id = "toolbox agent $build",
      dismissLabel = i18n.tr("Dismiss"),
    )
}
