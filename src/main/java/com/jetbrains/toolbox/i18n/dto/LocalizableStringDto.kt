package com.jetbrains.toolbox.i18n.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("LocalizableString")
sealed interface LocalizableStringDto {
    /**
     * Indicates that the passed ID is expected to be translated
     * with a specified set of arguments.
     *
     * Example: "Command not found at $workdir"
     *
     *                   string                                         args
     *     -----------------------------------------   --------------------------------------
     * Translate("error-message-command-not-found", [Pair(argId, "workdir")])
     */
    @Serializable
    @SerialName("Translate")
    data class Translate(
        val string: String,
        val args: List<Pair<String, String>>,
    ) : LocalizableStringDto

    /**
     * Indicates that the passed ID must be translated using the provided nested args
     *
     * Example: "Command not found at $workdir"
     *
     *                                                                string                                      args
     *    -------------------------------------------------------------------------    ---------------------------------------------------------------------------
     * TranslateNested("error-message-command-not-found-at", [Pair(argId, KeepAsIs("workdir"))])
     */
    @Serializable
    @SerialName("TranslateNested")
    data class TranslateNested(
        val string: String,
        val args: List<Pair<String, LocalizableStringDto>>,
    ) : LocalizableStringDto

    /**
     * Indicates that the passed [string] does not require a translation
     */
    @Serializable
    @SerialName("KeepAsIs")
    data class KeepAsIs(
        val string: String
    ) : LocalizableStringDto
}
