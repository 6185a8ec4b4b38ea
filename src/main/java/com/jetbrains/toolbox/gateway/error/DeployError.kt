/*
 * Models the ways deploying the Toolbox Agent to a remote host can fail, as a sealed family of
 * EnvironmentError subclasses. Every subclass supplies a plain English message and a
 * LocalizableString built with trl. Where the text depends on a constructor argument, the
 * localized form uses a {{name}} placeholder paired with the value rather than the
 * already-interpolated message. Some subclasses also build a description of DescriptionTree nodes
 * made of text, bullet points and optional actions. Those actions wrap suspend callbacks from the
 * caller and run them blocking on the IO dispatcher when triggered.
 */
package com.jetbrains.toolbox.gateway.error

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.DescriptionTree
import com.jetbrains.toolbox.generateReportIssueUrl
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * Being sealed, with every subclass nested here, a `when` over DeployError can be exhaustive
 * without an else branch.
 */
sealed class DeployError() : EnvironmentError() {
    class UploadError : DeployError() {
        override val message: String
            get() = "Can't upload Toolbox Agent"

        override val localized: LocalizableString = trl(message)
    }

    /**
     * Only this subclass sets detailed: callers may pass their own text, otherwise the generic
     * download text is used, while every other subclass keeps the inherited null.
     */
    class DownloadError(override val detailed: LocalizableString = trl("Can't download Toolbox Agent")) :
        DeployError() {
        override val message: String
            get() = "Failed to download Toolbox Agent on the remote host"

        override val localized: LocalizableString = trl(message)
    }

    class NoDiskSpace : DeployError() {
        override val message: String
            get() = "Not enough free disk space to download Toolbox Agent"

        override val localized: LocalizableString = trl(message)
    }

    /**
     * Overriding Throwable.cause keeps an underlying failure chained when one is given. message
     * and localized are stored at construction because they depend on target.
     */
    class LaunchError(target: String, override val cause: Throwable? = null) : DeployError() {
        override val message: String = "Can't launch $target"

        override val localized: LocalizableString = trl("Can't launch {{target}}", "target" to target)
    }

    class SelfCheckError : DeployError() {
        override val message: String
            get() = "Toolbox Agent failed self-check after downloading"

        override val localized: LocalizableString = trl(message)
    }

    class JavaIsMissingError(javaVersion: String) : DeployError() {
        override val message: String =
            "Java is missing, expected java $javaVersion to be found on host machine"

        override val localized: LocalizableString = trl(
            "Java is missing, expected java {{javaVersion}} to be found on host machine",
            "javaVersion" to javaVersion
        )
    }

    class UnsupportedOSError : DeployError() {
        override val message: String
            get() = "Unsupported OS"

        override val localized: LocalizableString = trl(message)

    }

    class TarMissing : DeployError() {
        override val message: String
            get() = "'tar' command is missing"

        override val localized: LocalizableString = trl(message)
    }

    class UntarError : DeployError() {
        override val message: String
            get() = "Failed to extract distribution archive"

        override val localized: LocalizableString = trl(message)
    }

    /**
     * The internal constructor limits creation to this module. inWholeSeconds truncates, so a
     * 90.5-second timeout reads "Deploy process didn't finish in 90 seconds" in both message and
     * localized text.
     */
    class DeployTimeout internal constructor(timeout: Duration) : DeployError() {
        override val message: String = "Deploy process didn't finish in ${timeout.inWholeSeconds} seconds"

        override val localized: LocalizableString = trl(
            "Deploy process didn't finish in {{seconds}} seconds",
            "seconds" to timeout.inWholeSeconds.toString(),
        )
    }

    class ToolboxAppRunning(killToolboxAction: (suspend () -> Boolean)?) : DeployError() {
        override val message: String
            get() = "Toolbox App is running on remote environment"

        override val localized: LocalizableString = trl(message)

