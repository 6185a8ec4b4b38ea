/*
 * Renders a list of ListItem entries as a lazy column inside a scrollable container with a
 * scrollbar, drawing headers as sticky or plain items and all other entries as list entries, and
 * adds keyboard navigation over the focusable entries. ListWithCollapsibleSections keeps one
 * FocusRequester per focusable item key and records the index of the item that holds focus, then
 * passes both to ListNavigation. ListNavigation binds the arrow, Home, End and page keys and picks
 * a target index from that focused index and the layout counts it collects from the LazyListState.
 * scrollToItem then scrolls to the target and requests focus on its requester once the scroll is
 * done.
 */
package com.jetbrains.toolbox.ui.components.list

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalInputModeManager
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.crystal.DisposableShortcutSubscription
import org.jetbrains.crystal.ensureKeyboardInputMode
import org.jetbrains.crystal.layout.VerticalScrollable
import org.jetbrains.crystal.layout.getDefaultScrollablePadding

/**
 * `ListWithCollapsibleSections` is a Composable function that renders a vertically scrollable list of items similar to a `LazyColumn`
 *
 * @param list The list of `ListItem` elements to be displayed in the list.
 * @param lazyListState The state object to control or observe the scrolling behavior and scroll position.
 * @param scrollableColumnPadding Padding to apply to the list items.
 * @param scrollbarPadding Padding to apply to the vertical scrollbar.
 * @param useStickyHeaders If `true`, section headers (header items) will remain pinned at the top while scrolling;
 * if `false`, headers scroll normally.
 */
@Composable
fun ListWithCollapsibleSections(
    list: List<ListItem>,
    lazyListState: LazyListState = rememberLazyListState(),
    scrollableColumnPadding: PaddingValues = getDefaultScrollablePadding(),
    scrollbarPadding: PaddingValues = getDefaultScrollablePadding(),
    useStickyHeaders: Boolean = false,
) {
  // Index in list of the item that holds focus or contains the focused node; -1 means none, so
  // Down behaves like Home and starts from the first focusable item.
  val lastFocusedChild = remember {
    mutableStateOf(-1)
  }
  // Requesters are keyed by item key rather than index and survive recomposition, so an item keeps
  // the same requester when entries before it are added or removed.
  val focusRequesters = remember {
    mutableMapOf<String, FocusRequester>()
  }
  VerticalScrollable(
    scrollbarAdapter = rememberScrollbarAdapter(lazyListState),
    modifier = Modifier.fillMaxSize(),
    scrollbarPadding = scrollbarPadding
  ) {
    LazyColumn(
      modifier = Modifier
        .focusGroup()
        .fillMaxSize(),
      state = lazyListState,
      contentPadding = scrollableColumnPadding
    ) {
      list.forEachIndexed { index, item ->
        val focusRequester = if (item.isFocusable) focusRequesters.getOrPut(item.key) { FocusRequester() } else null
        // hasFocus also counts focus held by a child inside the item. On loss, the index is
        // cleared only if it still points at this item, so the callback of an item losing focus
        // cannot erase an index another item has already written.
        val modifier =
          Modifier.let { m ->
            if (focusRequester == null) m else m.focusRequester(focusRequester)
          }.onFocusChanged { state ->
            if (!state.isFocused && !state.hasFocus) {
              if (lastFocusedChild.value == index) lastFocusedChild.value = -1
            }
            else lastFocusedChild.value = index
          }
        // Each list element becomes exactly one lazy item, so lazy indices match list indices,
        // which navigation relies on when it mixes focusedItemIndex and totalItemsCount with
        // positions in list.
        if (item.isHeader) {
          if (useStickyHeaders) {
            @OptIn(ExperimentalFoundationApi::class)
            stickyHeader(key = item.key) {
              StickyHeaderItem(item, modifier)
            }
          }
          else {
            item(key = item.key) {
              HeaderItem(item, modifier)
            }
          }
        }
        else {
          item(key = item.key) {
            ListEntryItem(item, modifier)
          }
        }
      }
    }
  }
  // The focused index is read here as a plain value, so the shortcuts see the index from the
  // latest recomposition.
  ListNavigation(list, lazyListState, lastFocusedChild.value, focusRequesters)
}

