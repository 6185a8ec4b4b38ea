/*
 * Serializable states of a check attempt: running, canceled, success or failure.
 */
package com.jetbrains.toolbox.patronus.entity

import kotlinx.serialization.Serializable

@Serializable
enum class PatronusRobotCheckAttemptEntityStatus {
    RUNNING,
    CANCELED,
    SUCCESS,
    FAILURE,
}
