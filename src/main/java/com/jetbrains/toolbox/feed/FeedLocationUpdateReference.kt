/*
 * Function value that casts its stored receiver to LinkUpdater and updates a feed location.
 */
package com.jetbrains.toolbox.feed

internal class FeedLocationUpdateReference(private val receiver: Any?) :
  (FeedLocation) -> FeedLocation {
  override fun invoke(location: FeedLocation): FeedLocation {
    return (receiver as LinkUpdater).updateIfNeeded(location)
  }
}