        /**
         * Always starts with the explanatory text. The kill action is appended only when a
         * callback was passed, because listOfNotNull drops the null from the safe call. When
         * triggered, runBlocking bridges the suspend callback into the plain action lambda: it
         * blocks the calling thread until the kill attempt finishes, while the work itself runs on
         * Dispatchers.IO.
         */
        override val description: List<DescriptionTree> = listOf(
            (DescriptionTree.Text(
                trl("In current version, the Toolbox Agent can't be run alongside the Toolbox App. In order to start using the environment as a remote one, the user should quit the Toolbox App")
            ))
        ) + listOfNotNull(
            killToolboxAction?.let { killToolboxAction ->
                DescriptionTree.Action(
                    title = trl("Kill Toolbox App"),
                    action = {
                        runBlocking(Dispatchers.IO) { killToolboxAction() }
                    },
                )
            },
        )
    }

    /**
     * Unlike ToolboxAppRunning, this case puts two text nodes before the optional kill action, and
     * the action is titled for any Toolbox process rather than only the App.
     */
    class MalformedCliResponse(killToolboxAction: (suspend () -> Boolean)?) : DeployError() {
        override val message: String
            get() = "The running instance of Toolbox sends malformed response"

        override val localized: LocalizableString = trl(message)

        override val description: List<DescriptionTree> = listOf<DescriptionTree>(
            DescriptionTree.Text(
                trl("There's a running instance of Toolbox App or Toolbox Agent on remote environment. However, it's either not compatible with the current version or corrupted.")
            ),
            DescriptionTree.Text(
                trl("The problem can be resolved by killing the Toolbox application on remote side.")
            ),
        ) + listOfNotNull(
            killToolboxAction?.let { killToolboxAction ->
                DescriptionTree.Action(
                    title = trl("Kill Toolbox process"),
                    action = {
                        runBlocking(Dispatchers.IO) { killToolboxAction() }
                    },
                )
            })
    }

    class PowershellCoreNotSupported : DeployError() {
        override val message: String
            get() = "Unsupported login shell"

        override val localized: LocalizableString = trl(message)

        override val description: List<DescriptionTree> = listOf(
            DescriptionTree.Text(trl("The default SSH login shell on remote machine is Powershell Core. Unfortunately, this shell is currently not supported. Currently supported Windows shells are:")),
            DescriptionTree.Bulletpoints(listOf(notr("cmd"), notr("PowerShell Desktop"))),
        )
    }

    /**
     * With a reason, message and localized both embed it. With null, both fall back to a generic
     * text, and the description offers troubleshooting steps instead.
     */
    class SshDeployFailed(reason: String? = null) : DeployError() {

        override val message: String = if (reason != null) {
            "Failed to deploy Toolbox Agent to remote machine: $reason"
        } else {
            "Failed to deploy Toolbox Agent to remote machine due to unknown error"
        }

        override val localized: LocalizableString = if (reason != null) {
            trl(
                "Failed to deploy Toolbox Agent to remote machine: {{reason}}",
                "reason" to reason,
            )
        } else {
            trl("Failed to deploy Toolbox Agent to remote machine due to unknown error")
        }

        /**
         * Yields an empty list rather than null when a reason is known, so this subclass always
         * replaces the inherited null description. The last bullet puts the link from
         * generateReportIssueUrl into a [url]…|YouTrack[/url] pattern.
         */
        override val description: List<DescriptionTree> =
            if (reason == null) listOf(
                DescriptionTree.Text(trl("Toolbox App was unable to detect the reason for the failure. Try the following steps:")),
                DescriptionTree.Bulletpoints(
                    listOf(
                        trl("Ensure that the remote machine meets all minimum requirements"),
                        trl("Check if the connection can be established via the command line using the SSH command"),
                        trl(
                            "If the problem persists, please report the issue in [url]{{youTrackUrl}}|YouTrack[/url]",
                            "youTrackUrl" to generateReportIssueUrl(),
                        ),
                    ),
                ),
            ) else emptyList()
    }
}
