/*
 * Sealed, so every Manifest implementation must live in this module and package.
 */
package com.jetbrains.toolbox.extension.manifest.model

sealed interface Manifest
