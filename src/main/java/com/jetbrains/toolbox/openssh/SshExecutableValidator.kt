package com.jetbrains.toolbox.openssh

/**
 * Validator of a specified path to SSH client.
 */
interface SshExecutableValidator {

    /**
     * Returns information about the client executable specified by [executable].
     *
     * The [Result.Success.version] will be the trimmed output of `<executable> -V` captured in the STDERR stream.
     */
    fun validate(executable: String): Result

    sealed interface Result {
        /**
         * version holds the whole trimmed banner, not only a version number.
         */
        data class Success(val clientType: SshExecutableType, val version: String) : Result

        /**
         * Failure carries no reason; details appear only in the debug log.
         */
        data object Failure : Result
    }
}
