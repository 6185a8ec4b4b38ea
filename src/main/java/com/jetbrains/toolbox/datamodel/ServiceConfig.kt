package com.jetbrains.toolbox.datamodel

/**
 * What a [ServiceGenerator] needs to connect to its service; each generator takes its own kind.
 */
interface ServiceConfig
