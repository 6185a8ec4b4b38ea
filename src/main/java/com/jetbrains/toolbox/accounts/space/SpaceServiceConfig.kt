/*
 * Holds the Space instance address that the login handler passes to the service manager when
 * connecting.
 */
package com.jetbrains.toolbox.accounts.space

import com.jetbrains.toolbox.datamodel.ServiceConfig

data class SpaceServiceConfig(val instanceUrl: String) : ServiceConfig
