/*
 * Marker type under which the web server singleton is registered and resolved.
 */
package com.jetbrains.toolbox.webserver

interface Webserver
