/*
 * Contract for adding and removing one native messaging host registration.
 */
package com.jetbrains.toolbox.extension.registration

internal interface NativeMessagingHostRegistrar {
  fun register()
  fun deregister()
}
