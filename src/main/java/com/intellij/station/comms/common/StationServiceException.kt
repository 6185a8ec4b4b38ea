package com.intellij.station.comms.common

/** A Station request could not be served. */
open class StationServiceException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)

/** A Station request failed with the HTTP status [code]. */
class StationHttpException(val code: Int, message: String) : StationServiceException("HTTP $code: $message")
