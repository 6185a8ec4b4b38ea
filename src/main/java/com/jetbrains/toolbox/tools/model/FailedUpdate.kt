/*
 * Records a tool update that did not complete: the build it targeted, an optional instant before
 * which it should be postponed, and why it stopped. The record is serializable with kotlinx,
 * storing the build and postpone fields under snake_case keys and the instant as epoch seconds. A
 * reason is either a plain cancellation or one of a closed set of failure kinds. Each failure kind
 * builds its own localizable explanation from its fields, so text can be had without matching on
 * the kind.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.common.serialization.InstantAsEpochSecondsSerializer
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * shouldPostponeUntil may be null, and the custom serializer is applied only to this field.
 */
@Serializable
data class FailedUpdate(
    @SerialName("build_number")
    val buildNumber: BuildNumber,
    @SerialName("should_postpone_until")
    @Serializable(InstantAsEpochSecondsSerializer::class)
    val shouldPostponeUntil: Instant?,
    val reason: Reason
) {

    /**
     * Being sealed lets kotlinx serialization enumerate every subtype and tag each encoded reason
     * with its class's serial name. Cancelled has no explanation; only Failed kinds carry one.
     */
    @Serializable
    sealed interface Reason {

        @Serializable
        data object Cancelled : Reason

        @Serializable
        sealed interface Failed : Reason {

            /**
             * Each subtype implements this as a getter with no backing field, so the text is
             * rebuilt on every access and is never part of the serialized form.
             */
            val explanation: LocalizableString

            @Serializable
            data class NotEnoughDiskSpace(
                val required: Long,
                val available: Long
            ) : Failed {

                /**
                 * The {{name}} placeholders in the template are filled from the pairs with
                 * matching keys; both byte counts go through humanFileSize(2) first.
                 */
                override val explanation: LocalizableString
                    get() = trl(
                        "Not enough space for tool download, required {{required}}, available {{available}}",
                        "required" to required.humanFileSize(2),
                        "available" to available.humanFileSize(2)
                    )
            }

            @Serializable
            data class ServerError(
                val url: String,
                val rawError: String
            ) : Failed {

                /**
                 * Both url and rawError are inserted as given, without translation.
                 */
                override val explanation: LocalizableString
                    get() = trl(
                        "Downloading from {{url}} failed: {{reason}}",
                        "url" to url,
                        "reason" to rawError
                    )
            }

            /**
             * This object and the other parameterless kinds have fixed messages, since there is no
             * field to interpolate.
             */
            @Serializable
            data object VerificationFailed : Failed {

                override val explanation: LocalizableString
                    get() = trl("Verification failed")
            }

            @Serializable
            data object CannotSelectInstallationDirectory : Failed {

                override val explanation: LocalizableString
                    get() = trl("Cannot select installation directory")
            }

            @Serializable
            data class CannotMoveFiles(
                val directory: String
            ) : Failed {

                override val explanation: LocalizableString
                    get() = trl(
                        "Cannot move files to {{directory}}",
                        "directory" to directory
                    )
            }

            @Serializable
            data class FailedToRemoveFiles(
                val path: String
            ) : Failed {

                override val explanation: LocalizableString
                    get() = trl(
                        "Failed to remove files from {{path}}",
                        "path" to path
                    )
            }


            @Serializable
            data class FailedToLaunch(
                val appName: String
            ) : Failed {

                override val explanation: LocalizableString
                    get() = trl(
                        "Failed to launch {{appName}}",
                        "appName" to appName
                    )
            }

            @Serializable
            data class FailedToInstall(
                val appName: String
            ) : Failed {

                override val explanation: LocalizableString
                    get() = trl(
                        "Failed to install {{appName}}",
                        "appName" to appName
                    )
            }

            @Serializable
            data object FailedToExtractPackage : Failed {

                override val explanation: LocalizableString
                    get() = trl("Failed to extract package")
            }

            @Serializable
            data class FailedToCreateTempDirectory(
                val error: String?
            ) : Failed {

                /**
                 * The null check picks the template, so a null error never reaches a placeholder:
                 * null gives "Failed to create a temporary directory", while "denied" gives
                 * "Failed to create a temporary directory: denied".
                 */
                override val explanation: LocalizableString
                    get() = when (error) {
                        null -> trl("Failed to create a temporary directory")
                        else -> trl("Failed to create a temporary directory: {{error}}", "error" to error)
                    }
            }

            @Serializable
            data class Other(
                val rawError: String
            ) : Failed {

                /**
                 * Unlike every other kind, this one uses notr on the raw error rather than a trl
                 * template.
                 */
                override val explanation: LocalizableString
                    get() = notr(rawError)
            }
        }
    }
}
