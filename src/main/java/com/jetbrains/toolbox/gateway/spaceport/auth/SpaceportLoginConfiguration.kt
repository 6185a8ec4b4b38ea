/*
 * Holds the host a login is configured for, as a data class.
 */
package com.jetbrains.toolbox.gateway.spaceport.auth

data class SpaceportLoginConfiguration(val host: String)
