/*
 * Holds a vendor's id and name for kotlinx serialization; only id is readable outside the class.
 */
package com.jetbrains.toolbox.enterprise.rest

import kotlinx.serialization.Serializable

@Serializable
data class Vendor(
    val id: String,
    private val name: String)