@Composable
fun ListNavigation(
  list: List<ListItem>,
  lazyListState: LazyListState,
  focusedItemIndex: Int,
  focusRequesters: Map<String, FocusRequester>,
) {
  val focusManager = LocalFocusManager.current
  val inputModeManager = LocalInputModeManager.current
  val coroutineScope = rememberCoroutineScope()
  // These mirror layout figures written by the effects below; they stay 0 until the first layout,
  // and an itemsCount of 0 makes every shortcut return without acting.
  val visibleItemsCount = remember { mutableStateOf(0) }
  val itemsCount = remember { mutableStateOf(0) }
  val viewPortHeight = remember { mutableStateOf(0) }
  DisposableShortcutSubscription(arrayOf(list, focusedItemIndex)) {
    // arrow up
    addShortcut(Key.DirectionUp, true) {
      if (itemsCount.value == 0) {
        return@addShortcut
      }
      // With no focusable item above, focus leaves the list instead of wrapping to the end.
      val predecessor = list.getPreviousFocusableItem(focusedItemIndex)
      if (predecessor != null) {
        val (index, item) = predecessor
        coroutineScope.scrollToItem(
          lazyListState, focusRequesters, viewPortHeight, inputModeManager, index, item
        )
      }
      else {
        focusManager.clearFocus()
      }
    }
    // arrow down
    addShortcut(Key.DirectionDown, true) {
      if (itemsCount.value == 0) {
        return@addShortcut
      }
      val successor = list.getNextFocusableItem(focusedItemIndex)
      if (successor != null) {
        val (index, item) = successor
        coroutineScope.scrollToItem(
          lazyListState, focusRequesters, viewPortHeight, inputModeManager, index, item
        )
      }
    }
    // home
    addShortcut(Key.MoveHome, true) {
      if (itemsCount.value == 0) {
        return@addShortcut
      }
      val firstFocusable = list.getNextFocusableItem(-1)
      if (firstFocusable != null) {
        val (index, item) = firstFocusable
        coroutineScope.scrollToItem(
          lazyListState, focusRequesters, viewPortHeight, inputModeManager, index, item
        )
      }
    }
    // end
    addShortcut(Key.MoveEnd, true) {
      if (itemsCount.value == 0) {
        return@addShortcut
      }
      // Searching backward from totalItemsCount, which is one past the last index, finds the last
      // focusable item; for 12 items the search starts from 12.
      val lastFocusable = list.getPreviousFocusableItem(itemsCount.value)
      if (lastFocusable != null) {
        val (index, item) = lastFocusable
        coroutineScope.scrollToItem(
          lazyListState, focusRequesters, viewPortHeight, inputModeManager, index, item
        )
      }
    }
    // page up
    addShortcut(Key.PageUp, true) {
      if (itemsCount.value == 0) {
        return@addShortcut
      }
      // Moves back by one screenful: with focus at 10 and 4 items visible, the search for a
      // focusable item goes forward from index 6; max keeps the start at 0 or above.
      val predecessor = list.getNextFocusableItem(max(focusedItemIndex - visibleItemsCount.value, 0))
      if (predecessor != null) {
        val (index, item) = predecessor
        coroutineScope.scrollToItem(
          lazyListState, focusRequesters, viewPortHeight, inputModeManager, index, item
        )
      }
    }
    // page down
    addShortcut(Key.PageDown, true) {
      if (itemsCount.value == 0) {
        return@addShortcut
      }
      // Mirror of Page Up: focus at 10, 4 visible and 12 items gives min(14, 12) = 12, so the
      // search runs backward from the end and picks the last focusable item.
      val successor = list.getPreviousFocusableItem(min(focusedItemIndex + visibleItemsCount.value, itemsCount.value))
      if (successor != null) {
        val (index, item) = successor
        coroutineScope.scrollToItem(
          lazyListState, focusRequesters, viewPortHeight, inputModeManager, index, item
        )
      }
    }
  }
  // Restarted whenever lazyListState changes; each new layout updates the viewport height, used to
  // center scroll targets, and the total count, which gates and bounds the shortcuts.
  LaunchedEffect(lazyListState) {
    snapshotFlow { lazyListState.layoutInfo }.collect { layoutInfo ->
      viewPortHeight.value = layoutInfo.viewportSize.height
      itemsCount.value = layoutInfo.totalItemsCount
    }
  }
  LaunchedEffect(lazyListState) {
    // The visible count sets the page size for Page Up and Page Down, and it includes partially
    // visible items.
    snapshotFlow { lazyListState.layoutInfo.visibleItemsInfo }.collect { visibleItems ->
      visibleItemsCount.value = visibleItems.size
    }
  }
}

private fun CoroutineScope.scrollToItem(
  lazyListState: LazyListState,
  focusRequesters: Map<String, FocusRequester>,
  viewPortHeight: MutableState<Int>,
  inputModeManager: InputModeManager,
  index: Int,
  item: ListItem,
) {
  // Scrolling runs first and focus is requested only after it finishes, because a requester is
  // attached only while its item is composed, and an item outside the viewport may not be.
  launch {
    // negative offset keeps the target item roughly in the middle of the viewport
    lazyListState.scrollToItem(index, -viewPortHeight.value / 2)
    // Items without a requester are scrolled to but not focused. A failed focus request is printed
    // on the IO dispatcher and not rethrown.
    focusRequesters[item.key]?.let {
      inputModeManager.ensureKeyboardInputMode()
      try {
        it.requestFocus()
      }
      catch (e: Exception) {
        withContext(Dispatchers.IO) {
          e.printStackTrace()
        }
      }
    }
  }
}
