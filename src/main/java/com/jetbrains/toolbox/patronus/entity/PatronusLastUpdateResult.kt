/*
 * Serializable enum with exactly two outcomes, Success and Fail.
 */
package com.jetbrains.toolbox.patronus.entity

import kotlinx.serialization.Serializable

@Serializable
enum class PatronusLastUpdateResult {
    Success, Fail
}
