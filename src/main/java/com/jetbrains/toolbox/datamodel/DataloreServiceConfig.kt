/*
 * Stateless singleton ServiceConfig with no fields, usable wherever ServiceGenerator.connect
 * expects a config.
 */
package com.jetbrains.toolbox.datamodel

object DataloreServiceConfig : ServiceConfig
