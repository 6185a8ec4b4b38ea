/*
 * Holds an organization's name and optional logo; only this module can construct it.
 */
package com.jetbrains.toolbox.gateway.spaceport.auth

import com.jetbrains.toolbox.DataUrl

data class OrganizationDetails internal constructor(val name: String, val logoIconContent: DataUrl?)
