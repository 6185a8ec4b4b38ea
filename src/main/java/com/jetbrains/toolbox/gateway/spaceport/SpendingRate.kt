package com.jetbrains.toolbox.gateway.spaceport

import kotlinx.serialization.Serializable

/**
 * The spending rate block of [CreditsSpent]. Nothing reads its fields, so none are declared; the
 * service's Json ignores unknown keys, and only its presence is decoded.
 */
@Serializable
class SpendingRate
