@file:JvmName("SignatureManagerKt")

package com.jetbrains.toolbox.feed

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * File-level logger, using the SignatureManager category.
 */
internal val logger: Logger = LoggerFactory.getLogger(SignatureManager::class.java)
