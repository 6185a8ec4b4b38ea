/*
 * Function value that casts its stored receiver to LinkUpdater and updates a remote feed item.
 */
package com.jetbrains.toolbox.feed

internal class RemoteFeedItemUpdateReference(private val receiver: Any?) :
  (RemoteFeedItem) -> RemoteFeedItem {
  override fun invoke(item: RemoteFeedItem): RemoteFeedItem {
    return (receiver as LinkUpdater).updateIfNeeded(item)
  }
}
