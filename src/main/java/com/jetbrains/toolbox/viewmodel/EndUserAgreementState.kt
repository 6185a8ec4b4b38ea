/*
 * Holds the flags for agreement acceptance, validity and statistics reporting consent.
 */
package com.jetbrains.toolbox.viewmodel

data class EndUserAgreementState(
    val accepted: Boolean,
    val valid: Boolean,
    val statisticsReportingAllowed: Boolean,
)
