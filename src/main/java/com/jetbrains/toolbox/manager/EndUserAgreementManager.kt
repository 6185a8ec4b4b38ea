/*
 * Holds the agreement text, a mutable accepted flag and a last-accepted string.
 */
package com.jetbrains.toolbox.manager

interface EndUserAgreementManager {

    val euaText: String
    var accepted: Boolean
    var lastAccepted: String
}
