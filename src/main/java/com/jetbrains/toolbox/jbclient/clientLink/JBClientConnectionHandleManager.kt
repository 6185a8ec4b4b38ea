package com.jetbrains.toolbox.jbclient.clientLink

/**
 * Service that implements the management for JBClient connections by exposing handles ([JBClientConnectionHandle]) via static URIs
 */
interface JBClientConnectionHandleManager {
  /**
   * Creates a "connection handle", which allows us to track the given connection and manage it's lifecycle
   */
  fun createConnectionHandle(info: JBClientCreationInfo): JBClientConnectionHandle

  /**
   * Looks up a connection by its uid
   */
  fun getConnectionHandle(uid: String?): JBClientConnectionHandle?

  /**
   * Finds a connection by it's join link fingerprint
   */
  fun findConnectionByFingerprint(fingerprint: String?): JBClientConnectionHandle?
}
