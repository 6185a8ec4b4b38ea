/*
 * Pairs a public and a private SSH key, each held as a string.
 */
package com.jetbrains.toolbox.gateway.spaceport

data class EncodedSshKeys(val publicKey: String, val privateKey: String)
