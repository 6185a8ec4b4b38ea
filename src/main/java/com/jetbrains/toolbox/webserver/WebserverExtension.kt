/*
 * Hook for requests the built-in server doesn't handle; null passes the session to the next
 * extension.
 */
package com.jetbrains.toolbox.webserver

import fi.iki.elonen.NanoHTTPD

interface WebserverExtension {

  fun tryProcessSession(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response?

}
