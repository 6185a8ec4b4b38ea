package com.jetbrains.toolbox.tbe.test.access.api

import kotlinx.serialization.Serializable

// Sealed base of the serializable command hierarchy; its serializer dispatches over the nested command classes.
@Serializable
sealed class TbeAccessCommand
