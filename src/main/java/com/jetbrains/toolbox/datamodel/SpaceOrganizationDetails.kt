/*
 * Serializable organization name plus a logo id that may be null.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class SpaceOrganizationDetails(val name: String, val logoId: String?)
