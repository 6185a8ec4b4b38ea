/*
 * Defines an IllegalStateException subclass that takes only a message and is annotated TestOnly.
 */
package com.jetbrains.toolbox.gateway.spaceport

import org.jetbrains.annotations.TestOnly

@TestOnly
class TestOnlyIrrecoverableException(message: String) : IllegalStateException(message)
