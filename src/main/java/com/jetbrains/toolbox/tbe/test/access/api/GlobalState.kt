/*
 * Serializable closed set of global states: two fixed singletons plus a variant carrying free
 * text, each tagged by class when encoded.
 */
package com.jetbrains.toolbox.tbe.test.access.api

import kotlinx.serialization.Serializable

@Serializable
sealed class GlobalState {
    @Serializable
    data object Normal : GlobalState()

    @Serializable
    data object CandidateEnterpriseConfig : GlobalState()

    /**
     * Covers any other state, which is described only by its text.
     */
    @Serializable
    data class Other(val description: String) : GlobalState()
}
